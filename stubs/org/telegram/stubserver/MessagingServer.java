// Stand-in for the messaging server, for runs and tests on this machine.
package org.telegram.stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Stand-in for the messaging server, for runs and tests on this machine. Listens on 127.0.0.1,
 * reads the client's frames (int32 LE length, int64 LE request id, one TL request) and answers
 * from memory: accounts by phone, e-mail or LDAP login, 5-digit sign-in codes (printed and kept
 * for {@link #lastCode}), session tokens bound with the "tg.session.bind" custom call, and the
 * app config built from its {@link Config}.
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

        /** Keys auth_mode, email_signup_enabled, corporate_ldap, telegram_bot_login_username, ldap.LOGIN=PASSWORD. */
        public static Config load(Properties properties) {
            Config config = new Config();
            config.authMode = properties.getProperty("auth_mode", config.authMode);
            config.emailSignupEnabled = Boolean.parseBoolean(properties.getProperty("email_signup_enabled", "false"));
            config.corporateLdap = Boolean.parseBoolean(properties.getProperty("corporate_ldap", "false"));
            config.telegramBotLoginUsername = properties.getProperty("telegram_bot_login_username", "");
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith("ldap.")) config.ldapUsers.put(key.substring(5), properties.getProperty(key));
            }
            return config;
        }
    }

    private final int requestedPort;
    private final Config config;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Account> users = new HashMap<>();
    private final Map<String, Pending> codes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private long lastUserId = 1000;
    private ServerSocket socket;

    private static final class Account {
        final TLRPC.TL_user user = new TLRPC.TL_user();
    }

    private static final class Pending {
        final String hash;
        final String code;
        boolean verified;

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
        try {
            connection.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            Client client = new Client(new BufferedOutputStream(connection.getOutputStream()));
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
                SerializedData out = new SerializedData();
                answer.serializeToStream(out);
                byte[] body = out.toByteArray();
                ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length + 8).putLong(id);
                client.out.write(header.array());
                client.out.write(body);
                client.out.flush();
            }
        } catch (IOException ignore) {
        } finally {
            clients.remove(connection);
            close(connection);
        }
    }

    private synchronized TLObject handle(Client client, int constructor, SerializedData data) {
        TLObject request = TLRPC.readRequest(data, constructor, false);
        if (request instanceof TLRPC.TL_help_getAppConfig) return appConfig();
        if (request instanceof TLRPC.TL_bots_sendCustomRequest) {
            TLRPC.TL_bots_sendCustomRequest call = (TLRPC.TL_bots_sendCustomRequest) request;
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
        if (request instanceof TLRPC.TL_auth_logOut) {
            long user = client.userId;
            tokens.values().removeIf(owner -> owner == user);
            client.userId = 0;
            return new TLRPC.TL_boolTrue();
        }
        return error(400, "METHOD_NOT_SUPPORTED");
    }

    private TLObject appConfig() {
        TLRPC.TL_jsonObject object = new TLRPC.TL_jsonObject();
        if (config.authMode != null) object.value.add(entry("auth_mode", string(config.authMode)));
        object.value.add(entry("email_signup_enabled", bool(config.emailSignupEnabled)));
        object.value.add(entry("corporate_ldap", bool(config.corporateLdap)));
        object.value.add(entry("telegram_bot_login_username", string(config.telegramBotLoginUsername == null ? "" : config.telegramBotLoginUsername)));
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
                client.userId = user;
                result.put("user_id", user);
            } else if (client.userId == 0) {
                return error(401, "AUTH_KEY_UNREGISTERED");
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
        if (key.isEmpty()) return error(400, "PHONE_NUMBER_INVALID");
        byte[] hash = new byte[8];
        random.nextBytes(hash);
        Pending pending = new Pending(hex(hash), String.format(Locale.ROOT, "%05d", random.nextInt(100000)));
        codes.put(key, pending);
        System.out.println("MessagingServer: code for " + key + " is " + pending.code);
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
        if (!pending.code.equals(code)) return error(400, invalid);
        Account account = accounts.get(key);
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
        Account account = accounts.get(key);
        if (account == null) {
            account = create(request.first_name.trim(), request.last_name == null ? "" : request.last_name.trim());
            if (!key.contains("@")) account.user.phone = key;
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
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = account.user.id;
        user.self = true;
        user.first_name = account.user.first_name;
        user.last_name = account.user.last_name;
        user.phone = account.user.phone;
        user.username = account.user.username;
        user.flags = (user.first_name != null ? 256 : 0) | (user.last_name != null ? 512 : 0) | (user.username != null ? 1024 : 0) | (user.phone != null ? 2048 : 0);
        user.restriction_reason = null;
        user.usernames = null;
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
        if (value.contains("@")) return value;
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
