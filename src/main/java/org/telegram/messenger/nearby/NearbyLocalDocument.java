/*
 * Presents a file on disk as a TLRPC document. The constructor keeps the file and sets an empty
 * file reference. id turns two hex hash strings into a 64-bit id, and hex decodes hex text to
 * bytes. location builds a path-based ImageLocation that carries this document, its size and an
 * image type chosen from the mime type.
 */
package org.telegram.messenger.nearby;

import java.io.File;

import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.TLRPC;

public final class NearbyLocalDocument extends TLRPC.TL_document {
    public final File file;

    public NearbyLocalDocument(File file) {
        this.file = file;
        this.file_reference = new byte[0];
    }

    // Parses the first 16 hex digits of a hash into a long.
    private static long prefix(String hash) {
        long value = 0;
        // Only the first 16 characters are read. A shorter string throws
        // StringIndexOutOfBoundsException, and a non-hex character throws
        // IllegalArgumentException.
        for (int i = 0; i < 16; i++) {
            int digit = Character.digit(hash.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("hash");
            }
            value = (value << 4) | digit;
        }
        return value;
    }

    // Combines both hash prefixes; the sign bit is always set.
    public static long id(String first, String second) {
        // XOR binds tighter than OR, so the rotated first prefix is mixed with the second before
        // the top bit is forced on.
        return Long.rotateLeft(prefix(first), 13) ^ prefix(second) | Long.MIN_VALUE;
    }

    static byte[] hex(String text) {
        // Each byte comes from one pair of characters, and an odd final character is dropped. Each
        // pair is parsed in base 16 and narrowed, so "ff" becomes -1.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int offset = i * 2;
            bytes[i] = (byte) Integer.parseInt(text.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    public ImageLocation location() {
        ImageLocation forPath = ImageLocation.getForPath(this.file.getAbsolutePath());
        forPath.currentSize = this.size;
        forPath.document = this;
        // The tgsticker mime type gets imageType 1, and webm, mp4 and gif get 2. Any other type
        // keeps the ImageLocation default.
        if ("application/x-tgsticker".equals(this.mime_type)) {
            forPath.imageType = 1;
        } else if ("video/webm".equals(this.mime_type) || "video/mp4".equals(this.mime_type) || "image/gif".equals(this.mime_type)) {
            forPath.imageType = 2;
        }
        return forPath;
    }
}
