package com.cydato.common.event;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Write side of the platform's storage engine. The caller of embedded mode hands one in.
 */
public interface EventPublisher {

    /** Where an event was stored. */
    record EventMetadata(String topic, int partition, long offset) {}

    /** Stores one event; completes with where it was stored. */
    CompletableFuture<EventMetadata> publish(StreamEvent event);

    /** Stores the events in order; completes with where each was stored, in the same order. */
    CompletableFuture<List<EventMetadata>> publishBatch(List<StreamEvent> events);
}
