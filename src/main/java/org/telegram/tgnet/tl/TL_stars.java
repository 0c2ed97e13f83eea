/*
 * Defines the wire types and requests for stars payments. The requests send a stars payment form,
 * fetch a peer's stars balance and transactions, fetch the gift catalog, and fetch the gifts a
 * peer has received. Each TLMethod subclass writes its constructor id and its arguments. Its
 * deserializeResponse routes the reply's constructor id to the static TLdeserialize of the
 * matching result type. Result types read their fixed fields in order and read their lists through
 * Vector.readObjects, which reads each element's constructor id before dispatching. Optional
 * fields are gated by bits in a flags word that serializeToStream derives from field values before
 * writing.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/**
 * TL types for stars payments and star gifts.
 */
public class TL_stars {
    public static abstract class StarGift extends TLObject {
        public int flags;
        /**
         * upgrade_stars is read only when flag bit 1 is set; otherwise it keeps its previous
         * value, which is 0 on a new object.
         */
        public long id, stars, upgrade_stars;

        public static StarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Any constructor id other than TL_starGift's leaves result null, and that null is
            // passed to read together with the type name.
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
            // The optional field comes after the fixed ones, so the read order must stay flags,
            // id, stars, then the optional upgrade_stars, matching serializeToStream.
            if ((flags & 1) != 0) upgrade_stars = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is set whenever upgrade_stars is nonzero; the conditional write below follows
            // the bit rather than the field, mirroring the read. For example, upgrade_stars 500
            // sets the bit, and 44 bytes follow the constructor id: 4 for flags plus 8 each for
            // id, stars and upgrade_stars.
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
            // Built directly rather than through an abstract base: a matching id creates the
            // object, and any other id passes null to read.
            return read(stream, constructor, constructor == TL_starsGiftOption.constructor ? new TL_starsGiftOption() : null, "TL_starsGiftOption", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // The wire order is stars, currency, amount, which differs from the order the fields
            // are declared in, so any edit must keep readParams and serializeToStream in step.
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
            // The invoice is boxed, so its constructor id is read first and passed to the
            // TLRPC.InputInvoice dispatcher.
            invoice = TLRPC.InputInvoice.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(form_id);
            // writeObject emits the invoice with its own constructor id, which is what the boxed
            // read above expects.
            writeObject(stream, invoice);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // The reply's constructor id was already read by the caller and is handed on unchanged
            // to the payment result dispatcher.
            return TLRPC.payments_PaymentResult.TLdeserialize(stream, constructor, exception);
        }
    }

    /** The stars balance and transaction history of a peer (only the own account here). */
    public static class TL_payments_getStarsStatus extends TLMethod {
        public static final int constructor = 0x0e340b84;
        public TLRPC.InputPeer peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // The peer is boxed, so its constructor id is read here before TLRPC.InputPeer chooses
            // the concrete class.
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // Only the starsStatus result type is accepted; any other constructor id goes to that
            // type's own TLdeserialize, which passes null to read.
            return TL_payments_starsStatus.TLdeserialize(stream, constructor, exception);
        }
    }

    public static class TL_payments_starsStatus extends TLObject {
        public static final int constructor = 0x626916a6;
        public long balance;
        /** Newest first. */
        public ArrayList<TL_starsTransaction> history = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();

        public static TL_payments_starsStatus TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_payments_starsStatus.constructor ? new TL_payments_starsStatus() : null, "TL_payments_starsStatus", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            balance = stream.readInt64(exception);
            // Both lists are vectors of boxed elements read one after the other, so history must
            // be fully consumed before users starts. A failed element makes that list null rather
            // than leaving it empty.
            history = Vector.readObjects(stream, TL_starsTransaction::TLdeserialize, exception);
            users = Vector.readObjects(stream, TLRPC.User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(balance);
            // Written in the same order as read; null entries are dropped by Vector.write, so the
            // written count matches what a reader gets back.
            Vector.write(stream, history);
            Vector.write(stream, users);
        }
    }

    /** One change of a balance: amount is negative for stars spent; peer is the other side. */
    public static class TL_starsTransaction extends TLObject {
        public static final int constructor = 0x46762564;
        public int flags;
        /**
         * gift mirrors flag bit 1 and has no payload of its own on the wire.
         */
        public boolean gift;
        public String id;
        public long amount;
        public int date;
        public TLRPC.Peer peer;

        public static TL_starsTransaction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_starsTransaction.constructor ? new TL_starsTransaction() : null, "TL_starsTransaction", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            gift = (flags & 1) != 0;
            id = stream.readString(exception);
            amount = stream.readInt64(exception);
            date = stream.readInt32(exception);
            // The peer is read last and is boxed, so its constructor id comes first and picks the
            // concrete TLRPC.Peer type.
            peer = TLRPC.Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The gift bit is rebuilt from the boolean before flags is written, so setting gift
            // alone is enough to change what goes on the wire.
            flags = flag(flags, 1, gift);
            stream.writeInt32(flags);
            stream.writeString(id);
            stream.writeInt64(amount);
            stream.writeInt32(date);
            writeObject(stream, peer);
        }
    }

    /** The catalog of gifts that can be sent. */
    public static class TL_payments_getStarGifts extends TLMethod {
        public static final int constructor = 0x4e013173;
        public int hash;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // The hash is sent as a plain 32-bit integer with no flag gating; the response carries
            // its own hash field.
            hash = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TL_payments_starGifts.TLdeserialize(stream, constructor, exception);
        }
    }

    public static class TL_payments_starGifts extends TLObject {
        public static final int constructor = 0x186078cc;
        public int hash;
        public ArrayList<StarGift> gifts = new ArrayList<>();

        public static TL_payments_starGifts TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_payments_starGifts.constructor ? new TL_payments_starGifts() : null, "TL_payments_starGifts", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
            // StarGift elements are boxed, so each one goes through StarGift.TLdeserialize, which
            // recognizes only TL_starGift.
            gifts = Vector.readObjects(stream, StarGift::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
            Vector.write(stream, gifts);
        }
    }

    /** The gifts a peer has received, shown on its profile. */
    public static class TL_payments_getSavedStarGifts extends TLMethod {
        public static final int constructor = 0xb43389bb;
        public TLRPC.InputPeer peer;

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeObject(stream, peer);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            // The reply is parsed only as TL_payments_savedStarGifts, whatever the peer argument
            // was.
            return TL_payments_savedStarGifts.TLdeserialize(stream, constructor, exception);
        }
    }

    public static class TL_payments_savedStarGifts extends TLObject {
        public static final int constructor = 0x654c5a0c;
        public ArrayList<TL_savedStarGift> gifts = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();

        public static TL_payments_savedStarGifts TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_payments_savedStarGifts.constructor ? new TL_payments_savedStarGifts() : null, "TL_payments_savedStarGifts", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // gifts and users are consecutive boxed vectors; a failure inside gifts leaves that
            // field null, and reading users then continues from wherever the stream stopped.
            gifts = Vector.readObjects(stream, TL_savedStarGift::TLdeserialize, exception);
            users = Vector.readObjects(stream, TLRPC.User::TLdeserialize, exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.write(stream, gifts);
            Vector.write(stream, users);
        }
    }

    /** A received gift; from_id is 0 when the sender hid their name from the viewer. */
    public static class TL_savedStarGift extends TLObject {
        public static final int constructor = 0x1889779a;
        public int flags;
        public boolean name_hidden;
        public long from_id;
        public int date;
        public StarGift gift;
        public TLRPC.TL_textWithEntities message;

        public static TL_savedStarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return read(stream, constructor, constructor == TL_savedStarGift.constructor ? new TL_savedStarGift() : null, "TL_savedStarGift", exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Bit 1 sets name_hidden; bit 2 governs message. from_id, date and gift are always
            // present.
            name_hidden = (flags & 1) != 0;
            from_id = stream.readInt64(exception);
            date = stream.readInt32(exception);
            // The nested gift is boxed, so its constructor id is read before StarGift dispatches
            // to the concrete type.
            gift = StarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
            if ((flags & 2) != 0) message = TLRPC.TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both bits are rebuilt before writing: name_hidden drives bit 1, and a non-null
            // message drives bit 2, so the conditional write below stays in step with readParams.
            flags = flag(flag(flags, 1, name_hidden), 2, message != null);
            stream.writeInt32(flags);
            stream.writeInt64(from_id);
            stream.writeInt32(date);
            writeObject(stream, gift);
            if ((flags & 2) != 0) writeObject(stream, message);
        }
    }
}
