package org.telegram.tgnet;

/** Receives the answer to a request: the response object, or the error the server gave. */
public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
