package com.cydato.sdk.embedded;

import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.sdk.StreamFlowConsumer;
import com.cydato.sdk.StreamFlowRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Embedded implementation of {@link StreamFlowConsumer} that reads
 * directly from the local StreamFlow storage engine.
 *
 * <p>Unlike {@link com.cydato.sdk.remote.RemoteConsumer}, this
 * implementation piggybacks on an existing {@link EventReader} instance.
 * This is the default used by
 * {@link com.cydato.sdk.StreamFlowClient#consumer()} when the
 * client is in embedded mode.
 *
 * <p>Records are fetched partition by partition, probing partitions
 * {@code 0} to {@value #MAX_PARTITION_PROBE} - 1, with up to
 * {@value #DEFAULT_MAX_EVENTS_PER_POLL} events per partition per poll cycle.
 *
 * @see StreamFlowConsumer
 * @see com.cydato.sdk.remote.RemoteConsumer
 */
public final class EmbeddedConsumer implements StreamFlowConsumer {

    /**
     * This caps each partition, not the whole poll: one poll can return up to 500 × 1024 = 512,000
     * records for each subscribed topic.
     */
    private static final int DEFAULT_MAX_EVENTS_PER_POLL = 500;
    /**
     * poll never reads partitions 1024 and above.
     */
    private static final int MAX_PARTITION_PROBE = 1024;

    private final EventReader reader;
    /**
     * Being a set, subscribing to a topic twice has no effect. Insertion order makes poll visit
     * topics in the order they were first subscribed.
     */
    private final Set<String> subscribedTopics = new LinkedHashSet<>();
    private final Map<TopicPartition, Long> offsets = new HashMap<>();

    private record TopicPartition(String topic, int partition) {}

    /**
     * Creates a new embedded consumer backed by the given event reader.
     *
     * @param reader the event reader instance, must not be {@code null}
     * @throws IllegalArgumentException if {@code reader} is {@code null}
     */
    public EmbeddedConsumer(EventReader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("reader must not be null");
        }
        this.reader = reader;
    }

    /** {@inheritDoc} */
    @Override
    public void subscribe(String... topics) {
        for (var topic : topics) {
            subscribedTopics.add(topic);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<StreamFlowRecord> poll(Duration timeout) {
        var result = new ArrayList<StreamFlowRecord>();

        for (var topic : subscribedTopics) {
            for (int partition = 0; partition < MAX_PARTITION_PROBE; partition++) {
                // Every poll asks for the latest offset of all 1024 partitions of each topic. A
                // negative result means the partition is skipped.
                var latest = reader.getLatestOffset(topic, partition);
                if (latest < 0) {
                    continue;
                }

                var tp = new TopicPartition(topic, partition);
                // With no seek and no earlier read, reading starts at offset 0, not at
                // earliestOffset().
                var offset = offsets.getOrDefault(tp, 0L);
                // Reading still happens when offset equals latest, so latest is treated as the
                // offset of the last stored event.
                if (offset > latest) {
                    continue;
                }

                var events = reader.read(topic, partition, offset,
                        DEFAULT_MAX_EVENTS_PER_POLL);
                for (var e : events) {
                    result.add(toRecord(e));
                }
                // Offsets advance only when something was read; a last event at offset 41 moves
                // the next read to 42.
                if (!events.isEmpty()) {
                    var last = events.getLast();
                    offsets.put(tp, last.getOffset() + 1);
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void seek(String topic, int partition, long offset) {
        offsets.put(new TopicPartition(topic, partition), offset);
    }

    /**
     * {@inheritDoc}
     *
     * <p><b>Note:</b> The embedded consumer does not maintain consumer
     * group offsets — offset tracking is local to this instance only.
     * This method is a no-op to satisfy the interface contract.
     */
    @Override
    public void commitSync() {
        // No-op: embedded consumer tracks offsets locally via the field map.
    }

    /** {@inheritDoc} */
    @Override
    public long latestOffset(String topic, int partition) {
        return reader.getLatestOffset(topic, partition);
    }

    /** {@inheritDoc} */
    @Override
    public long earliestOffset(String topic, int partition) {
        return reader.getEarliestOffset(topic, partition);
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        subscribedTopics.clear();
        offsets.clear();
    }

    private static StreamFlowRecord toRecord(StreamEvent e) {
        return new StreamFlowRecord(
                e.getTopic(),
                e.getPartition(),
                e.getOffset(),
                e.getKey(),
                e.getPayload(),
                e.getHeaders(),
                e.getTimestampEpochMillis());
    }
}
