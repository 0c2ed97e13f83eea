package org.telegram.messenger.max;

/**
 * Opcode numbers of the Max protocol, shared by the account engine and the stand-in server. The
 * numbers the screens send literally keep their values; the rest are this client's
 * own choice, agreed with the stand-in server.
 */
public final class MaxOps {
    public static final int HANDSHAKE = MaxConnection.OP_HANDSHAKE;
    // Sign-in (numbers fixed by MaxLoginActivity).
    public static final int START_AUTH = 17, CHECK_CODE = 18, LOGIN = 19, PASSWORD = 115, CAPTCHA = 224;
    public static final int QR_START = 288, QR_STATUS = 289, QR_APPROVE = 290, QR_LOGIN = 291;
    // Assets and media sources (fixed by MaxAssets, MaxMedia and MaxForward).
    public static final int STICKER_SECTION = 26, ASSET_SECTIONS = 27, ASSETS = 28, VIDEO_SOURCES = 83, AUDIO_SOURCES = 301;
    // Account, contacts and bots.
    public static final int LOGOUT = 400, PROFILE = 401, CONTACT = 402, CONTACT_INFO = 403, BOT_INFO = 404, PERSONAL = 405;
    // Chats and messages.
    public static final int HISTORY = 410, SEARCH = 411, SEND = 412, EDIT = 413, DELETE = 414, READ = 415, DRAFT = 416;
    public static final int REACTION = 417, REACTION_SETTINGS = 418, SUBSCRIBE = 419, UNREAD = 420, MUTE = 421, CLEAR = 422;
    public static final int BOT_BUTTON = 423, WEB_APP = 424;
    // Files: download link, photo links and the three kinds of upload slot.
    public static final int FILE = 430, PHOTO = 431, UPLOAD_FILE = 432, UPLOAD_PHOTO = 433, UPLOAD_MEDIA = 434;
    // Pushes from the server: {chatId, message} new or edited, {chatId, messageIds} deleted,
    // {chatId, messageId, reactionInfo} reactions, {chat} a changed chat.
    public static final int PUSH_MESSAGE = 500, PUSH_REMOVED = 501, PUSH_REACTION = 502, PUSH_CHAT = 503;

    private MaxOps() {
    }
}
