package com.cydato.sdk.embedded;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;
import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowProducer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Embedded implementation of {@link StreamFlowProducer} that publishes
 * directly via the local {@link EventPublisher}.
 *
 * <p>Unlike {@link com.cydato.sdk.remote.RemoteProducer}, this
 * implementation uses an {@link EventPublisher} instance directly.
 * It is the default used by
 * {@link com.cydato.sdk.StreamFlowClient#producer()} when the
 * client is in embedded mode.
 *
 * @see StreamFlowProducer
 * @see com.cydato.sdk.remote.RemoteProducer
 */
public final class EmbeddedProducer implements StreamFlowProducer {

    private final EventPublisher publisher;

    /**
     * Creates a new embedded producer wrapping the given
     * {@link EventPublisher}.
     *
     * @param publisher the event publisher implementation; must not be {@code null}
     * @throws IllegalArgumentException if {@code publisher} is {@code null}
     */
    public EmbeddedProducer(EventPublisher publisher) {
        if (publisher == null) {
            throw new IllegalArgumentException("publisher must not be null");
        }
        this.publisher = publisher;
    }

    @Override
    public CompletableFuture<RecordMetadata> send(String topic,
                                                   String key,
                                                   byte[] value) {
        // Delegates with an empty immutable header map rather than null.
        return send(topic, key, value, Map.of());
    }

    @Override
    public CompletableFuture<RecordMetadata> send(String topic,
                                                   String key,
                                                   byte[] value,
                                                   Map<String, String> headers) {
        // Partition and offset are left unset here and are taken from the publisher's metadata.
        // The timestamp is the wall clock at the moment of sending.
        var event = StreamEvent.builder()
                .topic(topic)
                .type("sdk.event")
                .key(key)
                .payload(value)
                .headers(headers)
                .timestampEpochMillis(System.currentTimeMillis())
                .build();
        // The returned future fails whenever the publisher's future fails; nothing is retried
        // here.
        return publisher.publish(event)
                .thenApply(EmbeddedProducer::toRecordMetadata);
    }

    @Override
    public CompletableFuture<List<RecordMetadata>> sendBatch(String topic,
                                                              List<StreamEvent> events) {
        // Each event goes to the topic argument, whatever topic it carries.
        List<StreamEvent> routed = events.stream().map(e -> e.toBuilder().topic(topic).build()).toList();
        // The metadata keeps the order of the publisher's list, and toList() returns an
        // unmodifiable list.
        return publisher.publishBatch(routed)
                .thenApply(metas -> metas.stream()
                        .map(EmbeddedProducer::toRecordMetadata)
                        .toList());
    }

    /**
     * {@inheritDoc}
     *
     * <p><b>Note:</b> The embedded producer has no send buffer of its own —
     * records are handed to the {@link EventPublisher} within
     * {@link #send(String, String, byte[], Map)}. Therefore this method
     * is a no-op to satisfy the interface contract.
     */
    @Override
    public void flush() {
        // No-op: there is no buffer in this producer to flush.
    }

    @Override
    public void close() {
        // Nothing to release — publisher managed externally
    }

    /**
     * Copies only topic, partition and offset from the publisher's metadata.
     */
    private static RecordMetadata toRecordMetadata(EventPublisher.EventMetadata m) {
        return new RecordMetadata(m.topic(), m.partition(), m.offset());
    }
}
