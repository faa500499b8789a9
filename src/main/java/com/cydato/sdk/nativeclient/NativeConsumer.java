package com.cydato.sdk.nativeclient;

import com.cydato.core.protocol.ConsumerCodec;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.NativeTls;
import com.cydato.sdk.StreamFlowConsumer;
import com.cydato.sdk.StreamFlowRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/**
 * Consumer speaking StreamFlow's native binary protocol directly to a node.
 * <p>
 * Group consumption uses the node-brokered coordinator: the first {@link #poll}
 * after {@link #subscribe} JOINs the group and the coordinator hands back an
 * assignment on SYNC. Positions start from the committed offsets.
 * <p>
 * <b>Liveness:</b> every {@link #poll} heartbeats the coordinator and rejoins if
 * the heartbeat reports an error, so rebalances are adopted.
 * <p>
 * <b>Initial positions:</b> come from {@code OFFSET_FETCH}, with a
 * {@code LIST_OFFSETS EARLIEST} fallback. Control frames use a minimal
 * request/response ({@link #request}); data pull uses binary FETCH.
 */
public final class NativeConsumer implements StreamFlowConsumer {

    /**
     * Upper bound on records requested per partition per FETCH, so one poll can return up to this
     * times the number of assigned partitions; for example, 4 partitions give up to 2,000 records.
     */
    private static final int DEFAULT_MAX_RECORDS_PER_POLL = 500;
    private static final int SESSION_TIMEOUT_MS = 30_000;

    private final Socket socket;
    private final OutputStream out;
    private final DataInputStream in;
    private final String groupId;
    private final String clientId;

    /**
     * Insertion-ordered and de-duplicated. Topics are only ever added, and the JOIN request lists
     * them in subscription order.
     */
    private final Set<String> subscribedTopics = new LinkedHashSet<>();
    private final Map<TopicPartition, Long> positions = new HashMap<>();
    private List<ConsumerCodec.Assignment> assignment = List.of();
    /**
     * -1 and an empty member id mean "never joined". The first JOIN goes out with the empty id,
     * and the id the coordinator returns is kept from then on.
     */
    private int generationId = -1;
    private String memberId = "";
    /** True when the group must be (re)joined before the next fetch. */
    private boolean needsRejoin = true;

    /**
     * @param host node host
     * @param port node TCP port
     * @param authToken pre-shared cluster token, or {@code null} for no auth
     * @param groupId consumer group id (a fresh one is generated when blank)
     */
    public NativeConsumer(String host, int port, String groupId, String authToken) {
        this(host, port, groupId, authToken, null);
    }

    /** Plaintext-socket convenience. */
    public NativeConsumer(String host, int port, String groupId) {
        this(host, port, groupId, null);
    }

    /**
     * @param host node host
     * @param port node TCP port
     * @param groupId consumer group id (fresh one generated when blank)
     * @param authToken pre-shared cluster token, or {@code null} when auth is off
     * @param tlsFactory the TLS socket factory when the node requires TLS, else
     *     {@code null}
     */
    public NativeConsumer(
            String host, int port, String groupId, String authToken, SSLSocketFactory tlsFactory) {
        // A blank/absent group id means "standalone consumer": give it a fresh group.
        this.groupId =
                (groupId == null || groupId.isBlank())
                        ? "streamflow-native-" + UUID.randomUUID()
                        : groupId;
        this.clientId = "streamflow-native-client";
        try {
            // The socket is created unconnected so the same 5-second connect timeout applies to
            // both TLS and plaintext.
            this.socket = tlsFactory != null ? NativeTls.withHostCheck(tlsFactory.createSocket()) : new Socket();
            socket.connect(new InetSocketAddress(host, port), 5_000);
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(1 << 20);
            this.out = new BufferedOutputStream(socket.getOutputStream(), 1 << 20);
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 20));
            // Authentication must finish on these streams before any request frame is written to
            // them.
            NativeAuth.authenticate(out, in, authToken);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "failed to connect native consumer to " + host + ":" + port, e);
        }
    }

    @Override
    public void subscribe(String... topics) {
        for (String t : topics) subscribedTopics.add(t);
        // The whole topic list is sent again on the next JOIN, so a rejoin is forced even if the
        // topics were already known.
        needsRejoin = true; // join happens lazily on the next poll
    }

    @Override
    public List<StreamFlowRecord> poll(Duration timeout) {
        if (subscribedTopics.isEmpty()) return List.of();
        // This must run before heartbeat(). Heartbeat is skipped while memberId is empty, so the
        // first poll joins here.
        ensureJoined(); // first poll, or after a failed heartbeat
        heartbeat(); // keep membership alive; flip needsRejoin on a heartbeat error
        if (needsRejoin) ensureJoined(); // adopt a rebalanced assignment before fetching
        List<StreamFlowRecord> result = new ArrayList<>();
        for (ConsumerCodec.Assignment a : assignment) {
            TopicPartition tp = new TopicPartition(a.topic(), a.partition());
            // Every assigned partition gets a position on join, so the 0 default only covers a key
            // missing from the map.
            long pos = positions.getOrDefault(tp, 0L);
            FetchCodec.FetchResponse resp = fetch(a.topic(), a.partition(), pos);
            // An empty fetch leaves the position unchanged, so the same offset is asked for again
            // on the next poll.
            if (resp.records().isEmpty()) continue;
            for (FetchCodec.FetchedRecord r : resp.records()) {
                result.add(
                        new StreamFlowRecord(
                                a.topic(), a.partition(), r.offset(), r.key(), r.payload(), Map.of(), r.timestamp()));
            }
            // The position becomes the node's next offset, and commitSync commits exactly this
            // value.
            positions.put(tp, resp.nextOffset());
        }
        return result;
    }

    @Override
    public void seek(String topic, int partition, long offset) {
        // This applies to the next fetch, but any rejoin clears all positions and reloads
        // committed offsets, which drops the seek.
        positions.put(new TopicPartition(topic, partition), offset);
    }

    /** @return the partitions currently assigned for a topic in this generation. */
    public List<Integer> assignedPartitions(String topic) {
        List<Integer> ps = new ArrayList<>();
        for (ConsumerCodec.Assignment a : assignment) if (a.topic().equals(topic)) ps.add(a.partition());
        return ps;
    }

    @Override
    public void commitSync() {
        // Without a join there is no generation or member id to commit under.
        if (memberId.isEmpty()) return; // not joined yet
        // Sends one OFFSET_COMMIT per assigned partition, carrying the next offset to read under
        // the current generation.
        for (ConsumerCodec.Assignment a : assignment) {
            long pos = positions.getOrDefault(new TopicPartition(a.topic(), a.partition()), 0L);
            byte[] resp =
                    request(
                            ConsumerCodec.encodeOffsetCommit(
                                    groupId, generationId, memberId, a.topic(), a.partition(), pos));
            short err = ConsumerCodec.decodeErrorResp(resp, ConsumerCodec.OFFSET_COMMIT_RESPONSE);
            if (err != 0) throw new IllegalStateException("native offset commit error code " + err);
        }
    }

    @Override
    public long latestOffset(String topic, int partition) {
        // -1 selects LATEST here; earliestOffset passes -2 for EARLIEST.
        return listOffset(topic, partition, -1L);
    }

    @Override
    public long earliestOffset(String topic, int partition) {
        return listOffset(topic, partition, -2L);
    }

    @Override
    public void close() {
        try {
            // Leave only after a join. A failed leave is swallowed so the socket is still closed.
            if (!memberId.isEmpty()) {
                request(ConsumerCodec.encodeLeaveGroup(groupId, memberId));
            }
        } catch (RuntimeException ignored) {
            // best-effort leave
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- internals

    private void ensureJoined() {
        // No-op unless subscribe or a failed heartbeat flagged a rejoin. JOIN must come before
        // SYNC, because SYNC is sent with the generation and member id that JOIN returned.
        if (!needsRejoin) return;
        ConsumerCodec.JoinGroupResp join =
                ConsumerCodec.decodeJoinGroupResp(
                        request(
                                ConsumerCodec.encodeJoinGroup(
                                        groupId,
                                        memberId,
                                        clientId,
                                        SESSION_TIMEOUT_MS,
                                        new ArrayList<>(subscribedTopics))));
        this.generationId = join.generationId();
        this.memberId = join.memberId();
        ConsumerCodec.SyncGroupResp sync =
                ConsumerCodec.decodeSyncGroupResp(
                        request(ConsumerCodec.encodeSyncGroup(groupId, generationId, memberId)));
        this.assignment = sync.assignments();
        // Positions from the previous generation are dropped, seeks included, so each newly
        // assigned partition starts from its committed offset.
        this.positions.clear();
        for (ConsumerCodec.Assignment a : assignment) {
            // A negative result is treated as "nothing committed".
            long committed = offsetFetch(a.topic(), a.partition());
            // Fall back to the earliest retained offset when nothing is committed.
            long pos = committed >= 0 ? committed : listOffset(a.topic(), a.partition(), -2L);
            positions.put(new TopicPartition(a.topic(), a.partition()), pos);
        }
        // The flag is cleared only after every position is loaded. If anything above throws, the
        // flag stays set and the next poll repeats the whole join.
        needsRejoin = false;
    }

    /** Heartbeats the coordinator; flags a rejoin on any non-zero error code. */
    private void heartbeat() {
        // Before the first join there is no member to heartbeat for.
        if (memberId.isEmpty()) return;
        short err =
                ConsumerCodec.decodeErrorResp(
                        request(ConsumerCodec.encodeHeartbeat(groupId, generationId, memberId)),
                        ConsumerCodec.HEARTBEAT_RESPONSE);
        if (err != 0) needsRejoin = true;
    }

    private long offsetFetch(String topic, int partition) {
        return ConsumerCodec.decodeOffsetFetchResp(
                        request(ConsumerCodec.encodeOffsetFetch(groupId, topic, partition)))
                .offset();
    }

    /** Resolves EARLIEST/LATEST to a logical offset via LIST_OFFSETS. */
    private long listOffset(String topic, int partition, long timestamp) {
        return ConsumerCodec.decodeListOffsetsResp(
                        request(ConsumerCodec.encodeListOffsets(topic, partition, timestamp)))
                .offset();
    }

    /** Binary-codec FETCH pull. */
    private FetchCodec.FetchResponse fetch(String topic, int partition, long offset) {
        return FetchCodec.decodeFetchResponse(
                request(FetchCodec.encodeFetch(topic, partition, offset, DEFAULT_MAX_RECORDS_PER_POLL)));
    }

    /** Sends one request frame and reads one response frame (control + fetch path). */
    private byte[] request(byte[] frame) {
        try {
            out.write(frame);
            out.flush();
            int len = in.readInt();
            // Rejects negative lengths and any length where 4 + len would overflow the int array
            // size below.
            if (len < 0 || len > Integer.MAX_VALUE - 4) {
                throw new IOException("invalid response frame length " + len);
            }
            byte[] body = in.readNBytes(len);
            if (body.length != len) {
                throw new EOFException("response frame truncated");
            }
            // The response is passed on with its 4-byte big-endian length prefix restored, so
            // decoder offsets count from the start of the wire frame. For example, len 300 (0x12C)
            // gives the bytes 00 00 01 2C.
            byte[] full = new byte[4 + len];
            full[0] = (byte) (len >>> 24);
            full[1] = (byte) (len >>> 16);
            full[2] = (byte) (len >>> 8);
            full[3] = (byte) len;
            System.arraycopy(body, 0, full, 4, len);
            return full;
        } catch (IOException e) {
            // All I/O failures reach callers unchecked, and the stream position after a failure is
            // not recovered.
            throw new UncheckedIOException("native consumer request failed", e);
        }
    }

    /** A (topic, partition) key for positions and assignments. */
    private record TopicPartition(String topic, int partition) {}
}
