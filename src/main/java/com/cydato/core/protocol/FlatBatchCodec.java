package com.cydato.core.protocol;

import com.cydato.core.engine.FlatEventBatch;

import java.nio.ByteBuffer;

/**
 * PRODUCE and its ack on the native wire.
 *
 * <p>PRODUCE body: topic, acks byte, int32 routing slot (-1 for none), int32 record count, then
 * per record int64 timestamp, int32 key hash, int32 partition and the payload bytes.
 * PRODUCE_ACK body: int64 count of records appended.
 */
public final class FlatBatchCodec {

    public static final byte PRODUCE = 1;
    public static final byte PRODUCE_ACK = 2;

    /** A decoded PRODUCE request. */
    public record ProduceRequest(String topic, byte acks, int routingSlot, FlatEventBatch batch) {}

    /** A decoded PRODUCE_ACK. */
    public record ProduceAck(long count) {}

    private FlatBatchCodec() {}

    public static byte[] encodeProduce(String topic, byte acks, int routingSlot, FlatEventBatch batch) {
        Frame f = Frame.of(PRODUCE).putString(topic).putByte(acks).putInt(routingSlot).putInt(batch.size());
        byte[] payloads = batch.payloadBuffer();
        for (int i = 0; i < batch.size(); i++) {
            f.putLong(batch.timestamp(i)).putInt(batch.keyHash(i)).putInt(batch.partition(i))
                    .putBytes(payloads, batch.payloadOffset(i), batch.payloadLength(i));
        }
        return f.bytes();
    }

    public static ProduceRequest decodeProduce(byte[] frame) {
        ByteBuffer b = Frame.body(frame, PRODUCE);
        String topic = Frame.getString(b);
        byte acks = b.get();
        int routingSlot = b.getInt();
        int n = b.getInt();
        FlatEventBatch batch = new FlatEventBatch(n, b.remaining());
        for (int i = 0; i < n; i++) {
            long timestamp = b.getLong();
            int keyHash = b.getInt();
            int partition = b.getInt();
            batch.add(timestamp, keyHash, partition, Frame.getBytes(b));
        }
        return new ProduceRequest(topic, acks, routingSlot, batch);
    }

    public static byte[] encodeProduceAck(long count) {
        return Frame.of(PRODUCE_ACK).putLong(count).bytes();
    }

    public static ProduceAck decodeProduceAck(byte[] frame) {
        return new ProduceAck(Frame.body(frame, PRODUCE_ACK).getLong());
    }
}
