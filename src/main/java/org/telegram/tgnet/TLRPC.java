package org.telegram.tgnet;

import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The TL types of the project: the abstract types with their TLdeserialize switch, the concrete
 * constructors with their fields, and the requests, which read their own answers.
 */
public class TLRPC {
    /**
     * Same bit that TL_message tests to decide whether from_id follows id in its first flags word.
     * Other code can test a message's flags word against this name instead of the bare 0x100.
     */
    public static final int MESSAGE_FLAG_HAS_FROM_ID = 0x00000100;
    /**
     * Same bit that gates the entities vector in TL_message. When writing, TL_message passes
     * entities != null && !entities.isEmpty() for it, so an empty entity list leaves the bit
     * unset.
     */
    public static final int MESSAGE_FLAG_HAS_ENTITIES = 0x00000080;

    /**
     * An error as a numeric code plus a text. No type switch in this file lists its id, so it is
     * only created through its own TLdeserialize below.
     */
    public static class TL_error extends TLObject {
        public static final int constructor = 0x7e90bdb0;
        public int code;
        public String text;

        public static TL_error TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // The instance is created only when the id matches this class. For any other id, null
            // goes to read together with the type name, the same shape every concrete
            // TLdeserialize in this file follows.
            return read(stream, constructor, constructor == TL_error.constructor ? new TL_error() : null, "TL_error", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Wire order is code first, then text; serializeToStream mirrors this order after
            // writing the id, and swapping the two reads would misalign every later field.
            code = stream.readInt32(exception);
            text = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(code);
            stream.writeString(text);
        }
    }

    /**
     * Neither Bool constructor has a field. The value is carried entirely by which of the two
     * classes TLdeserialize returns, so a caller has to test the class, not read a member.
     */
    public static abstract class Bool extends TLObject {
        public static Bool TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // A switch expression turns a known id into a new instance. Any other id gives null,
            // which is handed to read with the name "Bool" just like a match.
            Bool result = switch (constructor) {
                case TL_boolTrue.constructor -> new TL_boolTrue();
                case TL_boolFalse.constructor -> new TL_boolFalse();
                default -> null;
            };
            return read(stream, constructor, result, "Bool", exception);
        }
    }

    /**
     * Nothing follows the id on the wire, so this class keeps the inherited readParams and
     * serializeToStream writes only the id.
     */
    public static class TL_boolTrue extends Bool {
        public static final int constructor = 0x997275b5;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * The false counterpart of TL_boolTrue: also nothing after the id, so only the id is written.
     */
    public static class TL_boolFalse extends Bool {
        public static final int constructor = 0xbc799737;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A JSON document carried as one TL string and never parsed here. It serves as both the
     * argument and the answer type of TL_bots_sendCustomRequest.
     */
    public static class TL_dataJSON extends TLObject {
        public static final int constructor = 0xd56ec086;
        public String data;

        /**
         * Like the other single-constructor types, the only accepted id is this class's own; any
         * other id leads to null being passed to read.
         */
        public static TL_dataJSON TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_dataJSON.constructor ? new TL_dataJSON() : null, "TL_dataJSON", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            data = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(data);
        }
    }

    /**
     * Base of a JSON tree with six constructors. Arrays and objects call back into this
     * TLdeserialize for their members, so each nesting level in the data costs one more level of
     * calls while reading.
     */
    public static abstract class JSONValue extends TLObject {
        public static JSONValue TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Each case creates an empty node. The node's readParams then fills in its value;
            // TL_jsonNull has nothing to fill.
            JSONValue result = switch (constructor) {
                case TL_jsonNull.constructor -> new TL_jsonNull();
                case TL_jsonBool.constructor -> new TL_jsonBool();
                case TL_jsonNumber.constructor -> new TL_jsonNumber();
                case TL_jsonString.constructor -> new TL_jsonString();
                case TL_jsonArray.constructor -> new TL_jsonArray();
                case TL_jsonObject.constructor -> new TL_jsonObject();
                default -> null;
            };
            return read(stream, constructor, result, "JSONValue", exception);
        }
    }

    /**
     * JSON null: only the id goes on the wire, and there is no readParams override because nothing
     * follows.
     */
    public static class TL_jsonNull extends JSONValue {
        public static final int constructor = 0x038fa15a;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    public static class TL_jsonBool extends JSONValue {
        public static final int constructor = 0x73c56b87;
        /**
         * Read with readBool, so on the wire the value is a nested TL Bool, not a raw int.
         */
        public boolean value;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            value = stream.readBool(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeBool(value);
        }
    }

    public static class TL_jsonNumber extends JSONValue {
        public static final int constructor = 0xb4fff24d;
        /**
         * Every JSON number, integral or not, is carried as a double, so integers beyond 2^53
         * cannot be represented exactly.
         */
        public double value;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            value = stream.readDouble(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeDouble(value);
        }
    }

    public static class TL_jsonString extends JSONValue {
        public static final int constructor = 0xbcd15fb0;
        public String value;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            value = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(value);
        }
    }

    public static class TL_jsonArray extends JSONValue {
        public static final int constructor = 0xccf74e01;
        /**
         * Starts as an empty list, so an array built in code serializes as an empty vector without
         * any setup. readParams replaces the list with the one Vector.readObjects returns.
         */
        public ArrayList<JSONValue> value = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // readObjects hands each element to JSONValue::TLdeserialize with that element's id.
            // This lets one array mix kinds and hold nested arrays or objects.
            value = Vector.readObjects(stream, JSONValue::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, value);
        }
    }

    public static class TL_jsonObject extends JSONValue {
        public static final int constructor = 0x8ac246f5;
        /**
         * Members are kept as an ordered list, not a map, so duplicate keys and key order both
         * survive a read followed by a write.
         */
        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            value = Vector.readObjects(stream, TL_jsonObjectValue::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, value);
        }
    }

    /**
     * One key of a JSON object with its value. The value may be any of the six JSONValue kinds,
     * which is why its id is read separately before dispatch.
     */
    public static class TL_jsonObjectValue extends TLObject {
        public static final int constructor = 0xb15a9d13;
        public String key;
        public JSONValue value;

        public static TL_jsonObjectValue TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_jsonObjectValue.constructor ? new TL_jsonObjectValue() : null, "TL_jsonObjectValue", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            key = stream.readString(exception);
            // Java evaluates arguments left to right, so readInt32 consumes the value's id before
            // JSONValue.TLdeserialize uses it. Reading the key first is required because the key
            // comes first on the wire.
            value = JSONValue.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(key);
            // The nested value goes through writeObject. Every concrete serializeToStream in this
            // file starts with its own id, which is the id readParams reads back before
            // dispatching.
            writeObject(stream, value);
        }
    }

    /**
     * Asks for the application configuration. The answer is decoded only by
     * TL_help_appConfig.TLdeserialize, which accepts a single id.
     */
    public static class TL_help_getAppConfig extends TLMethod {
        public static final int constructor = 0x6f353a7a;
        public int hash;

        /**
         * A readParams on a request lets readRequest rebuild it from bytes. It has to read exactly
         * what serializeToStream writes after the id; here that is only hash.
         */
        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_help_appConfig.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The configuration answer: an int hash followed by one JSONValue. Nothing here checks that
     * the top of the tree is an object.
     */
    public static class TL_help_appConfig extends TLObject {
        public static final int constructor = 0x48b0042b;
        public int hash;
        public JSONValue config;

        public static TL_help_appConfig TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_help_appConfig.constructor ? new TL_help_appConfig() : null, "TL_help_appConfig", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
            // The config's id is read first and then dispatched, so config may be any of the six
            // JSON kinds that JSONValue.TLdeserialize knows.
            config = JSONValue.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
            // writeObject emits config along with its own id, which is what readParams reads back
            // before dispatching.
            writeObject(stream, config);
        }
    }

    /**
     * Calls a method by name with JSON parameters. Both the argument and the answer stay raw JSON
     * text inside TL_dataJSON.
     */
    public static class TL_bots_sendCustomRequest extends TLMethod {
        public static final int constructor = 0xaa2769ed;
        public String custom_method;
        public TL_dataJSON params;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            custom_method = stream.readString(exception);
            // params is a boxed TL_dataJSON with its own id, not a bare string, so the id is read
            // before the string.
            params = TL_dataJSON.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(custom_method);
            writeObject(stream, params);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // The answer is read as TL_dataJSON, the same type as the parameters.
            return TL_dataJSON.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The fields live on the abstract type, so code that holds an auth_SentCode can read them
     * without casting. TL_auth_sentCode is the only constructor that fills them.
     */
    public static abstract class auth_SentCode extends TLObject {
        public int flags, timeout;
        public String phone_code_hash;

        public static auth_SentCode TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            auth_SentCode result = switch (constructor) {
                case TL_auth_sentCode.constructor -> new TL_auth_sentCode();
                default -> null;
            };
            return read(stream, constructor, result, "auth_SentCode", exception);
        }
    }

    /**
     * A sent login code: the flags word, then the required phone_code_hash, then timeout under bit
     * 1.
     */
    public static class TL_auth_sentCode extends auth_SentCode {
        public static final int constructor = 0x579ac53a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            phone_code_hash = stream.readString(exception);
            // Without bit 1, timeout keeps its default of 0.
            if ((flags & 1) != 0) timeout = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // This line only ever sets bit 1 and never clears it. A nonzero timeout adds the bit,
            // and a flags word read with the bit keeps it, so in that case a timeout later set to
            // 0 is still written, as 0.
            if (timeout != 0) flags |= 1;
            stream.writeInt32(flags);
            stream.writeString(phone_code_hash);
            if ((flags & 1) != 0) stream.writeInt32(timeout);
        }
    }

    /**
     * The answer to sign-in, sign-up and authorization import. TL_auth_authorization carries a
     * user and maybe a token; TL_auth_authorizationSignUpRequired carries nothing and leaves both
     * unset.
     */
    public static abstract class auth_Authorization extends TLObject {
        public int flags;
        public User user;
        public byte[] future_auth_token;

        public static auth_Authorization TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            auth_Authorization result = switch (constructor) {
                case TL_auth_authorization.constructor -> new TL_auth_authorization();
                case TL_auth_authorizationSignUpRequired.constructor -> new TL_auth_authorizationSignUpRequired();
                default -> null;
            };
            return read(stream, constructor, result, "auth_Authorization", exception);
        }
    }

    /**
     * A successful login: flags, the user object, and an optional byte array under bit 1.
     */
    public static class TL_auth_authorization extends auth_Authorization {
        public static final int constructor = 0x9f9c9a92;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // The user is required and sits between flags and the optional token, whatever bits
            // flags holds.
            user = User.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 1) != 0) future_auth_token = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is passed future_auth_token != null just before flags is written. The token is
            // then written only when the stored flags word has bit 1.
            flags = flag(flags, 1, future_auth_token != null);
            stream.writeInt32(flags);
            writeObject(stream, user);
            if ((flags & 1) != 0) stream.writeByteArray(future_auth_token);
        }
    }

    /**
     * Writes only its id, and readParams is not overridden. When this is the answer, user stays
     * null and future_auth_token stays unset.
     */
    public static class TL_auth_authorizationSignUpRequired extends auth_Authorization {
        public static final int constructor = 0x8729d1a6;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Starts a phone login and is answered with auth_SentCode. TL_auth_signIn and TL_auth_signUp
     * carry a phone_code_hash field of the same name as the one in that answer.
     */
    public static class TL_auth_sendCode extends TLMethod {
        public static final int constructor = 0x377a52b8;
        public String phone_number, api_hash;
        public int api_id;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // The int api_id sits between the two strings, so reading them in any other order
            // would take string bytes as the int.
            phone_number = stream.readString(exception);
            api_id = stream.readInt32(exception);
            api_hash = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone_number);
            stream.writeInt32(api_id);
            stream.writeString(api_hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // Decoded through auth_SentCode's switch, which knows one constructor.
            return auth_SentCode.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The email counterpart of TL_auth_sendCode: a single string, answered with the same
     * auth_SentCode type.
     */
    public static class TL_auth_sendEmailCode extends TLMethod {
        public static final int constructor = 0xf094758e;
        public String email;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            email = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(email);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return auth_SentCode.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Three required strings in the order number, hash, code. It is answered with
     * auth_Authorization, which covers both a login and a sign-up request.
     */
    public static class TL_auth_signIn extends TLMethod {
        public static final int constructor = 0x535d6169;
        public String phone_number, phone_code_hash, phone_code;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            phone_number = stream.readString(exception);
            phone_code_hash = stream.readString(exception);
            phone_code = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone_number);
            stream.writeString(phone_code_hash);
            stream.writeString(phone_code);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // The answer may be either TL_auth_authorization or
            // TL_auth_authorizationSignUpRequired, so a caller has to check the class it gets
            // back.
            return auth_Authorization.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The email variant of sign-in: email, hash and code, answered like TL_auth_signIn.
     */
    public static class TL_auth_signInEmail extends TLMethod {
        public static final int constructor = 0xc419655e;
        public String email, phone_code_hash, code;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            email = stream.readString(exception);
            phone_code_hash = stream.readString(exception);
            code = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(email);
            stream.writeString(phone_code_hash);
            stream.writeString(code);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return auth_Authorization.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Registers a new account. Both name strings are required on the wire; there are no flags and
     * no optional fields.
     */
    public static class TL_auth_signUp extends TLMethod {
        public static final int constructor = 0x4f250157;
        public String phone_number, phone_code_hash, first_name, last_name;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            phone_number = stream.readString(exception);
            phone_code_hash = stream.readString(exception);
            first_name = stream.readString(exception);
            last_name = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone_number);
            stream.writeString(phone_code_hash);
            stream.writeString(first_name);
            stream.writeString(last_name);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // Answered with auth_Authorization, just like sign-in.
            return auth_Authorization.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Has no arguments, so there is no readParams override and only the id is written. The answer
     * is a Bool.
     */
    public static class TL_auth_logOut extends TLMethod {
        public static final int constructor = 0x998388d5;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * A 64-bit id plus an opaque byte array, answered with auth_Authorization like the other login
     * requests.
     */
    public static class TL_auth_importAuthorization extends TLMethod {
        public static final int constructor = 0x4809ffa4;
        public long id;
        public byte[] bytes;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            bytes = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeByteArray(bytes);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return auth_Authorization.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * One authorized session: a 64-bit hash and five strings, in the order read below. No switch
     * in this file creates it, so it is reached only through its own TLdeserialize.
     */
    public static class TL_authorization extends TLObject {
        public static final int constructor = 0x5fb18b94;
        public long hash;
        public String app_name, app_version, platform, system_version, device_model;

        public static TL_authorization TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_authorization.constructor ? new TL_authorization() : null, "TL_authorization", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
            app_name = stream.readString(exception);
            app_version = stream.readString(exception);
            platform = stream.readString(exception);
            system_version = stream.readString(exception);
            device_model = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
            stream.writeString(app_name);
            stream.writeString(app_version);
            stream.writeString(platform);
            stream.writeString(system_version);
            stream.writeString(device_model);
        }
    }

    /**
     * Base user type. TLdeserialize knows TL_user and TL_userContact_old2, and both fill exactly
     * the same fields.
     */
    public static abstract class User extends TLObject {
        public int flags;
        /**
         * These seven booleans carry no payload and come only from bits 1 to 0x40 of flags.
         */
        public boolean self, contact, bot, deleted, min, premium, contact_require_premium;
        /** Local only: the account whose deleted-contact override names this deleted user, -1 if none. */
        public int localDeletedAccount = -1;
        public long id, access_hash;
        /**
         * localDeletedFirstName and localDeletedLastName are never read or written by either user
         * constructor, so they are lost when a user is serialized and read back.
         */
        public String first_name, last_name, username, phone, localDeletedFirstName, localDeletedLastName;
        public UserProfilePhoto photo;
        public UserStatus status;
        /**
         * Both lists start empty rather than null. A user read without bit 0x4000 or 0x8000 still
         * has a usable empty list, and serializing it passes false for those bits.
         */
        public ArrayList<RestrictionReason> restriction_reason = new ArrayList<>();
        public ArrayList<TL_username> usernames = new ArrayList<>();

        /**
         * Both known ids produce a user with the same layout. Any other id gives null to read.
         */
        public static User TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            User result = switch (constructor) {
                case TL_user.constructor -> new TL_user();
                case TL_userContact_old2.constructor -> new TL_userContact_old2();
                default -> null;
            };
            return read(stream, constructor, result, "User", exception);
        }
    }

    /**
     * The user constructor: a flags word, then id, then up to nine optional fields, in ascending
     * bit order.
     */
    public static class TL_user extends User {
        public static final int constructor = 0x19f5a8be;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Bits 1 to 0x40 are booleans; bits 0x80 to 0x8000 each gate one optional field. The
            // reads below follow that ascending bit order, and a writer has to do the same.
            flags = stream.readInt32(exception);
            self = (flags & 1) != 0;
            contact = (flags & 2) != 0;
            bot = (flags & 4) != 0;
            deleted = (flags & 8) != 0;
            min = (flags & 0x10) != 0;
            premium = (flags & 0x20) != 0;
            contact_require_premium = (flags & 0x40) != 0;
            // id is always present and comes immediately after flags.
            id = stream.readInt64(exception);
            if ((flags & 0x80) != 0) access_hash = stream.readInt64(exception);
            if ((flags & 0x100) != 0) first_name = stream.readString(exception);
            if ((flags & 0x200) != 0) last_name = stream.readString(exception);
            if ((flags & 0x400) != 0) username = stream.readString(exception);
            if ((flags & 0x800) != 0) phone = stream.readString(exception);
            // photo's id is read before it is dispatched; the photo is read only under bit 0x1000.
            if ((flags & 0x1000) != 0) photo = UserProfilePhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x2000) != 0) status = UserStatus.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Both vectors are replaced wholesale when their bit is set. Without the bit, the
            // lists keep their initial empty values.
            if ((flags & 0x4000) != 0) restriction_reason = Vector.readObjects(stream, RestrictionReason::TLdeserialize, exception);
            if ((flags & 0x8000) != 0) usernames = Vector.readObjects(stream, TL_username::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Each boolean is passed to flag() together with its bit, so the word that is written
            // follows the current fields rather than only the word that was read.
            flags = flag(flags, 1, self);
            flags = flag(flags, 2, contact);
            flags = flag(flags, 4, bot);
            flags = flag(flags, 8, deleted);
            flags = flag(flags, 0x10, min);
            flags = flag(flags, 0x20, premium);
            flags = flag(flags, 0x40, contact_require_premium);
            // Presence of each string and object is passed as a null test, so any non-null string,
            // even an empty one, counts as present.
            flags = flag(flags, 0x100, first_name != null);
            flags = flag(flags, 0x200, last_name != null);
            flags = flag(flags, 0x400, username != null);
            flags = flag(flags, 0x800, phone != null);
            flags = flag(flags, 0x1000, photo != null);
            flags = flag(flags, 0x2000, status != null);
            // A list counts as present only when it is non-null and non-empty, so an empty list is
            // left out instead of being written as an empty vector.
            flags = flag(flags, 0x4000, restriction_reason != null && !restriction_reason.isEmpty());
            flags = flag(flags, 0x8000, usernames != null && !usernames.isEmpty());
            // access_hash uses a bare |=. A nonzero hash sets 0x80, but nothing here clears the
            // bit, so a user read with the bit whose hash is later set to 0 still writes a hash of
            // 0.
            if (access_hash != 0) flags |= 0x80;
            // flags is written only after all of its bits are settled. Every conditional write
            // below tests this same stored word, which keeps the output in step with readParams.
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if ((flags & 0x80) != 0) stream.writeInt64(access_hash);
            if ((flags & 0x100) != 0) stream.writeString(first_name);
            if ((flags & 0x200) != 0) stream.writeString(last_name);
            if ((flags & 0x400) != 0) stream.writeString(username);
            if ((flags & 0x800) != 0) stream.writeString(phone);
            if ((flags & 0x1000) != 0) writeObject(stream, photo);
            if ((flags & 0x2000) != 0) writeObject(stream, status);
            if ((flags & 0x4000) != 0) Vector.write(stream, restriction_reason);
            if ((flags & 0x8000) != 0) Vector.write(stream, usernames);
        }
    }

    /**
     * Same layout as TL_user under a different id. It extends TL_user, so instanceof TL_user is
     * also true for it. Its static constructor field hides TL_user's, so a round trip keeps
     * 0xda23ce29.
     */
    public static class TL_userContact_old2 extends TL_user {
        public static final int constructor = 0xda23ce29;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Field for field the same read order as TL_user.readParams; only the id that selected
            // this class differs.
            flags = stream.readInt32(exception);
            self = (flags & 1) != 0;
            contact = (flags & 2) != 0;
            bot = (flags & 4) != 0;
            deleted = (flags & 8) != 0;
            min = (flags & 0x10) != 0;
            premium = (flags & 0x20) != 0;
            contact_require_premium = (flags & 0x40) != 0;
            id = stream.readInt64(exception);
            if ((flags & 0x80) != 0) access_hash = stream.readInt64(exception);
            if ((flags & 0x100) != 0) first_name = stream.readString(exception);
            if ((flags & 0x200) != 0) last_name = stream.readString(exception);
            if ((flags & 0x400) != 0) username = stream.readString(exception);
            if ((flags & 0x800) != 0) phone = stream.readString(exception);
            if ((flags & 0x1000) != 0) photo = UserProfilePhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x2000) != 0) status = UserStatus.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x4000) != 0) restriction_reason = Vector.readObjects(stream, RestrictionReason::TLdeserialize, exception);
            if ((flags & 0x8000) != 0) usernames = Vector.readObjects(stream, TL_username::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            // Within this class the name constructor resolves to its own static field, so this
            // class's id, not TL_user's, starts the output.
            stream.writeInt32(constructor);
            flags = flag(flags, 1, self);
            flags = flag(flags, 2, contact);
            flags = flag(flags, 4, bot);
            flags = flag(flags, 8, deleted);
            flags = flag(flags, 0x10, min);
            flags = flag(flags, 0x20, premium);
            flags = flag(flags, 0x40, contact_require_premium);
            flags = flag(flags, 0x100, first_name != null);
            flags = flag(flags, 0x200, last_name != null);
            flags = flag(flags, 0x400, username != null);
            flags = flag(flags, 0x800, phone != null);
            flags = flag(flags, 0x1000, photo != null);
            flags = flag(flags, 0x2000, status != null);
            flags = flag(flags, 0x4000, restriction_reason != null && !restriction_reason.isEmpty());
            flags = flag(flags, 0x8000, usernames != null && !usernames.isEmpty());
            // The same set-only rule for access_hash as in TL_user: bit 0x80 is never cleared
            // here.
            if (access_hash != 0) flags |= 0x80;
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if ((flags & 0x80) != 0) stream.writeInt64(access_hash);
            if ((flags & 0x100) != 0) stream.writeString(first_name);
            if ((flags & 0x200) != 0) stream.writeString(last_name);
            if ((flags & 0x400) != 0) stream.writeString(username);
            if ((flags & 0x800) != 0) stream.writeString(phone);
            if ((flags & 0x1000) != 0) writeObject(stream, photo);
            if ((flags & 0x2000) != 0) writeObject(stream, status);
            if ((flags & 0x4000) != 0) Vector.write(stream, restriction_reason);
            if ((flags & 0x8000) != 0) Vector.write(stream, usernames);
        }
    }

    /**
     * One username entry: two boolean bits, then the string, which is always present.
     */
    public static class TL_username extends TLObject {
        public static final int constructor = 0x7945f64f;
        public int flags;
        public boolean editable, active;
        public String username;

        public static TL_username TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_username.constructor ? new TL_username() : null, "TL_username", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            editable = (flags & 1) != 0;
            active = (flags & 2) != 0;
            username = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // editable and active are folded into bits 1 and 2 in a single nested call, with the
            // inner call applied first.
            flags = flag(flag(flags, 1, editable), 2, active);
            stream.writeInt32(flags);
            stream.writeString(username);
        }
    }

    /**
     * photo_id and both file locations live on the base type. TL_userProfilePhotoEmpty leaves them
     * at 0 and null.
     */
    public static abstract class UserProfilePhoto extends TLObject {
        public long photo_id;
        public FileLocation photo_small, photo_big;

        public static UserProfilePhoto TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // The empty constructor is a case of its own, so code can tell "no photo" from a
            // missing field by the class it gets.
            UserProfilePhoto result = switch (constructor) {
                case TL_userProfilePhotoEmpty.constructor -> new TL_userProfilePhotoEmpty();
                case TL_userProfilePhoto.constructor -> new TL_userProfilePhoto();
                default -> null;
            };
            return read(stream, constructor, result, "UserProfilePhoto", exception);
        }
    }

    public static class TL_userProfilePhotoEmpty extends UserProfilePhoto {
        public static final int constructor = 0xacdc6fec;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A set profile photo: a 64-bit id and two file locations, always all three.
     */
    public static class TL_userProfilePhoto extends UserProfilePhoto {
        public static final int constructor = 0x06cded6b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            photo_id = stream.readInt64(exception);
            // The small location is read before the big one, each with its own id.
            // FileLocation.TLdeserialize knows only TL_fileLocationUnavailable.
            photo_small = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            photo_big = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(photo_id);
            writeObject(stream, photo_small);
            writeObject(stream, photo_big);
        }
    }

    /**
     * expires is shared by online and offline. TL_userStatusEmpty leaves it at 0.
     */
    public static abstract class UserStatus extends TLObject {
        public int expires;

        public static UserStatus TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            UserStatus result = switch (constructor) {
                case TL_userStatusEmpty.constructor -> new TL_userStatusEmpty();
                case TL_userStatusOnline.constructor -> new TL_userStatusOnline();
                case TL_userStatusOffline.constructor -> new TL_userStatusOffline();
                default -> null;
            };
            return read(stream, constructor, result, "UserStatus", exception);
        }
    }

    public static class TL_userStatusEmpty extends UserStatus {
        public static final int constructor = 0x425ef3ed;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Online and offline have the same layout, a single int after the id; only the class
     * distinguishes them.
     */
    public static class TL_userStatusOnline extends UserStatus {
        public static final int constructor = 0xdcaabf48;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            expires = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(expires);
        }
    }

    public static class TL_userStatusOffline extends UserStatus {
        public static final int constructor = 0xe087bcf7;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            expires = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(expires);
        }
    }

    /**
     * A concrete type with its own TLdeserialize: three required strings in the order platform,
     * reason, text.
     */
    public static class RestrictionReason extends TLObject {
        public static final int constructor = 0xb359b0b8;
        public String platform, reason, text;

        public static RestrictionReason TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == RestrictionReason.constructor ? new RestrictionReason() : null, "RestrictionReason", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            platform = stream.readString(exception);
            reason = stream.readString(exception);
            text = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(platform);
            stream.writeString(reason);
            stream.writeString(text);
        }
    }

    /**
     * Extended user data: two boolean bits, the id, and an optional about text.
     */
    public static abstract class UserFull extends TLObject {
        public int flags;
        public boolean blocked, contact_require_premium;
        public long id;
        public String about;

        public static UserFull TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            UserFull result = switch (constructor) {
                case TL_userFull.constructor -> new TL_userFull();
                default -> null;
            };
            return read(stream, constructor, result, "UserFull", exception);
        }
    }

    public static class TL_userFull extends UserFull {
        public static final int constructor = 0x672bf3d7;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            blocked = (flags & 1) != 0;
            contact_require_premium = (flags & 2) != 0;
            id = stream.readInt64(exception);
            // about is read only under bit 4 and stays null otherwise.
            if ((flags & 4) != 0) about = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bits 1 and 2 come from the booleans and bit 4 from about != null, all within one
            // nested expression whose innermost call is applied first.
            flags = flag(flag(flag(flags, 1, blocked), 2, contact_require_premium), 4, about != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if ((flags & 4) != 0) stream.writeString(about);
        }
    }

    /**
     * Fields shared by basic groups and channels. TL_chat never reads access_hash, username,
     * broadcast, megagroup, post_messages, forum or monoforum, so those stay at their defaults for
     * a basic group.
     */
    public static abstract class Chat extends TLObject {
        public long id, access_hash;
        public String title;
        public ChatPhoto photo;
        public int flags;
        public boolean broadcast, megagroup, creator, left, post_messages, send_restricted, noforwards;
        /** A supergroup with topics; a channel's direct-messages chat. */
        public boolean forum, monoforum;
        public String username;

        /**
         * Selects a basic group or a channel by id. The two constructors read different field sets
         * into this same base type.
         */
        public static Chat TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Chat result = switch (constructor) {
                case TL_chat.constructor -> new TL_chat();
                case TL_channel.constructor -> new TL_channel();
                default -> null;
            };
            return read(stream, constructor, result, "Chat", exception);
        }
    }

    /**
     * A basic group: flags, id, title and a required photo.
     */
    public static class TL_chat extends Chat {
        public static final int constructor = 0xf1fb8c5d;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // creator is bit 8 and left is bit 4, the same bits TL_channel uses. send_restricted
            // (0x20) and noforwards (0x80) also sit on the same bits in both.
            creator = (flags & 8) != 0;
            left = (flags & 4) != 0;
            send_restricted = (flags & 0x20) != 0;
            noforwards = (flags & 0x80) != 0;
            id = stream.readInt64(exception);
            title = stream.readString(exception);
            // The photo is required here; its id is read unconditionally.
            photo = ChatPhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only bits 4, 8, 0x20 and 0x80 are derived from fields in this constructor. The
            // channel-only booleans have no bit here and are not written.
            flags = flag(flag(flag(flag(flags, 4, left), 8, creator), 0x20, send_restricted), 0x80, noforwards);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeString(title);
            writeObject(stream, photo);
        }
    }

    /**
     * A channel or supergroup: a nine-boolean flags word, then id, a required access_hash, title,
     * photo, and an optional username.
     */
    public static class TL_channel extends Chat {
        public static final int constructor = 0x071f7b93;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Bit 0x40 is the only bit that gates a field; every other bit tested below is a pure
            // boolean.
            flags = stream.readInt32(exception);
            broadcast = (flags & 1) != 0;
            megagroup = (flags & 2) != 0;
            left = (flags & 4) != 0;
            creator = (flags & 8) != 0;
            post_messages = (flags & 0x10) != 0;
            send_restricted = (flags & 0x20) != 0;
            noforwards = (flags & 0x80) != 0;
            forum = (flags & 0x100) != 0;
            monoforum = (flags & 0x200) != 0;
            id = stream.readInt64(exception);
            // A channel always carries access_hash, unlike TL_chat, which never sends one.
            access_hash = stream.readInt64(exception);
            title = stream.readString(exception);
            photo = ChatPhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
            // username is read last, after the photo, even though its bit 0x40 is lower than
            // forum's 0x100. Wire order follows this code, not bit order.
            if ((flags & 0x40) != 0) username = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // forum and monoforum are folded in first; the statement that follows handles the
            // other seven bits and noforwards.
            flags = flag(flag(flags, 0x100, forum), 0x200, monoforum);
            // & binds tighter than |, so this reads as (flag(...) & ~0x80) | (noforwards ? 0x80 :
            // 0): bit 0x80 is cleared and then set from noforwards alone. For example, with flags
            // read as 0xC5 and noforwards false, 0xC5 & ~0x80 is 0x45 and | 0 leaves it there. Bit
            // 0x40 is passed username != null, matching the final write.
            flags = flag(flag(flag(flag(flag(flag(flag(flags, 1, broadcast), 2, megagroup), 4, left), 8, creator), 0x10, post_messages), 0x20, send_restricted), 0x40, username != null) & ~0x80 | (noforwards ? 0x80 : 0);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeString(title);
            writeObject(stream, photo);
            // The same bit 0x40 that was passed username != null gates this write, so the string
            // follows the photo only when it exists.
            if ((flags & 0x40) != 0) stream.writeString(username);
        }
    }

    /**
     * photo_id is shared; TL_chatPhotoEmpty leaves it at 0.
     */
    public static abstract class ChatPhoto extends TLObject {
        public long photo_id;

        public static ChatPhoto TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ChatPhoto result = switch (constructor) {
                case TL_chatPhotoEmpty.constructor -> new TL_chatPhotoEmpty();
                case TL_chatPhoto.constructor -> new TL_chatPhoto();
                default -> null;
            };
            return read(stream, constructor, result, "ChatPhoto", exception);
        }
    }

    public static class TL_chatPhotoEmpty extends ChatPhoto {
        public static final int constructor = 0x96cc142d;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A set chat photo is just the 64-bit photo id.
     */
    public static class TL_chatPhoto extends ChatPhoto {
        public static final int constructor = 0x064ce528;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            photo_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(photo_id);
        }
    }

    /**
     * Full channel data. TL_channelFull is the only constructor its switch knows.
     */
    public static abstract class ChatFull extends TLObject {
        public int flags;
        public long id;
        public String about;
        public Photo chat_photo;
        public PeerNotifySettings notify_settings;

        public static ChatFull TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ChatFull result = switch (constructor) {
                case TL_channelFull.constructor -> new TL_channelFull();
                default -> null;
            };
            return read(stream, constructor, result, "ChatFull", exception);
        }
    }

    /**
     * about is always present. chat_photo hangs on bit 1 and notify_settings on bit 2.
     */
    public static class TL_channelFull extends ChatFull {
        public static final int constructor = 0xe4222958;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            about = stream.readString(exception);
            // A full Photo object, not a ChatPhoto. It is read only under bit 1, through Photo's
            // switch.
            if ((flags & 1) != 0) chat_photo = Photo.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 2) != 0) notify_settings = PeerNotifySettings.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both presence bits are passed null tests, with the chat_photo bit folded in first.
            flags = flag(flag(flags, 1, chat_photo != null), 2, notify_settings != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeString(about);
            if ((flags & 1) != 0) writeObject(stream, chat_photo);
            if ((flags & 2) != 0) writeObject(stream, notify_settings);
        }
    }

    /**
     * Notification settings with an optional silent Bool and an optional mute_until int.
     */
    public static abstract class PeerNotifySettings extends TLObject {
        public int flags, mute_until;
        public boolean silent;

        public static PeerNotifySettings TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PeerNotifySettings result = switch (constructor) {
                case TL_peerNotifySettings.constructor -> new TL_peerNotifySettings();
                default -> null;
            };
            return read(stream, constructor, result, "PeerNotifySettings", exception);
        }
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
        public static final int constructor = 0x7004b529;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Bit 1 means silent is present, not that it is true; the value itself follows as a TL
            // Bool.
            if ((flags & 1) != 0) silent = stream.readBool(exception);
            if ((flags & 2) != 0) mute_until = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // silent == true sets bit 1, but false never clears it. Settings read with an explicit
            // false (flags 1) are therefore written back as flags 1 with Bool false, while a new
            // object with silent false sends nothing. Bit 2 follows the same rule for a nonzero
            // mute_until.
            if (silent) flags |= 1;
            if (mute_until != 0) flags |= 2;
            stream.writeInt32(flags);
            if ((flags & 1) != 0) stream.writeBool(silent);
            if ((flags & 2) != 0) stream.writeInt32(mute_until);
        }
    }

    /**
     * Each subclass sets exactly one of these three ids and the other two stay 0, so the class, or
     * which id is nonzero, tells the kind of peer.
     */
    public static abstract class Peer extends TLObject {
        public long user_id, chat_id, channel_id;

        public static Peer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Peer result = switch (constructor) {
                case TL_peerUser.constructor -> new TL_peerUser();
                case TL_peerChat.constructor -> new TL_peerChat();
                case TL_peerChannel.constructor -> new TL_peerChannel();
                default -> null;
            };
            return read(stream, constructor, result, "Peer", exception);
        }
    }

    /**
     * A user peer: one 64-bit id after the constructor id.
     */
    public static class TL_peerUser extends Peer {
        public static final int constructor = 0x462956ae;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
        }
    }

    /**
     * A basic group peer: the id goes into chat_id.
     */
    public static class TL_peerChat extends Peer {
        public static final int constructor = 0xae27724d;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            chat_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(chat_id);
        }
    }

    /**
     * A channel peer: the id goes into channel_id.
     */
    public static class TL_peerChannel extends Peer {
        public static final int constructor = 0x1e638a70;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            channel_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
        }
    }

    /**
     * Empty and Self carry no fields. User and Channel pair an id with access_hash, and Chat sends
     * only chat_id; the shared access_hash field serves both User and Channel.
     */
    public static abstract class InputPeer extends TLObject {
        public long user_id, access_hash, chat_id, channel_id;

        public static InputPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputPeer result = switch (constructor) {
                case TL_inputPeerEmpty.constructor -> new TL_inputPeerEmpty();
                case TL_inputPeerSelf.constructor -> new TL_inputPeerSelf();
                case TL_inputPeerUser.constructor -> new TL_inputPeerUser();
                case TL_inputPeerChat.constructor -> new TL_inputPeerChat();
                case TL_inputPeerChannel.constructor -> new TL_inputPeerChannel();
                default -> null;
            };
            return read(stream, constructor, result, "InputPeer", exception);
        }
    }

    /**
     * The empty peer writes only its id. TL_messages_getDialogs substitutes a new one of these
     * when offset_peer is null.
     */
    public static class TL_inputPeerEmpty extends InputPeer {
        public static final int constructor = 0x8e5334af;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Refers to the account itself, with no id on the wire.
     */
    public static class TL_inputPeerSelf extends InputPeer {
        public static final int constructor = 0x8c1e532c;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * The user id is read before access_hash; both are 64-bit.
     */
    public static class TL_inputPeerUser extends InputPeer {
        public static final int constructor = 0x7ac6bc06;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
            stream.writeInt64(access_hash);
        }
    }

    /**
     * A basic group needs no access_hash, only chat_id.
     */
    public static class TL_inputPeerChat extends InputPeer {
        public static final int constructor = 0x92c898e5;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            chat_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(chat_id);
        }
    }

    /**
     * A channel's id is read before its access_hash, the same order as TL_inputPeerUser.
     */
    public static class TL_inputPeerChannel extends InputPeer {
        public static final int constructor = 0x5d2c621b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            channel_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
            stream.writeInt64(access_hash);
        }
    }

    /**
     * An input user is either empty, the account itself, or an id with access_hash.
     */
    public static abstract class InputUser extends TLObject {
        public long user_id, access_hash;

        public static InputUser TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputUser result = switch (constructor) {
                case TL_inputUserEmpty.constructor -> new TL_inputUserEmpty();
                case TL_inputUserSelf.constructor -> new TL_inputUserSelf();
                case TL_inputUser.constructor -> new TL_inputUser();
                default -> null;
            };
            return read(stream, constructor, result, "InputUser", exception);
        }
    }

    public static class TL_inputUserEmpty extends InputUser {
        public static final int constructor = 0x7e10494c;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    public static class TL_inputUserSelf extends InputUser {
        public static final int constructor = 0xc0f0f4bc;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Same two longs as TL_inputPeerUser, but as an InputUser constructor with its own id.
     */
    public static class TL_inputUser extends InputUser {
        public static final int constructor = 0x4c1b9e8b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
            stream.writeInt64(access_hash);
        }
    }

    /**
     * Wraps one InputPeer. Requests that address a dialog, such as pinning or marking unread, take
     * this wrapper rather than the bare peer.
     */
    public static abstract class InputDialogPeer extends TLObject {
        public InputPeer peer;

        public static InputDialogPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputDialogPeer result = switch (constructor) {
                case TL_inputDialogPeer.constructor -> new TL_inputDialogPeer();
                default -> null;
            };
            return read(stream, constructor, result, "InputDialogPeer", exception);
        }
    }

    /**
     * On the wire this is only the wrapped peer, preceded by its own id.
     */
    public static class TL_inputDialogPeer extends InputDialogPeer {
        public static final int constructor = 0xe6122cea;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
        }
    }

    /**
     * Fields of three dialog kinds. TL_dialogFolder sets only flags, pinned and id;
     * TL_dialogCommunity adds community_id; everything else is filled only by TL_dialog.
     */
    public static abstract class Dialog extends TLObject {
        public int flags, top_message, unread_count, last_message_date, folder_id, read_inbox_max_id, read_outbox_max_id;
        public boolean pinned, unread_mark;
        public long id, community_id;
        public Peer peer;
        /** Local only: the pin position in the folder, higher first. */
        public int pinnedNum;

        /**
         * Three dialog kinds share this base. A caller that needs peer, unread counts or
         * top_message has to check for TL_dialog.
         */
        public static Dialog TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Dialog result = switch (constructor) {
                case TL_dialog.constructor -> new TL_dialog();
                case TL_dialogFolder.constructor -> new TL_dialogFolder();
                case TL_dialogCommunity.constructor -> new TL_dialogCommunity();
                default -> null;
            };
            return read(stream, constructor, result, "Dialog", exception);
        }
    }

    /**
     * A regular dialog: flags, id, the peer, five required ints, and folder_id under bit 4.
     */
    public static class TL_dialog extends Dialog {
        public static final int constructor = 0xa9216745;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Bit 1 (pinned) and bit 2 (unread_mark) are pure booleans; bit 4 gates folder_id at
            // the end.
            pinned = (flags & 1) != 0;
            unread_mark = (flags & 2) != 0;
            id = stream.readInt64(exception);
            // After the peer come five required ints in a fixed order: top_message,
            // read_inbox_max_id, read_outbox_max_id, unread_count, last_message_date. This order
            // differs from the order the fields are declared in.
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            top_message = stream.readInt32(exception);
            read_inbox_max_id = stream.readInt32(exception);
            read_outbox_max_id = stream.readInt32(exception);
            unread_count = stream.readInt32(exception);
            last_message_date = stream.readInt32(exception);
            if ((flags & 4) != 0) folder_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // pinned and unread_mark are folded into bits 1 and 2 before the folder bit is
            // considered.
            flags = flag(flag(flags, 1, pinned), 2, unread_mark);
            // Only a nonzero folder_id sets bit 4, and nothing clears it. A dialog read with
            // folder 1 and then moved to 0 still writes folder_id 0, while a new dialog in folder
            // 0 leaves it out.
            if (folder_id != 0) flags |= 4;
            stream.writeInt32(flags);
            stream.writeInt64(id);
            writeObject(stream, peer);
            stream.writeInt32(top_message);
            stream.writeInt32(read_inbox_max_id);
            stream.writeInt32(read_outbox_max_id);
            stream.writeInt32(unread_count);
            stream.writeInt32(last_message_date);
            if ((flags & 4) != 0) stream.writeInt32(folder_id);
        }
    }

    /**
     * A folder entry in the list: only flags with the pinned bit, and id.
     */
    public static class TL_dialogFolder extends Dialog {
        public static final int constructor = 0x51ae92cd;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            pinned = (flags & 1) != 0;
            id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, pinned);
            stream.writeInt32(flags);
            stream.writeInt64(id);
        }
    }

    /**
     * A community entry: pinned bit, id, then the community's 64-bit id.
     */
    public static class TL_dialogCommunity extends Dialog {
        public static final int constructor = 0x80635f74;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            pinned = (flags & 1) != 0;
            id = stream.readInt64(exception);
            community_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, pinned);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(community_id);
        }
    }

    /**
     * Here id is an int, while user_id is a long.
     */
    public static abstract class EncryptedChat extends TLObject {
        public int id;
        public long user_id;

        public static EncryptedChat TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            EncryptedChat result = switch (constructor) {
                case TL_encryptedChat.constructor -> new TL_encryptedChat();
                default -> null;
            };
            return read(stream, constructor, result, "EncryptedChat", exception);
        }
    }

    /**
     * Read and written as an int id followed by a 64-bit user_id.
     */
    public static class TL_encryptedChat extends EncryptedChat {
        public static final int constructor = 0xfb8ae8f4;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            user_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt64(user_id);
        }
    }

    /**
     * A stored file. thumbs and video_thumbs start empty so a document without them still has
     * usable lists.
     */
    public static abstract class Document extends TLObject {
        public int flags, date, dc_id;
        public long id, access_hash, size;
        public byte[] file_reference;
        public String mime_type;
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
        public ArrayList<VideoSize> video_thumbs = new ArrayList<>();
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        public static Document TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Document result = switch (constructor) {
                case TL_document.constructor -> new TL_document();
                default -> null;
            };
            return read(stream, constructor, result, "Document", exception);
        }
    }

    /**
     * A document: flags, id, access_hash, file_reference, date, mime type, a 64-bit size, two
     * optional thumbnail vectors, dc_id, and a required attributes vector.
     */
    public static class TL_document extends Document {
        public static final int constructor = 0x59727a4e;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            // file_reference is a byte array read after access_hash and before date.
            file_reference = stream.readByteArray(exception);
            date = stream.readInt32(exception);
            mime_type = stream.readString(exception);
            // size is 64-bit here, while PhotoSize.size and VideoSize.size are 32-bit ints.
            size = stream.readInt64(exception);
            if ((flags & 1) != 0) thumbs = Vector.readObjects(stream, PhotoSize::TLdeserialize, exception);
            if ((flags & 2) != 0) video_thumbs = Vector.readObjects(stream, VideoSize::TLdeserialize, exception);
            // dc_id comes after the two optional vectors, so a reader that ignored bits 1 and 2
            // would take a vector's bytes as dc_id.
            dc_id = stream.readInt32(exception);
            // attributes is required and always present as a vector, even an empty one.
            attributes = Vector.readObjects(stream, DocumentAttribute::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Each thumbnail bit is passed a non-null, non-empty test, so empty thumbnail lists
            // are left out rather than written.
            flags = flag(flag(flags, 1, thumbs != null && !thumbs.isEmpty()), 2, video_thumbs != null && !video_thumbs.isEmpty());
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeByteArray(file_reference);
            stream.writeInt32(date);
            stream.writeString(mime_type);
            stream.writeInt64(size);
            if ((flags & 1) != 0) Vector.write(stream, thumbs);
            if ((flags & 2) != 0) Vector.write(stream, video_thumbs);
            stream.writeInt32(dc_id);
            Vector.write(stream, attributes);
        }
    }

    /**
     * The union of all attribute fields. Each subclass fills only its own, and reading a field
     * that belongs to another subclass just gives its default.
     */
    public static abstract class DocumentAttribute extends TLObject {
        public int w, h, flags;
        public boolean mask, free, round_message, supports_streaming, voice;
        public String alt, title, performer, file_name;
        public InputStickerSet stickerset;
        /**
         * duration is a double shared by the video and audio attributes.
         */
        public double duration;
        public byte[] waveform;

        /**
         * Seven attribute kinds; a document's attributes vector may mix any of them.
         */
        public static DocumentAttribute TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            DocumentAttribute result = switch (constructor) {
                case TL_documentAttributeImageSize.constructor -> new TL_documentAttributeImageSize();
                case TL_documentAttributeAnimated.constructor -> new TL_documentAttributeAnimated();
                case TL_documentAttributeSticker.constructor -> new TL_documentAttributeSticker();
                case TL_documentAttributeCustomEmoji.constructor -> new TL_documentAttributeCustomEmoji();
                case TL_documentAttributeVideo.constructor -> new TL_documentAttributeVideo();
                case TL_documentAttributeAudio.constructor -> new TL_documentAttributeAudio();
                case TL_documentAttributeFilename.constructor -> new TL_documentAttributeFilename();
                default -> null;
            };
            return read(stream, constructor, result, "DocumentAttribute", exception);
        }
    }

    /**
     * Pixel size: w is read before h, both ints.
     */
    public static class TL_documentAttributeImageSize extends DocumentAttribute {
        public static final int constructor = 0x7a93b11a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(w);
            stream.writeInt32(h);
        }
    }

    /**
     * A marker with no fields; only its id is written.
     */
    public static class TL_documentAttributeAnimated extends DocumentAttribute {
        public static final int constructor = 0x56b5ec71;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A sticker: flags with mask on bit 2, the alt text, and the sticker set.
     */
    public static class TL_documentAttributeSticker extends DocumentAttribute {
        public static final int constructor = 0x660cda5f;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            mask = (flags & 2) != 0;
            alt = stream.readString(exception);
            // The set's id is read and dispatched through InputStickerSet, so it may be the empty,
            // ID, or short-name form.
            stickerset = InputStickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only bit 2 is tied to a field in this constructor.
            flags = flag(flags, 2, mask);
            stream.writeInt32(flags);
            stream.writeString(alt);
            writeObject(stream, stickerset);
        }
    }

    /**
     * A custom emoji: free is bit 1, then the alt text and the sticker set, in the same layout as
     * the sticker attribute.
     */
    public static class TL_documentAttributeCustomEmoji extends DocumentAttribute {
        public static final int constructor = 0x1e529fbd;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            free = (flags & 1) != 0;
            alt = stream.readString(exception);
            stickerset = InputStickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, free);
            stream.writeInt32(flags);
            stream.writeString(alt);
            writeObject(stream, stickerset);
        }
    }

    /**
     * A video: two boolean bits, then duration as a double, then w and h.
     */
    public static class TL_documentAttributeVideo extends DocumentAttribute {
        public static final int constructor = 0xb7a41d7a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            round_message = (flags & 1) != 0;
            supports_streaming = (flags & 2) != 0;
            duration = stream.readDouble(exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // round_message is bit 1 and supports_streaming is bit 2, folded in one nested call.
            flags = flag(flag(flags, 1, round_message), 2, supports_streaming);
            stream.writeInt32(flags);
            stream.writeDouble(duration);
            stream.writeInt32(w);
            stream.writeInt32(h);
        }
    }

    /**
     * An audio file. voice sits on bit 0x400, apart from the presence bits 1, 2 and 4 that gate
     * title, performer and waveform.
     */
    public static class TL_documentAttributeAudio extends DocumentAttribute {
        public static final int constructor = 0xd31ef1c3;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            voice = (flags & 0x400) != 0;
            // duration is required and comes right after flags, before any optional field.
            duration = stream.readDouble(exception);
            if ((flags & 1) != 0) title = stream.readString(exception);
            if ((flags & 2) != 0) performer = stream.readString(exception);
            if ((flags & 4) != 0) waveform = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // voice is set first, then each optional field's presence is passed as a null test, so
            // a non-null but empty title still counts as present.
            flags = flag(flags, 0x400, voice);
            flags = flag(flags, 1, title != null);
            flags = flag(flags, 2, performer != null);
            flags = flag(flags, 4, waveform != null);
            stream.writeInt32(flags);
            stream.writeDouble(duration);
            if ((flags & 1) != 0) stream.writeString(title);
            if ((flags & 2) != 0) stream.writeString(performer);
            if ((flags & 4) != 0) stream.writeByteArray(waveform);
        }
    }

    /**
     * A file name as one required string.
     */
    public static class TL_documentAttributeFilename extends DocumentAttribute {
        public static final int constructor = 0x043acac7;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            file_name = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(file_name);
        }
    }

    /**
     * id and access_hash serve the ID form; short_name serves the short-name form.
     */
    public static abstract class InputStickerSet extends TLObject {
        public long id, access_hash;
        public String short_name;

        public static InputStickerSet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputStickerSet result = switch (constructor) {
                case TL_inputStickerSetEmpty.constructor -> new TL_inputStickerSetEmpty();
                case TL_inputStickerSetID.constructor -> new TL_inputStickerSetID();
                case TL_inputStickerSetShortName.constructor -> new TL_inputStickerSetShortName();
                default -> null;
            };
            return read(stream, constructor, result, "InputStickerSet", exception);
        }
    }

    /**
     * The empty set reference writes only its id.
     */
    public static class TL_inputStickerSetEmpty extends InputStickerSet {
        public static final int constructor = 0x9d6cde4f;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A set named by its 64-bit id and access_hash, in that order.
     */
    public static class TL_inputStickerSetID extends InputStickerSet {
        public static final int constructor = 0x254b7a4d;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
        }
    }

    /**
     * A set named by its short name string.
     */
    public static class TL_inputStickerSetShortName extends InputStickerSet {
        public static final int constructor = 0xd5e2b42f;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            short_name = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(short_name);
        }
    }

    /**
     * Photo fields shared by the empty and full constructors. sizes starts empty so an empty photo
     * still has a list.
     */
    public static abstract class Photo extends TLObject {
        public long id, access_hash;
        public byte[] file_reference;
        public int date, dc_id;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();

        public static Photo TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Photo result = switch (constructor) {
                case TL_photoEmpty.constructor -> new TL_photoEmpty();
                case TL_photo.constructor -> new TL_photo();
                default -> null;
            };
            return read(stream, constructor, result, "Photo", exception);
        }
    }

    /**
     * Only the id survives for an empty photo; access_hash, file_reference, date, sizes and dc_id
     * keep their defaults.
     */
    public static class TL_photoEmpty extends Photo {
        public static final int constructor = 0xdf301fd3;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
        }
    }

    /**
     * A full photo: id, access_hash, file_reference, date, sizes, dc_id, all required and in that
     * order.
     */
    public static class TL_photo extends Photo {
        public static final int constructor = 0x37fa85d9;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            file_reference = stream.readByteArray(exception);
            date = stream.readInt32(exception);
            // The sizes vector sits between date and dc_id. Each element is dispatched on its own
            // id, so one photo can mix the four size kinds.
            sizes = Vector.readObjects(stream, PhotoSize::TLdeserialize, exception);
            dc_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeByteArray(file_reference);
            stream.writeInt32(date);
            Vector.write(stream, sizes);
            stream.writeInt32(dc_id);
        }
    }

    /**
     * Fields of four size kinds. location, w, h and size belong to the located kinds; bytes
     * belongs to the cached and stripped kinds.
     */
    public static abstract class PhotoSize extends TLObject {
        public String type;
        public FileLocation location;
        public int w, h, size;
        public byte[] bytes;

        public static PhotoSize TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PhotoSize result = switch (constructor) {
                case TL_photoSizeEmpty.constructor -> new TL_photoSizeEmpty();
                case TL_photoSize.constructor -> new TL_photoSize();
                case TL_photoCachedSize.constructor -> new TL_photoCachedSize();
                case TL_photoStrippedSize.constructor -> new TL_photoStrippedSize();
                default -> null;
            };
            return read(stream, constructor, result, "PhotoSize", exception);
        }
    }

    /**
     * An empty size carries only its type string.
     */
    public static class TL_photoSizeEmpty extends PhotoSize {
        public static final int constructor = 0x67790882;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
        }
    }

    /**
     * A located size: type, location, width, height, then byte size.
     */
    public static class TL_photoSize extends PhotoSize {
        public static final int constructor = 0xbdbe0814;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
            // The location's id is read before dispatch. Only TL_fileLocationUnavailable is
            // understood by FileLocation's switch.
            location = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
            size = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            writeObject(stream, location);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeInt32(size);
        }
    }

    /**
     * Same layout as TL_photoSize, except that the image bytes take the place of the int size.
     */
    public static class TL_photoCachedSize extends PhotoSize {
        public static final int constructor = 0xf5b68d19;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
            location = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
            bytes = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            writeObject(stream, location);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeByteArray(bytes);
        }
    }

    /**
     * No location and no dimensions, only the type and the bytes.
     */
    public static class TL_photoStrippedSize extends PhotoSize {
        public static final int constructor = 0xf42f70c4;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
            bytes = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            stream.writeByteArray(bytes);
        }
    }

    /**
     * A video thumbnail's type, dimensions and 32-bit size.
     */
    public static abstract class VideoSize extends TLObject {
        public String type;
        public int w, h, size;

        public static VideoSize TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            VideoSize result = switch (constructor) {
                case TL_videoSize.constructor -> new TL_videoSize();
                default -> null;
            };
            return read(stream, constructor, result, "VideoSize", exception);
        }
    }

    /**
     * type, w, h, size in that order, all required.
     */
    public static class TL_videoSize extends VideoSize {
        public static final int constructor = 0xc883f4c4;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
            size = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeInt32(size);
        }
    }

    /**
     * A file location known only by volume_id and local_id; FileLocation's switch accepts one
     * constructor.
     */
    public static abstract class FileLocation extends TLObject {
        public long volume_id;
        public int local_id;

        public static FileLocation TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            FileLocation result = switch (constructor) {
                case TL_fileLocationUnavailable.constructor -> new TL_fileLocationUnavailable();
                default -> null;
            };
            return read(stream, constructor, result, "FileLocation", exception);
        }
    }

    /**
     * volume_id is 64-bit and local_id is 32-bit, in that order.
     */
    public static class TL_fileLocationUnavailable extends FileLocation {
        public static final int constructor = 0x2ee4f40d;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            volume_id = stream.readInt64(exception);
            local_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(volume_id);
            stream.writeInt32(local_id);
        }
    }

    /**
     * A file sent in parts: id, number of parts, name and md5_checksum.
     */
    public static abstract class InputFile extends TLObject {
        public long id;
        public int parts;
        public String name, md5_checksum;

        public static InputFile TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputFile result = switch (constructor) {
                case TL_inputFile.constructor -> new TL_inputFile();
                default -> null;
            };
            return read(stream, constructor, result, "InputFile", exception);
        }
    }

    /**
     * Read in the order id, parts, name, md5_checksum; parts is the only int.
     */
    public static class TL_inputFile extends InputFile {
        public static final int constructor = 0x4d177ed2;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            parts = stream.readInt32(exception);
            name = stream.readString(exception);
            md5_checksum = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt32(parts);
            stream.writeString(name);
            stream.writeString(md5_checksum);
        }
    }

    /**
     * _long is read before lat, both doubles; accuracy_radius is optional.
     */
    public static abstract class GeoPoint extends TLObject {
        public int flags, accuracy_radius;
        public double _long, lat;
        public long access_hash;

        public static GeoPoint TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            GeoPoint result = switch (constructor) {
                case TL_geoPointEmpty.constructor -> new TL_geoPointEmpty();
                case TL_geoPoint.constructor -> new TL_geoPoint();
                default -> null;
            };
            return read(stream, constructor, result, "GeoPoint", exception);
        }
    }

    /**
     * The empty point writes only its id; the coordinates stay 0.
     */
    public static class TL_geoPointEmpty extends GeoPoint {
        public static final int constructor = 0xfb810d06;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    public static class TL_geoPoint extends GeoPoint {
        public static final int constructor = 0xae7d7303;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            _long = stream.readDouble(exception);
            lat = stream.readDouble(exception);
            access_hash = stream.readInt64(exception);
            // accuracy_radius is read only under bit 1 and stays 0 otherwise.
            if ((flags & 1) != 0) accuracy_radius = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is set only by a nonzero accuracy_radius and never cleared, so a point read
            // with the bit writes its radius even after it is set to 0.
            if (accuracy_radius != 0) flags |= 1;
            stream.writeInt32(flags);
            stream.writeDouble(_long);
            stream.writeDouble(lat);
            stream.writeInt64(access_hash);
            if ((flags & 1) != 0) stream.writeInt32(accuracy_radius);
        }
    }

    /**
     * The union of fields for ten media constructors. Each subclass reads only its own fields and
     * the rest keep their defaults; completions starts as an empty list.
     */
    public static abstract class MessageMedia extends TLObject {
        public int flags, ttl_seconds, heading, period;
        public boolean spoiler;
        public Photo photo;
        public Document document;
        public GeoPoint geo;
        public String title, address, provider, venue_id, venue_type, phone_number, first_name, last_name, vcard;
        public long user_id;
        public Poll poll;
        public TL_pollResults results;
        public TodoList todo;
        public WebPage webpage;
        public ArrayList<TL_todoCompletion> completions = new ArrayList<>();

        /**
         * Ten media kinds. A message's media is dispatched here on its own id.
         */
        public static MessageMedia TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageMedia result = switch (constructor) {
                case TL_messageMediaEmpty.constructor -> new TL_messageMediaEmpty();
                case TL_messageMediaPhoto.constructor -> new TL_messageMediaPhoto();
                case TL_messageMediaDocument.constructor -> new TL_messageMediaDocument();
                case TL_messageMediaGeo.constructor -> new TL_messageMediaGeo();
                case TL_messageMediaGeoLive.constructor -> new TL_messageMediaGeoLive();
                case TL_messageMediaVenue.constructor -> new TL_messageMediaVenue();
                case TL_messageMediaContact.constructor -> new TL_messageMediaContact();
                case TL_messageMediaPoll.constructor -> new TL_messageMediaPoll();
                case TL_messageMediaToDo.constructor -> new TL_messageMediaToDo();
                case TL_messageMediaWebPage.constructor -> new TL_messageMediaWebPage();
                default -> null;
            };
            return read(stream, constructor, result, "MessageMedia", exception);
        }
    }

    /**
     * Media absent, written as a bare id.
     */
    public static class TL_messageMediaEmpty extends MessageMedia {
        public static final int constructor = 0x85ab603a;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A photo media: flags, then the photo under bit 1, then ttl_seconds under bit 4.
     */
    public static class TL_messageMediaPhoto extends MessageMedia {
        public static final int constructor = 0xf9dbd9e6;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // spoiler is the boolean bit 8. Bits 1 and 4 are presence bits for the fields below.
            spoiler = (flags & 8) != 0;
            if ((flags & 1) != 0) photo = Photo.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 4) != 0) ttl_seconds = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The photo's presence and spoiler are derived first. The ttl bit is handled
            // separately with a set-only |=.
            flags = flag(flag(flags, 1, photo != null), 8, spoiler);
            // A nonzero ttl sets bit 4 and nothing clears it, so ttl 0 counts as absent only while
            // the bit is clear.
            if (ttl_seconds != 0) flags |= 4;
            stream.writeInt32(flags);
            if ((flags & 1) != 0) writeObject(stream, photo);
            if ((flags & 4) != 0) stream.writeInt32(ttl_seconds);
        }
    }

    /**
     * The document counterpart of TL_messageMediaPhoto, with the same bits 1, 4 and 8.
     */
    public static class TL_messageMediaDocument extends MessageMedia {
        public static final int constructor = 0x2c22da2b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            spoiler = (flags & 8) != 0;
            if ((flags & 1) != 0) document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 4) != 0) ttl_seconds = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The same derivation as for photos: document presence on bit 1 and spoiler on bit 8.
            flags = flag(flag(flags, 1, document != null), 8, spoiler);
            // The same set-only rule for ttl on bit 4 as in the photo media.
            if (ttl_seconds != 0) flags |= 4;
            stream.writeInt32(flags);
            if ((flags & 1) != 0) writeObject(stream, document);
            if ((flags & 4) != 0) stream.writeInt32(ttl_seconds);
        }
    }

    /**
     * A static location: only the point, dispatched on its own id.
     */
    public static class TL_messageMediaGeo extends MessageMedia {
        public static final int constructor = 0x12b085ff;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            geo = GeoPoint.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, geo);
        }
    }

    /**
     * A live location: flags, the point, an optional heading under bit 1, and a required period.
     */
    public static class TL_messageMediaGeoLive extends MessageMedia {
        public static final int constructor = 0xddba83fb;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            geo = GeoPoint.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 1) != 0) heading = stream.readInt32(exception);
            // period is required and is read after the optional heading, so heading's bit decides
            // whether the next int is heading or period.
            period = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // heading 0 counts as absent for a new object; the bit is set only by a nonzero
            // heading and never cleared.
            if (heading != 0) flags |= 1;
            stream.writeInt32(flags);
            writeObject(stream, geo);
            if ((flags & 1) != 0) stream.writeInt32(heading);
            stream.writeInt32(period);
        }
    }

    /**
     * A venue: the point and five required strings in the order title, address, provider,
     * venue_id, venue_type.
     */
    public static class TL_messageMediaVenue extends MessageMedia {
        public static final int constructor = 0x7cfd46f3;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            geo = GeoPoint.TLdeserialize(stream, stream.readInt32(exception), exception);
            title = stream.readString(exception);
            address = stream.readString(exception);
            provider = stream.readString(exception);
            venue_id = stream.readString(exception);
            venue_type = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, geo);
            stream.writeString(title);
            stream.writeString(address);
            stream.writeString(provider);
            stream.writeString(venue_id);
            stream.writeString(venue_type);
        }
    }

    /**
     * A contact: four required strings, vcard included, then the 64-bit user_id.
     */
    public static class TL_messageMediaContact extends MessageMedia {
        public static final int constructor = 0xd387ea2e;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            phone_number = stream.readString(exception);
            first_name = stream.readString(exception);
            last_name = stream.readString(exception);
            vcard = stream.readString(exception);
            user_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone_number);
            stream.writeString(first_name);
            stream.writeString(last_name);
            stream.writeString(vcard);
            stream.writeInt64(user_id);
        }
    }

    /**
     * A poll with its results: both are required and read in that order, each with its own id.
     */
    public static class TL_messageMediaPoll extends MessageMedia {
        public static final int constructor = 0x506224c5;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            poll = Poll.TLdeserialize(stream, stream.readInt32(exception), exception);
            results = TL_pollResults.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, poll);
            writeObject(stream, results);
        }
    }

    /**
     * A to-do list: flags, the list, and under bit 1 the completions vector.
     */
    public static class TL_messageMediaToDo extends MessageMedia {
        public static final int constructor = 0x1b544c82;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            todo = TodoList.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Without bit 1, completions keeps its initial empty list.
            if ((flags & 1) != 0) completions = Vector.readObjects(stream, TL_todoCompletion::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The completions bit is passed a non-null, non-empty test, so an empty list is left
            // out rather than written.
            flags = flag(flags, 1, completions != null && !completions.isEmpty());
            stream.writeInt32(flags);
            writeObject(stream, todo);
            if ((flags & 1) != 0) Vector.write(stream, completions);
        }
    }

    /**
     * A link preview: only the WebPage, dispatched on its own id.
     */
    public static class TL_messageMediaWebPage extends MessageMedia {
        public static final int constructor = 0x05f1410b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            webpage = WebPage.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, webpage);
        }
    }

    /**
     * Fields of the two web page kinds; title and description belong only to TL_webPage.
     */
    public static abstract class WebPage extends TLObject {
        public int flags;
        public long id;
        public String url, display_url, title, description;

        public static WebPage TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WebPage result = switch (constructor) {
                case TL_webPageEmpty.constructor -> new TL_webPageEmpty();
                case TL_webPage.constructor -> new TL_webPage();
                default -> null;
            };
            return read(stream, constructor, result, "WebPage", exception);
        }
    }

    /**
     * Even an empty page carries flags and id, and may carry a url under bit 1.
     */
    public static class TL_webPageEmpty extends WebPage {
        public static final int constructor = 0x7b5b739d;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            if ((flags & 1) != 0) url = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is passed url != null, matching the conditional write below.
            flags = flag(flags, 1, url != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if ((flags & 1) != 0) stream.writeString(url);
        }
    }

    /**
     * A full preview: flags, id, url and display_url (both required), then title under bit 1 and
     * description under bit 2.
     */
    public static class TL_webPage extends WebPage {
        public static final int constructor = 0x3ff2b8c9;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            // url and display_url are required here, unlike in TL_webPageEmpty.
            url = stream.readString(exception);
            display_url = stream.readString(exception);
            if ((flags & 1) != 0) title = stream.readString(exception);
            if ((flags & 2) != 0) description = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both presence bits are passed null tests; other bits of flags are not derived from
            // fields here.
            flags = flag(flag(flags, 1, title != null), 2, description != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeString(url);
            stream.writeString(display_url);
            if ((flags & 1) != 0) stream.writeString(title);
            if ((flags & 2) != 0) stream.writeString(description);
        }
    }

    /**
     * Poll fields. question is a TL_textWithEntities, not a plain string, and answers starts
     * empty.
     */
    public static abstract class Poll extends TLObject {
        public long id;
        public int flags, close_period, close_date;
        public boolean closed, public_voters, multiple_choice, quiz;
        public TL_textWithEntities question;
        public ArrayList<PollAnswer> answers = new ArrayList<>();

        public static Poll TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Poll result = switch (constructor) {
                case TL_poll.constructor -> new TL_poll();
                default -> null;
            };
            return read(stream, constructor, result, "Poll", exception);
        }
    }

    /**
     * A poll: id, then flags, then question, answers, and two optional ints.
     */
    public static class TL_poll extends Poll {
        public static final int constructor = 0x10da84b2;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // id comes before flags in this constructor, unlike most flagged types here, which
            // start with flags.
            id = stream.readInt64(exception);
            flags = stream.readInt32(exception);
            closed = (flags & 1) != 0;
            public_voters = (flags & 2) != 0;
            multiple_choice = (flags & 4) != 0;
            quiz = (flags & 8) != 0;
            // The question's id is read and checked by TL_textWithEntities.TLdeserialize, which
            // accepts only its own id.
            question = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
            answers = Vector.readObjects(stream, PollAnswer::TLdeserialize, exception);
            // close_period and close_date are read after the answers vector, each under its own
            // bit.
            if ((flags & 0x10) != 0) close_period = stream.readInt32(exception);
            if ((flags & 0x20) != 0) close_date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // id is written before flags to match readParams, even though flags is only settled in
            // the statements that follow.
            stream.writeInt64(id);
            flags = flag(flags, 1, closed);
            flags = flag(flags, 2, public_voters);
            flags = flag(flags, 4, multiple_choice);
            flags = flag(flags, 8, quiz);
            // Both time fields use set-only |=: a nonzero value sets the bit, and nothing here
            // clears it.
            if (close_period != 0) flags |= 0x10;
            if (close_date != 0) flags |= 0x20;
            stream.writeInt32(flags);
            writeObject(stream, question);
            Vector.write(stream, answers);
            if ((flags & 0x10) != 0) stream.writeInt32(close_period);
            if ((flags & 0x20) != 0) stream.writeInt32(close_date);
        }
    }

    /**
     * Fields of one poll option. option is an opaque byte array that TL_pollAnswerVoters refers to
     * with a field of the same name.
     */
    public static abstract class PollAnswer extends TLObject {
        public int flags, date;
        public TL_textWithEntities text;
        public byte[] option;
        public Peer added_by;
        public MessageMedia media;
        public InputMedia input_media;

        public static PollAnswer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PollAnswer result = switch (constructor) {
                case TL_pollAnswer.constructor -> new TL_pollAnswer();
                default -> null;
            };
            return read(stream, constructor, result, "PollAnswer", exception);
        }
    }

    /**
     * An option: flags, text, option bytes, then up to four optional fields under bits 2, 4, 8 and
     * 0x10.
     */
    public static class TL_pollAnswer extends PollAnswer {
        public static final int constructor = 0x9bda11b2;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            text = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
            // option is required and comes right after the text, before any optional field.
            option = stream.readByteArray(exception);
            if ((flags & 2) != 0) added_by = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 4) != 0) date = stream.readInt32(exception);
            // The media is a full MessageMedia, dispatched through its ten-kind switch.
            if ((flags & 8) != 0) media = MessageMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x10) != 0) input_media = InputMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bits 2, 8 and 0x10 are passed null tests, and bit 4 is set by a nonzero date and
            // never cleared. Bit 1 is not derived from any field here.
            flags = flag(flag(flag(flags, 2, added_by != null), 8, media != null), 0x10, input_media != null);
            if (date != 0) flags |= 4;
            stream.writeInt32(flags);
            writeObject(stream, text);
            stream.writeByteArray(option);
            if ((flags & 2) != 0) writeObject(stream, added_by);
            if ((flags & 4) != 0) stream.writeInt32(date);
            if ((flags & 8) != 0) writeObject(stream, media);
            if ((flags & 0x10) != 0) writeObject(stream, input_media);
        }
    }

    /**
     * Fields shared by the input media kinds: a file with mime type and attributes for uploads, or
     * a wrapped MessageMedia for the value kind.
     */
    public static abstract class InputMedia extends TLObject {
        public int flags, ttl_seconds;
        public boolean spoiler;
        public InputFile file;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
        public MessageMedia media;

        /**
         * Four input media kinds, one of which is an empty placeholder.
         */
        public static InputMedia TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputMedia result = switch (constructor) {
                case TL_inputMediaEmpty.constructor -> new TL_inputMediaEmpty();
                case TL_inputMediaUploadedPhoto.constructor -> new TL_inputMediaUploadedPhoto();
                case TL_inputMediaUploadedDocument.constructor -> new TL_inputMediaUploadedDocument();
                case TL_inputMediaValue.constructor -> new TL_inputMediaValue();
                default -> null;
            };
            return read(stream, constructor, result, "InputMedia", exception);
        }
    }

    /**
     * The empty input media writes only its id.
     */
    public static class TL_inputMediaEmpty extends InputMedia {
        public static final int constructor = 0xbb47739c;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Poll results: flags, then the per-option results under bit 2, then total_voters under bit 4.
     * Bit 1 is not read here.
     */
    public static class TL_pollResults extends TLObject {
        public static final int constructor = 0xf189e5a8;
        public int flags, total_voters;
        public ArrayList<TL_pollAnswerVoters> results = new ArrayList<>();

        public static TL_pollResults TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_pollResults.constructor ? new TL_pollResults() : null, "TL_pollResults", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Without bit 2, results keeps its initial empty list.
            if ((flags & 2) != 0) results = Vector.readObjects(stream, TL_pollAnswerVoters::TLdeserialize, exception);
            if ((flags & 4) != 0) total_voters = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The results bit is passed a non-null, non-empty test; total_voters is set-only by a
            // nonzero count.
            flags = flag(flags, 2, results != null && !results.isEmpty());
            if (total_voters != 0) flags |= 4;
            stream.writeInt32(flags);
            if ((flags & 2) != 0) Vector.write(stream, results);
            if ((flags & 4) != 0) stream.writeInt32(total_voters);
        }
    }

    /**
     * One option's vote count, with chosen on bit 1 and correct on bit 2.
     */
    public static class TL_pollAnswerVoters extends TLObject {
        public static final int constructor = 0xbc1ead87;
        public int flags, voters;
        public boolean chosen, correct;
        public byte[] option;

        public static TL_pollAnswerVoters TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_pollAnswerVoters.constructor ? new TL_pollAnswerVoters() : null, "TL_pollAnswerVoters", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            chosen = (flags & 1) != 0;
            correct = (flags & 2) != 0;
            // option bytes and the voters count follow flags, both required.
            option = stream.readByteArray(exception);
            voters = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // chosen and correct are folded into bits 1 and 2 in one nested call.
            flags = flag(flag(flags, 1, chosen), 2, correct);
            stream.writeInt32(flags);
            stream.writeByteArray(option);
            stream.writeInt32(voters);
        }
    }

    /**
     * Text with a required entities vector. This is the building block for poll questions, to-do
     * titles, invoice messages and folder titles in this file.
     */
    public static class TL_textWithEntities extends TLObject {
        public static final int constructor = 0x55342913;
        public String text;
        public ArrayList<MessageEntity> entities = new ArrayList<>();

        public static TL_textWithEntities TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_textWithEntities.constructor ? new TL_textWithEntities() : null, "TL_textWithEntities", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            text = stream.readString(exception);
            // Always a vector, even when there are no entities; each element is dispatched on its
            // own id.
            entities = Vector.readObjects(stream, MessageEntity::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(text);
            Vector.write(stream, entities);
        }
    }

    /**
     * A to-do list: flags with others_can_complete on bit 1, a title, then the required item list.
     */
    public static class TodoList extends TLObject {
        public static final int constructor = 0xab5b4a15;
        public int flags;
        public boolean others_can_complete;
        public TL_textWithEntities title;
        public ArrayList<TodoItem> list = new ArrayList<>();

        public static TodoList TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TodoList.constructor ? new TodoList() : null, "TodoList", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            others_can_complete = (flags & 1) != 0;
            title = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
            list = Vector.readObjects(stream, TodoItem::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, others_can_complete);
            stream.writeInt32(flags);
            writeObject(stream, title);
            Vector.write(stream, list);
        }
    }

    /**
     * One item: an int id and a title, both required.
     */
    public static class TodoItem extends TLObject {
        public static final int constructor = 0xf0889713;
        public int id;
        public TL_textWithEntities title;

        public static TodoItem TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TodoItem.constructor ? new TodoItem() : null, "TodoItem", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            title = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            writeObject(stream, title);
        }
    }

    /**
     * A completed item: the item's id, who completed it, and the date, all required.
     */
    public static class TL_todoCompletion extends TLObject {
        public static final int constructor = 0xb0705717;
        public int id, date;
        public Peer completed_by;

        public static TL_todoCompletion TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_todoCompletion.constructor ? new TL_todoCompletion() : null, "TL_todoCompletion", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            // The completer is a Peer, so it may be a user, a basic group or a channel.
            completed_by = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            writeObject(stream, completed_by);
            stream.writeInt32(date);
        }
    }

    /**
     * Every entity has offset and length first. The extra fields are set only by the subclasses
     * that read them, and document is read and written by none of them.
     */
    public static abstract class MessageEntity extends TLObject {
        public int offset, length;
        public String language, url;
        public long document_id, user_id;
        public Document document;
        public InputUser input_user;

        /**
         * Each entity is dispatched on its own id, so an entities vector can mix all of these
         * kinds.
         */
        public static MessageEntity TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageEntity result = switch (constructor) {
                case TL_messageEntityUnknown.constructor -> new TL_messageEntityUnknown();
                case TL_messageEntityBold.constructor -> new TL_messageEntityBold();
                case TL_messageEntityItalic.constructor -> new TL_messageEntityItalic();
                case TL_messageEntityUnderline.constructor -> new TL_messageEntityUnderline();
                case TL_messageEntityStrike.constructor -> new TL_messageEntityStrike();
                case TL_messageEntitySpoiler.constructor -> new TL_messageEntitySpoiler();
                case TL_messageEntityCode.constructor -> new TL_messageEntityCode();
                case TL_messageEntityPre.constructor -> new TL_messageEntityPre();
                case TL_messageEntityTextUrl.constructor -> new TL_messageEntityTextUrl();
                case TL_messageEntityUrl.constructor -> new TL_messageEntityUrl();
                case TL_messageEntityHashtag.constructor -> new TL_messageEntityHashtag();
                case TL_messageEntityCustomEmoji.constructor -> new TL_messageEntityCustomEmoji();
                case TL_messageEntityMentionName.constructor -> new TL_messageEntityMentionName();
                case TL_inputMessageEntityMentionName.constructor -> new TL_inputMessageEntityMentionName();
                default -> null;
            };
            return read(stream, constructor, result, "MessageEntity", exception);
        }
    }

    /**
     * The body shared by the plain entities, from this one through TL_messageEntityHashtag except
     * Pre and TextUrl: two ints after the id.
     */
    public static class TL_messageEntityUnknown extends MessageEntity {
        public static final int constructor = 0x47c7926a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout as TL_messageEntityUnknown; only the id differs.
     */
    public static class TL_messageEntityBold extends MessageEntity {
        public static final int constructor = 0x516ee632;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout; only the id differs.
     */
    public static class TL_messageEntityItalic extends MessageEntity {
        public static final int constructor = 0x04ca6f94;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout; only the id differs.
     */
    public static class TL_messageEntityUnderline extends MessageEntity {
        public static final int constructor = 0x80c4e281;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout; only the id differs.
     */
    public static class TL_messageEntityStrike extends MessageEntity {
        public static final int constructor = 0x39b5b344;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout; only the id differs.
     */
    public static class TL_messageEntitySpoiler extends MessageEntity {
        public static final int constructor = 0x1b2fc807;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout; only the id differs.
     */
    public static class TL_messageEntityCode extends MessageEntity {
        public static final int constructor = 0x560c3bc9;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * A code block: the two ints plus a required language string, which is written even when
     * empty.
     */
    public static class TL_messageEntityPre extends MessageEntity {
        public static final int constructor = 0x269edbd5;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
            language = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            stream.writeString(language);
        }
    }

    /**
     * A link with hidden target: offset, length, then the required url.
     */
    public static class TL_messageEntityTextUrl extends MessageEntity {
        public static final int constructor = 0x2916c69b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
            url = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            stream.writeString(url);
        }
    }

    /**
     * A literal link in the text: only offset and length, with no url stored.
     */
    public static class TL_messageEntityUrl extends MessageEntity {
        public static final int constructor = 0x5989a19a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Same two-int layout as the other plain entities.
     */
    public static class TL_messageEntityHashtag extends MessageEntity {
        public static final int constructor = 0xb0541fcc;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * A custom emoji span: offset, length, then the 64-bit document_id.
     */
    public static class TL_messageEntityCustomEmoji extends MessageEntity {
        public static final int constructor = 0xb1c24eb8;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
            document_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            stream.writeInt64(document_id);
        }
    }

    /**
     * A mention of a user by id: a 64-bit user_id after offset and length.
     */
    public static class TL_messageEntityMentionName extends MessageEntity {
        public static final int constructor = 0xff723c62;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
            user_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            stream.writeInt64(user_id);
        }
    }

    /**
     * The input form of the mention: the user is a full InputUser with its own id instead of a
     * bare long.
     */
    public static class TL_inputMessageEntityMentionName extends MessageEntity {
        public static final int constructor = 0x68ec7d03;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
            input_user = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            writeObject(stream, input_user);
        }
    }

    /**
     * Message fields. flags2 is a second flags word that TL_message reads after every field gated
     * by flags.
     */
    public static abstract class Message extends TLObject {
        public int flags, id, date, edit_date, ttl_period, flags2, send_state;
        public boolean unread, out, mentioned, media_unread, silent, post, pinned, noforwards;
        public Peer from_id, peer_id;
        public MessageFwdHeader fwd_from;
        public MessageReplyHeader reply_to;
        public String message, attachPath, translatedToLanguage;
        public MessageMedia media;
        public ReplyMarkup reply_markup;
        public long grouped_id, dialog_id, random_id;
        public MessageReactions reactions;
        public MessageAction action;
        public TL_textWithEntities translatedText;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        /**
         * params starts as an empty map, so a fresh message passes true for bit 0x10 of flags2 and
         * writes the empty map.
         */
        public HashMap<String, String> params = new HashMap<>();

        /**
         * TL_message is the only constructor this switch knows; any other id gives null to read.
         */
        public static Message TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Message result = switch (constructor) {
                case TL_message.constructor -> new TL_message();
                default -> null;
            };
            return read(stream, constructor, result, "Message", exception);
        }
    }

    /**
     * The message constructor. Its two flags words frame a required core (id, peer_id, date,
     * message) and optional fields in a fixed order.
     */
    public static class TL_message extends Message {
        public static final int constructor = 0x135bc5ab;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Bits 1, 2, 0x10, 0x20, 0x2000, 0x4000, 0x1000000 and 0x4000000 are pure booleans.
            // The other bits tested below each gate one field.
            unread = (flags & 1) != 0;
            out = (flags & 2) != 0;
            mentioned = (flags & 0x10) != 0;
            media_unread = (flags & 0x20) != 0;
            silent = (flags & 0x2000) != 0;
            post = (flags & 0x4000) != 0;
            pinned = (flags & 0x1000000) != 0;
            noforwards = (flags & 0x4000000) != 0;
            // id is a 32-bit int, read right after flags.
            id = stream.readInt32(exception);
            // from_id is optional and comes before the required peer_id; MESSAGE_FLAG_HAS_FROM_ID
            // names this bit.
            if ((flags & 0x100) != 0) from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            peer_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // The forward header is under bit 4 and the reply header under bit 8, both before
            // date.
            if ((flags & 4) != 0) fwd_from = MessageFwdHeader.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 8) != 0) reply_to = MessageReplyHeader.TLdeserialize(stream, stream.readInt32(exception), exception);
            // date and the message text are always present and come after the two headers.
            date = stream.readInt32(exception);
            message = stream.readString(exception);
            // After the text, the optional fields follow in the order media, reply_markup,
            // entities, edit_date, grouped_id, reactions, ttl_period. This order, not bit order,
            // is what a writer has to follow.
            if ((flags & 0x200) != 0) media = MessageMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x40) != 0) reply_markup = ReplyMarkup.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x80) != 0) entities = Vector.readObjects(stream, MessageEntity::TLdeserialize, exception);
            if ((flags & 0x8000) != 0) edit_date = stream.readInt32(exception);
            if ((flags & 0x20000) != 0) grouped_id = stream.readInt64(exception);
            if ((flags & 0x100000) != 0) reactions = MessageReactions.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x2000000) != 0) ttl_period = stream.readInt32(exception);
            // flags2 is always present, even when zero, and comes after every field gated by
            // flags.
            flags2 = stream.readInt32(exception);
            // The flags2 fields are read in the order dialog_id, attachPath, random_id,
            // send_state, params, action, translatedText, translatedToLanguage, under bits 1 to
            // 0x80.
            if ((flags2 & 1) != 0) dialog_id = stream.readInt64(exception);
            if ((flags2 & 2) != 0) attachPath = stream.readString(exception);
            if ((flags2 & 4) != 0) random_id = stream.readInt64(exception);
            if ((flags2 & 8) != 0) send_state = stream.readInt32(exception);
            // readMap replaces params wholesale. Without the bit, params keeps its initial empty
            // map.
            if ((flags2 & 0x10) != 0) params = readMap(stream, exception);
            if ((flags2 & 0x20) != 0) action = MessageAction.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags2 & 0x40) != 0) translatedText = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags2 & 0x80) != 0) translatedToLanguage = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The eight booleans are each passed to flag() with their bit before any presence bit
            // is considered.
            flags = flag(flags, 1, unread);
            flags = flag(flags, 2, out);
            flags = flag(flags, 0x10, mentioned);
            flags = flag(flags, 0x20, media_unread);
            flags = flag(flags, 0x2000, silent);
            flags = flag(flags, 0x4000, post);
            flags = flag(flags, 0x1000000, pinned);
            flags = flag(flags, 0x4000000, noforwards);
            // Presence of each optional object is passed as a null test; entities needs a
            // non-empty list.
            flags = flag(flags, 0x100, from_id != null);
            flags = flag(flags, 4, fwd_from != null);
            flags = flag(flags, 8, reply_to != null);
            flags = flag(flags, 0x200, media != null);
            flags = flag(flags, 0x40, reply_markup != null);
            flags = flag(flags, 0x80, entities != null && !entities.isEmpty());
            flags = flag(flags, 0x100000, reactions != null);
            // These three use set-only |=. A nonzero value sets the bit and nothing clears it, so
            // 0 counts as absent only when the bit was not already there.
            if (edit_date != 0) flags |= 0x8000;
            if (grouped_id != 0) flags |= 0x20000;
            if (ttl_period != 0) flags |= 0x2000000;
            // flags goes out here, once all its bits are settled. flags2 is settled later because
            // it is written after ttl_period.
            stream.writeInt32(flags);
            stream.writeInt32(id);
            if ((flags & 0x100) != 0) writeObject(stream, from_id);
            writeObject(stream, peer_id);
            if ((flags & 4) != 0) writeObject(stream, fwd_from);
            if ((flags & 8) != 0) writeObject(stream, reply_to);
            stream.writeInt32(date);
            stream.writeString(message);
            if ((flags & 0x200) != 0) writeObject(stream, media);
            if ((flags & 0x40) != 0) writeObject(stream, reply_markup);
            if ((flags & 0x80) != 0) Vector.write(stream, entities);
            if ((flags & 0x8000) != 0) stream.writeInt32(edit_date);
            if ((flags & 0x20000) != 0) stream.writeInt64(grouped_id);
            if ((flags & 0x100000) != 0) writeObject(stream, reactions);
            if ((flags & 0x2000000) != 0) stream.writeInt32(ttl_period);
            // attachPath, params, action and the translation fields are passed null tests. Because
            // params starts as a non-null map, bit 0x10 is normally passed true.
            flags2 = flag(flags2, 2, attachPath != null);
            flags2 = flag(flags2, 0x10, params != null);
            flags2 = flag(flags2, 0x20, action != null);
            flags2 = flag(flags2, 0x40, translatedText != null);
            flags2 = flag(flags2, 0x80, translatedToLanguage != null);
            // The same set-only |= rule as in flags: dialog_id, random_id and send_state set their
            // bits only when nonzero and never clear them.
            if (dialog_id != 0) flags2 |= 1;
            if (random_id != 0) flags2 |= 4;
            if (send_state != 0) flags2 |= 8;
            // flags2 is written only after the last of its bits is settled. The conditional writes
            // below follow the same order as the reads.
            stream.writeInt32(flags2);
            if ((flags2 & 1) != 0) stream.writeInt64(dialog_id);
            if ((flags2 & 2) != 0) stream.writeString(attachPath);
            if ((flags2 & 4) != 0) stream.writeInt64(random_id);
            if ((flags2 & 8) != 0) stream.writeInt32(send_state);
            if ((flags2 & 0x10) != 0) writeMap(stream, params);
            if ((flags2 & 0x20) != 0) writeObject(stream, action);
            if ((flags2 & 0x40) != 0) writeObject(stream, translatedText);
            if ((flags2 & 0x80) != 0) stream.writeString(translatedToLanguage);
        }
    }

    /**
     * TL_messageActionEmpty is the only action constructor known here.
     */
    public static abstract class MessageAction extends TLObject {
        public static MessageAction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageAction result = switch (constructor) {
                case TL_messageActionEmpty.constructor -> new TL_messageActionEmpty();
                default -> null;
            };
            return read(stream, constructor, result, "MessageAction", exception);
        }
    }

    /**
     * The empty action writes only its id.
     */
    public static class TL_messageActionEmpty extends MessageAction {
        public static final int constructor = 0x4aa74788;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A forward header: flags, an optional source peer under bit 1, an optional name under bit
     * 0x20, and a required date.
     */
    public static abstract class MessageFwdHeader extends TLObject {
        public int flags, date;
        public Peer from_id;
        public String from_name;

        public static MessageFwdHeader TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageFwdHeader result = switch (constructor) {
                case TL_messageFwdHeader.constructor -> new TL_messageFwdHeader();
                default -> null;
            };
            return read(stream, constructor, result, "MessageFwdHeader", exception);
        }
    }

    public static class TL_messageFwdHeader extends MessageFwdHeader {
        public static final int constructor = 0xbad60a12;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if ((flags & 1) != 0) from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // from_name is read after from_id, and date comes last regardless of which optional
            // fields are present.
            if ((flags & 0x20) != 0) from_name = stream.readString(exception);
            date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both presence bits are passed null tests in one nested call.
            flags = flag(flag(flags, 1, from_id != null), 0x20, from_name != null);
            stream.writeInt32(flags);
            if ((flags & 1) != 0) writeObject(stream, from_id);
            if ((flags & 0x20) != 0) stream.writeString(from_name);
            stream.writeInt32(date);
        }
    }

    /**
     * A reply header with two optional message ids.
     */
    public static abstract class MessageReplyHeader extends TLObject {
        public int flags, reply_to_msg_id, reply_to_top_id;

        public static MessageReplyHeader TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageReplyHeader result = switch (constructor) {
                case TL_messageReplyHeader.constructor -> new TL_messageReplyHeader();
                default -> null;
            };
            return read(stream, constructor, result, "MessageReplyHeader", exception);
        }
    }

    public static class TL_messageReplyHeader extends MessageReplyHeader {
        public static final int constructor = 0xe469e43a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // The field under bit 0x10 is read before the one under bit 2. Wire order follows this
            // code, not bit order, and the writer uses the same order.
            if ((flags & 0x10) != 0) reply_to_msg_id = stream.readInt32(exception);
            if ((flags & 2) != 0) reply_to_top_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both bits are only ever set, by nonzero ids, and never cleared.
            if (reply_to_msg_id != 0) flags |= 0x10;
            if (reply_to_top_id != 0) flags |= 2;
            stream.writeInt32(flags);
            if ((flags & 0x10) != 0) stream.writeInt32(reply_to_msg_id);
            if ((flags & 2) != 0) stream.writeInt32(reply_to_top_id);
        }
    }

    /**
     * results starts empty, so a reactions object with no counts still has a list.
     */
    public static abstract class MessageReactions extends TLObject {
        public ArrayList<ReactionCount> results = new ArrayList<>();

        public static MessageReactions TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageReactions result = switch (constructor) {
                case TL_messageReactions.constructor -> new TL_messageReactions();
                default -> null;
            };
            return read(stream, constructor, result, "MessageReactions", exception);
        }
    }

    /**
     * Only the vector of counts; each count is dispatched on its own id.
     */
    public static class TL_messageReactions extends MessageReactions {
        public static final int constructor = 0x4aa5650a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            results = Vector.readObjects(stream, ReactionCount::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, results);
        }
    }

    /**
     * One reaction's count. chosen_order exists only for reactions the account chose.
     */
    public static abstract class ReactionCount extends TLObject {
        public int flags, chosen_order, count;
        public Reaction reaction;
        public boolean chosen;

        public static ReactionCount TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ReactionCount result = switch (constructor) {
                case TL_reactionCount.constructor -> new TL_reactionCount();
                default -> null;
            };
            return read(stream, constructor, result, "ReactionCount", exception);
        }
    }

    /**
     * flags, the optional chosen_order under bit 1, the reaction, then the required count.
     */
    public static class TL_reactionCount extends ReactionCount {
        public static final int constructor = 0x44aa85b1;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Bit 1 both gates chosen_order and sets chosen, so chosen is true exactly when an
            // order was sent.
            if ((flags & 1) != 0) chosen_order = stream.readInt32(exception);
            chosen = (flags & 1) != 0;
            reaction = Reaction.TLdeserialize(stream, stream.readInt32(exception), exception);
            count = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only chosen_order decides bit 1 when writing; the chosen boolean is not consulted.
            // Setting chosen to true with an order of 0 writes no order, unless the bit was
            // already set from a read.
            if (chosen_order != 0) flags |= 1;
            stream.writeInt32(flags);
            if ((flags & 1) != 0) stream.writeInt32(chosen_order);
            writeObject(stream, reaction);
            stream.writeInt32(count);
        }
    }

    /**
     * emoticon serves the emoji kind and document_id the custom emoji kind.
     */
    public static abstract class Reaction extends TLObject {
        public String emoticon;
        public long document_id;

        public static Reaction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Reaction result = switch (constructor) {
                case TL_reactionEmpty.constructor -> new TL_reactionEmpty();
                case TL_reactionEmoji.constructor -> new TL_reactionEmoji();
                case TL_reactionCustomEmoji.constructor -> new TL_reactionCustomEmoji();
                default -> null;
            };
            return read(stream, constructor, result, "Reaction", exception);
        }
    }

    /**
     * No reaction: only the id is written.
     */
    public static class TL_reactionEmpty extends Reaction {
        public static final int constructor = 0xa9b4fc17;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A standard emoji reaction, carried as one string.
     */
    public static class TL_reactionEmoji extends Reaction {
        public static final int constructor = 0x773837e1;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            emoticon = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(emoticon);
        }
    }

    /**
     * A custom emoji reaction, carried as a 64-bit document id.
     */
    public static class TL_reactionCustomEmoji extends Reaction {
        public static final int constructor = 0x82e13d3f;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            document_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(document_id);
        }
    }

    /**
     * Rows of inline buttons; the row type comes from TL_keyboard.
     */
    public static abstract class ReplyMarkup extends TLObject {
        public ArrayList<TL_keyboard.KeyboardInlineButtonRow> rows = new ArrayList<>();

        public static ReplyMarkup TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ReplyMarkup result = switch (constructor) {
                case TL_replyInlineMarkup.constructor -> new TL_replyInlineMarkup();
                default -> null;
            };
            return read(stream, constructor, result, "ReplyMarkup", exception);
        }
    }

    /**
     * Only the vector of rows; each row is read by TL_keyboard.KeyboardInlineButtonRow's own
     * TLdeserialize.
     */
    public static class TL_replyInlineMarkup extends ReplyMarkup {
        public static final int constructor = 0x652cf116;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            rows = Vector.readObjects(stream, TL_keyboard.KeyboardInlineButtonRow::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, rows);
        }
    }

    /**
     * A draft: flags, the message text, optional entities under bit 8, and a required date.
     */
    public static abstract class DraftMessage extends TLObject {
        public int flags, date;
        public String message;
        public ArrayList<MessageEntity> entities = new ArrayList<>();

        public static DraftMessage TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            DraftMessage result = switch (constructor) {
                case TL_draftMessage.constructor -> new TL_draftMessage();
                default -> null;
            };
            return read(stream, constructor, result, "DraftMessage", exception);
        }
    }

    public static class TL_draftMessage extends DraftMessage {
        public static final int constructor = 0x98377f0f;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            message = stream.readString(exception);
            // entities sits between message and date, gated by bit 8; date is always last.
            if ((flags & 8) != 0) entities = Vector.readObjects(stream, MessageEntity::TLdeserialize, exception);
            date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The entities bit is passed a non-null, non-empty test, so an empty list is not
            // written.
            flags = flag(flags, 8, entities != null && !entities.isEmpty());
            stream.writeInt32(flags);
            stream.writeString(message);
            if ((flags & 8) != 0) Vector.write(stream, entities);
            stream.writeInt32(date);
        }
    }

    /**
     * A forum topic's int id and title.
     */
    public static abstract class ForumTopic extends TLObject {
        public int id;
        public String title;

        public static ForumTopic TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ForumTopic result = switch (constructor) {
                case TL_forumTopic.constructor -> new TL_forumTopic();
                default -> null;
            };
            return read(stream, constructor, result, "ForumTopic", exception);
        }
    }

    /**
     * id and title only, both required.
     */
    public static class TL_forumTopic extends ForumTopic {
        public static final int constructor = 0x6867ee2f;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            title = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeString(title);
        }
    }

    /**
     * Sticker set fields. hash is an int here, while the list requests use a 64-bit hash.
     */
    public static abstract class StickerSet extends TLObject {
        public int flags, count, hash;
        public boolean archived, masks, emojis;
        public long id, access_hash;
        public String title, short_name;

        public static StickerSet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StickerSet result = switch (constructor) {
                case TL_stickerSet.constructor -> new TL_stickerSet();
                default -> null;
            };
            return read(stream, constructor, result, "StickerSet", exception);
        }
    }

    /**
     * A sticker set: flags with three booleans, then id, access_hash, title, short_name, count and
     * hash, all required.
     */
    public static class TL_stickerSet extends StickerSet {
        public static final int constructor = 0x5fac33bd;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // archived is bit 2, masks is bit 8 and emojis is bit 0x80; no bit here gates a field.
            archived = (flags & 2) != 0;
            masks = (flags & 8) != 0;
            emojis = (flags & 0x80) != 0;
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            title = stream.readString(exception);
            short_name = stream.readString(exception);
            count = stream.readInt32(exception);
            hash = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The three booleans are folded in one nested call; the innermost call, for archived,
            // is applied first.
            flags = flag(flag(flag(flags, 2, archived), 8, masks), 0x80, emojis);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeString(title);
            stream.writeString(short_name);
            stream.writeInt32(count);
            stream.writeInt32(hash);
        }
    }

    /**
     * A covered set: the set itself, plus documents for the full kind. documents starts empty so
     * the plain kind still has a list.
     */
    public static abstract class StickerSetCovered extends TLObject {
        public StickerSet set;
        public ArrayList<Document> documents = new ArrayList<>();

        public static StickerSetCovered TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StickerSetCovered result = switch (constructor) {
                case TL_stickerSetCovered.constructor -> new TL_stickerSetCovered();
                case TL_stickerSetFullCovered.constructor -> new TL_stickerSetFullCovered();
                default -> null;
            };
            return read(stream, constructor, result, "StickerSetCovered", exception);
        }
    }

    /**
     * Only the set, with no documents.
     */
    public static class TL_stickerSetCovered extends StickerSetCovered {
        public static final int constructor = 0x8b92afd6;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            set = StickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, set);
        }
    }

    /**
     * The set followed by a required vector of its documents.
     */
    public static class TL_stickerSetFullCovered extends StickerSetCovered {
        public static final int constructor = 0x124f375d;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            set = StickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
            documents = Vector.readObjects(stream, Document::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, set);
            Vector.write(stream, documents);
        }
    }

    /**
     * A set with its documents, as answered by messages.getStickerSet.
     */
    public static abstract class messages_StickerSet extends TLObject {
        public StickerSet set;
        public ArrayList<Document> documents = new ArrayList<>();

        public static messages_StickerSet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_StickerSet result = switch (constructor) {
                case TL_messages_stickerSet.constructor -> new TL_messages_stickerSet();
                default -> null;
            };
            return read(stream, constructor, result, "messages_StickerSet", exception);
        }
    }

    /**
     * The set, then the documents vector, both required.
     */
    public static class TL_messages_stickerSet extends messages_StickerSet {
        public static final int constructor = 0xd860bb91;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            set = StickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
            documents = Vector.readObjects(stream, Document::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, set);
            Vector.write(stream, documents);
        }
    }

    /**
     * A wallpaper: id, access_hash, slug, and its document.
     */
    public static abstract class WallPaper extends TLObject {
        public long id, access_hash;
        public String slug;
        public Document document;

        public static WallPaper TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WallPaper result = switch (constructor) {
                case TL_wallPaper.constructor -> new TL_wallPaper();
                default -> null;
            };
            return read(stream, constructor, result, "WallPaper", exception);
        }
    }

    public static class TL_wallPaper extends WallPaper {
        public static final int constructor = 0x3cd0e846;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            slug = stream.readString(exception);
            // The document is required and read through Document's switch, which knows a single
            // constructor.
            document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeString(slug);
            writeObject(stream, document);
        }
    }

    /**
     * An inline bot result: two required strings and five optional fields.
     */
    public static abstract class BotInlineResult extends TLObject {
        public int flags;
        public String id, type, title, description, url;
        public Document document;
        public WebDocument content;

        public static BotInlineResult TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            BotInlineResult result = switch (constructor) {
                case TL_botInlineResult.constructor -> new TL_botInlineResult();
                default -> null;
            };
            return read(stream, constructor, result, "BotInlineResult", exception);
        }
    }

    /**
     * flags, the id and type strings, then title, description, url, document and content under
     * bits 2 to 0x20.
     */
    public static class TL_botInlineResult extends BotInlineResult {
        public static final int constructor = 0x7c3c08aa;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readString(exception);
            type = stream.readString(exception);
            // Bit 1 is not read. The optional fields use bits 2, 4, 8, 0x10 and 0x20 and are read
            // in that order.
            if ((flags & 2) != 0) title = stream.readString(exception);
            if ((flags & 4) != 0) description = stream.readString(exception);
            if ((flags & 8) != 0) url = stream.readString(exception);
            if ((flags & 0x10) != 0) document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 0x20) != 0) content = WebDocument.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Each of the five optional fields is passed a null test for its bit, so non-null
            // empty strings count as present.
            flags = flag(flags, 2, title != null);
            flags = flag(flags, 4, description != null);
            flags = flag(flags, 8, url != null);
            flags = flag(flags, 0x10, document != null);
            flags = flag(flags, 0x20, content != null);
            stream.writeInt32(flags);
            stream.writeString(id);
            stream.writeString(type);
            if ((flags & 2) != 0) stream.writeString(title);
            if ((flags & 4) != 0) stream.writeString(description);
            if ((flags & 8) != 0) stream.writeString(url);
            if ((flags & 0x10) != 0) writeObject(stream, document);
            if ((flags & 0x20) != 0) writeObject(stream, content);
        }
    }

    /**
     * An external web document: url, a 32-bit size, and mime_type.
     */
    public static abstract class WebDocument extends TLObject {
        public String url, mime_type;
        public int size;

        public static WebDocument TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WebDocument result = switch (constructor) {
                case TL_webDocument.constructor -> new TL_webDocument();
                default -> null;
            };
            return read(stream, constructor, result, "WebDocument", exception);
        }
    }

    /**
     * The order is url, size, mime_type; the int sits between the two strings.
     */
    public static class TL_webDocument extends WebDocument {
        public static final int constructor = 0x09593b3b;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            url = stream.readString(exception);
            size = stream.readInt32(exception);
            mime_type = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(url);
            stream.writeInt32(size);
            stream.writeString(mime_type);
        }
    }

    /** Asks a bot for its inline results to a query typed in a chat with peer. */
    public static class TL_messages_getInlineBotResults extends TLMethod {
        /**
         * query and offset are both required strings, written as given. The answer carries a
         * next_offset string.
         */
        public static final int constructor = 0x6b1f3c5a;
        public InputUser bot;
        public InputPeer peer;
        public String query, offset;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            bot = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            query = stream.readString(exception);
            offset = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // bot is written before peer; both carry their own ids, which readParams reads back
            // before dispatching.
            writeObject(stream, bot);
            writeObject(stream, peer);
            stream.writeString(query);
            stream.writeString(offset);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // The results are decoded through messages_BotResults, which knows one constructor.
            return messages_BotResults.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Inline results with the users they mention; both lists start empty.
     */
    public static abstract class messages_BotResults extends TLObject {
        public long query_id;
        public String next_offset;
        public ArrayList<BotInlineResult> results = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static messages_BotResults TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_BotResults result = switch (constructor) {
                case TL_messages_botResults.constructor -> new TL_messages_botResults();
                default -> null;
            };
            return read(stream, constructor, result, "messages_BotResults", exception);
        }
    }

    /**
     * query_id, next_offset, the results vector and the users vector, all required and in that
     * order.
     */
    public static class TL_messages_botResults extends messages_BotResults {
        public static final int constructor = 0x3e9d7a24;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            query_id = stream.readInt64(exception);
            next_offset = stream.readString(exception);
            results = Vector.readObjects(stream, BotInlineResult::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(query_id);
            stream.writeString(next_offset);
            Vector.write(stream, results);
            Vector.write(stream, users);
        }
    }

    /**
     * One contact: the user id and a mutual flag.
     */
    public static class TL_contact extends TLObject {
        public static final int constructor = 0xe98413ec;
        public long user_id;
        public boolean mutual;

        public static TL_contact TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_contact.constructor ? new TL_contact() : null, "TL_contact", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            // mutual is a nested TL Bool read with readBool, not a bit of a flags word.
            mutual = stream.readBool(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
            stream.writeBool(mutual);
        }
    }

    /**
     * The peer a lookup resolved to, plus the chats and users lists that carry the objects the
     * peer refers to.
     */
    public static abstract class contacts_ResolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static contacts_ResolvedPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            contacts_ResolvedPeer result = switch (constructor) {
                case TL_contacts_resolvedPeer.constructor -> new TL_contacts_resolvedPeer();
                default -> null;
            };
            return read(stream, constructor, result, "contacts_ResolvedPeer", exception);
        }
    }

    /**
     * peer, chats and users in that order, all required.
     */
    public static class TL_contacts_resolvedPeer extends contacts_ResolvedPeer {
        public static final int constructor = 0x12d13cb7;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            chats = Vector.readObjects(stream, Chat::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
            Vector.write(stream, chats);
            Vector.write(stream, users);
        }
    }

    /**
     * Looks up the peer behind a phone number; answered with contacts_ResolvedPeer.
     */
    public static class TL_contacts_resolvePhone extends TLMethod {
        public static final int constructor = 0x1e5f2b65;
        public String phone;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            phone = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return contacts_ResolvedPeer.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Messages with their chats and users; all three lists start empty.
     */
    public static abstract class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static messages_Messages TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_Messages result = switch (constructor) {
                case TL_messages_messages.constructor -> new TL_messages_messages();
                default -> null;
            };
            return read(stream, constructor, result, "messages_Messages", exception);
        }
    }

    /**
     * Three vectors in the order messages, chats, users, each element dispatched on its own id.
     */
    public static class TL_messages_messages extends messages_Messages {
        public static final int constructor = 0x10adc757;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            messages = Vector.readObjects(stream, Message::TLdeserialize, exception);
            chats = Vector.readObjects(stream, Chat::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, messages);
            Vector.write(stream, chats);
            Vector.write(stream, users);
        }
    }

    /**
     * A history page: peer, then seven int paging arguments, then a 64-bit hash, all required.
     */
    public static class TL_messages_getHistory extends TLMethod {
        public static final int constructor = 0xb6dafd87;
        public InputPeer peer;
        public int offset_id, offset_date, add_offset, limit, max_id, min_id;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // The peer's id is read and dispatched first, then the ints in the order offset_id,
            // offset_date, add_offset, limit, max_id, min_id.
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset_id = stream.readInt32(exception);
            offset_date = stream.readInt32(exception);
            add_offset = stream.readInt32(exception);
            limit = stream.readInt32(exception);
            max_id = stream.readInt32(exception);
            min_id = stream.readInt32(exception);
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
            stream.writeInt32(offset_id);
            stream.writeInt32(offset_date);
            stream.writeInt32(add_offset);
            stream.writeInt32(limit);
            stream.writeInt32(max_id);
            stream.writeInt32(min_id);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Messages.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The same layout as messages.getHistory with msg_id inserted after the peer; answered with
     * the same messages_Messages type.
     */
    public static class TL_messages_getReplies extends TLMethod {
        public static final int constructor = 0x3160eae6;
        public InputPeer peer;
        public int msg_id, offset_id, offset_date, add_offset, limit, max_id, min_id;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            offset_id = stream.readInt32(exception);
            offset_date = stream.readInt32(exception);
            add_offset = stream.readInt32(exception);
            limit = stream.readInt32(exception);
            max_id = stream.readInt32(exception);
            min_id = stream.readInt32(exception);
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
            stream.writeInt32(msg_id);
            stream.writeInt32(offset_id);
            stream.writeInt32(offset_date);
            stream.writeInt32(add_offset);
            stream.writeInt32(limit);
            stream.writeInt32(max_id);
            stream.writeInt32(min_id);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Messages.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Marks a dialog unread or not: unread is bit 1, followed by the dialog peer.
     */
    public static class TL_messages_markDialogUnread extends TLMethod {
        public static final int constructor = 0x239044f8;
        public int flags;
        public boolean unread;
        public InputDialogPeer peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            unread = (flags & 1) != 0;
            peer = InputDialogPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only bit 1 is tied to a field; the answer is a Bool.
            flags = flag(flags, 1, unread);
            stream.writeInt32(flags);
            writeObject(stream, peer);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Fetches custom emoji documents by id. The argument and the answer are both bare vectors.
     */
    public static class TL_messages_getCustomEmojiDocuments extends TLMethod {
        public static final int constructor = 0x7cbfb4f2;
        public ArrayList<Long> document_id = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // A vector of longs is read with Vector.read and Vector.LONG rather than readObjects,
            // because longs carry no constructor id.
            document_id = Vector.read(stream, Vector.LONG, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, document_id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // The answer is a vector, not a single object: constructor here is the vector's id,
            // and each element is read with Document::TLdeserialize.
            return Vector.TLDeserialize(stream, constructor, exception, Document::TLdeserialize);
        }
    }

    /**
     * An updates container: the updates with their users and chats, then date and seq.
     */
    public static abstract class Updates extends TLObject {
        public int date, seq;
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();

        /**
         * Two kinds: a marker with no content, or the full container.
         */
        public static Updates TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Updates result = switch (constructor) {
                case TL_updatesTooLong.constructor -> new TL_updatesTooLong();
                case TL_updates.constructor -> new TL_updates();
                default -> null;
            };
            return read(stream, constructor, result, "Updates", exception);
        }
    }

    /**
     * A bare marker with no fields, so its lists stay empty and date and seq stay 0.
     */
    public static class TL_updatesTooLong extends Updates {
        public static final int constructor = 0x3c4d8cd7;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * updates, users, chats, then date and seq, all required.
     */
    public static class TL_updates extends Updates {
        public static final int constructor = 0xe0aee6e4;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Each update is dispatched through Update's switch, which knows three kinds.
            updates = Vector.readObjects(stream, Update::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
            chats = Vector.readObjects(stream, Chat::TLdeserialize, exception);
            date = stream.readInt32(exception);
            seq = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, updates);
            Vector.write(stream, users);
            Vector.write(stream, chats);
            stream.writeInt32(date);
            stream.writeInt32(seq);
        }
    }

    /**
     * Input invoice fields. purpose serves the stars kind; the others serve the star gift kind.
     */
    public static abstract class InputInvoice extends TLObject {
        public InputStorePaymentPurpose purpose;
        public int flags;
        public boolean hide_name, include_upgrade;
        public InputPeer peer;
        public long gift_id;
        public TL_textWithEntities message;

        public static InputInvoice TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputInvoice result = switch (constructor) {
                case TL_inputInvoiceStars.constructor -> new TL_inputInvoiceStars();
                case TL_inputInvoiceStarGift.constructor -> new TL_inputInvoiceStarGift();
                default -> null;
            };
            return read(stream, constructor, result, "InputInvoice", exception);
        }
    }

    /**
     * A stars purchase: only the purpose, dispatched on its own id.
     */
    public static class TL_inputInvoiceStars extends InputInvoice {
        public static final int constructor = 0xf6cdd1dc;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            purpose = InputStorePaymentPurpose.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, purpose);
        }
    }

    /**
     * A star gift: flags, the recipient peer, the gift id, and an optional message under bit 2.
     */
    public static class TL_inputInvoiceStarGift extends InputInvoice {
        public static final int constructor = 0x5aa4b9be;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // hide_name is bit 1 and include_upgrade is bit 4. Bit 2, between them, gates the
            // message.
            hide_name = (flags & 1) != 0;
            include_upgrade = (flags & 4) != 0;
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            gift_id = stream.readInt64(exception);
            if ((flags & 2) != 0) message = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // hide_name goes to bit 1, include_upgrade to bit 4, and message presence to bit 2.
            flags = flag(flag(flag(flags, 1, hide_name), 4, include_upgrade), 2, message != null);
            stream.writeInt32(flags);
            writeObject(stream, peer);
            stream.writeInt64(gift_id);
            if ((flags & 2) != 0) writeObject(stream, message);
        }
    }

    /**
     * The purpose fields; only the stars-gift constructor fills them.
     */
    public static abstract class InputStorePaymentPurpose extends TLObject {
        public InputUser user_id;
        public long stars, amount;
        public String currency;

        public static InputStorePaymentPurpose TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputStorePaymentPurpose result = switch (constructor) {
                case TL_inputStorePaymentStarsGift.constructor -> new TL_inputStorePaymentStarsGift();
                default -> null;
            };
            return read(stream, constructor, result, "InputStorePaymentPurpose", exception);
        }
    }

    /**
     * A stars gift: the user, a 64-bit stars amount, the currency, and a 64-bit amount.
     */
    public static class TL_inputStorePaymentStarsGift extends InputStorePaymentPurpose {
        public static final int constructor = 0xa0510ebc;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Both amounts are 64-bit and are separated by the currency string.
            stars = stream.readInt64(exception);
            currency = stream.readString(exception);
            amount = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, user_id);
            stream.writeInt64(stars);
            stream.writeString(currency);
            stream.writeInt64(amount);
        }
    }

    /**
     * One price line: a label and a 64-bit amount.
     */
    public static class TL_labeledPrice extends TLObject {
        public static final int constructor = 0xb7670430;
        public String label;
        public long amount;

        public static TL_labeledPrice TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_labeledPrice.constructor ? new TL_labeledPrice() : null, "TL_labeledPrice", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            label = stream.readString(exception);
            amount = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(label);
            stream.writeInt64(amount);
        }
    }

    /**
     * An invoice: a currency and a required vector of price lines.
     */
    public static class TL_invoice extends TLObject {
        public static final int constructor = 0x3583e290;
        public String currency;
        public ArrayList<TL_labeledPrice> prices = new ArrayList<>();

        public static TL_invoice TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_invoice.constructor ? new TL_invoice() : null, "TL_invoice", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            currency = stream.readString(exception);
            prices = Vector.readObjects(stream, TL_labeledPrice::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(currency);
            Vector.write(stream, prices);
        }
    }

    /**
     * Payment form fields. The star gift form fills only form_id and invoice.
     */
    public static abstract class PaymentForm extends TLObject {
        public long form_id, bot_id;
        public String title, description;
        public TL_invoice invoice;
        public ArrayList<User> users = new ArrayList<>();

        /**
         * Two form kinds; which one arrives depends on the invoice that was sent.
         */
        public static PaymentForm TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PaymentForm result = switch (constructor) {
                case TL_payments_paymentFormStars.constructor -> new TL_payments_paymentFormStars();
                case TL_payments_paymentFormStarGift.constructor -> new TL_payments_paymentFormStarGift();
                default -> null;
            };
            return read(stream, constructor, result, "PaymentForm", exception);
        }
    }

    /**
     * A stars form: form_id, bot_id, title, description, invoice and users, all required.
     */
    public static class TL_payments_paymentFormStars extends PaymentForm {
        public static final int constructor = 0xf9546121;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            form_id = stream.readInt64(exception);
            bot_id = stream.readInt64(exception);
            title = stream.readString(exception);
            description = stream.readString(exception);
            invoice = TL_invoice.TLdeserialize(stream, stream.readInt32(exception), exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(form_id);
            stream.writeInt64(bot_id);
            stream.writeString(title);
            stream.writeString(description);
            writeObject(stream, invoice);
            Vector.write(stream, users);
        }
    }

    /**
     * Only form_id and invoice are read. bot_id, title, description and users keep their defaults.
     */
    public static class TL_payments_paymentFormStarGift extends PaymentForm {
        public static final int constructor = 0x8aaedc6a;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            form_id = stream.readInt64(exception);
            invoice = TL_invoice.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(form_id);
            writeObject(stream, invoice);
        }
    }

    /**
     * The result of a payment, wrapping an Updates object.
     */
    public static abstract class payments_PaymentResult extends TLObject {
        public Updates updates;

        public static payments_PaymentResult TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            payments_PaymentResult result = switch (constructor) {
                case TL_payments_paymentResult.constructor -> new TL_payments_paymentResult();
                default -> null;
            };
            return read(stream, constructor, result, "payments_PaymentResult", exception);
        }
    }

    /**
     * Only the Updates container, dispatched on its own id.
     */
    public static class TL_payments_paymentResult extends payments_PaymentResult {
        public static final int constructor = 0x070bd3e7;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            updates = Updates.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, updates);
        }
    }

    /**
     * Asks for the form that belongs to an invoice; answered with one of the two PaymentForm
     * kinds.
     */
    public static class TL_payments_getPaymentForm extends TLMethod {
        public static final int constructor = 0xc0e029f2;
        public InputInvoice invoice;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            invoice = InputInvoice.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, invoice);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return PaymentForm.TLdeserialize(stream, constructor, exception);
        }
    }

    /** The birthdays of the account's contacts. */
    public static class TL_contacts_getBirthdays extends TLMethod {
        /**
         * No arguments, so no readParams override; the answer is TL_contacts_contactBirthdays.
         */
        public static final int constructor = 0x4fed647f;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_contacts_contactBirthdays.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Only a vector of birthdays, each read through TL_contactBirthday's own TLdeserialize.
     */
    public static class TL_contacts_contactBirthdays extends TLObject {
        public static final int constructor = 0x22c45863;
        public ArrayList<TL_contactBirthday> contacts = new ArrayList<>();

        public static TL_contacts_contactBirthdays TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_contacts_contactBirthdays.constructor ? new TL_contacts_contactBirthdays() : null, "TL_contacts_contactBirthdays", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            contacts = Vector.readObjects(stream, TL_contactBirthday::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, contacts);
        }
    }

    /** A contact's birthday; month 1-12, year 0 when not shared. */
    public static class TL_contactBirthday extends TLObject {
        /**
         * The contact's id followed by three ints in the order day, month, year.
         */
        public static final int constructor = 0x9cd39379;
        public long contact_id;
        public int day, month, year;

        public static TL_contactBirthday TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_contactBirthday.constructor ? new TL_contactBirthday() : null, "TL_contactBirthday", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            contact_id = stream.readInt64(exception);
            day = stream.readInt32(exception);
            month = stream.readInt32(exception);
            year = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(contact_id);
            stream.writeInt32(day);
            stream.writeInt32(month);
            stream.writeInt32(year);
        }
    }

    /**
     * Fetches the contact list. hash is a 64-bit value written as given.
     */
    public static class TL_contacts_getContacts extends TLMethod {
        public static final int constructor = 0x5dd69e12;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return contacts_Contacts.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Contacts with a saved count and the users they refer to.
     */
    public static abstract class contacts_Contacts extends TLObject {
        public ArrayList<TL_contact> contacts = new ArrayList<>();
        public int saved_count;
        public ArrayList<User> users = new ArrayList<>();

        public static contacts_Contacts TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            contacts_Contacts result = switch (constructor) {
                case TL_contacts_contacts.constructor -> new TL_contacts_contacts();
                default -> null;
            };
            return read(stream, constructor, result, "contacts_Contacts", exception);
        }
    }

    /**
     * contacts, then saved_count, then users; the int sits between the two vectors.
     */
    public static class TL_contacts_contacts extends contacts_Contacts {
        public static final int constructor = 0xeae87e42;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            contacts = Vector.readObjects(stream, TL_contact::TLdeserialize, exception);
            saved_count = stream.readInt32(exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, contacts);
            stream.writeInt32(saved_count);
            Vector.write(stream, users);
        }
    }

    /**
     * Deletes contacts given as InputUser values; answered with an Updates container.
     */
    public static class TL_contacts_deleteContacts extends TLMethod {
        public static final int constructor = 0x096a0e00;
        public ArrayList<InputUser> id = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = Vector.readObjects(stream, InputUser::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Wraps one InputPeer to say which peer notification settings apply to.
     */
    public static class TL_inputNotifyPeer extends TLObject {
        public static final int constructor = 0xb8bc5b0c;
        public InputPeer peer;

        public static TL_inputNotifyPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_inputNotifyPeer.constructor ? new TL_inputNotifyPeer() : null, "TL_inputNotifyPeer", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
        }
    }

    /**
     * Unlike TL_peerNotifySettings, serializeToStream writes flags unchanged: the caller has to
     * set bit 1 for silent and bit 2 for mute_until, or those fields are not sent.
     */
    public static class TL_inputPeerNotifySettings extends TLObject {
        public static final int constructor = 0xcacb6ae2;
        public int flags, mute_until;
        public boolean silent;

        public static TL_inputPeerNotifySettings TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_inputPeerNotifySettings.constructor ? new TL_inputPeerNotifySettings() : null, "TL_inputPeerNotifySettings", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if ((flags & 1) != 0) silent = stream.readBool(exception);
            if ((flags & 2) != 0) mute_until = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Nothing derives flags from the fields here, so setting silent alone changes nothing
            // on the wire.
            stream.writeInt32(flags);
            if ((flags & 1) != 0) stream.writeBool(silent);
            if ((flags & 2) != 0) stream.writeInt32(mute_until);
        }
    }

    /**
     * Applies input notification settings to a peer; answered with a Bool.
     */
    public static class TL_account_updateNotifySettings extends TLMethod {
        public static final int constructor = 0x84be5b93;
        public TL_inputNotifyPeer peer;
        public TL_inputPeerNotifySettings settings;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TL_inputNotifyPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            settings = TL_inputPeerNotifySettings.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
            writeObject(stream, settings);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Lists the sticker sets; hash is 64-bit.
     */
    public static class TL_messages_getAllStickers extends TLMethod {
        public static final int constructor = 0xb8a0a1a8;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_AllStickers.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The emoji counterpart of getAllStickers, with the same argument and answer types.
     */
    public static class TL_messages_getEmojiStickers extends TLMethod {
        public static final int constructor = 0xfbfca18f;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_AllStickers.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * A hash and a list of sticker sets; sets starts empty.
     */
    public static abstract class messages_AllStickers extends TLObject {
        public long hash;
        public ArrayList<StickerSet> sets = new ArrayList<>();

        public static messages_AllStickers TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_AllStickers result = switch (constructor) {
                case TL_messages_allStickers.constructor -> new TL_messages_allStickers();
                default -> null;
            };
            return read(stream, constructor, result, "messages_AllStickers", exception);
        }
    }

    /**
     * hash first, then the sets vector.
     */
    public static class TL_messages_allStickers extends messages_AllStickers {
        public static final int constructor = 0xcdbbcebb;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
            sets = Vector.readObjects(stream, StickerSet::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
            Vector.write(stream, sets);
        }
    }

    /**
     * Fetches one sticker set. hash is an int here, while the other sticker requests use a 64-bit
     * hash.
     */
    public static class TL_messages_getStickerSet extends TLMethod {
        public static final int constructor = 0xc8a0ec74;
        public InputStickerSet stickerset;
        public int hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // The set reference may be the empty, ID or short-name form; its id is read before
            // dispatch.
            stickerset = InputStickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
            hash = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, stickerset);
            stream.writeInt32(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_StickerSet.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Featured emoji sets; hash is 64-bit.
     */
    public static class TL_messages_getFeaturedEmojiStickers extends TLMethod {
        public static final int constructor = 0x0ecf6736;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_FeaturedStickers.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * A hash and a list of covered sets; sets starts empty.
     */
    public static abstract class messages_FeaturedStickers extends TLObject {
        public long hash;
        public ArrayList<StickerSetCovered> sets = new ArrayList<>();

        public static messages_FeaturedStickers TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_FeaturedStickers result = switch (constructor) {
                case TL_messages_featuredStickers.constructor -> new TL_messages_featuredStickers();
                default -> null;
            };
            return read(stream, constructor, result, "messages_FeaturedStickers", exception);
        }
    }

    /**
     * hash first, then a vector whose elements may be either covered kind.
     */
    public static class TL_messages_featuredStickers extends messages_FeaturedStickers {
        public static final int constructor = 0xbe382906;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt64(exception);
            sets = Vector.readObjects(stream, StickerSetCovered::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
            Vector.write(stream, sets);
        }
    }

    /**
     * A search query and a result limit, in that order.
     */
    public static class TL_contacts_search extends TLMethod {
        public static final int constructor = 0x3bc21674;
        public String q;
        public int limit;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            q = stream.readString(exception);
            limit = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(q);
            stream.writeInt32(limit);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_contacts_found.TLdeserialize(stream, constructor, exception);
        }
    }

    /** The answer to contacts.search: matching contacts of the user, then other public peers. */
    public static class TL_contacts_found extends TLObject {
        public static final int constructor = 0x07ddf7aa;
        /**
         * Each result is a Peer reference. The matching Chat and User objects are in the two lists
         * that follow.
         */
        public ArrayList<Peer> my_results = new ArrayList<>();
        public ArrayList<Peer> results = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static TL_contacts_found TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_contacts_found.constructor ? new TL_contacts_found() : null, "TL_contacts_found", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            my_results = Vector.readObjects(stream, Peer::TLdeserialize, exception);
            results = Vector.readObjects(stream, Peer::TLdeserialize, exception);
            chats = Vector.readObjects(stream, Chat::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, my_results);
            Vector.write(stream, results);
            Vector.write(stream, chats);
            Vector.write(stream, users);
        }
    }

    /**
     * missed is used only by the phone-calls filter; the empty filter has no fields.
     */
    public static abstract class MessagesFilter extends TLObject {
        public int flags;
        public boolean missed;

        public static MessagesFilter TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessagesFilter result = switch (constructor) {
                case TL_inputMessagesFilterEmpty.constructor -> new TL_inputMessagesFilterEmpty();
                case TL_inputMessagesFilterPhoneCalls.constructor -> new TL_inputMessagesFilterPhoneCalls();
                default -> null;
            };
            return read(stream, constructor, result, "MessagesFilter", exception);
        }
    }

    /**
     * No filter: only the id is written.
     */
    public static class TL_inputMessagesFilterEmpty extends MessagesFilter {
        public static final int constructor = 0x8dbc7277;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /** Only call messages; with missed, only the missed ones. */
    public static class TL_inputMessagesFilterPhoneCalls extends MessagesFilter {
        public static final int constructor = 0x4afeeb35;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            missed = (flags & 1) != 0;
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The ternary sets or clears bit 1 from missed and leaves every other bit as read. For
            // example, flags 3 with missed false gives 3 & ~1 = 2.
            flags = missed ? flags | 1 : flags & ~1;
            stream.writeInt32(flags);
        }
    }

    /** Searches the messages of every chat of the user, newest first, paged by rate, peer and id. */
    public static class TL_messages_searchGlobal extends TLMethod {
        public static final int constructor = 0x0cf58a43;
        /**
         * All seven ints are required on the wire except folder_id, which goes out only under bit
         * 1.
         */
        public int flags, folder_id, min_date, max_date, offset_rate, offset_id, limit;
        public String q;
        public MessagesFilter filter;
        public InputPeer offset_peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // flags is read first and only bit 1 is interpreted here, as the gate for folder_id.
            flags = stream.readInt32(exception);
            if ((flags & 1) != 0) folder_id = stream.readInt32(exception);
            q = stream.readString(exception);
            filter = MessagesFilter.TLdeserialize(stream, stream.readInt32(exception), exception);
            min_date = stream.readInt32(exception);
            max_date = stream.readInt32(exception);
            offset_rate = stream.readInt32(exception);
            offset_peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset_id = stream.readInt32(exception);
            limit = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags is written as stored. folder_id is sent only if the caller has set bit 1
            // itself, since nothing here derives the bit from folder_id.
            stream.writeInt32(flags);
            if ((flags & 1) != 0) stream.writeInt32(folder_id);
            stream.writeString(q);
            writeObject(stream, filter);
            stream.writeInt32(min_date);
            stream.writeInt32(max_date);
            stream.writeInt32(offset_rate);
            // offset_peer is required, and this class does not replace a null with an empty peer,
            // unlike messages.getDialogs.
            writeObject(stream, offset_peer);
            stream.writeInt32(offset_id);
            stream.writeInt32(limit);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Messages.TLdeserialize(stream, constructor, exception);
        }
    }

    /** A chat folder as the server keeps it; flags bit 1 is title_noanimate. */
    public static class TL_dialogFilter extends TLObject {
        public static final int constructor = 0xe766fa8f;
        /**
         * color is a plain int that is always present; there is no bit for it.
         */
        public int flags, id, color;
        public boolean title_noanimate;
        public TL_textWithEntities title;
        public ArrayList<InputPeer> pinned_peers = new ArrayList<>();
        public ArrayList<InputPeer> include_peers = new ArrayList<>();
        public ArrayList<InputPeer> exclude_peers = new ArrayList<>();

        public static TL_dialogFilter TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_dialogFilter.constructor ? new TL_dialogFilter() : null, "TL_dialogFilter", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            title_noanimate = (flags & 1) != 0;
            // id, title, color and the three peer vectors are all required and follow flags in
            // that order.
            id = stream.readInt32(exception);
            title = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
            color = stream.readInt32(exception);
            pinned_peers = Vector.readObjects(stream, InputPeer::TLdeserialize, exception);
            include_peers = Vector.readObjects(stream, InputPeer::TLdeserialize, exception);
            exclude_peers = Vector.readObjects(stream, InputPeer::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The ternary sets or clears bit 1 from title_noanimate and leaves the other bits as
            // read; flags 3 with the boolean false becomes 2.
            flags = title_noanimate ? flags | 1 : flags & ~1;
            stream.writeInt32(flags);
            stream.writeInt32(id);
            writeObject(stream, title);
            stream.writeInt32(color);
            // The three peer lists are always written, even when empty.
            Vector.write(stream, pinned_peers);
            Vector.write(stream, include_peers);
            Vector.write(stream, exclude_peers);
        }
    }

    /** Creates or replaces the folder id; without filter (flags bit 0 clear) it deletes it. */
    public static class TL_messages_updateDialogFilter extends TLMethod {
        public static final int constructor = 0xf38951f6;
        public int flags, id;
        public TL_dialogFilter filter;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt32(exception);
            // Without bit 1, filter stays null and the request stops after id.
            if ((flags & 1) != 0) filter = TL_dialogFilter.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows filter != null through the ternary: flags 0 with a filter becomes 1,
            // and flags 1 without one becomes 0.
            flags = filter != null ? flags | 1 : flags & ~1;
            stream.writeInt32(flags);
            stream.writeInt32(id);
            // Written directly with serializeToStream and guarded by the same null test that set
            // bit 1, so the bit and the body agree.
            if (filter != null) filter.serializeToStream(stream);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * One phone contact to import: a 64-bit client_id, then phone, first_name and last_name.
     * TL_importedContact carries a client_id field of the same name.
     */
    public static class TL_inputPhoneContact extends TLObject {
        public static final int constructor = 0x6eabeccd;
        public long client_id;
        public String phone, first_name, last_name;

        public static TL_inputPhoneContact TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_inputPhoneContact.constructor ? new TL_inputPhoneContact() : null, "TL_inputPhoneContact", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            client_id = stream.readInt64(exception);
            phone = stream.readString(exception);
            first_name = stream.readString(exception);
            last_name = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(client_id);
            stream.writeString(phone);
            stream.writeString(first_name);
            stream.writeString(last_name);
        }
    }

    /**
     * Imports phone contacts and is answered with TL_contacts_importedContacts.
     */
    public static class TL_contacts_importContacts extends TLMethod {
        public static final int constructor = 0xf23231e5;
        public ArrayList<TL_inputPhoneContact> contacts = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            contacts = Vector.readObjects(stream, TL_inputPhoneContact::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, contacts);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_contacts_importedContacts.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Pairs a user_id with the client_id that was sent in TL_inputPhoneContact.
     */
    public static class TL_importedContact extends TLObject {
        public static final int constructor = 0x7f77f98c;
        public long user_id, client_id;

        public static TL_importedContact TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_importedContact.constructor ? new TL_importedContact() : null, "TL_importedContact", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            client_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
            stream.writeInt64(client_id);
        }
    }

    /** The phone numbers that belong to users, with those users. */
    public static class TL_contacts_importedContacts extends TLObject {
        /**
         * Only the vector of pairs and the vector of users, in that order.
         */
        public static final int constructor = 0x2e9ad449;
        public ArrayList<TL_importedContact> imported = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static TL_contacts_importedContacts TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_contacts_importedContacts.constructor ? new TL_contacts_importedContacts() : null, "TL_contacts_importedContacts", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            imported = Vector.readObjects(stream, TL_importedContact::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, imported);
            Vector.write(stream, users);
        }
    }

    /** A file uploaded in parts by upload.saveFilePart, sent as a photo. */
    public static class TL_inputMediaUploadedPhoto extends InputMedia {
        /**
         * An uploaded photo: spoiler is bit 4, then the file, then ttl_seconds under bit 2.
         */
        public static final int constructor = 0xf2d3ed4c;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            spoiler = (flags & 4) != 0;
            file = InputFile.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 2) != 0) ttl_seconds = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 2 is passed ttl_seconds != 0 through flag(), rather than the set-only |= that
            // the MessageMedia classes use for their ttl.
            flags = flag(flag(flags, 4, spoiler), 2, ttl_seconds != 0);
            stream.writeInt32(flags);
            writeObject(stream, file);
            if ((flags & 2) != 0) stream.writeInt32(ttl_seconds);
        }
    }

    /** A file uploaded in parts by upload.saveFilePart, sent as a document of this type. */
    public static class TL_inputMediaUploadedDocument extends InputMedia {
        /**
         * The document form: flags, the file, mime type, the attributes vector, then the optional
         * ttl.
         */
        public static final int constructor = 0x4d3c7953;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            spoiler = (flags & 4) != 0;
            file = InputFile.TLdeserialize(stream, stream.readInt32(exception), exception);
            mime_type = stream.readString(exception);
            // attributes is required and written even when empty; the ttl follows it under bit 2.
            attributes = Vector.readObjects(stream, DocumentAttribute::TLdeserialize, exception);
            if ((flags & 2) != 0) ttl_seconds = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The same bit derivation as for the uploaded photo: spoiler on bit 4 and ttl presence
            // on bit 2.
            flags = flag(flag(flags, 4, spoiler), 2, ttl_seconds != 0);
            stream.writeInt32(flags);
            writeObject(stream, file);
            stream.writeString(mime_type);
            Vector.write(stream, attributes);
            if ((flags & 2) != 0) stream.writeInt32(ttl_seconds);
        }
    }

    /** A contact, point, venue or poll sent as it is. */
    public static class TL_inputMediaValue extends InputMedia {
        /**
         * Wraps a whole MessageMedia as input, dispatched on its own id.
         */
        public static final int constructor = 0xcef7166c;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            media = MessageMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, media);
        }
    }

    /**
     * Fields shared by the document and photo file locations, which have the same layout.
     */
    public static abstract class InputFileLocation extends TLObject {
        public long id, access_hash;
        public byte[] file_reference;
        public String thumb_size;

        public static InputFileLocation TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputFileLocation result = switch (constructor) {
                case TL_inputDocumentFileLocation.constructor -> new TL_inputDocumentFileLocation();
                case TL_inputPhotoFileLocation.constructor -> new TL_inputPhotoFileLocation();
                default -> null;
            };
            return read(stream, constructor, result, "InputFileLocation", exception);
        }
    }

    /** A document's file; thumb_size is empty for the file itself. */
    public static class TL_inputDocumentFileLocation extends InputFileLocation {
        /**
         * id, access_hash, file_reference, thumb_size, all required.
         */
        public static final int constructor = 0xcce9f8cd;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            file_reference = stream.readByteArray(exception);
            thumb_size = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            // A null file_reference is written as an empty array and a null thumb_size as an empty
            // string, so a location built with only id and access_hash still serializes.
            stream.writeByteArray(file_reference == null ? new byte[0] : file_reference);
            stream.writeString(thumb_size == null ? "" : thumb_size);
        }
    }

    /** One size of a photo, named by its type. */
    public static class TL_inputPhotoFileLocation extends InputFileLocation {
        /**
         * Same four fields and the same null handling as the document location; only the id
         * differs.
         */
        public static final int constructor = 0xd15647bd;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            file_reference = stream.readByteArray(exception);
            thumb_size = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            // Nulls are replaced as in TL_inputDocumentFileLocation.
            stream.writeByteArray(file_reference == null ? new byte[0] : file_reference);
            stream.writeString(thumb_size == null ? "" : thumb_size);
        }
    }

    /**
     * Uploads one part of a file: the 64-bit file_id, the part index, and the bytes; answered with
     * a Bool.
     */
    public static class TL_upload_saveFilePart extends TLMethod {
        public static final int constructor = 0x4fb17970;
        public long file_id;
        public int file_part;
        public byte[] bytes;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            file_id = stream.readInt64(exception);
            file_part = stream.readInt32(exception);
            bytes = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(file_id);
            stream.writeInt32(file_part);
            stream.writeByteArray(bytes);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /** A piece of a stored file; fewer bytes than asked for means the file ends there. */
    public static class TL_upload_file extends TLObject {
        /**
         * A chunk of a file: an int mtime and the bytes.
         */
        public static final int constructor = 0xbcba2d91;
        public int mtime;
        public byte[] bytes;

        public static TL_upload_file TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_upload_file.constructor ? new TL_upload_file() : null, "TL_upload_file", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            mtime = stream.readInt32(exception);
            bytes = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(mtime);
            stream.writeByteArray(bytes);
        }
    }

    /**
     * Downloads a chunk: the location, a 64-bit offset, and an int limit.
     */
    public static class TL_upload_getFile extends TLMethod {
        public static final int constructor = 0x883a5d9b;
        public InputFileLocation location;
        public long offset;
        public int limit;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            location = InputFileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset = stream.readInt64(exception);
            // offset is 64-bit, so it can address positions beyond 2 GiB, while limit is an int.
            limit = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, location);
            stream.writeInt64(offset);
            stream.writeInt32(limit);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_upload_file.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Sends a text; the answer holds updateMessageID for random_id and the stored message. */
    public static class TL_messages_sendMessage extends TLMethod {
        /**
         * flags, the peer, optional reply id, the text, random_id, optional entities and optional
         * schedule date.
         */
        public static final int constructor = 0x991b5453;
        public int flags, reply_to_msg_id, schedule_date;
        public boolean silent;
        public InputPeer peer;
        public String message;
        public long random_id;
        public ArrayList<MessageEntity> entities = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // silent is bit 0x20. Bit 1 gates reply_to_msg_id, bit 8 the entities and bit 0x400
            // schedule_date.
            silent = (flags & 0x20) != 0;
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 1) != 0) reply_to_msg_id = stream.readInt32(exception);
            message = stream.readString(exception);
            // random_id is required and follows the text.
            random_id = stream.readInt64(exception);
            if ((flags & 8) != 0) entities = Vector.readObjects(stream, MessageEntity::TLdeserialize, exception);
            if ((flags & 0x400) != 0) schedule_date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Four bits are derived in one nested expression, silent first; the reply and schedule
            // bits follow their fields being nonzero and entities being non-empty.
            flags = flag(flag(flag(flag(flags, 0x20, silent), 1, reply_to_msg_id != 0), 8, entities != null && !entities.isEmpty()), 0x400, schedule_date != 0);
            stream.writeInt32(flags);
            writeObject(stream, peer);
            if ((flags & 1) != 0) stream.writeInt32(reply_to_msg_id);
            stream.writeString(message);
            stream.writeInt64(random_id);
            if ((flags & 8) != 0) Vector.write(stream, entities);
            if ((flags & 0x400) != 0) stream.writeInt32(schedule_date);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Sends a media with an optional caption; answered like messages.sendMessage. */
    public static class TL_messages_sendMedia extends TLMethod {
        /**
         * The media form of sendMessage: the same flags and bits, with the media placed between
         * the reply id and the caption.
         */
        public static final int constructor = 0x7ea71b7f;
        public int flags, reply_to_msg_id, schedule_date;
        public boolean silent;
        public InputPeer peer;
        public InputMedia media;
        public String message;
        public long random_id;
        public ArrayList<MessageEntity> entities = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            silent = (flags & 0x20) != 0;
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 1) != 0) reply_to_msg_id = stream.readInt32(exception);
            // The media's id is read before dispatch, through InputMedia's four-kind switch.
            media = InputMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            message = stream.readString(exception);
            random_id = stream.readInt64(exception);
            if ((flags & 8) != 0) entities = Vector.readObjects(stream, MessageEntity::TLdeserialize, exception);
            if ((flags & 0x400) != 0) schedule_date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The same four bits as in sendMessage, derived the same way.
            flags = flag(flag(flag(flag(flags, 0x20, silent), 1, reply_to_msg_id != 0), 8, entities != null && !entities.isEmpty()), 0x400, schedule_date != 0);
            stream.writeInt32(flags);
            writeObject(stream, peer);
            if ((flags & 1) != 0) stream.writeInt32(reply_to_msg_id);
            writeObject(stream, media);
            // A null caption is written as the empty string, so a media sent without a caption may
            // leave message null.
            stream.writeString(message == null ? "" : message);
            stream.writeInt64(random_id);
            if ((flags & 8) != 0) Vector.write(stream, entities);
            if ((flags & 0x400) != 0) stream.writeInt32(schedule_date);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Copies messages of one dialog, with their media, into another; answered like messages.sendMessage. */
    public static class TL_messages_forwardMessages extends TLMethod {
        /**
         * flags with silent (0x20) and drop_author (0x800), then from_peer, the id vector, the
         * random_id vector and to_peer.
         */
        public static final int constructor = 0xd44c99a0;
        public int flags;
        public boolean silent, drop_author;
        public InputPeer from_peer, to_peer;
        public ArrayList<Integer> id = new ArrayList<>();
        public ArrayList<Long> random_id = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            silent = (flags & 0x20) != 0;
            drop_author = (flags & 0x800) != 0;
            from_peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Both id lists are plain vectors of ints and longs read with Vector.read. from_peer
            // comes before them and to_peer after.
            id = Vector.read(stream, Vector.INT, exception);
            random_id = Vector.read(stream, Vector.LONG, exception);
            to_peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only the two booleans are tied to bits; no field here is optional.
            flags = flag(flag(flags, 0x20, silent), 0x800, drop_author);
            stream.writeInt32(flags);
            writeObject(stream, from_peer);
            Vector.write(stream, id);
            Vector.write(stream, random_id);
            writeObject(stream, to_peer);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Fields of the three update kinds; each subclass fills only its own.
     */
    public static abstract class Update extends TLObject {
        public Message message;
        public int id, pts, pts_count;
        public long random_id;

        /**
         * New message, message id, and message reactions are the kinds known here; any other
         * update id gives null to read.
         */
        public static Update TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Update result = switch (constructor) {
                case TL_updateNewMessage.constructor -> new TL_updateNewMessage();
                case TL_updateMessageID.constructor -> new TL_updateMessageID();
                case TL_updateMessageReactions.constructor -> new TL_updateMessageReactions();
                default -> null;
            };
            return read(stream, constructor, result, "Update", exception);
        }
    }

    /**
     * A new message with the pts and pts_count that follow it, all required.
     */
    public static class TL_updateNewMessage extends Update {
        public static final int constructor = 0x0cbcd869;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            message = Message.TLdeserialize(stream, stream.readInt32(exception), exception);
            pts = stream.readInt32(exception);
            pts_count = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, message);
            stream.writeInt32(pts);
            stream.writeInt32(pts_count);
        }
    }

    /** The id the server gave to the message sent with random_id. */
    public static class TL_updateMessageID extends Update {
        /**
         * The message id first, then the 64-bit random_id.
         */
        public static final int constructor = 0x3b713991;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            random_id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt64(random_id);
        }
    }

    /** The reactions on a message as they stand now. */
    public static class TL_updateMessageReactions extends Update {
        /**
         * Reactions on one message: flags, the peer, the message id, one optional int, and the
         * reactions.
         */
        public static final int constructor = 0x5e1b3cb8;
        public int flags, msg_id;
        public Peer peer;
        public MessageReactions reactions;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            // The int under bit 1 is read only to keep the stream aligned; it is not stored.
            if ((flags & 1) != 0) stream.readInt32(exception);
            reactions = MessageReactions.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags is written as 0, not from the stored field, so the int skipped while reading
            // is never written and a round trip drops it.
            stream.writeInt32(0);
            writeObject(stream, peer);
            stream.writeInt32(msg_id);
            writeObject(stream, reactions);
        }
    }

    /** Sets the user's reactions on a message; an empty list takes them back. */
    public static class TL_messages_sendReaction extends TLMethod {
        /**
         * flags with big (2) and add_to_recent (4), the peer, the message id, and the reaction
         * vector under bit 1.
         */
        public static final int constructor = 0xd30d78d4;
        public int flags, msg_id;
        public boolean big, add_to_recent;
        public InputPeer peer;
        public ArrayList<Reaction> reaction = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            big = (flags & 2) != 0;
            add_to_recent = (flags & 4) != 0;
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            if ((flags & 1) != 0) reaction = Vector.readObjects(stream, Reaction::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is forced on, so the reaction vector is always written, an empty list
            // included.
            flags = flag(flag(flag(flags, 2, big), 4, add_to_recent), 1, true);
            stream.writeInt32(flags);
            writeObject(stream, peer);
            stream.writeInt32(msg_id);
            // Written unconditionally, in step with the forced bit 1.
            Vector.write(stream, reaction);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /** The user's dialogs, newest first after the pinned ones, with their top messages. */
    public static class TL_messages_getDialogs extends TLMethod {
        /**
         * flags with exclude_pinned on bit 1 and folder_id on bit 2, then offset_date, offset_id,
         * offset_peer, limit and a 64-bit hash.
         */
        public static final int constructor = 0x2997236b;
        public int flags, folder_id, offset_date, offset_id, limit;
        public boolean exclude_pinned;
        public InputPeer offset_peer;
        public long hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            exclude_pinned = (flags & 1) != 0;
            if ((flags & 2) != 0) folder_id = stream.readInt32(exception);
            offset_date = stream.readInt32(exception);
            offset_id = stream.readInt32(exception);
            offset_peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            limit = stream.readInt32(exception);
            hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 2 is passed folder_id != 0, so folder 0 is sent by leaving the bit clear rather
            // than as an explicit 0.
            flags = flag(flag(flags, 1, exclude_pinned), 2, folder_id != 0);
            stream.writeInt32(flags);
            if ((flags & 2) != 0) stream.writeInt32(folder_id);
            stream.writeInt32(offset_date);
            stream.writeInt32(offset_id);
            // A null offset_peer is replaced by a new TL_inputPeerEmpty, so the request always
            // carries a peer constructor; the field itself stays null.
            writeObject(stream, offset_peer == null ? new TL_inputPeerEmpty() : offset_peer);
            stream.writeInt32(limit);
            stream.writeInt64(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Dialogs.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Dialogs with their top messages, chats and users; all four lists start empty.
     */
    public static abstract class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static messages_Dialogs TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_Dialogs result = switch (constructor) {
                case TL_messages_dialogs.constructor -> new TL_messages_dialogs();
                default -> null;
            };
            return read(stream, constructor, result, "messages_Dialogs", exception);
        }
    }

    /**
     * Four vectors in the order dialogs, messages, chats, users.
     */
    public static class TL_messages_dialogs extends messages_Dialogs {
        public static final int constructor = 0x769de317;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            dialogs = Vector.readObjects(stream, Dialog::TLdeserialize, exception);
            messages = Vector.readObjects(stream, Message::TLdeserialize, exception);
            chats = Vector.readObjects(stream, Chat::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, dialogs);
            Vector.write(stream, messages);
            Vector.write(stream, chats);
            Vector.write(stream, users);
        }
    }

    /** Marks the incoming messages of a dialog up to max_id (0: all) as read. */
    public static class TL_messages_readHistory extends TLMethod {
        /**
         * The peer and an int max_id; answered with TL_messages_affectedMessages.
         */
        public static final int constructor = 0x162b0476;
        public InputPeer peer;
        public int max_id;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            max_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
            stream.writeInt32(max_id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_affectedMessages.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * pts and pts_count, in that order.
     */
    public static class TL_messages_affectedMessages extends TLObject {
        public static final int constructor = 0xe26d33f2;
        public int pts, pts_count;

        public static TL_messages_affectedMessages TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_messages_affectedMessages.constructor ? new TL_messages_affectedMessages() : null, "TL_messages_affectedMessages", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            pts = stream.readInt32(exception);
            pts_count = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(pts);
            stream.writeInt32(pts_count);
        }
    }

    /**
     * Deletes a dialog's messages up to max_id (0: all) for the user, with revoke for the peer
     * too; just_clear keeps the dialog's settings.
     */
    public static class TL_messages_deleteHistory extends TLMethod {
        /**
         * flags with just_clear (1) and revoke (2), then the peer and max_id.
         */
        public static final int constructor = 0x29e3af96;
        public int flags, max_id;
        public boolean just_clear, revoke;
        public InputPeer peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            just_clear = (flags & 1) != 0;
            revoke = (flags & 2) != 0;
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            max_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only the two booleans are tied to bits; no field here is optional.
            flags = flag(flag(flags, 1, just_clear), 2, revoke);
            stream.writeInt32(flags);
            writeObject(stream, peer);
            stream.writeInt32(max_id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_affectedHistory.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * pts, pts_count and a third int, offset. Both deleteHistory and readMentions are answered
     * with this type.
     */
    public static class TL_messages_affectedHistory extends TLObject {
        public static final int constructor = 0x4b24d6a8;
        public int pts, pts_count, offset;

        public static TL_messages_affectedHistory TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_messages_affectedHistory.constructor ? new TL_messages_affectedHistory() : null, "TL_messages_affectedHistory", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            pts = stream.readInt32(exception);
            pts_count = stream.readInt32(exception);
            offset = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(pts);
            stream.writeInt32(pts_count);
            stream.writeInt32(offset);
        }
    }

    /**
     * Pins or unpins a dialog: pinned is bit 1, followed by the dialog peer; answered with a Bool.
     */
    public static class TL_messages_toggleDialogPin extends TLMethod {
        public static final int constructor = 0x1ea751e9;
        public int flags;
        public boolean pinned;
        public InputDialogPeer peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            pinned = (flags & 1) != 0;
            peer = InputDialogPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, pinned);
            stream.writeInt32(flags);
            writeObject(stream, peer);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Sets the order of the pinned dialogs of a folder; with force, dialogs missing from order are unpinned. */
    public static class TL_messages_reorderPinnedDialogs extends TLMethod {
        /**
         * folder_id is required here even for the main list, unlike getDialogs where it hangs on a
         * bit.
         */
        public static final int constructor = 0x6d779ac1;
        public int flags, folder_id;
        public boolean force;
        public ArrayList<InputDialogPeer> order = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            force = (flags & 1) != 0;
            folder_id = stream.readInt32(exception);
            // order is a vector of dialog peer wrappers, each dispatched on its own id.
            order = Vector.readObjects(stream, InputDialogPeer::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, force);
            stream.writeInt32(flags);
            stream.writeInt32(folder_id);
            Vector.write(stream, order);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Marks the mentions of a dialog (of one topic when top_msg_id is set) as read. */
    public static class TL_messages_readMentions extends TLMethod {
        /**
         * flags, the peer, then top_msg_id under bit 1.
         */
        public static final int constructor = 0xa660ae3a;
        public int flags, top_msg_id;
        public InputPeer peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 1) != 0) top_msg_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is passed top_msg_id != 0, so topic 0 is sent by leaving the bit clear.
            flags = flag(flags, 1, top_msg_id != 0);
            stream.writeInt32(flags);
            writeObject(stream, peer);
            if ((flags & 1) != 0) stream.writeInt32(top_msg_id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_affectedHistory.TLdeserialize(stream, constructor, exception);
        }
    }

    /** The pinned dialogs of a folder, in pin order, with their top messages. */
    public static class TL_messages_getPinnedDialogs extends TLMethod {
        /**
         * Only the required int folder_id; answered with TL_messages_peerDialogs.
         */
        public static final int constructor = 0x8d2f48a5;
        public int folder_id;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            folder_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(folder_id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_peerDialogs.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * The same four lists as messages_Dialogs, under its own constructor.
     */
    public static class TL_messages_peerDialogs extends TLObject {
        public static final int constructor = 0x36320afb;
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static TL_messages_peerDialogs TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_messages_peerDialogs.constructor ? new TL_messages_peerDialogs() : null, "TL_messages_peerDialogs", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            dialogs = Vector.readObjects(stream, Dialog::TLdeserialize, exception);
            messages = Vector.readObjects(stream, Message::TLdeserialize, exception);
            chats = Vector.readObjects(stream, Chat::TLdeserialize, exception);
            users = Vector.readObjects(stream, User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, dialogs);
            Vector.write(stream, messages);
            Vector.write(stream, chats);
            Vector.write(stream, users);
        }
    }

    /** The user's chat folders in their order. */
    public static class TL_messages_getDialogFilters extends TLMethod {
        /**
         * No arguments, so no readParams override; the answer is TL_messages_dialogFilters.
         */
        public static final int constructor = 0xb5bde445;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_dialogFilters.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * flags with tags_enabled on bit 1, then the vector of folders.
     */
    public static class TL_messages_dialogFilters extends TLObject {
        public static final int constructor = 0x281548cd;
        public int flags;
        public boolean tags_enabled;
        public ArrayList<TL_dialogFilter> filters = new ArrayList<>();

        public static TL_messages_dialogFilters TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_messages_dialogFilters.constructor ? new TL_messages_dialogFilters() : null, "TL_messages_dialogFilters", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            tags_enabled = (flags & 1) != 0;
            // Each folder is read through TL_dialogFilter's own TLdeserialize, which accepts one
            // id.
            filters = Vector.readObjects(stream, TL_dialogFilter::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flags, 1, tags_enabled);
            stream.writeInt32(flags);
            Vector.write(stream, filters);
        }
    }

    /** A dialog and the folder (0 main list, 1 archive) it moves to. */
    public static class TL_inputFolderPeer extends TLObject {
        /**
         * The peer comes first, then the required folder_id int.
         */
        public static final int constructor = 0x308ce57f;
        public InputPeer peer;
        public int folder_id;

        public static TL_inputFolderPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_inputFolderPeer.constructor ? new TL_inputFolderPeer() : null, "TL_inputFolderPeer", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            folder_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
            stream.writeInt32(folder_id);
        }
    }

    /** Moves dialogs between the main list and the archive. */
    public static class TL_folders_editPeerFolders extends TLMethod {
        /**
         * Only a vector of folder assignments; answered with an Updates container.
         */
        public static final int constructor = 0x4889a90d;
        public ArrayList<TL_inputFolderPeer> folder_peers = new ArrayList<>();

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            folder_peers = Vector.readObjects(stream, TL_inputFolderPeer::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, folder_peers);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * A channel reference: its id and access_hash.
     */
    public static abstract class InputChannel extends TLObject {
        public long channel_id, access_hash;

        public static InputChannel TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputChannel result = switch (constructor) {
                case TL_inputChannel.constructor -> new TL_inputChannel();
                default -> null;
            };
            return read(stream, constructor, result, "InputChannel", exception);
        }
    }

    /**
     * channel_id is read before access_hash, both 64-bit.
     */
    public static class TL_inputChannel extends InputChannel {
        public static final int constructor = 0xeb1102b7;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            channel_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
            stream.writeInt64(access_hash);
        }
    }

    /** The user leaves a channel or supergroup. */
    public static class TL_channels_leaveChannel extends TLMethod {
        /**
         * Only the channel reference; answered with an Updates container.
         */
        public static final int constructor = 0x230157f9;
        public InputChannel channel;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            channel = InputChannel.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, channel);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Removes a user (or the user themselves, leaving) from a basic group; revoke_history deletes their messages. */
    public static class TL_messages_deleteChatUser extends TLMethod {
        /**
         * flags with revoke_history on bit 1, then the group's 64-bit id and the InputUser to
         * remove.
         */
        public static final int constructor = 0xb86cb19e;
        public int flags;
        public boolean revoke_history;
        public long chat_id;
        public InputUser user_id;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            revoke_history = (flags & 1) != 0;
            chat_id = stream.readInt64(exception);
            user_id = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only bit 1 is tied to a field; the answer is an Updates container.
            flags = flag(flags, 1, revoke_history);
            stream.writeInt32(flags);
            stream.writeInt64(chat_id);
            writeObject(stream, user_id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Blocks a peer for the user. */
    public static class TL_contacts_block extends TLMethod {
        /**
         * flags is written as stored; no field of this request is derived from it or gated by it.
         */
        public static final int constructor = 0x565e6b63;
        public int flags;
        public InputPeer id;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(flags);
            writeObject(stream, id);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }
    }

    /** The new messages of the account since the highest message id it has seen (pts). */
    public static class TL_updates_getDifference extends TLMethod {
        /**
         * Only the int pts; the answer is read as Updates, so it may be the full container or the
         * bare marker.
         */
        public static final int constructor = 0xfcc3ca0e;
        public int pts;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            pts = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(pts);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }
    }

    /** Reads any request type by its constructor id, as a server does; null or an exception if unknown. */
    public static TLObject readRequest(InputSerializedData stream, int constructor, boolean exception) {
        // Every TLMethod subclass declared in this file has a case here, plus four request classes
        // from TL_stars. A new request class is readable through this method only once it is added
        // to this switch.
        TLObject result = switch (constructor) {
            case TL_help_getAppConfig.constructor -> new TL_help_getAppConfig();
            case TL_updates_getDifference.constructor -> new TL_updates_getDifference();
            case TL_messages_reorderPinnedDialogs.constructor -> new TL_messages_reorderPinnedDialogs();
            case TL_messages_readMentions.constructor -> new TL_messages_readMentions();
            case TL_messages_getPinnedDialogs.constructor -> new TL_messages_getPinnedDialogs();
            case TL_messages_getDialogFilters.constructor -> new TL_messages_getDialogFilters();
            case TL_folders_editPeerFolders.constructor -> new TL_folders_editPeerFolders();
            case TL_channels_leaveChannel.constructor -> new TL_channels_leaveChannel();
            case TL_messages_deleteChatUser.constructor -> new TL_messages_deleteChatUser();
            case TL_contacts_block.constructor -> new TL_contacts_block();
            case TL_messages_sendMessage.constructor -> new TL_messages_sendMessage();
            case TL_messages_sendMedia.constructor -> new TL_messages_sendMedia();
            case TL_messages_forwardMessages.constructor -> new TL_messages_forwardMessages();
            case TL_upload_saveFilePart.constructor -> new TL_upload_saveFilePart();
            case TL_upload_getFile.constructor -> new TL_upload_getFile();
            case TL_messages_getDialogs.constructor -> new TL_messages_getDialogs();
            case TL_messages_readHistory.constructor -> new TL_messages_readHistory();
            case TL_messages_sendReaction.constructor -> new TL_messages_sendReaction();
            case TL_messages_deleteHistory.constructor -> new TL_messages_deleteHistory();
            case TL_messages_toggleDialogPin.constructor -> new TL_messages_toggleDialogPin();
            case TL_bots_sendCustomRequest.constructor -> new TL_bots_sendCustomRequest();
            case TL_auth_sendCode.constructor -> new TL_auth_sendCode();
            case TL_auth_sendEmailCode.constructor -> new TL_auth_sendEmailCode();
            case TL_auth_signIn.constructor -> new TL_auth_signIn();
            case TL_auth_signInEmail.constructor -> new TL_auth_signInEmail();
            case TL_auth_signUp.constructor -> new TL_auth_signUp();
            case TL_auth_logOut.constructor -> new TL_auth_logOut();
            case TL_auth_importAuthorization.constructor -> new TL_auth_importAuthorization();
            case TL_contacts_resolvePhone.constructor -> new TL_contacts_resolvePhone();
            case TL_contacts_getContacts.constructor -> new TL_contacts_getContacts();
            case TL_contacts_deleteContacts.constructor -> new TL_contacts_deleteContacts();
            case TL_account_updateNotifySettings.constructor -> new TL_account_updateNotifySettings();
            case TL_messages_getAllStickers.constructor -> new TL_messages_getAllStickers();
            case TL_messages_getInlineBotResults.constructor -> new TL_messages_getInlineBotResults();
            case TL_messages_getEmojiStickers.constructor -> new TL_messages_getEmojiStickers();
            case TL_messages_getStickerSet.constructor -> new TL_messages_getStickerSet();
            case TL_messages_getFeaturedEmojiStickers.constructor -> new TL_messages_getFeaturedEmojiStickers();
            case TL_messages_getHistory.constructor -> new TL_messages_getHistory();
            case TL_messages_getReplies.constructor -> new TL_messages_getReplies();
            case TL_messages_markDialogUnread.constructor -> new TL_messages_markDialogUnread();
            case TL_messages_getCustomEmojiDocuments.constructor -> new TL_messages_getCustomEmojiDocuments();
            case TL_payments_getPaymentForm.constructor -> new TL_payments_getPaymentForm();
            // These four come from TL_stars; they are built here like the others, and their own
            // readParams does the reading.
            case TL_stars.TL_payments_sendStarsForm.constructor -> new TL_stars.TL_payments_sendStarsForm();
            case TL_stars.TL_payments_getStarsStatus.constructor -> new TL_stars.TL_payments_getStarsStatus();
            case TL_stars.TL_payments_getStarGifts.constructor -> new TL_stars.TL_payments_getStarGifts();
            case TL_stars.TL_payments_getSavedStarGifts.constructor -> new TL_stars.TL_payments_getSavedStarGifts();
            case TL_contacts_getBirthdays.constructor -> new TL_contacts_getBirthdays();
            case TL_contacts_search.constructor -> new TL_contacts_search();
            case TL_messages_searchGlobal.constructor -> new TL_messages_searchGlobal();
            case TL_messages_updateDialogFilter.constructor -> new TL_messages_updateDialogFilter();
            case TL_contacts_importContacts.constructor -> new TL_contacts_importContacts();
            default -> null;
        };
        // TLObject.read receives the new request or null, with the name "request". The arguments
        // are read by the request's own readParams, the counterpart of its serializeToStream.
        return TLObject.read(stream, constructor, result, "request", exception);
    }
}
