package com.cydato.core.cluster;

import com.cydato.core.partition.SlotRange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the controller's state over TCP. One connection, opened on first use and again after a
 * failure.
 *
 * <p>Wire: the request is the byte {@link #FETCH_METADATA}; the answer is an int64 version, an
 * int32 range count and per range int32 start, int32 end and the owner, then an int32 config count
 * and per entry key and value; strings in {@link DataOutputStream#writeUTF} form.
 */
public final class NetworkControllerTransport implements AutoCloseable {

    public static final byte FETCH_METADATA = 1;

    private final String host;
    private final int port;
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;

    public NetworkControllerTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The controller's current snapshot. */
    public synchronized ControllerState.ControllerSnapshot fetchMetadata() {
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 5_000);
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            }
            out.writeByte(FETCH_METADATA);
            out.flush();
            return readSnapshot(in);
        } catch (IOException e) {
            close();
            throw new UncheckedIOException("controller metadata fetch from " + host + ":" + port + " failed", e);
        }
    }

    /** Writes a snapshot as {@link #fetchMetadata} reads it; the controller's side of the wire. */
    public static void writeSnapshot(DataOutputStream out, ControllerState.ControllerSnapshot snap) throws IOException {
        out.writeLong(snap.version());
        out.writeInt(snap.slotRanges().size());
        for (SlotRange r : snap.slotRanges()) {
            out.writeInt(r.startSlot());
            out.writeInt(r.endSlot());
            out.writeUTF(r.owner());
        }
        out.writeInt(snap.config().size());
        for (Map.Entry<String, String> e : snap.config().entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.flush();
    }

    private static ControllerState.ControllerSnapshot readSnapshot(DataInputStream in) throws IOException {
        long version = in.readLong();
        int nRanges = in.readInt();
        List<SlotRange> ranges = new ArrayList<>(nRanges);
        for (int i = 0; i < nRanges; i++) {
            ranges.add(new SlotRange(in.readInt(), in.readInt(), in.readUTF()));
        }
        int nConfig = in.readInt();
        Map<String, String> config = new HashMap<>();
        for (int i = 0; i < nConfig; i++) {
            config.put(in.readUTF(), in.readUTF());
        }
        return new ControllerState.ControllerSnapshot(version, ranges, config);
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
            socket = null;
        }
    }
}
