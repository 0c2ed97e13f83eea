/*
 * Defines the wire types for inline keyboards. A row holds a vector of boxed buttons. Each button
 * holds a flags word, its text, a style that is present only when flag bit 1 is set, and a boxed
 * action type that carries either a URL or callback bytes. Each abstract base has a static
 * TLdeserialize that maps a constructor id to a concrete class and passes the result to the
 * inherited read. Every serializeToStream writes the constructor id and then the fields in the
 * same order that readParams consumes them. KeyboardButtonProto exposes the label and callback
 * bytes of a pressed button.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;

/**
 * TL types for inline keyboards: rows of buttons with a style and an action type.
 */
public class TL_keyboard {
    /** A button the user pressed: its label and the callback data it carries, if any. */
    public interface KeyboardButtonProto {
        String getText();

        /**
         * Returns null when the button has no callback payload, as KeyboardInlineButton.getData
         * does for any action type other than callback.
         */
        byte[] getData();
    }

    public static abstract class KeyboardInlineButtonRow extends TLObject {
        /**
         * Starts empty, so a freshly built row serializes as a vector with a count of zero.
         */
        public ArrayList<KeyboardInlineButton> buttons = new ArrayList<>();

        public static KeyboardInlineButtonRow TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Only one constructor id is known here; any other id leaves result null, and that
            // null is passed to read together with the type name.
            KeyboardInlineButtonRow result = switch (constructor) {
                case TL_keyboardInlineButtonRow.constructor -> new TL_keyboardInlineButtonRow();
                default -> null;
            };
            return read(stream, constructor, result, "KeyboardInlineButtonRow", exception);
        }
    }

    public static class TL_keyboardInlineButtonRow extends KeyboardInlineButtonRow {
        public static final int constructor = 0x32be6aed;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Buttons are boxed, so each element's constructor id is read before
            // KeyboardInlineButton.TLdeserialize picks the class. The returned list replaces the
            // default one and is null if any element comes back null.
            buttons = Vector.readObjects(stream, KeyboardInlineButton::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Vector.write counts only the non-null buttons and skips null ones, and a null list
            // goes out as an empty vector.
            Vector.write(stream, buttons);
        }
    }

    public static abstract class KeyboardInlineButton extends TLObject implements KeyboardButtonProto {
        public int flags;
        public String text;
        public KeyboardButtonStyle style;
        public InlineButtonType type;

        public static KeyboardInlineButton TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            KeyboardInlineButton result = switch (constructor) {
                case TL_keyboardInlineButton.constructor -> new TL_keyboardInlineButton();
                default -> null;
            };
            return read(stream, constructor, result, "KeyboardInlineButton", exception);
        }

        @Override
        public String getText() { return text; }

        /**
         * A URL-type button, or one whose type is null, returns null here, so callers must handle
         * a missing payload.
         */
        @Override
        public byte[] getData() { return type instanceof TL_inlineButtonTypeCallback ? ((TL_inlineButtonTypeCallback) type).data : null; }
    }

    public static class TL_keyboardInlineButton extends KeyboardInlineButton {
        public static final int constructor = 0x69406c2c;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            text = stream.readString(exception);
            // The style is on the wire only when flag bit 1 is set; otherwise style keeps its
            // previous value, which is null on a new object.
            if ((flags & 1) != 0) style = KeyboardButtonStyle.TLdeserialize(stream, stream.readInt32(exception), exception);
            type = InlineButtonType.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is recomputed from style before writing, and the conditional write below tests
            // that same recomputed value, matching the check in readParams.
            flags = flag(flags, 1, style != null);
            stream.writeInt32(flags);
            stream.writeString(text);
            if ((flags & 1) != 0) writeObject(stream, style);
            writeObject(stream, type);
        }
    }

    public static class KeyboardButtonStyle extends TLObject {
        public static final int constructor = 0x6f43d5bc;
        public int flags;
        /**
         * These mirror flag bits 1 and 2, which are decoded on read and rebuilt from the booleans
         * on write.
         */
        public boolean bg_primary, bg_danger;

        public static KeyboardButtonStyle TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == KeyboardButtonStyle.constructor ? new KeyboardButtonStyle() : null, "KeyboardButtonStyle", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            bg_primary = (flags & 1) != 0;
            bg_danger = (flags & 2) != 0;
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = flag(flag(flags, 1, bg_primary), 2, bg_danger);
            stream.writeInt32(flags);
        }
    }

    public static abstract class InlineButtonType extends TLObject {
        /**
         * Both fields live on the base class, but each subclass reads and writes only its own
         * field: url for the URL type and data for the callback type.
         */
        public String url;
        public byte[] data;

        public static InlineButtonType TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InlineButtonType result = switch (constructor) {
                case TL_inlineButtonTypeUrl.constructor -> new TL_inlineButtonTypeUrl();
                case TL_inlineButtonTypeCallback.constructor -> new TL_inlineButtonTypeCallback();
                default -> null;
            };
            return read(stream, constructor, result, "InlineButtonType", exception);
        }
    }

    public static class TL_inlineButtonTypeUrl extends InlineButtonType {
        public static final int constructor = 0xac09edcf;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            url = stream.readString(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(url);
        }
    }

    public static class TL_inlineButtonTypeCallback extends InlineButtonType {
        public static final int constructor = 0x78bbe300;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Read as one length-prefixed byte array; getData returns this array for callback
            // buttons.
            data = stream.readByteArray(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeByteArray(data);
        }
    }
}
