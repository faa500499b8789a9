/*
 * Runs the remote-mode client against a Kafka broker that starts once in the test process and is
 * shared, with one client, by all tests. The tests cover the topic lifecycle through the admin,
 * single, header-carrying and batch sends, and a consumer group that polls, seeks, commits and
 * resumes. Each test uses its own topic name, so the order in which tests run does not matter.
 */
package com.cydato.sdk.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;
import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowClient;
import com.cydato.sdk.StreamFlowConsumer;
import com.cydato.sdk.StreamFlowRecord;
import com.cydato.sdk.TopicInfo;

import io.github.embeddedkafka.EmbeddedK;
import io.github.embeddedkafka.EmbeddedKafka$;
import io.github.embeddedkafka.EmbeddedKafkaConfig;
import io.github.embeddedkafka.EmbeddedKafkaConfig$;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against a real Kafka broker started in this process. */
class RemoteModeTest {

    private static EmbeddedK broker;
    private static StreamFlowClient client;

    @BeforeAll
    static void startBroker() {
        EmbeddedKafkaConfig defaults = EmbeddedKafkaConfig$.MODULE$.defaultConfig();
        // Ports 0 ask for free ports. The Kafka port actually bound is read back from
        // broker.config() when the client is built.
        EmbeddedKafkaConfig config = EmbeddedKafkaConfig$.MODULE$.apply(0, 0,
                defaults.customBrokerProperties(), defaults.customProducerProperties(),
                defaults.customConsumerProperties());
        broker = EmbeddedKafka$.MODULE$.start(config);
        client = StreamFlowClient.remote("localhost:" + broker.config().kafkaPort());
    }

    @AfterAll
    static void stopBroker() {
        broker.stop(true);
    }

    /**
     * Polls in 200 ms steps until at least count records arrive or 30 seconds pass. Whole poll
     * results are added, so it can return fewer or more records than count, and callers assert the
     * size.
     */
    private static List<StreamFlowRecord> pollFor(StreamFlowConsumer consumer, int count) {
        List<StreamFlowRecord> records = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 30_000;
        while (records.size() < count && System.currentTimeMillis() < deadline) {
            records.addAll(consumer.poll(Duration.ofMillis(200)));
        }
        return records;
    }

    @Test
    void adminCreatesDescribesFindsAndDeletesTopics() throws Exception {
        try (var admin = client.admin()) {
            admin.createTopic("remote-admin", 3);
            assertTrue(admin.topicExists("remote-admin"));
            assertEquals(new TopicInfo("remote-admin", 3), admin.describeTopic("remote-admin"));
            admin.deleteTopic("remote-admin");
            // Deletion may not be visible at once, so the test waits up to 10 seconds for the
            // topic to disappear before asserting it is gone.
            long deadline = System.currentTimeMillis() + 10_000;
            while (admin.topicExists("remote-admin") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertFalse(admin.topicExists("remote-admin"));
            // Describing a topic that never existed gives null, not an exception.
            assertNull(admin.describeTopic("never-made"));
        }
    }

    @Test
    void producerSendsWithAndWithoutHeadersAndInBatches() {
        try (var admin = client.admin()) {
            admin.createTopic("remote-produce", 2);
        }
        try (var producer = client.producer(null)) {
            RecordMetadata first = producer.send("remote-produce", "k", "a".getBytes()).join();
            RecordMetadata second = producer.send("remote-produce", "k", "b".getBytes(), Map.of("h", "1")).join();
            // Both sends use key "k" and so land on one partition, where the second gets the next
            // offset.
            assertEquals(first.partition(), second.partition());
            assertEquals(first.offset() + 1, second.offset());
            // Both batch events pin partition 1 explicitly, so they go there in list order, one
            // offset apart.
            List<RecordMetadata> batch = producer.sendBatch("remote-produce", List.of(
                    StreamEvent.builder().key("x").payload("c".getBytes()).partition(1).build(),
                    StreamEvent.builder().key("y").payload("d".getBytes()).partition(1).build())).join();
            assertEquals(List.of(1, 1), batch.stream().map(RecordMetadata::partition).toList());
            assertEquals(batch.get(0).offset() + 1, batch.get(1).offset());
            producer.flush();
        }
        try (var consumer = client.consumer()) {
            consumer.subscribe("remote-produce");
            // Four records: the two keyed sends plus the two batch events. Order across partitions
            // is not fixed, so the header record is found by its value "b".
            List<StreamFlowRecord> records = pollFor(consumer, 4);
            assertEquals(4, records.size());
            StreamFlowRecord withHeader = records.stream().filter(r -> "b".equals(new String(r.value()))).findFirst().orElseThrow();
            assertEquals(Map.of("h", "1"), withHeader.headers());
        }
    }

    @Test
    void groupConsumerPollsSeeksAndResumesAfterCommit() {
        try (var admin = client.admin()) {
            admin.createTopic("remote-consume", 1);
        }
        try (var producer = client.producer()) {
            for (int i = 0; i < 3; i++) {
                producer.send("remote-consume", "key" + i, ("v" + i).getBytes(), Map.of("n", "" + i)).join();
            }
        }
        try (var consumer = client.consumer("billing", null)) {
            consumer.subscribe("remote-consume");
            List<StreamFlowRecord> records = pollFor(consumer, 3);
            assertEquals(3, records.size());
            StreamFlowRecord last = records.get(2);
            assertEquals("key2", last.key());
            assertArrayEquals("v2".getBytes(), last.value());
            assertEquals(Map.of("n", "2"), last.headers());
            assertEquals(2, last.offset());
            // After offsets 0, 1 and 2, the latest offset is 3, the offset the next record will
            // get, and the earliest is 0.
            assertEquals(3, consumer.latestOffset("remote-consume", 0));
            assertEquals(0, consumer.earliestOffset("remote-consume", 0));

            // Seeking partition 0 back to offset 1 re-delivers offsets 1 and 2.
            consumer.seek("remote-consume", 0, 1);
            assertEquals(List.of(1L, 2L), pollFor(consumer, 2).stream().map(StreamFlowRecord::offset).toList());
            // Commits the position after offset 2, which is 3, for group "billing", so a later
            // member of that group starts there.
            consumer.commitSync();
        }
        try (var producer = client.producer()) {
            producer.send("remote-consume", "key3", "v3".getBytes()).join();
        }
        // A new consumer in the same group resumes from the committed offset 3 and sees only the
        // record sent after the commit.
        try (var resumed = client.consumer("billing")) {
            resumed.subscribe("remote-consume");
            List<StreamFlowRecord> records = pollFor(resumed, 1);
            assertEquals(List.of(3L), records.stream().map(StreamFlowRecord::offset).toList());
        }
    }
}
