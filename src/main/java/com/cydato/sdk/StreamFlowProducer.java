package com.cydato.sdk;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * StreamFlow producer interface for publishing records to a remote or embedded StreamFlow server.
 *
 * <p>Usage:
 * <pre>{@code
 * try (var producer = client.producer()) {
 *     producer.send("orders", "key", "value".getBytes()).get();
 * }
 * }</pre>
 *
 * @see com.cydato.sdk.remote.RemoteProducer
 * @see com.cydato.sdk.embedded.EmbeddedProducer
 */
public interface StreamFlowProducer extends AutoCloseable {

    /**
     * Sends a single record to the specified topic.
     *
     * <p>This method is non-blocking; the returned future completes
     * asynchronously. Callers can use {@link java.util.concurrent.CompletableFuture#get()}
     * to wait for acknowledgment or {@link java.util.concurrent.CompletableFuture#exceptionally}
     * to handle failures.
     *
     * @param topic the target topic name
     * @param key   the record key, may be {@code null}
     * @param value the record value (opaque bytes)
     * @return a future that completes with the {@link RecordMetadata} on successful
     *         acknowledgment, or completes exceptionally on failure
     */
    CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value);

    /**
     * Sends a single record with custom headers to the specified topic.
     *
     * @param topic   the target topic name
     * @param key     the record key, may be {@code null}
     * @param value   the record value (opaque bytes)
     * @param headers user-defined string headers
     * @return a future that completes with the record metadata of the written event
     */
    CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value, Map<String, String> headers);

    /**
     * Sends a collection of records to the specified topic.
     *
     * @param topic  the target topic name
     * @param events the events to publish
     * @return a future that completes with a list of metadata for the written events
     */
    CompletableFuture<List<RecordMetadata>> sendBatch(String topic, List<StreamEvent> events);

    /**
     * Sends a columnar micro-batch from a {@link FlatEventBatch} flyweight.
     *
     * <p>Converts the batch to a {@code List<StreamEvent>} and sends it via
     * {@link #sendBatch(String, List)}.
     *
     * @param topic  the target topic name
     * @param batch  the columnar event batch
     * @return a future that completes with the number of written events
     */
    default CompletableFuture<Long> send(String topic, FlatEventBatch batch) {
        // All payloads share this one buffer; each event's slice is located by its offset and
        // length.
        var payloads = batch.payloadBuffer();

        var events = new ArrayList<StreamEvent>(batch.size());
        for (int i = 0; i < batch.size(); i++) {
            // An entry with offset 10 and length 4 copies bytes 10 to 13. copyOfRange makes a new
            // array, so the events do not share the batch buffer.
            var off = batch.payloadOffset(i);
            var len = batch.payloadLength(i);
            // Only topic, the fixed type, payload, partition and timestamp are set; these events
            // get no key or headers.
            events.add(StreamEvent.builder()
                    .topic(topic)
                    .type("sdk.event")
                    .payload(Arrays.copyOfRange(payloads, off, off + len))
                    .partition(batch.partition(i))
                    .timestampEpochMillis(batch.timestamp(i))
                    .build());
        }
        // The count is the size of the metadata list that sendBatch returns, not batch.size(). An
        // empty batch sends an empty list.
        return sendBatch(topic, events).thenApply(list -> (long) list.size());
    }

    /**
     * Flushes all buffered records.
     *
     * <p>Callers should ideally call {@code flush()} before closing the producer.
     */
    void flush();

    /**
     * Closes this producer and releases all associated resources.
     *
     * <p>After calling {@code close()}, this producer must not be used.
     *
     * <p>It is recommended to call {@link #flush()} before {@code close()}.
     */
    @Override
    void close();
}
