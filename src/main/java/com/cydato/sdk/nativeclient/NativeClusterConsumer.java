package com.cydato.sdk.nativeclient;

import com.cydato.core.partition.HashSlot;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.Frame;
import com.cydato.core.protocol.NativeTls;
import com.cydato.sdk.StreamFlowRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;

/**
 * Cluster-aware consumer for the native topic data plane. There is no
 * cross-node consumer-group coordination: the caller assigns itself all
 * partitions of a topic, and this client resolves each partition's owning
 * node from the slot ranges and fetches from it directly.
 *
 * <p>Routing metadata comes from a {@link NativeMetadataProvider}. The wire is
 * the shared {@link FetchCodec} frame over a plain or TLS socket, paged by an
 * advancing offset cursor, with each connection authenticated via
 * {@link NativeAuth}.
 */
public final class NativeClusterConsumer implements AutoCloseable {

    private final ClusterMetadata routing;
    private final int maxRecordsPerFetch;
    private final String authToken;
    private final SSLSocketFactory tlsFactory;

    /** Assignments: {@code [partition, 0]} — one row per assigned partition. */
    private final List<int[]> partitions = new ArrayList<>();
    /** partition → owning native endpoint. */
    private final Map<Integer, String> partitionEndpoint = new HashMap<>();
    /** Topic this consumer is bound to. */
    private String topic;
    /** Next offset to request, per partition. */
    private final Map<Integer, Long> cursors = new ConcurrentHashMap<>();
    /**
     * One dedicated connection per assigned partition, pinned to its owning
     * node, so partitions are fetched in parallel on separate sockets.
     */
    private final Map<Integer, Conn> partitionConn = new ConcurrentHashMap<>();
    /** Pool used to drive each poll concurrently across partitions. */
    private final ExecutorService pollPool = Executors.newVirtualThreadPerTaskExecutor();

    public NativeClusterConsumer(NativeMetadataProvider metadata, int maxRecordsPerFetch, String authToken) {
        this(metadata, maxRecordsPerFetch, authToken, null);
    }

    /**
     * @param tlsFactory nullable — when non-null every owner connection is
     *                   established over TLS using this factory.
     */
    public NativeClusterConsumer(NativeMetadataProvider metadata, int maxRecordsPerFetch,
                                  String authToken, SSLSocketFactory tlsFactory) {
        // Zero or negative values fall back to 1000 records per fetch.
        this.maxRecordsPerFetch = maxRecordsPerFetch <= 0 ? 1000 : maxRecordsPerFetch;
        this.authToken = authToken;
        this.tlsFactory = tlsFactory;
        // Routing is read once here. The routing field is final, and no method in this class
        // fetches it again.
        this.routing = metadata.fetch();
    }

    /**
     * Statically assign ALL of a topic's partitions. Per-partition ownership is
     * {@code ((reverse(partition) >>> 18) ^ slotFor(topic)) → ownerNode}.
     */
    public void assignAll(String topic, int partitionCount) {
        // Must be set before slotForPartition, which hashes this topic.
        this.topic = topic;
        for (int p = 0; p < partitionCount; p++) {
            int slot = slotForPartition(p);
            String owner = ownerOf(slot);
            String ep = owner != null ? routing.nodeEndpoints().get(owner) : null;
            // No owning endpoint: fall back to the first known endpoint.
            if (ep == null && !routing.nodeEndpoints().isEmpty()) {
                // "First" follows the map's iteration order, which depends on the provider's map
                // implementation.
                ep = routing.nodeEndpoints().values().iterator().next();
            }
            // With no endpoints known at all, the partition is left out of every structure and is
            // never polled or drained.
            if (ep != null) {
                partitionEndpoint.put(p, ep);
                partitions.add(new int[]{p, 0});
                cursors.put(p, 0L);
                // Connects and authenticates immediately. A failure throws out of assignAll, and
                // partitions earlier in the loop stay assigned and connected.
                partitionConn.put(p, new Conn(ep));
            }
        }
    }

    private String ownerOf(int slot) {
        for (SlotRange r : routing.slotRanges()) {
            // Ranges are inclusive at both ends. The first matching range wins.
            if (slot >= r.startSlot() && slot <= r.endSlot()) return r.owner();
        }
        return null;
    }

    private int slotForPartition(int partition) {
        // Gives a 14-bit value in 0..16383. For example, partition 1 gives 0x80000000 >>> 18 =
        // 8192, partition 2 gives 4096, and partition 0 gives 0, so partition 0 lands on the
        // topic's own slot.
        return Integer.reverse(partition) >>> 18 ^ HashSlot.slotForKey(topic);
    }

    /**
     * Fetches one pass (a batch per assigned partition) concurrently and returns
     * the merged records. Each partition has its own dedicated connection so
     * partition polls run in parallel on separate sockets. Cursors advance to
     * {@code nextOffset} per partition. Safe to call in a loop.
     */
    public List<StreamFlowRecord> poll() {
        List<Future<List<StreamFlowRecord>>> futures = new ArrayList<>(partitions.size());
        for (int[] pc : partitions) {
            int p = pc[0];
            futures.add(pollPool.submit(() -> {
                // The cursors map is concurrent because pool threads write it while other tasks
                // read it.
                long off = cursors.getOrDefault(p, 0L);
                Conn c = partitionConn.get(p);
                if (c == null) return List.of();
                FetchCodec.FetchResponse resp;
                try {
                    resp = c.fetch(topic, p, off);
                } catch (UncheckedIOException e) {
                    reconnect(p, c);
                    throw e;
                }
                // An empty batch leaves the cursor unchanged, so the next poll requests the same
                // offset again.
                if (resp.records().isEmpty()) return List.of();
                List<StreamFlowRecord> recs = new ArrayList<>(resp.records().size());
                for (FetchCodec.FetchedRecord r : resp.records()) {
                    recs.add(new StreamFlowRecord(topic, p, r.offset(), r.key(), r.payload(), Map.of(), r.timestamp()));
                }
                // The cursor moves only after a successful fetch. A partition that throws is
                // re-fetched from the same offset on the next poll.
                cursors.put(p, resp.nextOffset());
                return recs;
            }));
        }
        List<StreamFlowRecord> out = new ArrayList<>();
        for (Future<List<StreamFlowRecord>> f : futures) {
            // One partition's failure must not discard the other partitions' records.
            try { out.addAll(f.get()); } catch (Exception e) { /* next round retries */ }
        }
        return out;
    }

    /**
     * Sums next offsets, not deliveries. This equals records consumed only when each partition's
     * offsets run contiguously from 0.
     */
    public long drainedCount() {
        long total = 0;
        for (long cursor : cursors.values()) total += cursor;
        return total;
    }

    /**
     * Drains every assigned partition concurrently and streams records to a
     * sink — no record list is materialized. Each partition pipelines fetch
     * requests back-to-back on its own socket (sending {@code PIPELINE_DEPTH}
     * requests per round before reading any response).
     * Returns the total records delivered to {@code sink}.
     */
    public long drainAll(Consumer<StreamFlowRecord> sink) {
        List<Future<Long>> tasks = new ArrayList<>(partitions.size());
        for (int[] pc : partitions) {
            int p = pc[0];
            tasks.add(pollPool.submit(() -> drainPartitionPipelined(p, sink)));
        }
        long total = 0;
        for (Future<Long> t : tasks) {
            // A failed partition simply contributes nothing to the total.
            try { total += t.get(); } catch (Exception e) { /* a partition failure shows as a gap */ }
        }
        return total;
    }

    /**
     * Header-only counting drain — reads each fetch response's 18-byte header
     * (record count + nextOffset) and discards the body. No payload bytes are
     * parsed and no sink is called per row.
     */
    public long drainAll() {
        List<Future<Long>> tasks = new ArrayList<>(partitions.size());
        for (int[] pc : partitions) {
            int p = pc[0];
            tasks.add(pollPool.submit(() -> drainPartitionCounting(p)));
        }
        long total = 0;
        for (Future<Long> t : tasks) {
            try { total += t.get(); } catch (Exception e) { /* partition failure ⇒ gap */ }
        }
        return total;
    }

    /**
     * Header-only equivalent of {@link #drainPartitionPipelined}: pipelines
     * {@code PIPELINE_DEPTH} fetch requests back-to-back, then reads each
     * response's 18-byte header (count + nextOffset) without parsing entries.
     * Updates expected cursor by {@code nextOffset} from in-order responses.
     */
    private long drainPartitionCounting(int p) {
        Conn c = partitionConn.get(p);
        if (c == null) return 0;
        // Counting always restarts at offset 0, ignoring the cursor left by poll or an earlier
        // drain.
        long expected = 0;
        try {
            // Conn.fetch locks the same monitor, so a concurrent poll cannot interleave its frames
            // with this pipeline on the socket.
            synchronized (c) {
                boolean done = false;
                while (!done) {
                    for (int d = 0; d < PIPELINE_DEPTH; d++) {
                        // With maxRecordsPerFetch 1000 and expected 0, the requests ask for
                        // offsets 0, 1000, ..., 7000.
                        c.writeFetch(topic, p, expected + (long) d * maxRecordsPerFetch, maxRecordsPerFetch);
                    }
                    c.flush();
                    long frontier = expected;
                    boolean advanced = false;
                    for (int d = 0; d < PIPELINE_DEPTH; d++) {
                        long reqOff = expected + (long) d * maxRecordsPerFetch;
                        // Every one of the PIPELINE_DEPTH responses is read, even after a gap, so
                        // the next round's responses line up with its requests.
                        long[] h = c.readFetchHeaderOnly();
                        // h[0] = recordCount, h[1] = nextOffset (from header)
                        if (h[0] > 0 && reqOff == frontier && h[1] > frontier) {
                            // Only a response whose request starts exactly at the frontier extends
                            // it. If offset 0 returns nextOffset 600, the response for 1000 is
                            // ignored and the next round starts at 600.
                            frontier = h[1];
                            advanced = true;
                        }
                    }
                    expected = frontier;
                    // Stops on the first round in which no response extends the frontier.
                    if (!advanced) done = true;
                }
            }
        } catch (Exception e) { reconnect(p, c); /* partition fails ⇒ gap; reconcile on next pass */ }
        // Set even after an exception, to the last frontier reached. The returned value is an
        // offset, not a count.
        cursors.put(p, expected);
        return expected;
    }

    /** Fetch requests pipelined back-to-back before reading any response. */
    private static final int PIPELINE_DEPTH = 8;

    /**
     * Pipelined per-partition drain. Sends {@link #PIPELINE_DEPTH} fetch
     * requests (at consecutive offsets) back-to-back without waiting, then
     * reads the responses in order. Repeats while a round advances the cursor.
     */
    private long drainPartitionPipelined(int p, Consumer<StreamFlowRecord> sink) {
        Conn c = partitionConn.get(p);
        if (c == null) return 0;
        long expected = 0;
        try {
            // Locks the connection for the reason given in drainPartitionCounting.
            synchronized (c) {
                boolean done = false;
                while (!done) {
                    // Pipeline: fire PIPELINE_DEPTH requests at consecutive offsets.
                    for (int d = 0; d < PIPELINE_DEPTH; d++) {
                        c.writeFetch(topic, p, expected + (long) d * maxRecordsPerFetch, maxRecordsPerFetch);
                    }
                    c.flush();
                    // Read responses in order. Only accept records that advance our cursor
                    // without skipping a stored record — ignore out-of-order records.
                    long roundStart = expected;
                    boolean advanced = false;
                    for (int d = 0; d < PIPELINE_DEPTH; d++) {
                        FetchCodec.FetchResponse resp = c.readFetchResponse();
                        // Frames that are not fetch responses still use up one of this round's
                        // response slots.
                        if (resp == null) continue;
                        long reqOff = roundStart + (long) d * maxRecordsPerFetch;
                        for (FetchCodec.FetchedRecord r : resp.records()) {
                            // Overlapping records are dropped. A reply whose request began at or
                            // before expected holds every stored record from there on, so a higher
                            // offset in it steps over a real gap; from a later request it is
                            // re-requested from expected next round.
                            if (r.offset() < expected || reqOff > expected) continue;
                            sink.accept(new StreamFlowRecord(topic, p, r.offset(), r.key(), r.payload(), Map.of(), r.timestamp()));
                            expected = r.offset() + 1;
                            advanced = true;
                        }
                    }
                    if (!advanced) done = true;
                }
            }
        } catch (Exception e) { reconnect(p, c); /* partition fails ⇒ gap; next drain reconciles */ }
        // Same as the counting drain: the cursor holds the last contiguous offset reached, even
        // after a failure.
        cursors.put(p, expected);
        return expected;
    }

    /**
     * Puts a new connection to the same node in place of a partition's failed one, which may be
     * broken or hold unread replies. If the node cannot be reached, the closed connection stays,
     * fails its next fetch and is replaced then.
     */
    private void reconnect(int p, Conn failed) {
        failed.close();
        try {
            partitionConn.replace(p, failed, new Conn(partitionEndpoint.get(p)));
        } catch (UncheckedIOException e) { /* retried on the next failure */ }
    }

    /** Close every per-partition connection and shut down the poll pool. */
    @Override
    public void close() {
        // Pool tasks are interrupted first. Closing the sockets then ends any read still blocked
        // on them.
        pollPool.shutdownNow();
        for (Conn c : partitionConn.values()) c.close();
    }

    // ---------------------------------------------------------------------
    // Internal minimal data-plane connection (fetch-only), one per assigned
    // partition, held until close() or until it fails and is replaced.
    // ---------------------------------------------------------------------
    private final class Conn {
        final Socket socket;
        final BufferedOutputStream out;
        final DataInputStream in;

        Conn(String endpoint) {
            // lastIndexOf keeps any earlier colons in the host part. An endpoint with no ':'
            // throws StringIndexOutOfBoundsException here.
            String host = endpoint.substring(0, endpoint.lastIndexOf(':'));
            int port = Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1));
            try {
                // Sockets are created unconnected so the 5-second connect timeout below applies to
                // TLS as well.
                this.socket = tlsFactory != null ? NativeTls.withHostCheck(tlsFactory.createSocket()) : new Socket();
                socket.connect(new InetSocketAddress(host, port), 5_000);
                // Disables Nagle so small request frames are sent without delay.
                socket.setTcpNoDelay(true);
                // 1 MiB socket + stream buffers for pipelined fetch waves.
                socket.setReceiveBufferSize(1 << 20);
                this.out = new BufferedOutputStream(socket.getOutputStream(), 1 << 20);
                this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 20));
                // Authentication runs on the buffered streams before the connection carries any
                // fetch.
                NativeAuth.authenticate(out, in, authToken);
            } catch (IOException e) {
                throw new UncheckedIOException("native consumer connect to " + endpoint + " failed", e);
            }
        }

        /**
         * Synchronized so a request and its response stay paired when poll and a drain share this
         * socket.
         */
        synchronized FetchCodec.FetchResponse fetch(String topic, int partition, long offset) {
            try {
                writeFetch(topic, partition, offset, maxRecordsPerFetch);
                flush();
                FetchCodec.FetchResponse resp = readFetchResponse();
                // A frame that is not a fetch response becomes an empty batch at the requested
                // offset, so the caller's cursor does not move.
                return resp != null ? resp : new FetchCodec.FetchResponse(offset, List.of());
            } catch (IOException e) {
                throw new UncheckedIOException("native fetch failed", e);
            }
        }

        /** Writes one fetch request frame (write-only — for pipelining). */
        void writeFetch(String topic, int partition, long offset, int maxRecords) throws IOException {
            out.write(FetchCodec.encodeFetch(topic, partition, offset, maxRecords));
        }

        void flush() throws IOException {
            out.flush();
        }

        /**
         * Reads ONLY the 18-byte fetch response header — returns
         * {@code [recordCount, nextOffset]} decoded from the wire fields, and
         * skips the remaining body without parsing it. Frames that are too
         * short or not fetch responses yield {@code [0, -1]}.
         */
        long[] readFetchHeaderOnly() throws IOException {
            // The length excludes its own 4-byte prefix. Header offsets below are counted after
            // that prefix, so header[5] is the byte readFetchResponse reads as full[9].
            int len = in.readInt();
            if (len < 0) {
                throw new IOException("invalid fetch response frame length " + len);
            }
            // Short frames are consumed whole to keep the stream aligned.
            if (len < 18) {
                in.skipNBytes(len);
                return new long[]{0L, -1L};
            }
            byte[] header = new byte[18];
            in.readFully(header);
            // Header layout: [5] opcode, [6..10) recordCount (u32 BE), [10..18) nextOffset (u64 BE).
            byte op = header[5];
            // Widened to long so the u32 count stays unsigned. For example, bytes 00 00 03 E8 give
            // 1000.
            long recordCount = ((long) (header[6] & 0xFF) << 24) | ((long) (header[7] & 0xFF) << 16)
                    | ((long) (header[8] & 0xFF) << 8) | ((long) (header[9] & 0xFF));
            long nextOffset = 0;
            for (int i = 10; i < 18; i++) nextOffset = (nextOffset << 8) | (header[i] & 0xFF);
            // Skip the remaining body (entries) without parsing them.
            in.skipNBytes(len - 18L);
            // FETCH_RESPONSE is the only opcode treated as a fetch response, matching
            // readFetchResponse.
            if (op != FetchCodec.FETCH_RESPONSE) return new long[]{0L, -1L};
            return new long[]{recordCount, nextOffset};
        }

        /** Reads one fetch response frame (read-only — for pipelining). */
        FetchCodec.FetchResponse readFetchResponse() throws IOException {
            int len = in.readInt();
            // Larger lengths would overflow the 4 + len array size below.
            if (len < 0 || len > Integer.MAX_VALUE - 4) {
                throw new IOException("invalid fetch response frame length " + len);
            }
            // Read incrementally so buffer growth follows the bytes actually received.
            byte[] body = in.readNBytes(len);
            if (body.length != len) {
                throw new EOFException("fetch response frame truncated");
            }
            // The 4-byte big-endian length prefix is rebuilt because the decoder is handed the
            // whole frame.
            byte[] full = new byte[4 + len];
            full[0] = (byte) (len >>> 24); full[1] = (byte) (len >>> 16);
            full[2] = (byte) (len >>> 8);  full[3] = (byte) len;
            System.arraycopy(body, 0, full, 4, len);
            // Checked only after the body is read, so the stream stays aligned. Below 6, full[9]
            // would not exist.
            if (len < 6) return null; // too short to be a fetch response
            byte op = full[Frame.OPCODE_OFFSET];
            if (op == FetchCodec.FETCH_RESPONSE) return FetchCodec.decodeFetchResponse(full);
            return null; // not a fetch response
        }

        /**
         * Close failures are ignored, so one bad socket does not stop the rest of close().
         */
        void close() { try { socket.close(); } catch (IOException ignored) {} }
    }
}
