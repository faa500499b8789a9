/*
 * Wraps a Kafka consumer with string keys and raw byte values, turning each polled record into a
 * StreamFlowRecord whose header values are decoded as UTF-8 text. The constructor fixes the client
 * config once. Subscribe adds topics, and poll, seek, commit and the offset queries delegate to
 * the same Kafka client. Offsets move forward in the group only when commitSync is called, because
 * auto-commit is turned off. Close releases that one client.
 */
package com.cydato.sdk.remote;

import com.cydato.sdk.StreamFlowConsumer;
import com.cydato.sdk.StreamFlowRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * {@link StreamFlowConsumer} implementation backed by a remote Kafka cluster.
 *
 * <p>Uses a {@code byte[]} value deserializer, so record values are passed on
 * as raw byte arrays.
 */
public final class RemoteConsumer implements StreamFlowConsumer {

    private final KafkaConsumer<String, byte[]> kafkaConsumer;
    /**
     * Kafka's subscribe replaces the previous subscription, so every topic ever added is kept here
     * and the whole set is passed each time; adding a topic twice has no effect.
     */
    private final Set<String> subscribedTopics = new HashSet<>();

    public RemoteConsumer(String bootstrapServers, String groupId) {
        this(bootstrapServers, groupId, new Properties());
    }

    public RemoteConsumer(String bootstrapServers, String groupId, Properties extraProps) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                StringDeserializer.class.getName());
        // byte[] deserializer: values stay raw bytes
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                ByteArrayDeserializer.class.getName());
        // A group with no committed offset for a partition starts reading from its oldest retained
        // record.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // With auto-commit off, a restart resumes from the last commitSync, so records polled
        // after it are delivered again.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");

        props.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, 1);
        props.put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, 100);
        // One poll can return up to 10000 records, with at most 1 MiB fetched per partition per
        // request.
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 10000);
        props.put(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, 1048576);
        // These are applied last, so caller properties override every default above, including the
        // deserializers and group id. Null means none, as StreamFlowClient documents.
        if (extraProps != null) {
            props.putAll(extraProps);
        }

        this.kafkaConsumer = new KafkaConsumer<>(props);
    }

    @Override
    public void subscribe(String... topics) {
        for (String topic : topics) {
            subscribedTopics.add(topic);
        }
        kafkaConsumer.subscribe(new ArrayList<>(subscribedTopics));
    }

    @Override
    public List<StreamFlowRecord> poll(Duration timeout) {
        ConsumerRecords<String, byte[]> records = kafkaConsumer.poll(timeout);
        List<StreamFlowRecord> result = new ArrayList<>(records.count());
        for (ConsumerRecord<String, byte[]> r : records) {
            Map<String, String> headers = new HashMap<>();
            for (Header h : r.headers()) {
                // Map put overwrites, so if a header key repeats, only its last value is kept.
                headers.put(h.key(), new String(h.value(), StandardCharsets.UTF_8));
            }
            result.add(new StreamFlowRecord(
                    r.topic(), r.partition(), r.offset(),
                    r.key(), r.value(), headers, r.timestamp()));
        }
        return result;
    }

    @Override
    public void seek(String topic, int partition, long offset) {
        // Kafka rejects a seek on a partition that is not currently assigned to this consumer.
        kafkaConsumer.seek(new TopicPartition(topic, partition), offset);
    }

    @Override
    public void commitSync() {
        // Commits the positions reached by the latest poll for all assigned partitions.
        kafkaConsumer.commitSync();
    }

    @Override
    public long latestOffset(String topic, int partition) {
        TopicPartition tp = new TopicPartition(topic, partition);
        // End offset is one past the last record: a partition holding offsets 0 to 4 returns 5. If
        // the partition is absent from the map, -1 is returned.
        Map<TopicPartition, Long> offsets = kafkaConsumer.endOffsets(Set.of(tp));
        return offsets.getOrDefault(tp, -1L);
    }

    @Override
    public long earliestOffset(String topic, int partition) {
        TopicPartition tp = new TopicPartition(topic, partition);
        Map<TopicPartition, Long> offsets = kafkaConsumer.beginningOffsets(Set.of(tp));
        return offsets.getOrDefault(tp, 0L);
    }

    @Override
    public void close() {
        kafkaConsumer.close();
    }
}
