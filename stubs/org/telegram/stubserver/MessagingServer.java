// Stand-in for the messaging server, for runs and tests on this machine.
package org.telegram.stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;
import org.telegram.owpengram.TelegramBotLogin;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/**
 * Stand-in for the messaging server, for runs and tests on this machine. Listens on 127.0.0.1,
 * reads the client's frames (int32 LE length, int64 LE request id, one TL request) and answers
 * from memory: accounts by phone, e-mail or LDAP login, 5-digit sign-in codes (printed and kept
 * for {@link #lastCode}, or sent by the login bot, {@link #botStart}), session tokens bound with the "tg.session.bind" custom call, the nearby
 * "tg.nearby.*" calls ({@link NearbyIssuer}), and the
 * app config built from its {@link Config}. Signed-in users write each other in private chats:
 * every message is stored once under one shared id space and shows in both users' dialogs (out
 * for its sender), files arrive in parts and are served back in pieces, and each user keeps their
 * own contacts (others are found by phone), blocked users, chat folders and per-dialog state (read mark, pin, unread mark,
 * archive, notifications), with the pin and folder limits its app config announces. A new message
 * is pushed as updates (frame id 0) to the other bound connections of both sides. Public channels
 * that the server publishes are found by search and read without joining: their posts and files.
 */
public final class MessagingServer {
    /** What the server announces and whom its LDAP-like directory knows. */
    public static final class Config {
        /** Announced only when set; an announced mode wins over corporate_ldap on the client. */
        public String authMode;
        public boolean emailSignupEnabled;
        public boolean corporateLdap;
        public String telegramBotLoginUsername = "";
        /** LDAP login to password. */
        public final Map<String, String> ldapUsers = new LinkedHashMap<>();
        /** Phone numbers or e-mails whose accounts have Premium, and those that also have Premium Plus (speech). */
        public final Set<String> premium = new HashSet<>(), premiumPlus = new HashSet<>();
        /** The limits help.getAppConfig announces, by their app-config keys; small, so that a test reaches them. */
        public final Map<String, Integer> limits = new LinkedHashMap<>();

        {
            limits.put("dialogs_pinned_limit_default", 3);
            limits.put("dialogs_pinned_limit_premium", 6);
            limits.put("dialogs_folder_pinned_limit_default", 3);
            limits.put("dialogs_folder_pinned_limit_premium", 6);
            limits.put("dialog_filters_chats_limit_default", 5);
            limits.put("dialog_filters_chats_limit_premium", 10);
            limits.put("dialog_filters_limit_default", 3);
            limits.put("dialog_filters_limit_premium", 6);
        }

        /** Keys auth_mode, email_signup_enabled, corporate_ldap, telegram_bot_login_username, ldap.LOGIN=PASSWORD and the limit keys. */
        public static Config load(Properties properties) {
            Config config = new Config();
            config.authMode = properties.getProperty("auth_mode", config.authMode);
            config.emailSignupEnabled = Boolean.parseBoolean(properties.getProperty("email_signup_enabled", "false"));
            config.corporateLdap = Boolean.parseBoolean(properties.getProperty("corporate_ldap", "false"));
            config.telegramBotLoginUsername = properties.getProperty("telegram_bot_login_username", "");
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith("ldap.")) config.ldapUsers.put(key.substring(5), properties.getProperty(key));
                if (config.limits.containsKey(key)) config.limits.put(key, Integer.parseInt(properties.getProperty(key).trim()));
            }
            return config;
        }
    }

    private final int requestedPort;
    private final Config config;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Account> users = new HashMap<>();
    private final StarsLedger starsLedger = new StarsLedger(id -> users.containsKey(id));
    /** Account billing ("tg.nearby.billing"); its orders are never paid. */
    public final BillingStandIn billing = new BillingStandIn();
    private final Map<String, Pending> codes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private long lastUserId = 1000;
    private ServerSocket socket;

    private static final int PART_SIZE = 512 * 1024;
    private final Map<Long, Set<Client>> sessions = new HashMap<>();
    /** When each user's last session ended: their last seen while none is bound (online while one is). */
    private final Map<Long, Integer> lastSeen = new HashMap<>();
    private final ArrayList<Stored> messages = new ArrayList<>();
    private final Map<Long, Map<Long, DialogState>> dialogStates = new HashMap<>();
    private final Map<Long, LinkedHashSet<Long>> contacts = new HashMap<>();
    private final Map<Long, Set<Long>> blocked = new HashMap<>();
    private final Map<Long, LinkedHashMap<Integer, TLRPC.TL_dialogFilter>> filters = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private final Map<Long, StoredFile> files = new HashMap<>();
    /** Message ids start above 1, so the newest id handed out as a difference's seq is never 0. */
    private int lastMessageId = 1, pts, lastPin;
    /** The sticker catalogue by lower-case short name, and the set ids each user installed. */
    private final Map<String, TLRPC.TL_messages_stickerSet> stickerCatalogue = new LinkedHashMap<>();
    private final Map<Long, LinkedHashMap<Long, TLRPC.TL_messages_stickerSet>> installedSets = new HashMap<>();
    private long lastStickerId = 5000;
    /** Ids of the catalogue's custom emoji sets, and of those offered to everyone as featured. */
    private final Set<Long> emojiSets = new HashSet<>(), featuredEmojiSets = new HashSet<>();
    /** The GIF bot (made with the first published GIF) and the GIFs its inline results offer. */
    private static final String GIF_BOT = "gif";
    private Account gifBot;
    private final ArrayList<TLRPC.TL_document> gifs = new ArrayList<>();
    /** The public channels by lower-case username. */
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private SpeechServer speech;
    private long lastFileId;

    /** A message between two users; hiddenFor holds those who deleted it from their history. */
    private static final class Stored {
        int id, date, replyTo, forwardDate;
        long from, to, randomId, forwardFrom;
        boolean silent;
        String text;
        ArrayList<TLRPC.MessageEntity> entities;
        TLRPC.MessageMedia media;
        final Set<Long> hiddenFor = new HashSet<>();
        /** Each user's reaction, in the order they were first given. */
        final Map<Long, TLRPC.Reaction> reactions = new LinkedHashMap<>();

        boolean visibleTo(long user) {
            return (from == user || to == user) && !hiddenFor.contains(user);
        }

        long peerOf(long user) {
            return from == user ? to : from;
        }
    }

    /** One user's settings of one dialog; folderId 1 is the archive. */
    private static final class DialogState {
        int readInboxMaxId, pinOrder, muteUntil, folderId;
        boolean pinned, unreadMark, silent;
    }

    private static final class StoredFile {
        final long accessHash;
        final boolean photo;
        final byte[] data;
        /** The parts upload.getFile has served. */
        int served;

        StoredFile(long accessHash, boolean photo, byte[] data) {
            this.accessHash = accessHash;
            this.photo = photo;
            this.data = data;
        }
    }

    /** A public broadcast channel of the server's own publisher, which no user is a member of; its posts, oldest first. */
    private static final class Channel {
        final TLRPC.TL_channel chat = new TLRPC.TL_channel();
        final ArrayList<TLRPC.TL_message> posts = new ArrayList<>();
    }

    private static final class Account {
        final TLRPC.TL_user user = new TLRPC.TL_user();
        boolean premiumPlus;
    }

    private static final class Pending {
        final String hash;
        final String code;
        boolean verified;
        /** For a bot sign-in, the phone of the user who started the bot; null until then. */
        String phone;

        Pending(String hash, String code) {
            this.hash = hash;
            this.code = code;
        }
    }

    /** One client connection; the bound user is 0 until "tg.session.bind" succeeds. */
    private static final class Client {
        final OutputStream out;
        long userId;

        Client(OutputStream out) {
            this.out = out;
        }

        /** Answers and pushes come from different threads, so frames are written whole. */
        synchronized void write(long id, TLObject object) throws IOException {
            SerializedData data = new SerializedData();
            object.serializeToStream(data);
            byte[] body = data.toByteArray();
            ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length + 8).putLong(id);
            out.write(header.array());
            out.write(body);
            out.flush();
        }
    }

    public MessagingServer(int port) {
        this(port, new Config());
    }

    public MessagingServer(int port, Config config) {
        this.requestedPort = port;
        this.config = config;
    }

    public synchronized MessagingServer start() throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread acceptor = new Thread(this::accept, "messaging-server-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        // The app's server entry takes the key nearby certificates are signed with from this setting.
        System.setProperty("tg.server.rsa", NearbyIssuer.pem());
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        for (Socket client : clients) close(client);
    }

    /** Sends tg.speech.session to this speech service; without one the call answers "unavailable". */
    public synchronized MessagingServer speech(SpeechServer speech) {
        this.speech = speech;
        return this;
    }

    /**
     * Puts a set of count stickers into the catalogue (what a sticker author publishes); returns its
     * id. Each sticker is a small WebP of its own colour, served through upload.getFile.
     */
    public synchronized long publishStickerSet(String shortName, String title, int count) {
        TLRPC.TL_messages_stickerSet set = new TLRPC.TL_messages_stickerSet();
        set.set = new TLRPC.TL_stickerSet();
        set.set.id = ++lastStickerId;
        set.set.access_hash = random.nextLong();
        set.set.short_name = shortName;
        set.set.title = title;
        set.set.count = count;
        set.set.hash = shortName.hashCode() ^ count;
        for (int i = 0; i < count; i++) {
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.id = ++lastStickerId;
            document.access_hash = random.nextLong();
            document.file_reference = new byte[0];
            document.date = now();
            document.mime_type = "image/webp";
            document.dc_id = 1;
            byte[] data = stickerImage(document.id);
            document.size = data.length;
            files.put(document.id, new StoredFile(document.access_hash, false, data));
            TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
            sticker.alt = "\uD83D\uDE00";
            TLRPC.TL_inputStickerSetID input = new TLRPC.TL_inputStickerSetID();
            input.id = set.set.id;
            input.access_hash = set.set.access_hash;
            sticker.stickerset = input;
            document.attributes.add(sticker);
            set.documents.add(document);
        }
        stickerCatalogue.put(shortName.toLowerCase(Locale.ROOT), set);
        return set.set.id;
    }

    /**
     * Puts a set of free custom emoji with the given emoticons into the catalogue, offered to
     * everyone as featured (what the server's operator publishes); returns its id.
     */
    public synchronized long publishEmojiSet(String shortName, String title, String... emoticons) {
        long id = publishStickerSet(shortName, title, emoticons.length);
        TLRPC.TL_messages_stickerSet set = stickerCatalogue.get(shortName.toLowerCase(Locale.ROOT));
        for (int i = 0; i < emoticons.length; i++) {
            TLRPC.TL_documentAttributeCustomEmoji emoji = new TLRPC.TL_documentAttributeCustomEmoji();
            emoji.free = true;
            emoji.alt = emoticons[i];
            emoji.stickerset = ((TLRPC.TL_documentAttributeSticker) set.documents.get(i).attributes.get(0)).stickerset;
            set.documents.get(i).attributes.set(0, emoji);
        }
        emojiSets.add(id);
        featuredEmojiSets.add(id);
        return id;
    }

    /**
     * A 32x32 lossless WebP chequered in two colours that follow the seed: the VP8L header, no
     * transforms, a green prefix code of two symbols (one bit a pixel) and one-symbol codes for
     * red, blue, alpha and distance.
     */
    private static byte[] stickerImage(long seed) {
        byte[] data = new byte[142];
        data[0] = 0x2f;
        int[] at = {8};
        int[] header = {31, 14, 31, 14, 0, 1, 0, 3, 0, 1, 0, 1, 0, 1};
        for (int i = 0; i < header.length; i += 2) bits(data, at, header[i], header[i + 1]);
        int green = (int) seed & 127;
        int[] greens = {1, 1, 1, 1, 1, 1, green, 8, green + 128, 8};
        for (int i = 0; i < greens.length; i += 2) bits(data, at, greens[i], greens[i + 1]);
        for (int symbol : new int[]{(int) (seed >> 7) & 255, (int) (seed * 31) & 255, 255, 0}) {
            int[] code = {1, 1, 0, 1, 1, 1, symbol, 8};
            for (int i = 0; i < code.length; i += 2) bits(data, at, code[i], code[i + 1]);
        }
        for (int pixel = 0; pixel < 32 * 32; pixel++) bits(data, at, (pixel % 32 ^ pixel / 32) >> 2 & 1, 1);
        ByteBuffer file = ByteBuffer.allocate(8 + 12 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(12 + data.length).put("WEBPVP8L".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return file.array();
    }

    private static void bits(byte[] data, int[] at, int value, int width) {
        for (int i = 0; i < width; i++, at[0]++) if ((value >> i & 1) != 0) data[at[0] >> 3] |= (byte) (1 << (at[0] & 7));
    }

    /**
     * Adds a GIF (its bytes, as a GIF bot's owner uploads it) to the inline results of the GIF bot,
     * the user named by gif_search_username in the app config; returns the document id.
     */
    public synchronized long publishGif(byte[] data) {
        if (gifBot == null) {
            gifBot = new Account();
            gifBot.user.id = ++lastUserId;
            gifBot.user.bot = true;
            gifBot.user.first_name = "GIF";
            gifBot.user.last_name = "";
            gifBot.user.username = GIF_BOT;
            users.put(gifBot.user.id, gifBot);
        }
        TLRPC.TL_document document = publishedDocument(data, "image/gif", new TLRPC.TL_documentAttributeAnimated());
        gifs.add(document);
        return document.id;
    }

    /** A document of the server's own, kept for upload.getFile. */
    private TLRPC.TL_document publishedDocument(byte[] data, String mimeType, TLRPC.DocumentAttribute attribute) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = ++lastFileId;
        document.access_hash = random.nextLong();
        document.file_reference = new byte[0];
        document.date = now();
        document.mime_type = mimeType;
        document.size = data.length;
        document.dc_id = 1;
        document.attributes.add(attribute);
        files.put(document.id, new StoredFile(document.access_hash, false, data));
        return document;
    }

    /**
     * Opens a public broadcast channel under the username with these text posts (what its
     * publisher posts; users find it by search and read it without joining); returns its id.
     */
    public synchronized long publishChannel(String username, String title, String... posts) {
        Channel channel = new Channel();
        channel.chat.id = ++lastUserId;
        channel.chat.access_hash = random.nextLong();
        channel.chat.broadcast = true;
        channel.chat.left = true;
        channel.chat.username = username;
        channel.chat.title = title;
        channel.chat.photo = new TLRPC.TL_chatPhotoEmpty();
        channels.put(username.toLowerCase(Locale.ROOT), channel);
        for (String text : posts) post(channel, text, null);
        return channel.chat.id;
    }

    /** Posts a video (its MP4 bytes, size in pixels and length in seconds) to the public channel; returns the document id. */
    public synchronized long publishVideo(String username, byte[] data, int width, int height, double duration) {
        TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
        video.w = width;
        video.h = height;
        video.duration = duration;
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = publishedDocument(data, "video/mp4", video);
        post(channels.get(username.toLowerCase(Locale.ROOT)), "", media);
        return media.document.id;
    }

    private void post(Channel channel, String text, TLRPC.MessageMedia media) {
        TLRPC.TL_message post = new TLRPC.TL_message();
        post.id = channel.posts.size() + 1;
        post.date = now();
        post.post = true;
        post.peer_id = new TLRPC.TL_peerChannel();
        post.peer_id.channel_id = channel.chat.id;
        post.from_id = post.peer_id;
        post.message = text;
        post.media = media;
        post.params = null;
        channel.posts.add(post);
    }

    /** Installs a catalogue set for the user, as adding it in an app does. */
    public synchronized void installStickerSet(long user, String shortName) {
        install(user, stickerCatalogue.get(shortName.toLowerCase(Locale.ROOT)));
    }

    /** Takes a set out of the catalogue; users who installed it keep it. */
    public synchronized void withdrawStickerSet(String shortName) {
        stickerCatalogue.remove(shortName.toLowerCase(Locale.ROOT));
    }

    /** The short names of the sets the user installed. */
    public synchronized ArrayList<String> installedStickerSets(long user) {
        ArrayList<String> names = new ArrayList<>();
        for (TLRPC.TL_messages_stickerSet set : installedSets.getOrDefault(user, new LinkedHashMap<>()).values()) names.add(set.set.short_name);
        return names;
    }

    private int install(long user, TLRPC.TL_messages_stickerSet set) {
        installedSets.computeIfAbsent(user, key -> new LinkedHashMap<>()).put(set.set.id, set);
        return set.documents.size();
    }

    /** How many parts of a stored file (a document or photo id) upload.getFile has served; peers' transfers don't count. */
    public synchronized int partsServed(long file) {
        StoredFile stored = files.get(file);
        return stored == null ? 0 : stored.served;
    }

    /** Whether the user muted the dialog with peer (what account.updateNotifySettings set; no request reads it back). */
    public synchronized boolean muted(long user, long peer) {
        Map<Long, DialogState> states = dialogStates.get(user);
        DialogState state = states == null ? null : states.get(peer);
        return state != null && state.muteUntil > now();
    }

    /**
     * The login bot's side of a bot sign-in: the user with this phone opened the bot's link and
     * pressed Start. The bot matches the link's challenge to the pending sign-in, which then
     * stands for that phone (a user of this server, or a new one), and replies with the code;
     * null when the bot or the challenge is not this server's.
     */
    public synchronized String botStart(String bot, String challenge, String phone) {
        if (!bot.equalsIgnoreCase(config.telegramBotLoginUsername)) return null;
        for (Map.Entry<String, Pending> entry : codes.entrySet()) {
            if (TelegramBotLogin.isCarrier(entry.getKey()) && entry.getValue().hash.equals(challenge)) {
                entry.getValue().phone = key(phone);
                System.out.println("MessagingServer: bot " + bot + " sent code " + entry.getValue().code + " to " + entry.getValue().phone);
                return entry.getValue().code;
            }
        }
        return null;
    }

    /** The last code sent to a phone number or e-mail, or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        Pending pending = codes.get(key(phoneOrEmail));
        return pending == null ? null : pending.code;
    }

    /**
     * {@code java -cp <main classes and dependencies> org.telegram.stubserver.MessagingServer [port] [config.properties]}:
     * port 2398 by default; the properties file holds the {@link Config} keys. Point the app at it with
     * the "mainconfig" preferences server_host_override=127.0.0.1 and server_port_override.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2398;
        Properties properties = new Properties();
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                properties.load(in);
            }
        }
        MessagingServer server = new MessagingServer(port, Config.load(properties)).start();
        System.out.println("MessagingServer listening on 127.0.0.1:" + server.port());
        System.out.println("MessagingServer: nearby key (preference server_rsa_override)\n" + NearbyIssuer.pem());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "messaging-client-" + client.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        Client client = null;
        try {
            connection.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            client = new Client(new BufferedOutputStream(connection.getOutputStream()));
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                if (length < 12 || length > 16 * 1024 * 1024) throw new IOException("bad frame length " + length);
                byte[] frame = new byte[length];
                in.readFully(frame);
                SerializedData data = new SerializedData(frame);
                long id = data.readInt64(true);
                TLObject answer;
                try {
                    answer = handle(client, data.readInt32(true), data);
                } catch (RuntimeException e) {
                    answer = error(400, "INPUT_REQUEST_INVALID");
                }
                client.write(id, answer);
            }
        } catch (IOException ignore) {
        } finally {
            if (client != null) unbind(client);
            clients.remove(connection);
            close(connection);
        }
    }

    private synchronized TLObject handle(Client client, int constructor, SerializedData data) {
        TLObject request = TLRPC.readRequest(data, constructor, false);
        if (request instanceof TLRPC.TL_help_getAppConfig) return appConfig();
        if (request instanceof TLRPC.TL_bots_sendCustomRequest) {
            TLRPC.TL_bots_sendCustomRequest call = (TLRPC.TL_bots_sendCustomRequest) request;
            // In Telegram's API, bots.sendCustomRequest is a call for bots only. This server takes
            // it from any connection as the carrier of its own methods, named by custom_method. A
            // missing params object reaches custom() as "{}".
            return custom(client, call.custom_method, call.params == null ? "{}" : call.params.data);
        }
        if (request instanceof TLRPC.TL_auth_sendCode) return sendCode(((TLRPC.TL_auth_sendCode) request).phone_number);
        if (request instanceof TLRPC.TL_auth_sendEmailCode) return sendCode(((TLRPC.TL_auth_sendEmailCode) request).email);
        if (request instanceof TLRPC.TL_auth_signIn) {
            TLRPC.TL_auth_signIn signIn = (TLRPC.TL_auth_signIn) request;
            return signIn(signIn.phone_number, signIn.phone_code_hash, signIn.phone_code, "PHONE_CODE_INVALID");
        }
        if (request instanceof TLRPC.TL_auth_signInEmail) {
            TLRPC.TL_auth_signInEmail signIn = (TLRPC.TL_auth_signInEmail) request;
            return signIn(signIn.email, signIn.phone_code_hash, signIn.code, "EMAIL_CODE_INVALID");
        }
        if (request instanceof TLRPC.TL_auth_signUp) return signUp((TLRPC.TL_auth_signUp) request);
        if (request instanceof TLRPC.TL_auth_importAuthorization) return ldap(((TLRPC.TL_auth_importAuthorization) request).bytes);
        if (client.userId == 0) return error(401, "AUTH_KEY_UNREGISTERED");
        if (StarsLedger.handles(request)) return starsLedger.answer(client.userId, request);
        if (request instanceof TLRPC.TL_auth_logOut) {
            long user = client.userId;
            tokens.values().removeIf(owner -> owner == user);
            unbind(client);
            return new TLRPC.TL_boolTrue();
        }
        long user = client.userId;
        if (request instanceof TLRPC.TL_messages_sendMessage) {
            TLRPC.TL_messages_sendMessage send = (TLRPC.TL_messages_sendMessage) request;
            if (send.message == null || send.message.trim().isEmpty()) return error(400, "MESSAGE_EMPTY");
            return send(client, send.peer, send.message, send.entities, null, send.random_id, send.silent, send.reply_to_msg_id);
        }
        if (request instanceof TLRPC.TL_messages_sendMedia) {
            TLRPC.TL_messages_sendMedia send = (TLRPC.TL_messages_sendMedia) request;
            if (peerId(user, send.peer) == 0) return error(400, "PEER_ID_INVALID");
            Stored sent = sentBefore(user, send.random_id);
            if (sent != null) return sentUpdates(user, sent);
            TLObject media = media(user, send.media);
            if (media instanceof TLRPC.TL_error) return media;
            return send(client, send.peer, send.message, send.entities, (TLRPC.MessageMedia) media, send.random_id, send.silent, send.reply_to_msg_id);
        }
        if (request instanceof TLRPC.TL_messages_forwardMessages) return forward(client, (TLRPC.TL_messages_forwardMessages) request);
        if (request instanceof TLRPC.TL_upload_saveFilePart) return saveFilePart(user, (TLRPC.TL_upload_saveFilePart) request);
        if (request instanceof TLRPC.TL_upload_getFile) return getFile((TLRPC.TL_upload_getFile) request);
        if (request instanceof TLRPC.TL_messages_getCustomEmojiDocuments) return customEmojiDocuments((TLRPC.TL_messages_getCustomEmojiDocuments) request);
        if (request instanceof TLRPC.TL_messages_getDialogs) return dialogs(user, (TLRPC.TL_messages_getDialogs) request);
        if (request instanceof TLRPC.TL_messages_getHistory) return history(user, (TLRPC.TL_messages_getHistory) request);
        if (request instanceof TLRPC.TL_messages_getAllStickers || request instanceof TLRPC.TL_messages_getEmojiStickers) {
            TLRPC.TL_messages_allStickers answer = new TLRPC.TL_messages_allStickers();
            for (TLRPC.TL_messages_stickerSet set : installedSets.getOrDefault(user, new LinkedHashMap<>()).values()) {
                if (emojiSets.contains(set.set.id) == request instanceof TLRPC.TL_messages_getEmojiStickers) answer.sets.add(set.set);
            }
            // The hash is only the number of sets returned, and the request's hash is never read,
            // so this never gives a not-modified answer. Telegram's servers hash the sets and
            // answer not-modified when the client's hash matches.
            answer.hash = answer.sets.size();
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_getFeaturedEmojiStickers) {
            TLRPC.TL_messages_featuredStickers answer = new TLRPC.TL_messages_featuredStickers();
            for (TLRPC.TL_messages_stickerSet set : stickerCatalogue.values()) {
                if (!featuredEmojiSets.contains(set.set.id)) continue;
                TLRPC.TL_stickerSetFullCovered covered = new TLRPC.TL_stickerSetFullCovered();
                covered.set = set.set;
                covered.documents = set.documents;
                answer.sets.add(covered);
            }
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_sendReaction) return react(client, (TLRPC.TL_messages_sendReaction) request);
        if (request instanceof TLRPC.TL_messages_getStickerSet) {
            TLRPC.InputStickerSet input = ((TLRPC.TL_messages_getStickerSet) request).stickerset;
            ArrayList<TLRPC.TL_messages_stickerSet> known = new ArrayList<>(stickerCatalogue.values());
            known.addAll(installedSets.getOrDefault(user, new LinkedHashMap<>()).values());
            for (TLRPC.TL_messages_stickerSet set : known) {
                if (input instanceof TLRPC.TL_inputStickerSetID && set.set.id == input.id || input instanceof TLRPC.TL_inputStickerSetShortName && set.set.short_name.equalsIgnoreCase(input.short_name)) return set;
            }
            return error(400, "STICKERSET_INVALID");
        }
        if (request instanceof TLRPC.TL_messages_getInlineBotResults) {
            TLRPC.InputUser bot = ((TLRPC.TL_messages_getInlineBotResults) request).bot;
            if (gifBot == null || bot == null || bot.user_id != gifBot.user.id) return error(400, "BOT_INVALID");
            TLRPC.TL_messages_botResults answer = new TLRPC.TL_messages_botResults();
            answer.query_id = random.nextLong();
            answer.next_offset = "";
            // The request's query and offset are not read. Every published GIF is offered in one
            // page with an empty next offset. With Telegram, the query goes to the bot and the
            // bot's own answer comes back.
            for (TLRPC.TL_document gif : gifs) {
                TLRPC.TL_botInlineResult result = new TLRPC.TL_botInlineResult();
                result.id = String.valueOf(gif.id);
                result.type = "gif";
                result.document = gif;
                answer.results.add(result);
            }
            answer.users.add(userView(gifBot.user.id, user));
            return answer;
        }
        // Only pts is read from the request. The answer is a plain updates object, not one of the
        // difference kinds (empty, full, slice, too long) that Telegram's servers give for
        // updates.getDifference.
        if (request instanceof TLRPC.TL_updates_getDifference) return difference(user, ((TLRPC.TL_updates_getDifference) request).pts);
        if (request instanceof TLRPC.TL_messages_readHistory) {
            TLRPC.TL_messages_readHistory read = (TLRPC.TL_messages_readHistory) request;
            long peer = peerId(user, read.peer);
            TLRPC.TL_messages_affectedMessages answer = new TLRPC.TL_messages_affectedMessages();
            answer.pts = pts;
            // A channel read without joining keeps no read mark.
            if (channel(read.peer) != null) return answer;
            if (peer == 0) return error(400, "PEER_ID_INVALID");
            DialogState state = state(user, peer);
            int count = 0, max = state.readInboxMaxId;
            for (Stored message : messages) {
                if (message.visibleTo(user) && message.from == peer && message.to == user && message.id > state.readInboxMaxId
                        && (read.max_id <= 0 || message.id <= read.max_id)) {
                    count++;
                    max = message.id;
                }
            }
            // The peer gets no pushed update for this read mark, whereas Telegram's servers send
            // the sender an outbox-read update. Here the peer sees it only on a later dialogs or
            // history request. That request reads this state through read_outbox_max_id and the
            // unread flag in view().
            state.readInboxMaxId = max;
            state.unreadMark = false;
            answer.pts = ++pts;
            answer.pts_count = count;
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_deleteHistory) return deleteHistory(user, (TLRPC.TL_messages_deleteHistory) request);
        if (request instanceof TLRPC.TL_messages_markDialogUnread) {
            TLRPC.TL_messages_markDialogUnread mark = (TLRPC.TL_messages_markDialogUnread) request;
            long peer = mark.peer == null ? 0 : peerId(user, mark.peer.peer);
            if (peer == 0) return error(400, "PEER_ID_INVALID");
            state(user, peer).unreadMark = mark.unread;
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_messages_toggleDialogPin) {
            TLRPC.TL_messages_toggleDialogPin pin = (TLRPC.TL_messages_toggleDialogPin) request;
            long peer = pin.peer == null ? 0 : peerId(user, pin.peer.peer);
            if (peer == 0) return error(400, "PEER_ID_INVALID");
            DialogState state = state(user, peer);
            if (pin.pinned && !state.pinned && pinnedIn(user, state.folderId).size() >= pinLimit(user, state.folderId)) return error(400, "PINNED_DIALOGS_TOO_MUCH");
            state.pinned = pin.pinned;
            state.pinOrder = pin.pinned ? ++lastPin : 0;
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_account_updateNotifySettings) {
            TLRPC.TL_account_updateNotifySettings update = (TLRPC.TL_account_updateNotifySettings) request;
            long peer = update.peer == null ? 0 : peerId(user, update.peer.peer);
            if (peer == 0 || update.settings == null) return error(400, "PEER_ID_INVALID");
            DialogState state = state(user, peer);
            if ((update.settings.flags & 1) != 0) state.silent = update.settings.silent;
            if ((update.settings.flags & 2) != 0) state.muteUntil = update.settings.mute_until;
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_contacts_getContacts) {
            TLRPC.TL_contacts_contacts answer = new TLRPC.TL_contacts_contacts();
            for (long id : contactsOf(user)) {
                TLRPC.TL_contact contact = new TLRPC.TL_contact();
                contact.user_id = id;
                contact.mutual = contactsOf(id).contains(user);
                answer.contacts.add(contact);
                answer.users.add(userView(id, user));
            }
            return answer;
        }
        if (request instanceof TLRPC.TL_contacts_importContacts) {
            TLRPC.TL_contacts_importedContacts answer = new TLRPC.TL_contacts_importedContacts();
            for (TLRPC.TL_inputPhoneContact phone : ((TLRPC.TL_contacts_importContacts) request).contacts) {
                Account account = accounts.get(key(phone.phone));
                if (account == null || account.user.id == user || key(phone.phone).contains("@")) continue;
                contactsOf(user).add(account.user.id);
                TLRPC.TL_importedContact imported = new TLRPC.TL_importedContact();
                imported.user_id = account.user.id;
                imported.client_id = phone.client_id;
                answer.imported.add(imported);
                answer.users.add(userView(account.user.id, user));
            }
            return answer;
        }
        if (request instanceof TLRPC.TL_contacts_deleteContacts) {
            TLRPC.TL_updates answer = new TLRPC.TL_updates();
            for (TLRPC.InputUser input : ((TLRPC.TL_contacts_deleteContacts) request).id) {
                if (input != null && contactsOf(user).remove(input.user_id)) answer.users.add(userView(input.user_id, user));
            }
            answer.date = now();
            return answer;
        }
        if (request instanceof TLRPC.TL_contacts_resolvePhone) {
            String phone = key(((TLRPC.TL_contacts_resolvePhone) request).phone);
            Account account = phone.contains("@") ? null : accounts.get(phone);
            if (account == null) return error(400, "PHONE_NOT_OCCUPIED");
            TLRPC.TL_contacts_resolvedPeer answer = new TLRPC.TL_contacts_resolvedPeer();
            answer.peer = peerUser(account.user.id);
            answer.users.add(userView(account.user.id, user));
            return answer;
        }
        if (request instanceof TLRPC.TL_contacts_search) return searchContacts(user, (TLRPC.TL_contacts_search) request);
        if (request instanceof TLRPC.TL_messages_searchGlobal) return searchGlobal(user, (TLRPC.TL_messages_searchGlobal) request);
        TLObject dialogAction = dialogAction(user, request);
        if (dialogAction != null) return dialogAction;
        return error(400, "METHOD_NOT_SUPPORTED");
    }

    // ---- messages

    /** Stores a new message, or finds the one this sender already sent with the random id (a resend). */
    private TLObject send(Client client, TLRPC.InputPeer inputPeer, String text, ArrayList<TLRPC.MessageEntity> entities,
                          TLRPC.MessageMedia media, long randomId, boolean silent, int replyTo) {
        return send(client, inputPeer, text, entities, media, randomId, silent, replyTo, null);
    }

    private TLObject send(Client client, TLRPC.InputPeer inputPeer, String text, ArrayList<TLRPC.MessageEntity> entities,
                          TLRPC.MessageMedia media, long randomId, boolean silent, int replyTo, Stored forwarded) {
        long from = client.userId, to = peerId(from, inputPeer);
        if (to == 0) return error(400, "PEER_ID_INVALID");
        if (blocked.getOrDefault(from, Collections.emptySet()).contains(to)) return error(400, "YOU_BLOCKED_USER");
        Stored message = sentBefore(from, randomId);
        if (message == null) {
            message = new Stored();
            // Every message takes its id from this one counter, so both sides of a chat see the
            // same id. Telegram's servers number a private chat's messages separately for each
            // side's account.
            message.id = ++lastMessageId;
            message.date = now();
            message.from = from;
            message.to = to;
            message.randomId = randomId;
            message.silent = silent;
            message.text = text == null ? "" : text;
            message.entities = entities == null ? new ArrayList<>() : entities;
            message.media = media;
            if (forwarded != null) {
                message.forwardFrom = forwarded.forwardFrom != 0 ? forwarded.forwardFrom : forwarded.from;
                message.forwardDate = forwarded.forwardFrom != 0 ? forwarded.forwardDate : forwarded.date;
            }
            for (Stored old : messages) if (old.id == replyTo && old.visibleTo(from) && old.peerOf(from) == to) message.replyTo = replyTo;
            messages.add(message);
            push(from, client, message);
            if (to != from) push(to, null, message);
        }
        return sentUpdates(from, message);
    }

    /** Copies each named message the user sees in from_peer, media included, into to_peer with a forward header naming its first sender; all or none. */
    private TLObject forward(Client client, TLRPC.TL_messages_forwardMessages request) {
        long user = client.userId, source = peerId(user, request.from_peer);
        if (source == 0 || peerId(user, request.to_peer) == 0) return error(400, "PEER_ID_INVALID");
        if (request.id.isEmpty() || request.id.size() != request.random_id.size()) return error(400, "RANDOM_ID_INVALID");
        ArrayList<Stored> originals = new ArrayList<>();
        for (int id : request.id) {
            Stored found = null;
            for (Stored message : messages) if (message.id == id && message.visibleTo(user) && message.peerOf(user) == source) found = message;
            if (found == null) return error(400, "MESSAGE_ID_INVALID");
            originals.add(found);
        }
        TLRPC.TL_updates answer = new TLRPC.TL_updates();
        for (int i = 0; i < originals.size(); i++) {
            Stored original = originals.get(i);
            TLObject sent = send(client, request.to_peer, original.text, new ArrayList<>(original.entities), original.media, request.random_id.get(i), request.silent, 0, original);
            if (!(sent instanceof TLRPC.TL_updates)) return sent;
            answer.updates.addAll(((TLRPC.TL_updates) sent).updates);
            for (TLRPC.User person : ((TLRPC.TL_updates) sent).users) if (answer.users.stream().noneMatch(u -> u.id == person.id)) answer.users.add(person);
            answer.date = ((TLRPC.TL_updates) sent).date;
        }
        return answer;
    }

    private Stored sentBefore(long from, long randomId) {
        if (randomId == 0) return null;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Stored message = messages.get(i);
            if (message.from == from && message.randomId == randomId) return message;
        }
        return null;
    }

    /** The sender's answer: the id given to its random id, then the new message. */
    private TLRPC.TL_updates sentUpdates(long user, Stored message) {
        TLRPC.TL_updates answer = newMessageUpdates(user, message);
        TLRPC.TL_updateMessageID id = new TLRPC.TL_updateMessageID();
        id.id = message.id;
        id.random_id = message.randomId;
        answer.updates.add(0, id);
        return answer;
    }

    private TLRPC.TL_updates newMessageUpdates(long user, Stored message) {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = view(message, user);
        update.pts = ++pts;
        update.pts_count = 1;
        updates.updates.add(update);
        updates.users.add(userView(message.from, user));
        if (message.to != message.from) updates.users.add(userView(message.to, user));
        updates.date = now();
        return updates;
    }

    /** Sets or, with none, takes back the user's reaction on a message of the dialog; both sides get the new reactions. */
    private TLObject react(Client client, TLRPC.TL_messages_sendReaction request) {
        long user = client.userId, peer = peerId(user, request.peer);
        for (Stored message : messages) {
            if (message.id != request.msg_id || !message.visibleTo(user) || message.peerOf(user) != peer) continue;
            if (request.reaction.isEmpty()) message.reactions.remove(user);
            else message.reactions.put(user, request.reaction.get(0));
            if (peer != user) pushUpdates(peer, null, reactionUpdates(peer, message));
            pushUpdates(user, client, reactionUpdates(user, message));
            return reactionUpdates(user, message);
        }
        return error(400, "MESSAGE_ID_INVALID");
    }

    private TLRPC.TL_updates reactionUpdates(long user, Stored message) {
        TLRPC.TL_updateMessageReactions update = new TLRPC.TL_updateMessageReactions();
        update.peer = peerUser(message.peerOf(user));
        update.msg_id = message.id;
        update.reactions = reactions(message, user);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = now();
        return updates;
    }

    /** The counted reactions of a message as the user sees them, their own marked as chosen. */
    private static TLRPC.TL_messageReactions reactions(Stored message, long user) {
        TLRPC.TL_messageReactions answer = new TLRPC.TL_messageReactions();
        Map<String, TLRPC.TL_reactionCount> counts = new LinkedHashMap<>();
        for (Map.Entry<Long, TLRPC.Reaction> entry : message.reactions.entrySet()) {
            TLRPC.Reaction reaction = entry.getValue();
            TLRPC.TL_reactionCount count = counts.computeIfAbsent(reaction.emoticon + "/" + reaction.document_id, key -> new TLRPC.TL_reactionCount());
            count.reaction = reaction;
            count.count++;
            if (entry.getKey() == user) count.chosen_order = 1;
        }
        answer.results.addAll(counts.values());
        return answer;
    }

    private void pushUpdates(long user, Client except, TLRPC.Updates updates) {
        Set<Client> bound = sessions.get(user);
        if (bound == null) return;
        for (Client client : new ArrayList<>(bound)) {
            if (client == except) continue;
            try {
                client.write(0, updates);
            } catch (IOException e) {
                bound.remove(client);
            }
        }
    }

    /** Sends the new message to the user's bound connections except the one it came from. */
    private void push(long user, Client except, Stored message) {
        pushUpdates(user, except, newMessageUpdates(user, message));
    }

    /** A message as the user sees it: out when they sent it, unread until its recipient read it. */
    private TLRPC.TL_message view(Stored stored, long user) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = stored.id;
        message.date = stored.date;
        message.out = stored.from == user;
        message.unread = stored.from != stored.to && stored.id > state(stored.to, stored.from).readInboxMaxId;
        message.silent = stored.silent;
        message.from_id = peerUser(stored.from);
        message.peer_id = peerUser(stored.to);
        message.message = stored.text;
        message.entities = stored.entities;
        message.media = stored.media;
        message.params = null;
        if (!stored.reactions.isEmpty()) message.reactions = reactions(stored, user);
        if (stored.replyTo != 0) {
            TLRPC.TL_messageReplyHeader reply = new TLRPC.TL_messageReplyHeader();
            reply.reply_to_msg_id = stored.replyTo;
            message.reply_to = reply;
        }
        if (stored.forwardFrom != 0) {
            message.fwd_from = new TLRPC.TL_messageFwdHeader();
            message.fwd_from.from_id = peerUser(stored.forwardFrom);
            message.fwd_from.date = stored.forwardDate;
        }
        return message;
    }

    /**
     * The media of messages.sendMedia, or an error: uploaded files become a document or a photo
     * kept for upload.getFile; contacts, points, venues and polls are taken as they are.
     */
    private TLObject media(long user, TLRPC.InputMedia input) {
        if (input instanceof TLRPC.TL_inputMediaValue) {
            TLRPC.MessageMedia media = input.media;
            if (media == null || media instanceof TLRPC.TL_messageMediaEmpty || media.document != null || media.photo != null) return error(400, "MEDIA_INVALID");
            if (media instanceof TLRPC.TL_messageMediaPoll) {
                if (media.poll == null) return error(400, "MEDIA_INVALID");
                media.poll.id = random.nextLong();
                media.results = new TLRPC.TL_pollResults();
            }
            if (media instanceof TLRPC.TL_messageMediaContact) {
                Account account = media.phone_number == null ? null : accounts.get(key(media.phone_number));
                media.user_id = account == null ? 0 : account.user.id;
            }
            return media;
        }
        boolean photo = input instanceof TLRPC.TL_inputMediaUploadedPhoto;
        if (!photo && !(input instanceof TLRPC.TL_inputMediaUploadedDocument)) return error(400, "MEDIA_INVALID");
        byte[] data = input.file == null ? null : assemble(user, input.file);
        if (data == null) return error(400, "FILE_PARTS_INVALID");
        long id = ++lastFileId, accessHash = random.nextLong();
        files.put(id, new StoredFile(accessHash, photo, data));
        if (photo) {
            TLRPC.TL_photo value = new TLRPC.TL_photo();
            value.id = id;
            value.access_hash = accessHash;
            value.file_reference = new byte[0];
            value.date = now();
            value.dc_id = 1;
            TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
            size.type = "x";
            size.location = new TLRPC.TL_fileLocationUnavailable();
            size.location.volume_id = id;
            size.location.local_id = 1;
            size.size = data.length;
            int[] dimensions = dimensions(data);
            size.w = dimensions[0];
            size.h = dimensions[1];
            value.sizes.add(size);
            TLRPC.TL_messageMediaPhoto media = new TLRPC.TL_messageMediaPhoto();
            media.photo = value;
            media.spoiler = input.spoiler;
            media.ttl_seconds = input.ttl_seconds;
            return media;
        }
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.access_hash = accessHash;
        document.file_reference = new byte[0];
        document.date = now();
        document.mime_type = input.mime_type == null || input.mime_type.isEmpty() ? "application/octet-stream" : input.mime_type;
        document.size = data.length;
        document.dc_id = 1;
        document.attributes = input.attributes;
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        media.spoiler = input.spoiler;
        media.ttl_seconds = input.ttl_seconds;
        return media;
    }

    /** The stored documents among the asked ids, in the order asked; unknown ids are left out. */
    private TLObject customEmojiDocuments(TLRPC.TL_messages_getCustomEmojiDocuments request) {
        // Telegram's servers return the custom emoji documents for the ids asked. Here, only
        // documents that some stored message carries as its media are found. Documents of sets put
        // in with publishEmojiSet do not come back, since no message holds them.
        Vector<TLRPC.Document> result = new Vector<>(null);
        for (long id : request.document_id) {
            for (Stored message : messages) {
                if (message.media instanceof TLRPC.TL_messageMediaDocument && message.media.document != null && message.media.document.id == id) {
                    result.objects.add(message.media.document);
                    break;
                }
            }
        }
        return result;
    }

    /** Width and height of an image the JDK can read, else zeros. */
    private static int[] dimensions(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[]{reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException | RuntimeException ignore) {
        }
        return new int[2];
    }

    private TLObject saveFilePart(long user, TLRPC.TL_upload_saveFilePart part) {
        if (part.bytes == null || part.bytes.length > PART_SIZE || part.file_part < 0 || part.file_part >= 4000) return error(400, "FILE_PART_INVALID");
        uploads.computeIfAbsent(user + ":" + part.file_id, key -> new TreeMap<>()).put(part.file_part, part.bytes);
        return new TLRPC.TL_boolTrue();
    }

    /** The parts of an uploaded file joined, when all of 0..parts-1 arrived; they are used up. */
    private byte[] assemble(long user, TLRPC.InputFile file) {
        TreeMap<Integer, byte[]> parts = uploads.remove(user + ":" + file.id);
        if (parts == null || parts.size() != file.parts || parts.firstKey() != 0 || parts.lastKey() != file.parts - 1) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] bytes : parts.values()) out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private TLObject getFile(TLRPC.TL_upload_getFile request) {
        TLRPC.InputFileLocation location = request.location;
        StoredFile file = location == null ? null : files.get(location.id);
        if (file == null || file.accessHash != location.access_hash || file.photo != location instanceof TLRPC.TL_inputPhotoFileLocation) {
            return error(400, "LOCATION_INVALID");
        }
        // Telegram's servers also require the offset and limit to be multiples of 4 KB, and a
        // piece not to cross a 1 MB boundary (looser for precise requests). Here any offset from 0
        // and any limit from 1 to 1 MB is served. An offset past the end is clamped to the length
        // and gives empty bytes.
        if (request.offset < 0 || request.limit <= 0 || request.limit > 1024 * 1024) return error(400, "LIMIT_INVALID");
        int from = (int) Math.min(request.offset, file.data.length);
        file.served++;
        TLRPC.TL_upload_file answer = new TLRPC.TL_upload_file();
        answer.mtime = now();
        answer.bytes = Arrays.copyOfRange(file.data, from, Math.min(file.data.length, from + request.limit));
        return answer;
    }

    /**
     * The dialogs of a folder (0 the main list, 1 the archive): pinned first (latest pin on top,
     * first page only), then by top message, newest first.
     */
    private TLObject dialogs(long user, TLRPC.TL_messages_getDialogs request) {
        LinkedHashMap<Long, Stored> tops = tops(user, request.folder_id);
        ArrayList<Long> order = new ArrayList<>();
        for (long peer : tops.keySet()) if (!state(user, peer).pinned) order.add(peer);
        boolean firstPage = request.offset_id == 0 && request.offset_date == 0;
        if (!request.exclude_pinned && firstPage) order.addAll(0, pinnedIn(user, request.folder_id));
        int limit = request.limit <= 0 ? 100 : request.limit;
        TLRPC.TL_messages_dialogs answer = new TLRPC.TL_messages_dialogs();
        answer.users.add(userView(user, user));
        for (long peer : order) {
            Stored top = tops.get(peer);
            // Telegram's servers page dialogs by offset_date, offset_id and offset_peer together,
            // and honour the request's hash. Here offset_peer and hash are not read. A positive
            // offset_id alone decides, skipping each dialog whose top message id is at or above
            // it. Only without it does offset_date apply.
            if (request.offset_id > 0 ? top.id >= request.offset_id : request.offset_date > 0 && top.date >= request.offset_date) continue;
            if (answer.dialogs.size() >= limit) break;
            addDialog(user, peer, top, answer.dialogs, answer.messages, answer.users);
        }
        return answer;
    }

    /** The newest visible message of each of the user's dialogs in the folder, newest first. */
    private LinkedHashMap<Long, Stored> tops(long user, int folderId) {
        LinkedHashMap<Long, Stored> tops = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Stored message = messages.get(i);
            if (message.visibleTo(user) && state(user, message.peerOf(user)).folderId == folderId) tops.putIfAbsent(message.peerOf(user), message);
        }
        return tops;
    }

    /** The user's pinned dialogs of the folder that have messages, the latest pin first. */
    private ArrayList<Long> pinnedIn(long user, int folderId) {
        ArrayList<Long> pinned = new ArrayList<>();
        for (long peer : tops(user, folderId).keySet()) if (state(user, peer).pinned) pinned.add(peer);
        pinned.sort((a, b) -> Integer.compare(state(user, b).pinOrder, state(user, a).pinOrder));
        return pinned;
    }

    private int pinLimit(long user, int folderId) {
        String tier = users.get(user).user.premium ? "premium" : "default";
        return config.limits.get((folderId == 1 ? "dialogs_folder_pinned_limit_" : "dialogs_pinned_limit_") + tier);
    }

    private void addDialog(long user, long peer, Stored top, ArrayList<TLRPC.Dialog> dialogs, ArrayList<TLRPC.Message> tops, ArrayList<TLRPC.User> people) {
        DialogState state = state(user, peer);
        TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
        dialog.id = peer;
        dialog.peer = peerUser(peer);
        dialog.top_message = top.id;
        dialog.last_message_date = top.date;
        dialog.read_inbox_max_id = state.readInboxMaxId;
        dialog.read_outbox_max_id = state(peer, user).readInboxMaxId;
        for (Stored message : messages) {
            if (message.visibleTo(user) && message.from == peer && message.to == user && peer != user && message.id > state.readInboxMaxId) dialog.unread_count++;
        }
        dialog.pinned = state.pinned;
        dialog.unread_mark = state.unreadMark;
        dialog.folder_id = state.folderId;
        dialogs.add(dialog);
        tops.add(view(top, user));
        if (peer != user) people.add(userView(peer, user));
    }

    /**
     * The dialog actions of the chat list on the user's own state: pinned dialogs and their order,
     * the archive, chat folders, mentions and blocking. Null for other requests. There are no
     * groups, and no user joins a channel, so leaving one or removing a member is refused.
     */
    private TLObject dialogAction(long user, TLObject request) {
        if (request instanceof TLRPC.TL_messages_getPinnedDialogs) {
            int folderId = ((TLRPC.TL_messages_getPinnedDialogs) request).folder_id;
            LinkedHashMap<Long, Stored> tops = tops(user, folderId);
            TLRPC.TL_messages_peerDialogs answer = new TLRPC.TL_messages_peerDialogs();
            answer.users.add(userView(user, user));
            for (long peer : pinnedIn(user, folderId)) addDialog(user, peer, tops.get(peer), answer.dialogs, answer.messages, answer.users);
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_reorderPinnedDialogs) {
            TLRPC.TL_messages_reorderPinnedDialogs reorder = (TLRPC.TL_messages_reorderPinnedDialogs) request;
            ArrayList<Long> order = new ArrayList<>();
            for (TLRPC.InputDialogPeer item : reorder.order) {
                long peer = item == null ? 0 : peerId(user, item.peer);
                if (peer == 0 || state(user, peer).folderId != reorder.folder_id) return error(400, "PEER_ID_INVALID");
                if (!order.contains(peer)) order.add(peer);
            }
            if (order.size() > pinLimit(user, reorder.folder_id)) return error(400, "PINNED_DIALOGS_TOO_MUCH");
            if (reorder.force) {
                for (Map.Entry<Long, DialogState> entry : dialogStates.getOrDefault(user, new HashMap<>()).entrySet()) {
                    DialogState state = entry.getValue();
                    if (state.folderId == reorder.folder_id && state.pinned && !order.contains(entry.getKey())) {
                        state.pinned = false;
                        state.pinOrder = 0;
                    }
                }
            }
            for (int i = order.size() - 1; i >= 0; i--) {
                DialogState state = state(user, order.get(i));
                state.pinned = true;
                state.pinOrder = ++lastPin;
            }
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_folders_editPeerFolders) {
            ArrayList<TLRPC.TL_inputFolderPeer> moves = ((TLRPC.TL_folders_editPeerFolders) request).folder_peers;
            for (TLRPC.TL_inputFolderPeer move : moves) {
                if (move == null || peerId(user, move.peer) == 0) return error(400, "PEER_ID_INVALID");
                if (move.folder_id != 0 && move.folder_id != 1) return error(400, "FOLDER_ID_INVALID");
            }
            for (TLRPC.TL_inputFolderPeer move : moves) {
                DialogState state = state(user, peerId(user, move.peer));
                if (state.folderId == move.folder_id) continue;
                state.folderId = move.folder_id;
                state.pinned = false;
                state.pinOrder = 0;
            }
            TLRPC.TL_updates answer = new TLRPC.TL_updates();
            answer.date = now();
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_readMentions) {
            if (peerId(user, ((TLRPC.TL_messages_readMentions) request).peer) == 0) return error(400, "PEER_ID_INVALID");
            TLRPC.TL_messages_affectedHistory answer = new TLRPC.TL_messages_affectedHistory();
            answer.pts = pts;
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_getDialogFilters) {
            TLRPC.TL_messages_dialogFilters answer = new TLRPC.TL_messages_dialogFilters();
            answer.filters.addAll(filters.getOrDefault(user, new LinkedHashMap<>()).values());
            return answer;
        }
        if (request instanceof TLRPC.TL_messages_updateDialogFilter) {
            TLRPC.TL_messages_updateDialogFilter update = (TLRPC.TL_messages_updateDialogFilter) request;
            LinkedHashMap<Integer, TLRPC.TL_dialogFilter> own = filters.computeIfAbsent(user, key -> new LinkedHashMap<>());
            if (update.id < 2) return error(400, "FILTER_ID_INVALID");
            if (update.filter == null) {
                own.remove(update.id);
                return new TLRPC.TL_boolTrue();
            }
            String tier = users.get(user).user.premium ? "premium" : "default";
            if (!own.containsKey(update.id) && own.size() >= config.limits.get("dialog_filters_limit_" + tier)) return error(400, "DIALOG_FILTERS_TOO_MUCH");
            if (update.filter.include_peers.size() + update.filter.pinned_peers.size() > config.limits.get("dialog_filters_chats_limit_" + tier)) {
                return error(400, "FILTER_INCLUDE_TOO_MUCH");
            }
            if (update.filter.title == null || update.filter.title.text == null || update.filter.title.text.trim().isEmpty()) return error(400, "FILTER_TITLE_EMPTY");
            update.filter.id = update.id;
            own.put(update.id, update.filter);
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_contacts_block) {
            long peer = peerId(user, ((TLRPC.TL_contacts_block) request).id);
            if (peer == 0 || peer == user) return error(400, "PEER_ID_INVALID");
            blocked.computeIfAbsent(user, key -> new HashSet<>()).add(peer);
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_channels_leaveChannel) return error(400, "CHANNEL_INVALID");
        if (request instanceof TLRPC.TL_messages_deleteChatUser) return error(400, "CHAT_ID_INVALID");
        return null;
    }

    /**
     * The user's messages newer than pts as new-message updates, oldest first, with the server's
     * newest message id in seq; pts 0 only returns that id.
     */
    private TLObject difference(long user, int since) {
        TLRPC.TL_updates answer = new TLRPC.TL_updates();
        Set<Long> people = new LinkedHashSet<>();
        for (Stored message : messages) {
            if (!message.visibleTo(user)) continue;
            if (since <= 0 || message.id <= since) continue;
            TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
            update.message = view(message, user);
            update.pts = message.id;
            update.pts_count = 1;
            answer.updates.add(update);
            people.add(message.from);
            people.add(message.to);
        }
        answer.seq = lastMessageId;
        for (long id : people) answer.users.add(userView(id, user));
        answer.date = now();
        return answer;
    }

    /** Newest first from offset_id (or offset_date), moved by add_offset; max_id and min_id bound the ids. A public channel gives its posts. */
    private TLObject history(long user, TLRPC.TL_messages_getHistory request) {
        long peer = peerId(user, request.peer);
        Channel channel = channel(request.peer);
        if (peer == 0 && channel == null) return error(400, "PEER_ID_INVALID");
        ArrayList<TLRPC.TL_message> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Stored message = messages.get(i);
            if (message.visibleTo(user) && message.peerOf(user) == peer) list.add(view(message, user));
        }
        if (channel != null) for (int i = channel.posts.size() - 1; i >= 0; i--) list.add(channel.posts.get(i));
        int start = 0;
        if (request.offset_id > 0) {
            while (start < list.size() && list.get(start).id >= request.offset_id) start++;
        } else if (request.offset_date > 0) {
            while (start < list.size() && list.get(start).date >= request.offset_date) start++;
        }
        start = Math.max(0, start + request.add_offset);
        int end = Math.min(list.size(), start + (request.limit <= 0 ? 100 : request.limit));
        TLRPC.TL_messages_messages answer = new TLRPC.TL_messages_messages();
        for (int i = start; i < end; i++) {
            TLRPC.TL_message message = list.get(i);
            if (request.max_id > 0 && message.id >= request.max_id || request.min_id > 0 && message.id <= request.min_id) continue;
            answer.messages.add(message);
        }
        answer.users.add(userView(user, user));
        if (channel != null) answer.chats.add(channel.chat);
        else if (peer != user) answer.users.add(userView(peer, user));
        return answer;
    }

    private TLObject deleteHistory(long user, TLRPC.TL_messages_deleteHistory request) {
        long peer = peerId(user, request.peer);
        if (peer == 0) return error(400, "PEER_ID_INVALID");
        int count = 0;
        for (Stored message : messages) {
            if (!message.visibleTo(user) || message.peerOf(user) != peer || request.max_id > 0 && message.id > request.max_id) continue;
            // With revoke, the peer's copies are hidden too, but the peer gets no pushed update.
            // Telegram's servers send a delete-messages update instead. Here the peer's history
            // and dialogs simply stop showing these messages on their next request.
            message.hiddenFor.add(user);
            if (request.revoke) message.hiddenFor.add(peer);
            count++;
        }
        if (!request.just_clear) {
            Map<Long, DialogState> states = dialogStates.get(user);
            DialogState old = states == null ? null : states.remove(peer);
            if (old != null) state(user, peer).readInboxMaxId = old.readInboxMaxId;
        }
        TLRPC.TL_messages_affectedHistory answer = new TLRPC.TL_messages_affectedHistory();
        answer.pts = ++pts;
        answer.pts_count = count;
        return answer;
    }

    /** The user's contacts whose name, username or phone matches, then other users by username, then public channels by title or username. */
    private TLObject searchContacts(long user, TLRPC.TL_contacts_search request) {
        String query = request.q == null ? "" : request.q.trim().toLowerCase(Locale.ROOT);
        TLRPC.TL_contacts_found answer = new TLRPC.TL_contacts_found();
        if (query.isEmpty()) return answer;
        int limit = request.limit <= 0 ? 50 : request.limit;
        String digits = query.replaceAll("[^0-9]", "");
        for (long id : contactsOf(user)) {
            TLRPC.TL_user found = users.get(id).user;
            String name = ((found.first_name == null ? "" : found.first_name) + " " + (found.last_name == null ? "" : found.last_name)).toLowerCase(Locale.ROOT);
            boolean match = name.contains(query) || found.username != null && found.username.toLowerCase(Locale.ROOT).startsWith(query)
                    || !digits.isEmpty() && found.phone != null && found.phone.contains(digits);
            if (match && answer.my_results.size() < limit) {
                answer.my_results.add(peerUser(id));
                answer.users.add(userView(id, user));
            }
        }
        for (Account account : users.values()) {
            TLRPC.TL_user found = account.user;
            if (found.id == user || contactsOf(user).contains(found.id) || found.username == null) continue;
            if (found.username.toLowerCase(Locale.ROOT).startsWith(query) && answer.results.size() < limit) {
                answer.results.add(peerUser(found.id));
                answer.users.add(userView(found.id, user));
            }
        }
        for (Channel channel : channels.values()) {
            boolean match = channel.chat.title.toLowerCase(Locale.ROOT).contains(query) || channel.chat.username.toLowerCase(Locale.ROOT).startsWith(query);
            if (match && answer.results.size() < limit) {
                TLRPC.TL_peerChannel peer = new TLRPC.TL_peerChannel();
                peer.channel_id = channel.chat.id;
                answer.results.add(peer);
                answer.chats.add(channel.chat);
            }
        }
        return answer;
    }

    /** Messages of the user's chats (of one folder when it is given) that contain the text, newest first from offset_id; no calls are kept. */
    private TLObject searchGlobal(long user, TLRPC.TL_messages_searchGlobal request) {
        TLRPC.TL_messages_messages answer = new TLRPC.TL_messages_messages();
        String query = request.q == null ? "" : request.q.toLowerCase(Locale.ROOT);
        if (request.filter instanceof TLRPC.TL_inputMessagesFilterPhoneCalls) return answer;
        int limit = request.limit <= 0 ? 20 : request.limit;
        Set<Long> peers = new LinkedHashSet<>();
        // Only offset_id pages these results. offset_rate and offset_peer, which Telegram's
        // servers use together with it for a global search, are not read. Results run newest first
        // until limit (20 when unset) is reached.
        for (int i = messages.size() - 1; i >= 0 && answer.messages.size() < limit; i--) {
            Stored message = messages.get(i);
            if (!message.visibleTo(user) || request.offset_id > 0 && message.id >= request.offset_id) continue;
            if ((request.flags & 1) != 0 && state(user, message.peerOf(user)).folderId != request.folder_id) continue;
            if (request.min_date > 0 && message.date < request.min_date || request.max_date > 0 && message.date > request.max_date) continue;
            if (!query.isEmpty() && !message.text.toLowerCase(Locale.ROOT).contains(query)) continue;
            answer.messages.add(view(message, user));
            peers.add(message.peerOf(user));
        }
        answer.users.add(userView(user, user));
        for (long peer : peers) if (peer != user) answer.users.add(userView(peer, user));
        return answer;
    }

    /** The user an input peer names from this user's side, 0 when it is none. */
    private long peerId(long user, TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) return user;
        if (peer instanceof TLRPC.TL_inputPeerUser && users.containsKey(peer.user_id)) return peer.user_id;
        return 0;
    }

    /** The public channel an input peer names with its access hash, else null. */
    private Channel channel(TLRPC.InputPeer peer) {
        for (Channel channel : channels.values()) {
            if (peer instanceof TLRPC.TL_inputPeerChannel && peer.channel_id == channel.chat.id && peer.access_hash == channel.chat.access_hash) return channel;
        }
        return null;
    }

    private DialogState state(long user, long peer) {
        return dialogStates.computeIfAbsent(user, key -> new HashMap<>()).computeIfAbsent(peer, key -> new DialogState());
    }

    /** Whether each of the two users has the other as a contact. */
    synchronized boolean mutualContacts(long a, long b) {
        return contactsOf(a).contains(b) && contactsOf(b).contains(a);
    }

    private LinkedHashSet<Long> contactsOf(long user) {
        return contacts.computeIfAbsent(user, key -> new LinkedHashSet<>());
    }

    /** A user as the viewer sees them: the phone only for themselves and their contacts. */
    private TLRPC.TL_user userView(long id, long viewer) {
        TLRPC.TL_user stored = users.get(id).user;
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = stored.id;
        user.self = id == viewer;
        user.contact = contactsOf(viewer).contains(id);
        user.first_name = stored.first_name;
        user.last_name = stored.last_name;
        user.premium = stored.premium;
        user.username = stored.username;
        user.phone = user.self || user.contact ? stored.phone : null;
        user.restriction_reason = null;
        user.usernames = null;
        Set<Client> bound = sessions.get(id);
        if (bound != null && !bound.isEmpty()) {
            user.status = new TLRPC.TL_userStatusOnline();
            user.status.expires = now() + 300;
        } else if (lastSeen.containsKey(id)) {
            user.status = new TLRPC.TL_userStatusOffline();
            user.status.expires = lastSeen.get(id);
        }
        return user;
    }

    private static TLRPC.TL_peerUser peerUser(long id) {
        TLRPC.TL_peerUser peer = new TLRPC.TL_peerUser();
        peer.user_id = id;
        return peer;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private synchronized void unbind(Client client) {
        Set<Client> bound = sessions.get(client.userId);
        if (bound != null) bound.remove(client);
        if (client.userId != 0) lastSeen.put(client.userId, now());
        client.userId = 0;
    }

    /**
     * The request's hash is not read, and the full config is built and sent on every call.
     * Telegram's servers answer not-modified when the client's hash matches.
     */
    private TLObject appConfig() {
        TLRPC.TL_jsonObject object = new TLRPC.TL_jsonObject();
        if (config.authMode != null) object.value.add(entry("auth_mode", string(config.authMode)));
        object.value.add(entry("email_signup_enabled", bool(config.emailSignupEnabled)));
        object.value.add(entry("corporate_ldap", bool(config.corporateLdap)));
        object.value.add(entry("telegram_bot_login_username", string(config.telegramBotLoginUsername == null ? "" : config.telegramBotLoginUsername)));
        object.value.add(entry("gif_search_username", string(GIF_BOT)));
        for (Map.Entry<String, Integer> limit : config.limits.entrySet()) object.value.add(entry(limit.getKey(), number(limit.getValue())));
        TLRPC.TL_help_appConfig answer = new TLRPC.TL_help_appConfig();
        answer.config = object;
        return answer;
    }

    private TLObject custom(Client client, String method, String params) {
        JSONObject result = new JSONObject();
        try {
            JSONObject input = new JSONObject(params);
            if ("tg.session.bind".equals(method)) {
                Long user = tokens.get(input.optString("token"));
                if (user == null) return error(401, "AUTH_KEY_UNREGISTERED");
                unbind(client);
                client.userId = user;
                sessions.computeIfAbsent(user, key -> ConcurrentHashMap.newKeySet()).add(client);
                result.put("user_id", user);
            } else if (client.userId == 0) {
                return error(401, "AUTH_KEY_UNREGISTERED");
            } else if ("tg.speech.session".equals(method)) {
                Account account = users.get(client.userId);
                result = speech == null ? result.put("error", "unavailable") : speech.session(client.userId, account.user.premium, account.premiumPlus);
            } else if ("tg.stickers.import".equals(method)) {
                TLRPC.TL_messages_stickerSet set = stickerCatalogue.get(input.optString("name").toLowerCase(Locale.ROOT));
                if (set == null) result.put("error", "STICKERSET_INVALID");
                else result.put("count", install(client.userId, set)).put("id", Long.toString(set.set.id));
            } else if (method.startsWith("tg.video.")) {
                result = VideoPeers.of(this).answer(client.userId, method, input);
            } else if ("tg.nearby.billing".equals(method)) {
                result = billing.answer(client.userId, input);
            } else if (method.startsWith("tg.nearby.")) {
                result = NearbyIssuer.of(this).answer(client.userId, method, input);
            } else {
                result.put("error", "unsupported");
            }
        } catch (Exception e) {
            return error(400, "JSON_INVALID");
        }
        TLRPC.TL_dataJSON answer = new TLRPC.TL_dataJSON();
        answer.data = result.toString();
        return answer;
    }

    private TLObject sendCode(String phoneOrEmail) {
        String key = key(phoneOrEmail);
        boolean carrier = TelegramBotLogin.isCarrier(key);
        if (key.isEmpty() || carrier && TelegramBotLogin.normalizeUsername(config.telegramBotLoginUsername).isEmpty()) return error(400, "PHONE_NUMBER_INVALID");
        byte[] hash = new byte[carrier ? 32 : 8];
        random.nextBytes(hash);
        // A bot sign-in's hash is the challenge of the bot's link; its code goes out through the bot.
        Pending pending = new Pending(carrier ? Base64.getUrlEncoder().withoutPadding().encodeToString(hash) : hex(hash),
                String.format(Locale.ROOT, "%05d", random.nextInt(100000)));
        codes.put(key, pending);
        if (!carrier) System.out.println("MessagingServer: code for " + key + " is " + pending.code);
        TLRPC.TL_auth_sentCode answer = new TLRPC.TL_auth_sentCode();
        answer.flags = 1;
        answer.phone_code_hash = pending.hash;
        answer.timeout = 60;
        return answer;
    }

    /** A known account gets an authorization; a new number or e-mail must sign up next. */
    private TLObject signIn(String phoneOrEmail, String hash, String code, String invalid) {
        String key = key(phoneOrEmail);
        Pending pending = codes.get(key);
        if (pending == null || !pending.hash.equals(hash)) return error(400, "PHONE_CODE_EXPIRED");
        if (!pending.code.equals(code) || TelegramBotLogin.isCarrier(key) && pending.phone == null) return error(400, invalid);
        Account account = accounts.get(pending.phone != null ? pending.phone : key);
        if (account == null) {
            pending.verified = true;
            return new TLRPC.TL_auth_authorizationSignUpRequired();
        }
        codes.remove(key);
        return authorization(account);
    }

    private TLObject signUp(TLRPC.TL_auth_signUp request) {
        String key = key(request.phone_number);
        Pending pending = codes.get(key);
        if (pending == null || !pending.verified || !pending.hash.equals(request.phone_code_hash)) return error(400, "PHONE_CODE_EXPIRED");
        if (request.first_name == null || request.first_name.trim().isEmpty()) return error(400, "FIRSTNAME_INVALID");
        codes.remove(key);
        if (pending.phone != null) key = pending.phone;
        Account account = accounts.get(key);
        if (account == null) {
            account = create(request.first_name.trim(), request.last_name == null ? "" : request.last_name.trim());
            if (!key.contains("@")) account.user.phone = key;
            for (String number : config.premium) account.user.premium |= key(number).equals(key);
            for (String number : config.premiumPlus) account.premiumPlus |= key(number).equals(key);
            account.user.premium |= account.premiumPlus;
            accounts.put(key, account);
        }
        return authorization(account);
    }

    /** auth.importAuthorization with {"protocol" or "type": "gramsrv-ldap-v1", "login", "password"}. */
    private TLObject ldap(byte[] bytes) {
        try {
            JSONObject input = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String protocol = input.optString("protocol", input.optString("type"));
            if (!config.corporateLdap || !"gramsrv-ldap-v1".equals(protocol)) return error(400, "AUTH_BYTES_INVALID");
            String login = input.optString("login").trim().toLowerCase(Locale.ROOT);
            String password = config.ldapUsers.get(login);
            if (password == null || !password.equals(input.optString("password"))) return error(400, "LDAP_AUTH_FAILED");
            String key = "ldap:" + login;
            Account account = accounts.get(key);
            if (account == null) {
                account = create(login, "");
                account.user.username = login;
                accounts.put(key, account);
            }
            return authorization(account);
        } catch (Exception e) {
            return error(400, "AUTH_BYTES_INVALID");
        }
    }

    private Account create(String firstName, String lastName) {
        Account account = new Account();
        account.user.id = ++lastUserId;
        account.user.first_name = firstName;
        account.user.last_name = lastName;
        users.put(account.user.id, account);
        return account;
    }

    private TLObject authorization(Account account) {
        byte[] token = new byte[32];
        random.nextBytes(token);
        tokens.put(Base64.getEncoder().encodeToString(token), account.user.id);
        TLRPC.TL_user user = userView(account.user.id, account.user.id);
        TLRPC.TL_auth_authorization answer = new TLRPC.TL_auth_authorization();
        answer.flags = 1;
        answer.user = user;
        answer.future_auth_token = token;
        return answer;
    }

    /** Phone numbers keep their digits (and a leading +), e-mails are lower-cased. */
    private static String key(String phoneOrEmail) {
        if (phoneOrEmail == null) return "";
        String value = phoneOrEmail.trim().toLowerCase(Locale.ROOT);
        if (value.contains("@") || TelegramBotLogin.isCarrier(value)) return value;
        String digits = value.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : digits;
    }

    private static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }

    private static TLRPC.TL_jsonObjectValue entry(String key, TLRPC.JSONValue value) {
        TLRPC.TL_jsonObjectValue entry = new TLRPC.TL_jsonObjectValue();
        entry.key = key;
        entry.value = value;
        return entry;
    }

    private static TLRPC.JSONValue string(String value) {
        TLRPC.TL_jsonString json = new TLRPC.TL_jsonString();
        json.value = value;
        return json;
    }

    private static TLRPC.JSONValue number(double value) {
        TLRPC.TL_jsonNumber json = new TLRPC.TL_jsonNumber();
        json.value = value;
        return json;
    }

    private static TLRPC.JSONValue bool(boolean value) {
        TLRPC.TL_jsonBool json = new TLRPC.TL_jsonBool();
        json.value = value;
        return json;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
