package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * FETCH and its response on the native wire.
 *
 * <p>FETCH body: topic, int32 partition, int64 offset, int32 max records. FETCH_RESPONSE body:
 * uint32 record count (frame offset 10), int64 next offset (offset 14), then from offset 22 per
 * record int64 offset, int64 timestamp, key string (null when the record has none) and payload.
 */
public final class FetchCodec {

    public static final byte FETCH = 3;
    public static final byte FETCH_RESPONSE = 4;

    public record FetchRequest(String topic, int partition, long offset, int maxRecords) {}

    public record FetchedRecord(long offset, long timestamp, String key, byte[] payload) {}

    /**
     * @param nextOffset the offset after the last record returned, or the asked offset when none is
     */
    public record FetchResponse(long nextOffset, List<FetchedRecord> records) {}

    private FetchCodec() {}

    public static byte[] encodeFetch(String topic, int partition, long offset, int maxRecords) {
        return Frame.of(FETCH).putString(topic).putInt(partition).putLong(offset).putInt(maxRecords).bytes();
    }

    public static FetchRequest decodeFetch(byte[] frame) {
        ByteBuffer b = Frame.body(frame, FETCH);
        return new FetchRequest(Frame.getString(b), b.getInt(), b.getLong(), b.getInt());
    }

    public static byte[] encodeFetchResponse(FetchResponse resp) {
        Frame f = Frame.of(FETCH_RESPONSE).putInt(resp.records().size()).putLong(resp.nextOffset());
        for (FetchedRecord r : resp.records()) {
            f.putLong(r.offset()).putLong(r.timestamp()).putString(r.key()).putBytes(r.payload());
        }
        return f.bytes();
    }

    public static FetchResponse decodeFetchResponse(byte[] frame) {
        ByteBuffer b = Frame.body(frame, FETCH_RESPONSE);
        long n = Integer.toUnsignedLong(b.getInt());
        long nextOffset = b.getLong();
        List<FetchedRecord> records = new ArrayList<>((int) Math.min(n, 1 << 16));
        for (long i = 0; i < n; i++) {
            records.add(new FetchedRecord(b.getLong(), b.getLong(), Frame.getString(b), Frame.getBytes(b)));
        }
        return new FetchResponse(nextOffset, records);
    }
}
