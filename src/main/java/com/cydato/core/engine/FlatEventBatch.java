package com.cydato.core.engine;

import java.util.Arrays;

/**
 * Columnar micro-batch: one array per field and one shared payload buffer, so a batch of records
 * is a handful of arrays rather than one object per record. Grows when more is added than it was
 * sized for.
 */
public final class FlatEventBatch {

    private long[] timestamps;
    private int[] keyHashes;
    private int[] partitions;
    private int[] payloadOffsets;
    private int[] payloadLengths;
    private byte[] payloads;
    private int size;
    private int payloadSize;

    /**
     * @param capacity        the number of records expected
     * @param payloadCapacity the total payload bytes expected
     */
    public FlatEventBatch(int capacity, int payloadCapacity) {
        int n = Math.max(1, capacity);
        timestamps = new long[n];
        keyHashes = new int[n];
        partitions = new int[n];
        payloadOffsets = new int[n];
        payloadLengths = new int[n];
        payloads = new byte[Math.max(1, payloadCapacity)];
    }

    /** Appends one record; a null payload is stored as empty. */
    public void add(long timestamp, int keyHash, int partition, byte[] payload) {
        byte[] p = payload == null ? new byte[0] : payload;
        if (size == timestamps.length) {
            int n = size * 2;
            timestamps = Arrays.copyOf(timestamps, n);
            keyHashes = Arrays.copyOf(keyHashes, n);
            partitions = Arrays.copyOf(partitions, n);
            payloadOffsets = Arrays.copyOf(payloadOffsets, n);
            payloadLengths = Arrays.copyOf(payloadLengths, n);
        }
        if (payloadSize + p.length > payloads.length) {
            payloads = Arrays.copyOf(payloads, Math.max(payloads.length * 2, payloadSize + p.length));
        }
        timestamps[size] = timestamp;
        keyHashes[size] = keyHash;
        partitions[size] = partition;
        payloadOffsets[size] = payloadSize;
        payloadLengths[size] = p.length;
        System.arraycopy(p, 0, payloads, payloadSize, p.length);
        payloadSize += p.length;
        size++;
    }

    public int size() {
        return size;
    }

    /** The buffer that holds every payload; record i is at payloadOffset(i), payloadLength(i). */
    public byte[] payloadBuffer() {
        return payloads;
    }

    public int payloadOffset(int i) {
        return payloadOffsets[i];
    }

    public int payloadLength(int i) {
        return payloadLengths[i];
    }

    public int partition(int i) {
        return partitions[i];
    }

    public long timestamp(int i) {
        return timestamps[i];
    }

    public int keyHash(int i) {
        return keyHashes[i];
    }
}
