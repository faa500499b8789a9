/*
 * Starts a StubCluster of three nodes, node-0 to node-2, before each test and exercises the
 * cluster-aware clients: metadata providers, the slot-routing producer, the cluster consumer and
 * the group consumer. Helpers fetch the slot map from a node, produce keyed batches, and count
 * stored records by summing the latest offsets over the sixteen partitions. Tests move slots with
 * assign, stop or restart nodes, and check that the clients follow the new map and resume at the
 * right offsets.
 */
package com.cydato.sdk.nativeclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.partition.HashSlot;
import com.cydato.sdk.StreamFlowRecord;
import com.cydato.stubs.StubCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NativeClusterTest {

    private StubCluster cluster;

    @BeforeEach
    void start() throws Exception {
        // The tests read each node's actual port back through port(nodeId) and never assume a
        // value.
        cluster = new StubCluster(16).start(0, 0, 0);
    }

    @AfterEach
    void stop() {
        cluster.close();
    }

    private NativeMetadataProvider contact(String nodeId) {
        // Each call builds a new provider that gets the whole cluster map from the one node it
        // contacts.
        return new NativeMetadataProvider("localhost", cluster.port(nodeId), null);
    }

    private long stored(String topic) {
        long n = 0;
        for (int p = 0; p < 16; p++) {
            // Offsets start at 0, so the latest offset plus one is a partition's record count. The
            // total counts nothing for an empty partition only if that partition reports -1.
            n += cluster.engine().getLatestOffset(topic, p) + 1;
        }
        return n;
    }

    private void produce(String topic, int count, String prefix) {
        var keys = new ArrayList<String>();
        var values = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            keys.add(prefix + i);
            values.add((prefix + i).getBytes());
        }
        var md = contact("node-0").fetch();
        // The producer is built from one fetched snapshot of slot ranges and endpoints. sendBatch
        // returns how many records it wrote, which must equal count.
        try (var producer = new NativeClusterProducer(md.slotRanges(), md.nodeEndpoints(), 16, null)) {
            assertEquals(count, producer.sendBatch(topic, keys, values));
        }
    }

    @Test
    void controllerAndStaticProvidersGiveTheClustersMap() throws Exception {
        // The controller serves the same map as a node, and a single assign raises its epoch by
        // exactly one.
        int controllerPort = cluster.startController(0);
        ClusterMetadata fromNode = contact("node-1").fetch();
        try (var controller = new ControllerMetadataProvider("localhost", controllerPort)) {
            assertEquals(fromNode, controller.fetch());
            cluster.assign(0, 10, "node-2");
            assertEquals(fromNode.epoch() + 1, controller.fetch().epoch());
        }
        try (var overlay = new StaticEndpointMetadataProvider("localhost", controllerPort,
                Map.of("node-0", "gateway:9000", "node-9", "extra:9001"))) {
            Map<String, String> endpoints = overlay.fetch().nodeEndpoints();
            assertEquals("gateway:9000", endpoints.get("node-0"));
            assertEquals("extra:9001", endpoints.get("node-9"));
            assertEquals(cluster.endpoint("node-1"), endpoints.get("node-1"));
        }
    }

    @Test
    void producerFollowsMovedSlotsAndDroppedNodes() {
        // Takes the key's slot owner, a second node to move the slot to, and a third node as the
        // contact, which is neither of them.
        String key = "customer-42";
        int slot = HashSlot.slotForKey(key);
        String owner = cluster.ownerOf(slot);
        String next = owner.equals("node-1") ? "node-2" : "node-1";
        String contact = List.of("node-0", "node-1", "node-2").stream()
                .filter(n -> !n.equals(owner) && !n.equals(next)).findFirst().orElseThrow();
        // Built from a provider, so the producer can fetch the map again when routing changes.
        try (var producer = new NativeClusterProducer(contact(contact), 16, null)) {
            assertEquals(cluster.endpoint(owner), producer.routeOf(key));
            producer.send("orders", key, "v1".getBytes()).join();
            long epoch = producer.epoch();

            // After the slot moves, the send still succeeds and the producer's epoch rises, so it
            // fetched the new map and rerouted.
            cluster.assign(slot, slot, next);
            producer.send("orders", key, "v2".getBytes()).join();
            assertTrue(producer.epoch() > epoch);
            assertEquals(cluster.endpoint(next), producer.routeOf(key));

            // The new owner is stopped and the slot is given back, so the third send has to reach
            // the original owner again.
            cluster.stopNode(next);
            cluster.assign(slot, slot, owner);
            producer.send("orders", key, "v3".getBytes()).join();
            assertEquals(cluster.endpoint(owner), producer.routeOf(key));
        }
        // All three values sit in one partition, the slot mod 16, in send order despite the moves.
        var stored = cluster.engine().read("orders", Math.floorMod(slot, 16), 0, 10);
        assertEquals(List.of("v1", "v2", "v3"), stored.stream().map(e -> new String(e.getPayload())).toList());
    }

    @Test
    void batchSendSplitsByLeaderAndTheConsumerPollsAndDrainsIt() {
        produce("metrics", 50, "m");
        assertEquals(50, stored("metrics"));
        try (var consumer = new NativeClusterConsumer(contact("node-1"), 1, null)) {
            // The consumer is assigned every one of the 16 partitions of metrics.
            consumer.assignAll("metrics", 16);
            // A sink that throws ends the drain, and leaves no reply behind for the next fetch.
            consumer.drainAll(r -> {
                throw new IllegalStateException("sink failed");
            });
            List<StreamFlowRecord> polled = new ArrayList<>(consumer.poll());
            // The first poll after the failed drain returns only offset-0 records, so the throwing
            // sink moved no read position.
            assertTrue(!polled.isEmpty() && polled.stream().allMatch(r -> r.offset() == 0));
            // Twenty more polls gather all 50 records, and the poll after them finds nothing.
            for (int i = 0; i < 20; i++) {
                polled.addAll(consumer.poll());
            }
            assertEquals(50, polled.size());
            assertTrue(consumer.poll().isEmpty());

            var seen = new AtomicLong();
            // drainAll sees all 50 records even though polling already returned them, so draining
            // does not start from the poll positions.
            assertEquals(50, consumer.drainAll(r -> seen.incrementAndGet()));
            assertEquals(50, seen.get());
            assertEquals(50, consumer.drainAll());
            // After two full drains the count is 50, not 100, so it is not a running total across
            // drains.
            assertEquals(50, consumer.drainedCount());
        }
    }

    @Test
    void groupConsumerDrainsCommitsAndASecondInstanceResumes() {
        produce("clicks", 30, "c");
        try (var first = new NativeClusterGroupConsumer(contact("node-2"), "analytics", 4, null)) {
            first.subscribe("clicks");
            // As the only member, first gets all 16 partitions.
            assertEquals(16, first.ensureAssigned().size());
            // A throwing sink drains nothing, so the count is 0.
            assertEquals(0, first.drainAssigned(r -> {
                throw new IllegalStateException("sink failed");
            }));
            List<StreamFlowRecord> polledRecords = first.poll();
            // The next poll starts at the beginning: every offset it returns is below 4.
            assertTrue(!polledRecords.isEmpty() && polledRecords.stream().allMatch(r -> r.offset() < 4));
            int polled = polledRecords.size();
            var drained = new AtomicLong();
            // drainAssigned carries on from where poll stopped, so it gets exactly the records
            // poll did not return.
            assertEquals(30 - polled, first.drainAssigned(r -> drained.incrementAndGet()));
            assertEquals(30 - polled, drained.get());
            // Commits the positions reached by the drain, so the group has consumed all 30
            // records.
            first.commitSync();
            try (var other = new NativeClusterGroupConsumer(contact("node-1"), "analytics", 4, null)) {
                other.subscribe("clicks");
                other.ensureAssigned();
                // The group moved on when the other member joined: this commit is refused.
                assertThrows(IllegalStateException.class, first::commitSync);
            }
        }
        // Five more records go in after the commit. A new member of analytics should see only
        // these.
        produce("clicks", 5, "late");
        try (var second = new NativeClusterGroupConsumer(contact("node-0"), "analytics", 100, null)) {
            second.subscribe("clicks");
            // Sorted because records from several partitions come back in no fixed order.
            List<String> values = second.poll().stream().map(r -> new String(r.value())).sorted().toList();
            assertEquals(List.of("late0", "late1", "late2", "late3", "late4"), values);
        }
        // 30 + 5 = 35 records stored.
        assertEquals(35, stored("clicks"));
    }

    @Test
    void clusterConsumerReconnectsWhenItsNodesRestart() throws Exception {
        produce("restarts", 20, "a");
        try (var consumer = new NativeClusterConsumer(contact("node-0"), 100, null)) {
            consumer.assignAll("restarts", 16);
            // All 20 records come back in one poll.
            assertEquals(20, consumer.poll().size());
            int[] ports = {cluster.port("node-0"), cluster.port("node-1"), cluster.port("node-2")};
            // Every node stops, and a new cluster starts on the same ports. The consumer's
            // endpoints stay valid, but its connections are dead.
            cluster.close();
            cluster = new StubCluster(16).start(ports);
            // The new cluster starts empty. Sending the same 20 a-records again refills the
            // offsets the consumer has already passed, so if it keeps its positions across the
            // reconnect, only the b-records are new.
            produce("restarts", 20, "a");
            produce("restarts", 20, "b");
            List<String> after = new ArrayList<>();
            // Three polls give the consumer room to reconnect before all 20 records are back.
            for (int i = 0; i < 3; i++) {
                consumer.poll().forEach(r -> after.add(new String(r.value())));
            }
            assertEquals(20, after.size());
            assertTrue(after.stream().allMatch(v -> v.startsWith("b")));
        }
    }
}
