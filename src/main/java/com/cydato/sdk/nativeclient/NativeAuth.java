package com.cydato.sdk.nativeclient;

import com.cydato.core.protocol.Frame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The AUTH exchange that opens every native connection. AUTH body: the token; AUTH_RESPONSE body:
 * int16 0. A node that refuses the token answers with an error frame.
 */
public final class NativeAuth {

    public static final byte AUTH = 19;
    public static final byte AUTH_RESPONSE = 20;

    private NativeAuth() {}

    /**
     * Presents {@code token} to the node and waits for its answer; with a null token nothing is
     * sent.
     *
     * @throws IOException if the node refuses the token or the connection fails
     */
    public static void authenticate(OutputStream out, DataInputStream in, String token) throws IOException {
        if (token == null) {
            return;
        }
        out.write(Frame.of(AUTH).putString(token).bytes());
        out.flush();
        int len = in.readInt();
        if (len < Frame.BODY_OFFSET - 4 || len > 1 << 16) {
            throw new IOException("invalid auth response frame length " + len);
        }
        byte[] full = new byte[4 + len];
        in.readFully(full, 4, len);
        try {
            Frame.body(full, AUTH_RESPONSE);
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            throw new IOException("native auth refused: " + e.getMessage(), e);
        }
    }
}
