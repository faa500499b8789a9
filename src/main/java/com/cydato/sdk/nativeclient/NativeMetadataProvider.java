package com.cydato.sdk.nativeclient;

import com.cydato.core.protocol.Frame;
import com.cydato.core.protocol.MetadataCodec;
import com.cydato.core.protocol.NativeTls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

/**
 * {@link MetadataProvider} that fetches the topology from a node over the native
 * binary port.
 *
 * <p>The node is only a contact point: each {@link #fetch()} opens, authenticates
 * and closes its own short-lived connection, so no connection is pinned between
 * calls.
 */
public final class NativeMetadataProvider implements MetadataProvider {

    private final String host;
    private final int port;
    private final String authToken;
    private final SSLSocketFactory tlsFactory;

    /**
     * @param authToken the pre-shared cluster token presented before the metadata
     *     request, or {@code null} when auth is off
     */
    public NativeMetadataProvider(String host, int port, String authToken) {
        this(host, port, authToken, null);
    }

    /**
     * @param authToken the pre-shared cluster token, or {@code null} when auth is off
     * @param tlsFactory the TLS socket factory when the node requires TLS, or
     *     {@code null} for plaintext
     */
    public NativeMetadataProvider(
            String host, int port, String authToken, SSLSocketFactory tlsFactory) {
        this.host = host;
        this.port = port;
        this.authToken = authToken;
        this.tlsFactory = tlsFactory;
    }

    @Override
    public ClusterMetadata fetch() {
        // Each call uses a new connection, which try-with-resources closes even when auth, the
        // length check or decoding throws.
        try (Socket socket = tlsFactory != null ? NativeTls.withHostCheck(tlsFactory.createSocket()) : new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5_000);
            socket.setTcpNoDelay(true);
            OutputStream rawOut = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(rawOut, 65536);
            // The connection carries a single request and response, so 64 KiB buffers are used
            // instead of the 1 MiB used by the long-lived clients.
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
            NativeAuth.authenticate(out, in, authToken);
            out.write(MetadataCodec.encodeRequest());
            out.flush();

            int len = in.readInt();
            // Rejects negative lengths and any length where 4 + len would overflow the array size
            // below.
            if (len < 0 || len > Integer.MAX_VALUE - 4) {
                throw new IOException("invalid response frame length " + len);
            }
            byte[] body = in.readNBytes(len);
            if (body.length != len) {
                throw new EOFException("response frame truncated");
            }
            // The length prefix is rebuilt so frame offsets count from the start of the wire
            // frame: the opcode is at byte 9 and an error code at bytes 10-11.
            byte[] full = new byte[4 + len];
            full[0] = (byte) (len >>> 24);
            full[1] = (byte) (len >>> 16);
            full[2] = (byte) (len >>> 8);
            full[3] = (byte) len;
            System.arraycopy(body, 0, full, 4, len);

            byte opcode = full[Frame.OPCODE_OFFSET];
            // Only a metadata response is decoded. An error frame carries a short error code, and
            // any other opcode is rejected before decoding is attempted.
            if (opcode != MetadataCodec.METADATA_RESPONSE) {
                if (opcode == Frame.ERROR) {
                    short code = ByteBuffer.wrap(full).getShort(Frame.BODY_OFFSET);
                    throw new IllegalStateException("native metadata error code " + code);
                }
                throw new IllegalStateException(
                        "unexpected metadata response opcode 0x" + Integer.toHexString(opcode & 0xff));
            }
            MetadataCodec.ClusterView v = MetadataCodec.decodeResponse(full);
            // Epoch, ranges and endpoints pass through from the decoded view unchanged.
            return new ClusterMetadata(v.epoch(), v.ranges(), v.endpoints());
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "native metadata fetch from " + host + ":" + port + " failed", e);
        }
    }

    /** No persistent connection to release: fetch() opens and closes one per call. */
    @Override
    public void close() {}
}
