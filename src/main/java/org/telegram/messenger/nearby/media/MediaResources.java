package org.telegram.messenger.nearby.media;

/** Byte-accounted admission of media credits and buffers; a null result means refusal. */
public interface MediaResources {
    interface Credit extends AutoCloseable {
        /**
         * close is redeclared without throws, so releasing needs no checked-exception handling.
         */
        void close();
    }
    interface Buffer extends AutoCloseable {
        byte[] bytes();

        Buffer retain(long ownerBytes);

        void close();
    }
    Buffer tryCopy(byte[] data);
    Credit tryAcquire(long bytes);
}
