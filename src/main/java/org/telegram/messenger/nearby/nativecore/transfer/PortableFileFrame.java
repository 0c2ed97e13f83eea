/*
 * Encodes and decodes fixed-layout big-endian transfer frames: an 82-byte header followed by a
 * UTF-8 scope and an optional payload. There are three opcodes: request (1), data (2) and cancel
 * (3). encode allocates the array and calls encodeInto, which writes the header through
 * prepareHeader and then copies the payload after the scope. prepareDataInto stops after the
 * header so the caller can write the payload in place. All encoders run the same opcode, range and
 * UTF-8 checks that decode runs. The View returned by decode points into the caller's array rather
 * than copying it, so later changes to that array show through the view.
 */
package org.telegram.messenger.nearby.nativecore.transfer;

import java.nio.charset.StandardCharsets;

/** Canonical big-endian file transfer frame encoder and decoder. */
public abstract class PortableFileFrame {
  /**
   * Big-endian word at bytes 0-3 of every frame; hasMagic and decode compare the first four bytes
   * against it.
   */
  public static final int MAGIC = 0x4E504632;
  public static final int VERSION = 2;
  /**
   * Header layout by offset: 0 magic, 4 version, 5 opcode, 6 scope length (u16), 8 token (16
   * bytes), 24 hash (32 bytes), 56 size, 64 range offset, 72 range end (64-bit each), 80 payload
   * length (u16); the scope starts at 82 and the payload follows it.
   */
  public static final int HEADER_SIZE = 82;
  public static final int MAX_SCOPE_UTF8_BYTES = 320;
  /**
   * Data chunk size and the alignment unit for range offsets and ends; PortableFileWindow uses it
   * for the same alignment.
   */
  public static final int MAX_BLOCK_SIZE = 16 * 1024;
  /**
   * Checked on its own, apart from the scope and payload limits, in both decode and prepareHeader.
   */
  public static final int MAX_FRAME_SIZE = 24448;

  /**
   * Used for every rejection on both the encode and decode paths; the message names the check that
   * failed. Because it extends IllegalArgumentException, handlers for that type also catch it.
   */
  public static final class InvalidFrame extends IllegalArgumentException {
    public InvalidFrame(String message) {
      super(message);
    }
  }

  /**
   * Offsets here are absolute positions in bytes, already including frameOffset, so they can index
   * bytes directly.
   */
  public static final class View {
    public final byte[] bytes;
    public final int frameOffset;
    public final int frameLength;
    public final int opcode;
    public final long size;
    public final long offset;
    public final long rangeEnd;
    public final int tokenOffset;
    public final int hashOffset;
    public final int scopeOffset;
    public final int scopeLength;
    public final int payloadOffset;
    public final int payloadLength;

    private View(byte[] bytes, int frameOffset, int frameLength, int opcode, long size, long offset,
                 long rangeEnd, int scopeLength, int payloadLength) {
      this.bytes = bytes;
      this.frameOffset = frameOffset;
      this.frameLength = frameLength;
      this.opcode = opcode;
      this.size = size;
      this.offset = offset;
      this.rangeEnd = rangeEnd;
      tokenOffset = frameOffset + 8;
      hashOffset = frameOffset + 24;
      scopeOffset = frameOffset + HEADER_SIZE;
      this.scopeLength = scopeLength;
      payloadOffset = scopeOffset + scopeLength;
      this.payloadLength = payloadLength;
    }

    public String scope() {
      return new String(bytes, scopeOffset, scopeLength, StandardCharsets.UTF_8);
    }

    /**
     * Compares against the 16-byte token field; a token of any other length, or null, counts as
     * unequal.
     */
    public boolean tokenEquals(byte[] token) {
      return equal(bytes, tokenOffset, 16, token);
    }

    public boolean hashEquals(byte[] hash) {
      return equal(bytes, hashOffset, 32, hash);
    }

    /**
     * Compares raw UTF-8 bytes, so a scope held as a String should go through scopeUtf8 first.
     */
    public boolean scopeEquals(byte[] expected) {
      return equal(bytes, scopeOffset, scopeLength, expected);
    }
  }

  /**
   * Only the first four bytes are checked, not the version or length, so a true result does not
   * promise that decode succeeds.
   */
  public static boolean hasMagic(byte[] bytes, int offset, int length) {
    return validSlice(bytes, offset, length)
      && length >= Integer.BYTES
      && int32(bytes, offset) == MAGIC;
  }

  public static View decode(byte[] bytes, int offset, int length) {
    // The slice is checked first so that every fixed-offset read below stays inside the array.
    if (!validSlice(bytes, offset, length) || length < HEADER_SIZE || length > MAX_FRAME_SIZE) {
      throw new InvalidFrame("frame length");
    }
    if (int32(bytes, offset) != MAGIC || unsigned(bytes[offset + 4]) != VERSION) {
      throw new InvalidFrame("frame magic/version");
    }
    int opcode = unsigned(bytes[offset + 5]);
    // Both lengths are read unsigned (0 to 65535) and then capped by the limits below.
    int scopeLength = unsigned16(bytes, offset + 6);
    int payloadLength = unsigned16(bytes, offset + 80);
    // The slice must hold exactly one frame; for example, a 10-byte scope with a 16384-byte
    // payload requires length 16476, and trailing or missing bytes are rejected.
    if (scopeLength > MAX_SCOPE_UTF8_BYTES || payloadLength > MAX_BLOCK_SIZE
      || length != HEADER_SIZE + scopeLength + payloadLength) {
      throw new InvalidFrame("frame envelope");
    }
    // Positions are read as signed longs, so a set top bit gives a negative value, which validate
    // rejects.
    long size = int64(bytes, offset + 56);
    long rangeOffset = int64(bytes, offset + 64);
    long rangeEnd = int64(bytes, offset + 72);
    validate(opcode, size, rangeOffset, rangeEnd, payloadLength);
    validateUtf8(bytes, offset + HEADER_SIZE, scopeLength);
    return new View(bytes, offset, length, opcode, size, rangeOffset, rangeEnd, scopeLength, payloadLength);
  }

  public static View decode(byte[] bytes) {
    // A null array becomes length 0, which fails validSlice, so the caller gets InvalidFrame
    // rather than a NullPointerException.
    return decode(bytes, 0, bytes == null ? 0 : bytes.length);
  }

  public static byte[] request(byte[] token, byte[] hash, String scope,
                               long size, long offset, long rangeEnd) {
    return encode(1, token, hash, scope, size, offset, rangeEnd, null, 0, 0);
  }

  public static byte[] cancel(byte[] token, byte[] hash, String scope, long size) {
    return encode(3, token, hash, scope, size, 0, 0, null, 0, 0);
  }

  /**
   * Writes a DATA header into the frame and returns the offset at which the caller must write
   * the payload.
   */
  public static int prepareDataInto(byte[] frame, int frameOffset, byte[] token, byte[] hash,
                                    byte[] scope, long size, long offset, long rangeEnd,
                                    int payloadLength) {
    // prepareHeader returns the full frame length including the payload, so subtracting
    // payloadLength gives the payload start: frameOffset + 82 + scope length. For example, offset
    // 0, a 5-byte scope and a 16384-byte payload give 16471 - 16384 = 87.
    return frameOffset + prepareHeader(frame, frameOffset, 2, token, hash, scope,
      size, offset, rangeEnd, payloadLength) - payloadLength;
  }

  public static int encodeInto(byte[] frame, int frameOffset, int opcode, byte[] token, byte[] hash,
                               byte[] scope, long size, long offset, long rangeEnd,
                               byte[] payload, int payloadOffset, int payloadLength) {
    if (payloadLength != 0 && !validSlice(payload, payloadOffset, payloadLength)) {
      throw new InvalidFrame("payload slice");
    }
    // The header is written before the payload is copied, so if both were the same array, the
    // header writes could overwrite payload bytes before they are read.
    if (payloadLength > 0 && frame == payload) {
      throw new InvalidFrame("aliased encoder input");
    }
    int length = prepareHeader(frame, frameOffset, opcode, token, hash, scope,
      size, offset, rangeEnd, payloadLength);
    if (payloadLength != 0) {
      // The payload goes at the tail of the frame, immediately after the scope.
      System.arraycopy(payload, payloadOffset, frame, frameOffset + length - payloadLength,
        payloadLength);
    }
    return length;
  }

  private static int prepareHeader(byte[] frame, int frameOffset, int opcode, byte[] token,
                                   byte[] hash, byte[] scope, long size, long offset,
                                   long rangeEnd, int payloadLength) {
    // Every check runs before the first write, so a rejected call leaves the target array
    // untouched.
    validateIdentifiers(token, hash);
    if (scope == null || scope.length > MAX_SCOPE_UTF8_BYTES) {
      throw new InvalidFrame("scope length");
    }
    validateUtf8(scope, 0, scope.length);
    validate(opcode, size, offset, rangeEnd, payloadLength);
    int length = HEADER_SIZE + scope.length + payloadLength;
    // The slice check covers the payload too, so prepareDataInto also confirms there is room for
    // the bytes the caller will write.
    if (length > MAX_FRAME_SIZE || !validSlice(frame, frameOffset, length)) {
      throw new InvalidFrame("target slice");
    }
    // Token, hash and scope are copied after other header fields are written, so an aliased source
    // could be clobbered before it is read.
    if (frame == token || frame == hash || frame == scope) {
      throw new InvalidFrame("aliased encoder input");
    }
    put32(frame, frameOffset, MAGIC);
    frame[frameOffset + 4] = VERSION;
    frame[frameOffset + 5] = (byte) opcode;
    put16(frame, frameOffset + 6, scope.length);
    System.arraycopy(token, 0, frame, frameOffset + 8, 16);
    System.arraycopy(hash, 0, frame, frameOffset + 24, 32);
    put64(frame, frameOffset + 56, size);
    put64(frame, frameOffset + 64, offset);
    put64(frame, frameOffset + 72, rangeEnd);
    put16(frame, frameOffset + 80, payloadLength);
    System.arraycopy(scope, 0, frame, frameOffset + HEADER_SIZE, scope.length);
    return length;
  }

  public static byte[] encode(int opcode, byte[] token, byte[] hash, String scope,
                              long size, long offset, long rangeEnd,
                              byte[] payload, int payloadOffset, int payloadLength) {
    // Validation runs before allocation, so a negative payloadLength yields InvalidFrame rather
    // than a NegativeArraySizeException from new byte[].
    validateIdentifiers(token, hash);
    validate(opcode, size, offset, rangeEnd, payloadLength);
    if (payloadLength != 0 && !validSlice(payload, payloadOffset, payloadLength)) {
      throw new InvalidFrame("payload slice");
    }
    byte[] frameScope = scopeUtf8(scope);
    // The array is sized exactly, so the returned array is the whole frame with nothing left over.
    byte[] frame = new byte[HEADER_SIZE + frameScope.length + payloadLength];
    encodeInto(frame, 0, opcode, token, hash, frameScope, size, offset, rangeEnd,
      payload, payloadOffset, payloadLength);
    return frame;
  }

  public static byte[] scopeUtf8(String scope) {
    // Every UTF-16 unit encodes to at least one UTF-8 byte, so more than 320 units can never fit;
    // this is a cheap early exit before encoding.
    if (scope == null || scope.length() > MAX_SCOPE_UTF8_BYTES) {
      throw new InvalidFrame("scope length");
    }
    for (int i = 0; i < scope.length(); ++i) {
      char unit = scope.charAt(i);
      // Lone surrogates are rejected here because String.getBytes would silently replace them with
      // a substitute byte rather than fail.
      if (Character.isHighSurrogate(unit)) {
        ++i;
        if (i >= scope.length() || !Character.isLowSurrogate(scope.charAt(i))) {
          throw new InvalidFrame("scope UTF-16");
        }
      } else if (Character.isLowSurrogate(unit)) {
        throw new InvalidFrame("scope UTF-16");
      }
    }
    byte[] bytes = scope.getBytes(StandardCharsets.UTF_8);
    // A string of 320 or fewer units can still exceed 320 bytes; for example, 200 three-byte
    // characters encode to 600 bytes.
    if (bytes.length > MAX_SCOPE_UTF8_BYTES) {
      throw new InvalidFrame("scope UTF-8 length");
    }
    return bytes;
  }

  private static void validateIdentifiers(byte[] token, byte[] hash) {
    if (token == null || token.length != 16 || hash == null || hash.length != 32) {
      throw new InvalidFrame("token/hash length");
    }
  }

  private static void validate(int opcode, long size, long offset, long rangeEnd, int payloadLength) {
    // These are the only accepted opcodes: 1 from request, 2 from prepareDataInto, 3 from cancel.
    if (opcode != 1 && opcode != 2 && opcode != 3) {
      throw new InvalidFrame("frame opcode");
    }
    // size must be at least 1, and both positions must lie within [0, size].
    if (size <= 0 || offset < 0 || rangeEnd < 0 || offset > size || rangeEnd > size
      || payloadLength < 0 || payloadLength > MAX_BLOCK_SIZE) {
      throw new InvalidFrame("file bounds");
    }
    // A cancel frame carries only the file size; its positions and payload must all be zero.
    if (opcode == 3) {
      if (offset != 0 || rangeEnd != 0 || payloadLength != 0) {
        throw new InvalidFrame("cancel bounds");
      }
      return;
    }
    // A request or data range must be non-empty, start before the end of the file, start on a
    // chunk boundary, and end on one unless it ends at the file end. For example, with size 40000,
    // offset 32768 and end 40000 pass, but end 36000 fails.
    if (offset >= size || rangeEnd <= offset || offset % MAX_BLOCK_SIZE != 0
      || (rangeEnd != size && rangeEnd % MAX_BLOCK_SIZE != 0)) {
      throw new InvalidFrame("range bounds/alignment");
    }
    if (opcode == 1) {
      if (payloadLength != 0) {
        throw new InvalidFrame("request payload");
      }
      return;
    }
    // A data payload is exactly one full chunk, or the file tail; for example, size 40000 and
    // offset 32768 require 7232 bytes, which must also fit inside the range.
    long expected = Math.min((long) MAX_BLOCK_SIZE, size - offset);
    if (payloadLength != expected || payloadLength > rangeEnd - offset) {
      throw new InvalidFrame("chunk bounds");
    }
  }

  private static boolean validSlice(byte[] bytes, int offset, int length) {
    // The comparison is written as a subtraction so that offset + length cannot overflow int.
    return bytes != null && offset >= 0 && length >= 0 && offset <= bytes.length - length;
  }

  private static boolean equal(byte[] left, int leftOffset, int length, byte[] right) {
    if (right == null || right.length != length) {
      return false;
    }
    // ORing every XOR means the loop always visits all bytes, whatever position first differs.
    // left must hold length bytes from leftOffset, which the View offsets give for a decoded
    // frame.
    int diff = 0;
    for (int i = 0; i < length; ++i) {
      diff |= left[leftOffset + i] ^ right[i];
    }
    return diff == 0;
  }

  /**
   * This is a strict UTF-8 check: lead bytes 0x80-0xC1 (stray continuations and overlong two-byte
   * forms) and leads above 0xF4 are rejected outright.
   */
  private static void validateUtf8(byte[] bytes, int offset, int length) {
    int end = offset + length;
    while (offset < end) {
      int lead = unsigned(bytes[offset++]);
      if (lead <= 0x7F) {
        continue;
      }
      int continuation;
      int scalar;
      if (lead >= 0xC2 && lead <= 0xDF) {
        continuation = 1;
        scalar = lead & 0x1F;
      } else if (lead >= 0xE0 && lead <= 0xEF) {
        continuation = 2;
        scalar = lead & 0x0F;
      } else if (lead >= 0xF0 && lead <= 0xF4) {
        continuation = 3;
        scalar = lead & 0x07;
      } else {
        throw new InvalidFrame("scope UTF-8");
      }
      // All continuation bytes must lie inside the slice before any of them is read.
      if (continuation > end - offset) {
        throw new InvalidFrame("scope UTF-8 truncation");
      }
      for (int i = 0; i < continuation; ++i) {
        int value = unsigned(bytes[offset++]);
        if ((value & 0xC0) != 0x80) {
          throw new InvalidFrame("scope UTF-8 continuation");
        }
        scalar = (scalar << 6) | (value & 0x3F);
      }
      // Rejects overlong three- and four-byte forms, surrogate code points, and values above
      // U+10FFFF; for example, F4 90 80 80 builds 0x110000.
      if ((continuation == 2 && scalar < 0x800)
        || (continuation == 3 && scalar < 0x10000)
        || (scalar >= 0xD800 && scalar <= 0xDFFF)
        || scalar > 0x10FFFF) {
        throw new InvalidFrame("scope UTF-8 scalar");
      }
    }
  }

  private static int unsigned16(byte[] bytes, int offset) {
    return (unsigned(bytes[offset]) << 8) | unsigned(bytes[offset + 1]);
  }

  /**
   * The result is negative when the top bit is set; it is compared directly with the int MAGIC.
   */
  private static int int32(byte[] bytes, int offset) {
    return (unsigned(bytes[offset]) << 24)
      | (unsigned(bytes[offset + 1]) << 16)
      | (unsigned(bytes[offset + 2]) << 8)
      | unsigned(bytes[offset + 3]);
  }

  private static long int64(byte[] bytes, int offset) {
    long result = 0;
    for (int i = 0; i < 8; ++i) {
      result = (result << 8) | unsigned(bytes[offset + i]);
    }
    return result;
  }

  private static void put16(byte[] bytes, int offset, int value) {
    bytes[offset] = (byte) (value >>> 8);
    bytes[offset + 1] = (byte) value;
  }

  private static void put32(byte[] bytes, int offset, int value) {
    // Writing from the last index backwards while shifting right puts the most significant byte
    // first, which gives big-endian order.
    for (int i = 3; i >= 0; --i) {
      bytes[offset + i] = (byte) value;
      value >>>= 8;
    }
  }

  private static void put64(byte[] bytes, int offset, long value) {
    for (int i = 7; i >= 0; --i) {
      bytes[offset + i] = (byte) value;
      value >>>= 8;
    }
  }

  /**
   * Masks off sign extension so bytes read as 0 to 255.
   */
  private static int unsigned(byte value) {
    return value & 0xFF;
  }
}
