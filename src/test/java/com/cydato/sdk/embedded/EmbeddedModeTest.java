/*
 * Runs the embedded client against one InMemoryEngine that fills every engine role, and checks the
 * producer, consumer and admin. Results are checked by reading the engine directly at the
 * partition and offset the client reported. JUnit builds a new instance for each test, so every
 * test starts with a fresh engine and client.
 */
package com.cydato.sdk.embedded;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowClient;
import com.cydato.sdk.StreamFlowRecord;
import com.cydato.sdk.TopicInfo;
import com.cydato.stubs.InMemoryEngine;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EmbeddedModeTest {

    private final InMemoryEngine engine = new InMemoryEngine(4);
    private final StreamFlowClient client = StreamFlowClient.embedded(engine, engine, engine);

    @Test
    void producedRecordsLandWhereTheMetadataSays() {
        try (var producer = client.producer()) {
            RecordMetadata plain = producer.send("orders", "k1", "v1".getBytes()).join();
            RecordMetadata withHeaders = producer.send("orders", "k1", "v2".getBytes(), Map.of("h", "x")).join();
            // The same key sent twice lands on the same partition at consecutive offsets.
            assertEquals(plain.partition(), withHeaders.partition());
            assertEquals(plain.offset() + 1, withHeaders.offset());
            var stored = engine.read("orders", withHeaders.partition(), withHeaders.offset(), 1).getFirst();
            assertEquals("k1", stored.getKey());
            assertEquals(Map.of("h", "x"), stored.getHeaders());

            // The batch goes to the topic named in the call, whatever topic its events carry.
            List<RecordMetadata> batch = producer.sendBatch("orders", List.of(
                    StreamEvent.builder().key("a").payload("b1".getBytes()).partition(2).build(),
                    StreamEvent.builder().topic("elsewhere").key("a").payload("b2".getBytes()).partition(2).build())).join();
            // The explicit partition 2 is honoured, and offsets in that partition of orders start
            // at 0.
            assertEquals(List.of(new RecordMetadata("orders", 2, 0), new RecordMetadata("orders", 2, 1)), batch);
            assertEquals("b2", new String(engine.read("orders", 2, 1, 1).getFirst().getPayload()));
            assertFalse(engine.topicExists("elsewhere"));

            // Sized for less than it gets: the batch grows.
            var flat = new FlatEventBatch(1, 1);
            flat.add(111L, 0, 3, "f1".getBytes());
            // The null payload is stored as an empty array, as the check on p3 below shows.
            flat.add(222L, 0, 3, null);
            // The flat send returns how many events it wrote: 2.
            assertEquals(2L, producer.send("orders", flat).join());
            var p3 = engine.read("orders", 3, 0, 10);
            assertArrayEquals("f1".getBytes(), p3.get(0).getPayload());
            assertEquals(0, p3.get(1).getPayload().length);
            assertEquals(222L, p3.get(1).getTimestampEpochMillis());
        }
    }

    @Test
    void consumerPollsBackSeeksAndReportsOffsets() {
        // Stays -1 until a send reports it. All three records share the key, so they share one
        // partition.
        int partition = -1;
        try (var producer = client.producer()) {
            for (int i = 0; i < 3; i++) {
                partition = producer.send("events", "key", ("v" + i).getBytes(), Map.of("n", "" + i)).join().partition();
            }
        }
        try (var consumer = client.consumer("ignored-group")) {
            consumer.subscribe("events");
            // The first poll starts at the beginning and returns all three records.
            List<StreamFlowRecord> records = consumer.poll(Duration.ofMillis(10));
            assertEquals(3, records.size());
            StreamFlowRecord last = records.get(2);
            assertEquals("key", last.key());
            assertArrayEquals("v2".getBytes(), last.value());
            assertEquals(Map.of("n", "2"), last.headers());
            assertEquals(2, last.offset());
            // A second poll with nothing new is empty, so the position moved past offset 2.
            assertTrue(consumer.poll(Duration.ofMillis(10)).isEmpty());

            // Seeking back to offset 1 reads offsets 1 and 2 again.
            consumer.seek("events", partition, 1);
            assertEquals(List.of(1L, 2L), consumer.poll(Duration.ofMillis(10)).stream().map(StreamFlowRecord::offset).toList());
            // latestOffset is the last stored offset (2), not the next free one.
            assertEquals(2, consumer.latestOffset("events", partition));
            assertEquals(0, consumer.earliestOffset("events", partition));
            consumer.commitSync();
        }
    }

    @Test
    void adminManagesTopicsAndNeedsAnEventLog() {
        try (var admin = client.admin()) {
            // The topic is created with 3 partitions, and describeTopic reports that count.
            admin.createTopic("audit", 3);
            assertTrue(admin.topicExists("audit"));
            assertEquals(new TopicInfo("audit", 3), admin.describeTopic("audit"));
            admin.deleteTopic("audit");
            assertFalse(admin.topicExists("audit"));
            // After deletion, describeTopic returns null rather than throwing.
            assertNull(admin.describeTopic("audit"));
        }
        // admin() throws IllegalArgumentException when the third argument is missing or is not an
        // event log.
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.embedded(engine, engine).admin());
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.embedded(engine, engine, "not a log").admin());
    }
}
