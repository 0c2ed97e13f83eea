package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * TL types for stars payments and star gifts.
 */
public class TL_stars {
    public static abstract class StarGift extends TLObject {
        public int flags;
        public long id, stars, upgrade_stars;

        public static StarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGift result = switch (constructor) {
                case TL_starGift.constructor -> new TL_starGift();
                default -> null;
            };
            return read(stream, constructor, result, "StarGift", exception);
        }
    }

    public static class TL_starGift extends StarGift {
        public static final int constructor = 0xbb71cb65;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            stars = stream.readInt64(exception);
            if ((flags & 1) != 0) upgrade_stars = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            if (upgrade_stars != 0) flags |= 1;
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(stars);
            if ((flags & 1) != 0) stream.writeInt64(upgrade_stars);
        }
    }

    public static class TL_starsGiftOption extends TLObject {
        public static final int constructor = 0xedc3f0c8;
        public long stars, amount;
        public String currency;

        public static TL_starsGiftOption TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_starsGiftOption.constructor ? new TL_starsGiftOption() : null, "TL_starsGiftOption", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            stars = stream.readInt64(exception);
            currency = stream.readString(exception);
            amount = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(stars);
            stream.writeString(currency);
            stream.writeInt64(amount);
        }
    }

    public static class TL_payments_sendStarsForm extends TLMethod {
        public static final int constructor = 0xc9cb8738;
        public long form_id;
        public TLRPC.InputInvoice invoice;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            form_id = stream.readInt64(exception);
            invoice = TLRPC.InputInvoice.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(form_id);
            writeObject(stream, invoice);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.payments_PaymentResult.TLdeserialize(stream, constructor, exception);
        }
    }
}
