package com.cydato.sdk.nativeclient;

import com.cydato.core.partition.HashSlot;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.protocol.ConsumerCodec;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.Frame;
import com.cydato.core.protocol.NativeTls;
import com.cydato.sdk.StreamFlowRecord;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native binary-protocol consumer-group client. Routes over the owning node,
 * runs the consumer-group lifecycle (join → sync → heartbeat → commit) on the
 * group's owner, and polls each assigned partition from ITS owning node.
 */
public final class NativeClusterGroupConsumer implements AutoCloseable {

    /**
     * Sent with every JoinGroup. Heartbeats are sent only from ensureAssigned, poll and
     * drainAssigned, so the gap between those calls decides how often the coordinator hears from
     * this member.
     */
    private static final int SESSION_TIMEOUT_MS = 30_000;
    /** Cross-partition fetch pipeline depth (outstanding frames per connection). */
    private static final int PIPELINE_DEPTH = 8;

    /**
     * Routing is read once at construction and nothing here refreshes it, so the coordinator and
     * partition owners stay fixed for this instance's life.
     */
    private final ClusterMetadata routing;
    private final String groupId;
    private final String clientId;
    private final String authToken;
    private final javax.net.ssl.SSLSocketFactory tlsFactory;
    private final int maxRecordsPerFetch;
    private final Conn control; // group coordinator (owner of the group's slot)
    /**
     * Keyed by partition, not by node. Two partitions on the same node still get separate
     * connections, so their pipelined drains never share a socket.
     */
    private final Map<TopicPartition, Conn> dataConns = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered and de-duplicated, so repeated subscribe calls send the same topic list in
     * the same order on every join.
     */
    private final Set<String> subscribedTopics = new LinkedHashSet<>(); // stable join key
    private final Map<TopicPartition, Long> positions = new ConcurrentHashMap<>();

    private List<ConsumerCodec.Assignment> assignment = List.of();
    /**
     * -1 and an empty memberId mean not yet joined. Heartbeat, commitSync and close skip group
     * calls until a join has succeeded.
     */
    private int generationId = -1;
    private String memberId = "";
    private boolean needsRejoin = true;

    public NativeClusterGroupConsumer(NativeMetadataProvider metadata, String groupId,
                                      int maxRecordsPerFetch, String authToken) {
        this(metadata, groupId, maxRecordsPerFetch, authToken, null);
    }

    public NativeClusterGroupConsumer(NativeMetadataProvider metadata, String groupId,
                                      int maxRecordsPerFetch, String authToken,
                                      javax.net.ssl.SSLSocketFactory tlsFactory) {
        this.routing = metadata.fetch();
        // A null or blank id gets a random group name, so such instances never share a group or
        // its committed offsets.
        this.groupId = groupId != null && !groupId.isBlank()
                ? groupId : "streamflow-native-" + UUID.randomUUID();
        this.clientId = "streamflow-native-group-client";
        this.authToken = authToken;
        this.tlsFactory = tlsFactory;
        // Zero or negative means the default of 1,000 records per fetch request.
        this.maxRecordsPerFetch = maxRecordsPerFetch <= 0 ? 1_000 : maxRecordsPerFetch;

        // The owner of the group's slot is the group coordinator — all group
        // ops route there over the binary wire.
        String coordEp = ownerEndpoint(HashSlot.slotForKey(this.groupId));
        // If no slot range covers the group's slot, fall back to whichever endpoint the map yields
        // first.
        if (coordEp == null && !routing.nodeEndpoints().isEmpty()) {
            coordEp = routing.nodeEndpoints().values().iterator().next();
        }
        if (coordEp == null) {
            throw new IllegalStateException("no broker endpoints in cluster metadata");
        }
        // Connects and authenticates immediately. Construction fails with an unchecked IO
        // exception if the coordinator is unreachable.
        this.control = new Conn(coordEp);
    }

    /** Queue a topic subscription (lazy — joined on the next poll). */
    public void subscribe(String... topics) {
        for (String t : topics) {
            subscribedTopics.add(t);
        }
        // Set even when every topic was already subscribed, which forces one full re-join on the
        // next call.
        needsRejoin = true;
    }

    /** The partitions currently assigned to this member. */
    public List<int[]> assignedPartitions() {
        List<int[]> out = new ArrayList<>(assignment.size());
        for (ConsumerCodec.Assignment a : assignment) {
            // Each array holds only the partition number; the topic is not included.
            out.add(new int[]{a.partition()});
        }
        return out;
    }

    /**
     * Join (if needed) and heartbeat, but do NOT read data. Returns the
     * assigned partitions.
     */
    public List<int[]> ensureAssigned() {
        if (subscribedTopics.isEmpty()) {
            return List.of();
        }
        ensureJoined();
        heartbeat();
        // A failed heartbeat sets needsRejoin. Re-joining here lets this call work from a fresh
        // assignment instead of waiting for the next call.
        if (needsRejoin) {
            ensureJoined();
        }
        return assignedPartitions();
    }

    /**
     * Poll: ensure joined (JoinGroup+SyncGroup if needed), heartbeat, then
     * fetch from each assigned partition at the member's position against that
     * partition's owner.
     */
    public List<StreamFlowRecord> poll() {
        if (subscribedTopics.isEmpty()) {
            return List.of();
        }
        ensureJoined();
        heartbeat();
        if (needsRejoin) {
            ensureJoined();
        }
        List<StreamFlowRecord> result = new ArrayList<>();
        for (ConsumerCodec.Assignment a : assignment) {
            TopicPartition tp = new TopicPartition(a.topic(), a.partition());
            // Partitions with no seeded position start at offset 0.
            long pos = positions.getOrDefault(tp, 0L);
            Conn c = dataConn(tp);
            FetchCodec.FetchResponse resp = c.fetch(a.topic(), a.partition(), pos);
            if (resp.records().isEmpty()) {
                continue;
            }
            for (FetchCodec.FetchedRecord r : resp.records()) {
                result.add(new StreamFlowRecord(a.topic(), a.partition(), r.offset(),
                        r.key(), r.payload(), Map.of(), r.timestamp()));
            }
            // Advance to the broker's nextOffset rather than last offset + 1, so the broker
            // decides where the next fetch starts. An empty reply above leaves the position
            // unchanged.
            positions.put(tp, resp.nextOffset());
        }
        return result;
    }

    /**
     * Drain every assigned partition through the cross-partition pipeline.
     * Joins + heartbeats first, then runs the per-partition pipelined drain
     * concurrently (each partition has its own owning-node connection).
     * Returns the total records delivered.
     */
    public long drainAssigned(java.util.function.Consumer<StreamFlowRecord> sink) {
        if (subscribedTopics.isEmpty()) {
            return 0;
        }
        ensureJoined();
        heartbeat();
        if (needsRejoin) {
            ensureJoined();
        }
        // Closing the executor waits for every submitted task, so no drain is still calling the
        // sink after this method returns.
        try (var pool = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()) {
            List<java.util.concurrent.Future<Long>> tasks = new ArrayList<>(assignment.size());
            for (ConsumerCodec.Assignment a : assignment) {
                TopicPartition tp = new TopicPartition(a.topic(), a.partition());
                // Each partition drains on its own virtual thread, so the sink may be called
                // concurrently and must tolerate that.
                tasks.add(pool.submit(() -> drainPartitionPipelined(tp, sink)));
            }
            long total = 0;
            for (java.util.concurrent.Future<Long> t : tasks) {
                try {
                    // A task that fails adds nothing to the total. drainPartitionPipelined stores
                    // its position before returning.
                    total += t.get();
                } catch (Exception ignored) {
                }
            }
            return total;
        }
    }

    /** Commit the current position for every assigned partition to the coordinator. */
    public void commitSync() {
        // Nothing to commit before the first successful join.
        if (memberId.isEmpty()) {
            return;
        }
        for (ConsumerCodec.Assignment a : assignment) {
            // Commits the next offset to read, one request per partition; an unseeded partition
            // commits 0.
            long pos = positions.getOrDefault(new TopicPartition(a.topic(), a.partition()), 0L);
            byte[] r = control.request(ConsumerCodec.encodeOffsetCommit(
                    groupId, generationId, memberId, a.topic(), a.partition(), pos));
            short err = ConsumerCodec.decodeErrorResp(r, ConsumerCodec.OFFSET_COMMIT_RESPONSE);
            if (err != 0) {
                throw new IllegalStateException("native offset commit error code " + err);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Leave only if joined. The finally block closes every connection whether or not the
            // leave request succeeds.
            if (!memberId.isEmpty()) {
                control.request(ConsumerCodec.encodeLeaveGroup(groupId, memberId));
            }
        } catch (RuntimeException ignored) {
            // best-effort on shutdown
        } finally {
            control.close();
            for (Conn c : dataConns.values()) {
                c.close();
            }
        }
    }

    private void ensureJoined() {
        if (!needsRejoin) {
            return;
        }
        // memberId is empty on the first join and the coordinator-issued id afterwards, so a
        // re-join presents the id the coordinator gave out.
        byte[] jr = control.request(ConsumerCodec.encodeJoinGroup(
                groupId, memberId, clientId, SESSION_TIMEOUT_MS, new ArrayList<>(subscribedTopics)));
        ConsumerCodec.JoinGroupResp join = ConsumerCodec.decodeJoinGroupResp(jr);
        generationId = join.generationId();
        memberId = join.memberId();

        // SyncGroup must carry the generation and member id the join just returned.
        byte[] sr = control.request(ConsumerCodec.encodeSyncGroup(groupId, generationId, memberId));
        ConsumerCodec.SyncGroupResp sync = ConsumerCodec.decodeSyncGroupResp(sr);
        assignment = sync.assignments();

        // Seed each assigned partition's position: committed offset, else the
        // partition owner's earliest offset. Rebuild so partitions no longer
        // assigned drop out.
        positions.clear();
        for (ConsumerCodec.Assignment a : assignment) {
            TopicPartition tp = new TopicPartition(a.topic(), a.partition());
            // A negative committed offset means none is stored. The fallback opens a data
            // connection to the partition's owner, and a negative reply from it is clamped to 0.
            long committed = offsetFetch(a.topic(), a.partition());
            long pos = committed >= 0
                    ? committed
                    : Math.max(0, dataConn(tp).listOffset(a.topic(), a.partition(), -2L));
            positions.put(tp, pos);
        }
        // Cleared only after every position is seeded. If any request above throws, the next call
        // repeats the whole join and sync.
        needsRejoin = false;
    }

    private void heartbeat() {
        if (memberId.isEmpty()) {
            return;
        }
        byte[] r = control.request(ConsumerCodec.encodeHeartbeat(groupId, generationId, memberId));
        short err = ConsumerCodec.decodeErrorResp(r, ConsumerCodec.HEARTBEAT_RESPONSE);
        // Any non-zero error code triggers a re-join, which the callers perform within the same
        // call.
        if (err != 0) {
            needsRejoin = true; // re-join on next poll
        }
    }

    /** Fetch a partition's committed offset for this group (negative if none). */
    private long offsetFetch(String topic, int partition) {
        byte[] r = control.request(ConsumerCodec.encodeOffsetFetch(groupId, topic, partition));
        return ConsumerCodec.decodeOffsetFetchResp(r).offset();
    }

    /**
     * One connection per partition, created lazily. If connecting throws, nothing is cached and
     * the next call tries again.
     */
    private Conn dataConn(TopicPartition tp) {
        return dataConns.computeIfAbsent(tp, k -> {
            // Same fallback as for the coordinator: the first listed endpoint when no range covers
            // the partition's slot.
            String ep = ownerEndpoint(slotForPartition(k.topic(), k.partition()));
            if (ep == null && !routing.nodeEndpoints().isEmpty()) {
                ep = routing.nodeEndpoints().values().iterator().next();
            }
            if (ep == null) {
                throw new IllegalStateException("no broker owns partition " + k.partition());
            }
            return new Conn(ep);
        });
    }

    /**
     * Pipelined drain of one assigned partition: keeps up to
     * {@link #PIPELINE_DEPTH} fetch frames in flight on this partition's owning
     * connection, re-emitting in request order (stale out-of-order responses
     * after a gap-skip are dropped). Advances + stores the position.
     */
    private long drainPartitionPipelined(TopicPartition tp, java.util.function.Consumer<StreamFlowRecord> sink) {
        Conn c = dataConn(tp);
        long expected = positions.getOrDefault(tp, 0L); // tentative, for gap-skip reordering
        long delivered = 0;
        try {
            // Serialize whole drain sessions on this connection.
            synchronized (c) {
                // Holding the Conn monitor also blocks its synchronized request and fetch. No
                // other exchange can interleave with the unsynchronized pipelined writes and reads
                // below.
                boolean done = false;
                while (!done) {
                    // Requests PIPELINE_DEPTH consecutive windows. Example: expected 100 and
                    // maxRecordsPerFetch 1,000 give start offsets 100, 1100, …, 7100, up to 8,000
                    // records per round.
                    for (int d = 0; d < PIPELINE_DEPTH; d++) {
                        c.writeFetch(tp.topic(), tp.partition(),
                                expected + (long) d * maxRecordsPerFetch, maxRecordsPerFetch);
                    }
                    c.flush();
                    long roundStart = expected;
                    boolean advanced = false;
                    // Reads exactly as many responses as were written, including non-fetch frames
                    // returned as null, so no reply is left on the socket for the next round.
                    for (int d = 0; d < PIPELINE_DEPTH; d++) {
                        FetchCodec.FetchResponse resp = c.readFetchResponse();
                        if (resp == null) {
                            continue;
                        }
                        long reqOff = roundStart + (long) d * maxRecordsPerFetch;
                        for (FetchCodec.FetchedRecord r : resp.records()) {
                            // Offsets below expected are emitted already, so records returned by
                            // more than one window are delivered once. A reply whose window began
                            // at or before expected holds every stored record from there on, so a
                            // higher offset in it steps over a real gap; from a later window it is
                            // re-requested next round.
                            if (r.offset() >= expected && reqOff <= expected) {
                                sink.accept(new StreamFlowRecord(tp.topic(), tp.partition(),
                                        r.offset(), r.key(), r.payload(), Map.of(), r.timestamp()));
                                expected = r.offset() + 1;
                                delivered++;
                                advanced = true;
                            }
                        }
                    }
                    // The drain ends on the first round in which no record was delivered.
                    if (!advanced) {
                        done = true; // this batch delivered nothing — caught up
                    }
                }
            }
        } catch (Exception ignored) {
            // transient IO or a failing sink — stop draining and keep the position reached so far.
            // Replies may be left unread on the connection, so it is dropped and the next use of
            // the partition opens a new one.
            dataConns.remove(tp, c);
            c.close();
        }
        // Runs after an exception too, so records already handed to the sink are not fetched again
        // by the next poll or drain.
        positions.put(tp, expected);
        // Number of records delivered by this drain.
        return delivered;
    }

    private int slotForPartition(String topic, int partition) {
        // >>> binds tighter than ^. Reversing and shifting right by 18 moves the partition's low
        // 14 bits into a 14-bit value: partition 0 gives 0, 1 gives 8192, 2 gives 4096. Partitions
        // that differ only above bit 13, such as 0 and 16384, map to the same slot. Must stay
        // identical to NativeClusterProducer.leaderSlotForPartition so fetches reach the node
        // producers write to.
        return Integer.reverse(partition) >>> 18 ^ HashSlot.slotForKey(topic);
    }

    private String ownerEndpoint(int slot) {
        for (SlotRange r : routing.slotRanges()) {
            // Bounds are inclusive and the first matching range wins.
            if (slot >= r.startSlot() && slot <= r.endSlot()) {
                return routing.nodeEndpoints().get(r.owner());
            }
        }
        // Null when no range covers the slot or its owner has no listed endpoint; callers fall
        // back.
        return null;
    }

    private record TopicPartition(String topic, int partition) { }

    /** One authenticated binary connection. Synchronized for round-trip ops. */
    private final class Conn {
        final java.net.Socket socket;
        final java.io.BufferedOutputStream out;
        final java.io.DataInputStream in;

        Conn(String endpoint) {
            // Splits at the last colon, so the host part may itself contain colons. An endpoint
            // without a colon throws StringIndexOutOfBoundsException.
            String h = endpoint.substring(0, endpoint.lastIndexOf(':'));
            int port = Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1));
            try {
                this.socket = (tlsFactory != null)
                        ? NativeTls.withHostCheck(tlsFactory.createSocket()) : new java.net.Socket();
                socket.connect(new java.net.InetSocketAddress(h, port), 5_000);
                // Disables Nagle's algorithm so small request frames go out at once instead of
                // waiting for earlier data to be acknowledged.
                socket.setTcpNoDelay(true);
                socket.setReceiveBufferSize(1 << 20);
                this.out = new java.io.BufferedOutputStream(socket.getOutputStream(), 1 << 20);
                this.in = new java.io.DataInputStream(
                        new java.io.BufferedInputStream(socket.getInputStream(), 1 << 20));
                // Authentication runs before any other frame. If it throws, the Conn is never
                // created.
                NativeAuth.authenticate(out, in, authToken);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(
                        "native group consumer connect to " + endpoint + " failed", e);
            }
        }

        /**
         * Synchronized so concurrent callers cannot interleave one request's write with another's
         * response read.
         */
        synchronized byte[] request(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
                return readFrame();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("native group consumer request failed", e);
            }
        }

        long listOffset(String topic, int partition, long timestamp) {
            byte[] r = request(ConsumerCodec.encodeListOffsets(topic, partition, timestamp));
            return ConsumerCodec.decodeListOffsetsResp(r).offset();
        }

        synchronized FetchCodec.FetchResponse fetch(String topic, int partition, long offset) {
            try {
                writeFetch(topic, partition, offset, maxRecordsPerFetch);
                out.flush();
                FetchCodec.FetchResponse resp = readFetchResponse();
                // A non-fetch reply becomes an empty response at the requested offset, which poll
                // treats as no data.
                return resp != null
                        ? resp : new FetchCodec.FetchResponse(offset, List.of());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("native group fetch failed", e);
            }
        }

        // --- Pipelining helpers: send/receive SEPARATELY so a fetch can keep
        // PIPELINE_DEPTH frames in flight. The caller MUST hold the lock. ---

        void writeFetch(String topic, int partition, long offset, int maxRecords)
                throws java.io.IOException {
            out.write(FetchCodec.encodeFetch(topic, partition, offset, maxRecords));
        }

        void flush() throws java.io.IOException {
            out.flush();
        }

        /** Read one fetch response, or null if the frame wasn't a fetch response. */
        FetchCodec.FetchResponse readFetchResponse() throws java.io.IOException {
            byte[] full = readFrame();
            // Index 9 must exist before it is tested. Any other frame returns null but has still
            // been consumed from the stream.
            if (full.length > Frame.OPCODE_OFFSET
                    && full[Frame.OPCODE_OFFSET] == FetchCodec.FETCH_RESPONSE) {
                return FetchCodec.decodeFetchResponse(full);
            }
            return null; // e.g. a stray error frame — skip
        }

        /** Read one frame (no synchronization — caller owns the lock). */
        private byte[] readFrame() throws java.io.IOException {
            int len = in.readInt();
            // The upper bound keeps 4 + len from overflowing int.
            if (len < 0 || len > Integer.MAX_VALUE - 4) {
                throw new java.io.IOException("invalid frame length " + len);
            }
            int total = 4 + len;
            // Grow the buffer as bytes arrive rather than trusting the header up front.
            byte[] full = new byte[4 + Math.min(len, 1 << 20)];
            // The length prefix is written back big-endian, so the returned array is the whole
            // frame and decoder offsets count from its first byte.
            full[0] = (byte) (len >>> 24);
            full[1] = (byte) (len >>> 16);
            full[2] = (byte) (len >>> 8);
            full[3] = (byte) len;
            int filled = 4;
            while (filled < total) {
                if (filled == full.length) {
                    full = java.util.Arrays.copyOf(full,
                            (int) Math.min(total, (long) full.length * 2));
                }
                // read may return fewer bytes than asked; the loop runs until the whole frame is
                // in.
                int n = in.read(full, filled, full.length - filled);
                if (n < 0) {
                    throw new java.io.EOFException();
                }
                filled += n;
            }
            return full;
        }

        void close() {
            try {
                socket.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }
}
