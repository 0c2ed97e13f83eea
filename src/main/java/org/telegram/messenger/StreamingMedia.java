/*
 * Routes Max and nearby video messages through a byte Reader instead of a file, so the player can
 * stream them. isTransport recognizes such messages by their params. viewerMessage wraps one in a
 * VideoMessage carrying a Reader factory, which reader then uses for each new Reader. For
 * unwrapped messages, reader builds a stream straight from the params.
 */
package org.telegram.messenger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.telegram.messenger.max.MaxVideoStream;
import org.telegram.messenger.nearby.NearbyVideoStream;

public final class StreamingMedia {
    private StreamingMedia() {
    }

    public interface Reader extends Closeable {
        long open(long position, long length) throws IOException;

        int read(byte[] data, int offset, int size) throws IOException;
    }

    public static boolean isTransport(MessageObject message) {
        // A "max" provider or a nearby_key param marks a transport video; other videos and
        // non-video messages stay on the normal file path.
        return message != null && (message.isVideo() || message.isRoundVideo()) && message.messageOwner.params != null && ("max".equals(message.messageOwner.params.get("provider")) || message.messageOwner.params.containsKey("nearby_key"));
    }

    public static Reader reader(Object message) {
        if (!(message instanceof MessageObject)) {
            return null;
        }
        MessageObject object = (MessageObject) message;
        if (object instanceof VideoMessage) {
            // Wrapped messages always use their factory, so Max readers share the Source made once
            // in viewerMessage.
            return ((VideoMessage) object).factory.get();
        }
        if ((!object.isVideo() && !object.isRoundVideo()) || object.messageOwner.params == null) {
            return null;
        }
        // The Max provider is checked before nearby_key, so a message carrying both reads through
        // MaxVideoStream.
        if ("max".equals(object.messageOwner.params.get("provider"))) {
            return new MaxVideoStream(object);
        }
        return object.messageOwner.params.containsKey("nearby_key") ? new NearbyVideoStream(object) : null;
    }

    public static MessageObject viewerMessage(MessageObject message) {
        if (message instanceof VideoMessage) {
            return message;
        }
        if (!isTransport(message)) {
            return message;
        }
        Supplier<Reader> factory;
        if ("max".equals(message.messageOwner.params.get("provider"))) {
            // One source is shared by every reader the factory creates
            MaxVideoStream.Source source = new MaxVideoStream.Source(message);
            factory = () -> new MaxVideoStream(source);
        } else {
            factory = () -> new NearbyVideoStream(message);
        }
        MessageObject result = new VideoMessage(message, factory);
        // The wrapper is rebuilt from the same messageOwner, so the source's existence flags are
        // copied over.
        result.mediaExists = message.mediaExists;
        result.attachPathExists = message.attachPathExists;
        return result;
    }

    private static final class VideoMessage extends MessageObject {
        final Supplier<Reader> factory;

        VideoMessage(MessageObject source, Supplier<Reader> factory) {
            super(source.currentAccount, source.messageOwner, false, false);
            this.factory = factory;
        }

        @Override
        public void checkMediaExistance(boolean videoPreview) {
            // Media counts as present only when attachPath names an existing file; no other
            // location is checked.
            boolean exists = messageOwner.attachPath != null && !messageOwner.attachPath.isEmpty() && new File(messageOwner.attachPath).isFile();
            mediaExists = exists;
            attachPathExists = exists;
        }

        @Override
        public boolean canStreamVideo() {
            // Always reports that streaming is possible, so the player opens a Reader instead of
            // waiting for a download.
            return true;
        }
    }
}
