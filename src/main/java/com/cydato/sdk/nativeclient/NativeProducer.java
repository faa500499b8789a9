package com.cydato.sdk.nativeclient;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.partition.HashSlot;
import com.cydato.core.protocol.FlatBatchCodec;
import com.cydato.core.protocol.Frame;
import com.cydato.core.protocol.NativeTls;
import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowProducer;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSocketFactory;

/**
 * Producer that speaks StreamFlow's native binary protocol directly to a data node.
 * It connects to a node's native port (plaintext or TLS), packs records into a
 * {@link FlatEventBatch}, and sends it as one {@code PRODUCE} frame via
 * {@link FlatBatchCodec}.
 *
 * <p>Routing: a single-record send uses the key's hash slot as the routing slot;
 * batch sends use routing slot {@code -1}. Each record's partition is the key's
 * slot modulo {@code partitionsHint}.
 *
 * <p>One in-flight produce at a time per producer (a lock serializes request/ack),
 * since the wire is request/response — callers wanting concurrency use multiple
 * producer instances.
 */
public final class NativeProducer implements StreamFlowProducer {

    private final Socket socket;
    private final OutputStream out;
    private final DataInputStream in;
    private final int partitionsHint;
    /**
     * Guards each write-then-read exchange, plus flush and close, so every response frame is read
     * by the thread that sent the matching request.
     */
    private final Object lock = new Object();

    /**
     * @param host node host
     * @param port node native TCP port
     * @param partitionsHint number of partitions in the target topic, used to map a
     *     key's slot to a partition; values below 1 are treated as 1.
     * @param authToken pre-shared cluster token, or {@code null} for no auth
     */
    public NativeProducer(String host, int port, int partitionsHint, String authToken) {
        this(host, port, partitionsHint, authToken, null);
    }

    /** Plaintext-socket convenience (no TLS), for local/dev clusters. */
    public NativeProducer(String host, int port, int partitionsHint) {
        this(host, port, partitionsHint, null);
    }

    /**
     * @param host node host
     * @param port node native TCP port
     * @param partitionsHint partition count hint for slot fan-out
     * @param authToken pre-shared cluster token, or {@code null} for no auth
     * @param tlsFactory the TLS socket factory when the node requires TLS, else
     *     {@code null} for plaintext
     */
    public NativeProducer(
            String host, int port, int partitionsHint, String authToken, SSLSocketFactory tlsFactory) {
        // Clamped so the floorMod calls below never divide by zero. For example, 0 or -3 becomes
        // 1, which sends every key to partition 0.
        this.partitionsHint = Math.max(1, partitionsHint);
        try {
            this.socket = tlsFactory != null ? NativeTls.withHostCheck(tlsFactory.createSocket()) : new Socket();
            socket.connect(new InetSocketAddress(host, port), 5_000);
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(1 << 20);
            socket.setReceiveBufferSize(1 << 20);
            // Buffered streams coalesce a frame's writes into one flush and let
            // several small response frames be read from one OS read.
            this.out = new BufferedOutputStream(socket.getOutputStream(), 1 << 20);
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 20));
            // Authentication must finish before the first PRODUCE frame is written on these
            // streams.
            NativeAuth.authenticate(out, in, authToken);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "failed to connect native producer to " + host + ":" + port, e);
        }
    }

    @Override
    public CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value) {
        return send(topic, key, value, Map.of());
    }

    @Override
    public CompletableFuture<RecordMetadata> send(
            String topic, String key, byte[] value, Map<String, String> headers) {
        // The key's slot is sent as the routing slot. floorMod keeps the partition in
        // 0..partitionsHint-1, so slot 16383 with 8 partitions gives 7.
        int slot = HashSlot.slotForKey(key);
        int partition = Math.floorMod(slot, partitionsHint);
        // Capacity is one record, sized from the payload length plus 64 bytes.
        FlatEventBatch batch = new FlatEventBatch(1, value.length + 64);
        // A null key is stored as hash 0; any other key uses String.hashCode.
        batch.add(System.currentTimeMillis(), key == null ? 0 : key.hashCode(), partition, value);
        // Frame I/O runs on the common ForkJoin pool, and concurrent sends queue on the lock in no
        // fixed order.
        return CompletableFuture.supplyAsync(
                () -> {
                    sendFrameAndAwaitAck(topic, (byte) 1, slot, batch);
                    // The ack carries only a count, so the offset is reported as -1.
                    return new RecordMetadata(topic, partition, -1L);
                });
    }

    @Override
    public CompletableFuture<List<RecordMetadata>> sendBatch(String topic, List<StreamEvent> events) {
        // Bundle all records into one FlatEventBatch → one PRODUCE frame, sent
        // with routingSlot -1.
        int totalPayload = 0;
        // Null payloads count as zero bytes when the batch is sized.
        for (StreamEvent e : events) totalPayload += (e.getPayload() == null ? 0 : e.getPayload().length);
        // Capacity is at least 1 so an empty event list still builds a valid batch.
        FlatEventBatch batch = new FlatEventBatch(Math.max(events.size(), 1), totalPayload + 64);
        for (StreamEvent e : events) {
            int partition =
                    Math.floorMod(HashSlot.slotForKey(e.getKey()), partitionsHint);
            batch.add(
                    e.getTimestampEpochMillis(),
                    e.getKey() == null ? 0 : e.getKey().hashCode(),
                    partition,
                    e.getPayload());
        }
        return CompletableFuture.supplyAsync(
                () -> {
                    long count =
                            sendFrameAndAwaitAck(topic, (byte) 1, -1, batch);
                    // Records in one batch can map to different partitions, so partition and
                    // offset are -1. The list length is the node's acknowledged count, not
                    // events.size().
                    RecordMetadata meta = new RecordMetadata(topic, -1, -1L);
                    return Collections.<RecordMetadata>nCopies((int) count, meta);
                });
    }

    /**
     * Sends one pre-built FlatEventBatch as a single PRODUCE frame (routing slot
     * {@code -1}) and completes with the ack.
     *
     * @param topic target topic
     * @param batch the flat-packed record batch
     * @return the count of records the node acknowledged
     */
    @Override
    public CompletableFuture<Long> send(String topic, FlatEventBatch batch) {
        return CompletableFuture.supplyAsync(
                () -> sendFrameAndAwaitAck(topic, (byte) 1, -1, batch));
    }

    private long sendFrameAndAwaitAck(String topic, byte acks, int routingSlot, FlatEventBatch batch) {
        byte[] frame = FlatBatchCodec.encodeProduce(topic, acks, routingSlot, batch);
        // Encoding happens outside the lock, and only the socket exchange is serialized.
        synchronized (lock) {
            try {
                out.write(frame);
                out.flush();
                // Read one response frame: 4-byte len + body.
                int len = in.readInt();
                // Rejects negative lengths and any length where 4 + len would overflow the array
                // size below.
                if (len < 0 || len > Integer.MAX_VALUE - 4) {
                    throw new IOException("invalid response frame length " + len);
                }
                byte[] body = in.readNBytes(len);
                if (body.length != len) {
                    throw new EOFException("response frame truncated");
                }
                byte[] full = new byte[4 + len];
                full[0] = (byte) (len >>> 24);
                full[1] = (byte) (len >>> 16);
                full[2] = (byte) (len >>> 8);
                full[3] = (byte) len;
                System.arraycopy(body, 0, full, 4, len);

                // The rebuilt frame's opcode must be the produce ack.
                byte opcode = full[Frame.OPCODE_OFFSET];
                if (opcode != FlatBatchCodec.PRODUCE_ACK) {
                    if (opcode == Frame.ERROR) {
                        // Error response: 2-byte error code after the header
                        short code = ByteBuffer.wrap(full).getShort(Frame.BODY_OFFSET);
                        // NOT_OWNER means the node does not own the slot. It is raised as
                        // MovedException, separate from other error codes.
                        if (code == Frame.NOT_OWNER) {
                            throw new MovedException(
                                    "slot moved (not owned by this node)");
                        }
                        throw new IllegalStateException("native produce error code " + code);
                    }
                    throw new IllegalStateException(
                            "unexpected native response opcode 0x" + Integer.toHexString(opcode & 0xFF));
                }
                // Returns the count of records the node acknowledged.
                return FlatBatchCodec.decodeProduceAck(full).count();
            } catch (IOException e) {
                throw new UncheckedIOException("native produce failed", e);
            }
        }
    }

    @Override
    public void flush() {
        // Uses the same lock so a flush cannot land in the middle of another thread's frame write.
        synchronized (lock) {
            try {
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException("flush failed", e);
            }
        }
    }

    @Override
    public void close() {
        // Waits for any in-flight exchange to finish before the socket is closed.
        synchronized (lock) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing a connection that's already gone: nothing to do
            }
        }
    }
}
