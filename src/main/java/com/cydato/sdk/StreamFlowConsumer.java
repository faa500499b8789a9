package com.cydato.sdk;

import java.time.Duration;
import java.util.List;

/**
 * StreamFlow consumer interface for consuming records from a StreamFlow server.
 *
 * <p>Usage:
 * <pre>{@code
 * try (var consumer = client.consumer()) {
 *     consumer.subscribe("orders", "payments");
 *     while (true) {
 *         var records = consumer.poll(Duration.ofSeconds(1));
 *         for (var record : records) {
 *             System.out.println("Received: " + record);
 *         }
 *     }
 * }
 * }</pre>
 *
 * @see com.cydato.sdk.embedded.EmbeddedConsumer
 * @see com.cydato.sdk.remote.RemoteConsumer
 */
public interface StreamFlowConsumer extends AutoCloseable {

    /**
     * Subscribes to a set of topics for consumption.
     *
     * <p>The consumer must call this method before polling for records.
     *
     * @param topics the topics to subscribe to
     */
    void subscribe(String... topics);

    /**
     * Fetches records from the subscribed topics.
     *
     * <p>It returns an empty list if no records are available.
     *
     * @param timeout the maximum time to wait for records
     * @return the fetched records (may be empty)
     */
    List<StreamFlowRecord> poll(Duration timeout);

    /**
     * Overrides the fetch offset for the given topic partition.
     *
     * <p>The next call to {@link #poll(Duration)} will start fetching
     * from the specified offset.
     *
     * @param topic     the topic name
     * @param partition the partition number
     * @param offset    the offset to seek to
     */
    void seek(String topic, int partition, long offset);

    /**
     * Commits consumed offsets synchronously.
     */
    void commitSync();

    /**
     * Returns the latest offset for the given topic partition.
     *
     * @param topic     the topic name
     * @param partition the partition number
     * @return the latest offset
     */
    long latestOffset(String topic, int partition);

    /**
     * Returns the earliest offset for the given topic partition.
     *
     * @param topic     the topic name
     * @param partition the partition number
     * @return the earliest offset
     */
    long earliestOffset(String topic, int partition);

    /**
     * Closes this consumer and releases all associated resources.
     *
     * <p>After calling {@code close()}, this consumer must not be used.
     *
     * <p>It is recommended to use a try-with-resources block to ensure
     * the consumer is always closed.
     */
    @Override
    void close();
}
