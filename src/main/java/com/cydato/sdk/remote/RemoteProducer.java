/*
 * Sends records to a Kafka cluster with String keys and byte-array values through one
 * KafkaProducer, and turns each send's callback into a CompletableFuture of the SDK's
 * RecordMetadata. The public send and sendBatch methods all build a ProducerRecord and pass it to
 * the private send. That method adds the headers as UTF-8 bytes and completes the future from the
 * producer's callback. The constructor's defaults require acknowledgement from all in-sync
 * replicas, and extra properties can override any default. flush and close go straight to the
 * producer.
 */
package com.cydato.sdk.remote;

import com.cydato.common.event.StreamEvent;
import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowProducer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * {@link StreamFlowProducer} implementation backed by a remote Kafka cluster.
 *
 * <p>Uses a {@code byte[]} value serializer, so record values are sent as raw byte arrays.
 */
public final class RemoteProducer implements StreamFlowProducer {

    private final KafkaProducer<String, byte[]> kafkaProducer;

    public RemoteProducer(String bootstrapServers) {
        this(bootstrapServers, null);
    }

    /**
     * @param extraProps applied after the defaults, so they override them; may be {@code null}
     */
    public RemoteProducer(String bootstrapServers, Properties extraProps) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        // With acks=all a send completes only after every in-sync replica has the record;
        // extraProps may lower this.
        props.put(ProducerConfig.ACKS_CONFIG, "all");
        if (extraProps != null) {
            // putAll runs after the defaults, so a key set in both keeps the extra value, e.g.
            // acks=1 replaces all.
            props.putAll(extraProps);
        }
        this.kafkaProducer = new KafkaProducer<>(props);
    }

    @Override
    public CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value) {
        return send(topic, key, value, Map.of());
    }

    @Override
    public CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value,
                                                  Map<String, String> headers) {
        // A null partition and timestamp leave both to the producer: its partitioner picks the
        // partition and the timestamp is set at send time.
        return send(new ProducerRecord<>(topic, null, null, key, value), headers);
    }

    @Override
    public CompletableFuture<List<RecordMetadata>> sendBatch(String topic, List<StreamEvent> events) {
        List<CompletableFuture<RecordMetadata>> sends = new ArrayList<>(events.size());
        for (StreamEvent e : events) {
            // An unset partition (negative) or timestamp (0) is left to the producer.
            Integer partition = e.getPartition() >= 0 ? e.getPartition() : null;
            Long timestamp = e.getTimestampEpochMillis() > 0 ? e.getTimestampEpochMillis() : null;
            // The record goes to the topic passed to this call, not to any topic the event itself
            // carries.
            sends.add(send(new ProducerRecord<>(topic, partition, timestamp, e.getKey(), e.getPayload()),
                    e.getHeaders()));
        }
        // allOf completes once every send has. If any send fails, the combined future fails too.
        // Otherwise every join returns at once, and the list keeps the order of the events.
        return CompletableFuture.allOf(sends.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> sends.stream().map(CompletableFuture::join).toList());
    }

    private CompletableFuture<RecordMetadata> send(ProducerRecord<String, byte[]> record,
                                                   Map<String, String> headers) {
        // A null header map sends no headers. Each value is encoded as UTF-8 bytes under its key.
        if (headers != null) {
            headers.forEach((k, v) -> record.headers().add(
                    new RecordHeader(k, v.getBytes(StandardCharsets.UTF_8))));
        }
        CompletableFuture<RecordMetadata> result = new CompletableFuture<>();
        // The callback runs on the producer's I/O thread, so stages the caller chains onto the
        // future may run there as well.
        kafkaProducer.send(record, (meta, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
            } else {
                result.complete(new RecordMetadata(meta.topic(), meta.partition(), meta.offset()));
            }
        });
        return result;
    }

    @Override
    public void flush() {
        // Blocks until every record sent so far is done, which also completes their futures.
        kafkaProducer.flush();
    }

    @Override
    public void close() {
        kafkaProducer.close();
    }
}
