package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The native wire frame that every codec builds and reads: an int32 big-endian length of the rest,
 * a version byte, an int32 correlation id, the opcode byte at offset {@value #OPCODE_OFFSET}, then
 * the body from offset {@value #BODY_OFFSET}. All numbers are big-endian; a string is an int16
 * length (-1 for null) and UTF-8 bytes, a byte array an int32 length (-1 for null) and the bytes.
 */
public final class Frame {

    public static final byte VERSION = 1;
    public static final int OPCODE_OFFSET = 9;
    public static final int BODY_OFFSET = 10;

    /** Error response: int16 code at the body's start. */
    public static final byte ERROR = 127;
    /** Error code: the node does not own the routing slot. */
    public static final short NOT_OWNER = 80;
    /** Error code: the connection has not authenticated, or the token is wrong. */
    public static final short AUTH_FAILED = 81;
    /** Error code: the frame's opcode is not one the node knows. */
    public static final short UNKNOWN_OPCODE = 82;

    private ByteBuffer buf = ByteBuffer.allocate(64);

    private Frame(byte opcode) {
        buf.putInt(0).put(VERSION).putInt(0).put(opcode);
    }

    /** Starts a frame with the given opcode; the length is filled in by {@link #bytes()}. */
    public static Frame of(byte opcode) {
        return new Frame(opcode);
    }

    /** An error response frame carrying {@code code}. */
    public static byte[] error(short code) {
        return of(ERROR).putShort(code).bytes();
    }

    private ByteBuffer room(int n) {
        if (buf.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + n));
            bigger.put(buf.flip());
            buf = bigger;
        }
        return buf;
    }

    public Frame putByte(byte v) {
        room(1).put(v);
        return this;
    }

    public Frame putShort(short v) {
        room(2).putShort(v);
        return this;
    }

    public Frame putInt(int v) {
        room(4).putInt(v);
        return this;
    }

    public Frame putLong(long v) {
        room(8).putLong(v);
        return this;
    }

    public Frame putString(String s) {
        if (s == null) {
            return putShort((short) -1);
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        room(2 + b.length).putShort((short) b.length).put(b);
        return this;
    }

    public Frame putBytes(byte[] b, int off, int len) {
        room(4 + len).putInt(len).put(b, off, len);
        return this;
    }

    public Frame putBytes(byte[] b) {
        return b == null ? putInt(-1) : putBytes(b, 0, b.length);
    }

    /** The finished frame, length prefix included. */
    public byte[] bytes() {
        buf.putInt(0, buf.position() - 4);
        return Arrays.copyOf(buf.array(), buf.position());
    }

    /** The opcode of a whole frame. */
    public static byte opcode(byte[] frame) {
        return frame[OPCODE_OFFSET];
    }

    /**
     * The body of a whole frame, positioned at its start, after checking that the frame carries
     * {@code opcode}. An error frame raises its code.
     *
     * @throws IllegalStateException for an error frame or another opcode
     */
    public static ByteBuffer body(byte[] frame, byte opcode) {
        ByteBuffer b = ByteBuffer.wrap(frame);
        byte op = frame[OPCODE_OFFSET];
        if (op == ERROR && opcode != ERROR) {
            throw new IllegalStateException("native error code " + b.getShort(BODY_OFFSET));
        }
        if (op != opcode) {
            throw new IllegalStateException(
                    "expected native opcode " + opcode + ", got " + op);
        }
        return b.position(BODY_OFFSET);
    }

    public static String getString(ByteBuffer b) {
        short len = b.getShort();
        if (len < 0) {
            return null;
        }
        byte[] s = new byte[len];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(ByteBuffer b) {
        int len = b.getInt();
        if (len < 0) {
            return null;
        }
        byte[] out = new byte[len];
        b.get(out);
        return out;
    }
}
