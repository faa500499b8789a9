package com.cydato.sdk.nativeclient;

import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.partition.HashSlot;
import com.cydato.core.partition.SlotRange;
import com.cydato.sdk.RecordMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native binary-protocol publish client. Owns a {@link SlotRouter} over the
 * cluster slot map and dispatches each record to the single node that owns its
 * key's slot, using {@link NativeProducer} connections.
 *
 * <p>It hashes keys client-side and owns the topic's partition count. Each
 * batch is built posting-major ({@link FlatEventBatch}).
 *
 * <p>Routing is epoch-cached; with a {@link MetadataProvider}, a
 * {@link MovedException} or connection failure triggers a refresh of the map,
 * then a retry on the corrected owner.
 *
 * <p>The slot map swaps under lock in {@link #refresh}.
 */
public final class NativeClusterProducer implements AutoCloseable {

    /**
     * Replaced wholesale under refresh's lock. Readers take whichever router is current without
     * locking.
     */
    private volatile SlotRouter router;
    /**
     * Used as the modulus for partitioning in sendBatch, so it must be positive there.
     */
    private final int partitionsHint;
    private final String authToken;

    private final MetadataProvider metadataProvider;
    /**
     * MIN_VALUE, together with the router null check, makes the first refresh always build a
     * router.
     */
    private volatile long epoch = Long.MIN_VALUE;

    private final ConcurrentHashMap<String, NativeProducer> producers = new ConcurrentHashMap<>();

    /** Bootstrap from an explicit slot map. */
    public NativeClusterProducer(List<SlotRange> ranges, Map<String, String> nodeEndpoints,
                                 int partitionsHint, String authToken) {
        // No provider in this mode: refresh does nothing and send never retries.
        this.router = new SlotRouter(ranges, nodeEndpoints);
        this.partitionsHint = partitionsHint;
        this.authToken = authToken;
        this.metadataProvider = null;
    }

    /**
     * Bootstrap from a MetadataProvider and stay current via MOVED-driven
     * refresh. The provider is owned and closed by this client.
     */
    public NativeClusterProducer(MetadataProvider metadataProvider, int partitionsHint, String authToken) {
        this.metadataProvider = metadataProvider;
        this.partitionsHint = partitionsHint;
        this.authToken = authToken;
        refresh();
        if (router == null) {
            throw new IllegalStateException(
                    "metadata provider returned no slot ownership");
        }
    }

    /** Force a metadata refresh — call when membership changes (e.g. on MOVED). */
    public synchronized void refresh() {
        if (metadataProvider == null) {
            return;
        }
        ClusterMetadata md = metadataProvider.fetch();
        // The same epoch keeps the current router, so a changed map reported under an unchanged
        // epoch is not picked up.
        if (md.epoch() != epoch || router == null) {
            router = new SlotRouter(md.slotRanges(), md.nodeEndpoints());
            epoch = md.epoch();
        }
    }

    public long epoch() {
        return epoch;
    }

    /**
     * Send one record: route by key, send to the owning node. For
     * metadata-bootstrapped clients, one retry on {@link MovedException} or on
     * a connection failure after refreshing the routing table.
     */
    public java.util.concurrent.CompletableFuture<RecordMetadata> send(
            String topic, String key, byte[] value) {
        try {
            // Waits for the result and returns an already completed future, so failures arrive as
            // a thrown CompletionException rather than a failed future. An IllegalStateException
            // from routeAndSend is not caught and gets no retry.
            return java.util.concurrent.CompletableFuture.completedFuture(
                    routeAndSend(topic, key, value).join());
        } catch (java.util.concurrent.CompletionException ce) {
            Throwable cause = ce.getCause();
            boolean moved = cause instanceof MovedException;
            // join wraps failures, so the IO types are checked on the cause.
            boolean connFailed = cause instanceof java.io.UncheckedIOException
                    || cause instanceof java.io.IOException;
            if ((moved || connFailed) && metadataProvider != null) {
                if (connFailed) {
                    // Looked up before refresh so the connection dropped is the one that just
                    // failed.
                    invalidateProducer(router.ownerEndpoint(key));
                }
                refresh();
                // One retry only; a second failure propagates.
                return java.util.concurrent.CompletableFuture.completedFuture(
                        routeAndSend(topic, key, value).join());
            }
            throw ce;
        }
    }

    private java.util.concurrent.CompletableFuture<RecordMetadata> routeAndSend(
            String topic, String key, byte[] value) {
        String endpoint = router.ownerEndpoint(key);
        if (endpoint == null) {
            throw new IllegalStateException("no node owns slot " + router.slotFor(key)
                    + " for key '" + key + "' — refresh cluster metadata");
        }
        return producerFor(endpoint).send(topic, key, value);
    }

    /** Which node endpoint owns this key. Diagnostic. */
    public String routeOf(String key) {
        return router.ownerEndpoint(key);
    }

    /**
     * The cross-node leader slot for a partition, so a batch sent by this
     * client lands on the node that leads the partition.
     */
    private static int leaderSlotForPartition(String topic, int partition) {
        // Must stay identical to NativeClusterGroupConsumer.slotForPartition so batches land on
        // the node consumers fetch from.
        return Integer.reverse(partition) >>> 18 ^ HashSlot.slotForKey(topic);
    }

    /**
     * Cross-node posting-major batch. For each record: partition = slot(key)
     * mod partitionsHint. Records are grouped by their partition LEADER's node
     * (via {@link #leaderSlotForPartition}) into one {@link FlatEventBatch}
     * per destination; each batch is sent to the right node, and the sends of
     * all destination batches are dispatched before any response is awaited.
     * Returns the total appended across nodes.
     */
    public long sendBatch(String topic, List<String> keys, List<byte[]> values) {
        if (keys.size() != values.size()) {
            throw new IllegalArgumentException(
                    "keys/values size mismatch: " + keys.size() + " vs " + values.size());
        }
        int n = keys.size();
        if (n == 0) {
            return 0L;
        }
        // Group record indices by the owning node of the partition's leader slot.
        int[] partitionOf = new int[n];
        // Insertion order: batches are dispatched in the order their destination was first seen.
        Map<String, List<Integer>> byEndpoint = new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            // floorMod keeps the partition in [0, partitionsHint) even for a negative slot, and a
            // hint of 0 throws ArithmeticException. Example: slot 5000 with 12 partitions gives
            // 5000 - 4992 = partition 8.
            int partition = Math.floorMod(HashSlot.slotForKey(keys.get(i)), partitionsHint);
            partitionOf[i] = partition;
            int leaderSlot = leaderSlotForPartition(topic, partition);
            String endpoint = router.endpointForSlot(leaderSlot);
            // Each record whose leader slot has no owner triggers a refresh. refresh only rebuilds
            // the router when the epoch has changed.
            if (endpoint == null && metadataProvider != null) {
                refresh();
                endpoint = router.endpointForSlot(leaderSlot);
            }
            if (endpoint == null) {
                throw new IllegalStateException("no broker owns leader slot " + leaderSlot
                        + " for partition " + partition + " of topic '" + topic + "' — refresh metadata");
            }
            byEndpoint.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(i);
        }
        // Build + dispatch one batch per node (async, all before any wait).
        List<java.util.concurrent.CompletableFuture<Long>> inflight = new ArrayList<>(byEndpoint.size());
        for (Map.Entry<String, List<Integer>> e : byEndpoint.entrySet()) {
            List<Integer> idxs = e.getValue();
            int payloadCap = 0;
            for (int i : idxs) {
                payloadCap += values.get(i).length;
            }
            // The max with 1 keeps the capacity positive when every value is empty.
            FlatEventBatch batch = new FlatEventBatch(idxs.size(), Math.max(payloadCap, 1));
            // One timestamp for the whole destination batch.
            long now = System.currentTimeMillis();
            for (int i : idxs) {
                String key = keys.get(i);
                // A null key hashes to 0.
                int keyHash = key == null ? 0 : key.hashCode();
                batch.add(now, keyHash, partitionOf[i], values.get(i));
            }
            inflight.add(producerFor(e.getKey()).send(topic, batch));
        }
        long total = 0L;
        for (java.util.concurrent.CompletableFuture<Long> f : inflight) {
            // The first failed batch throws here. Batches for other nodes may already be appended,
            // and this path neither refreshes nor retries.
            total += f.join(); // only the sum matters
        }
        return total;
    }

    private NativeProducer producerFor(String endpoint) {
        return producers.computeIfAbsent(endpoint, ep -> {
            // Endpoints are host:port split at the last colon; one producer is cached per
            // endpoint.
            int colon = ep.lastIndexOf(':');
            String host = ep.substring(0, colon);
            int port = Integer.parseInt(ep.substring(colon + 1));
            return new NativeProducer(host, port, partitionsHint, authToken);
        });
    }

    /** Drop + close the cached connection to a node whose connection failed. */
    private void invalidateProducer(String endpoint) {
        if (endpoint == null) {
            return;
        }
        // Removed before closing so later sends create a fresh producer.
        var dead = producers.remove(endpoint);
        if (dead != null) {
            try {
                dead.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void close() {
        producers.values().forEach(NativeProducer::close);
        producers.clear();
        // The provider is owned by this client, so it is closed here as well.
        if (metadataProvider != null) {
            try {
                metadataProvider.close();
            } catch (Exception ignored) {
            }
        }
    }
}
