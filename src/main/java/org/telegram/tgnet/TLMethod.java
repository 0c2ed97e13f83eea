package org.telegram.tgnet;

/** A TL request: it is sent to the server and knows how to read the server's answer. */
public abstract class TLMethod extends TLObject {
    @Override
    public abstract TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception);
}
