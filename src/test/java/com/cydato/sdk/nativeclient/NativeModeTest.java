/*
 * Runs the native client, built through StreamFlowClient, against a one-node StubCluster and
 * checks producing, consuming, group coordination, token authentication and TLS. start creates the
 * node with an optional token and key store and returns a client that points at it. stop closes
 * the cluster made by the last start, so each test calls start first. Records are checked by
 * reading the node's engine directly or by consuming them back, with values sorted because
 * partitions give no overall order.
 */
package com.cydato.sdk.nativeclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.partition.HashSlot;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.protocol.NativeTls;
import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowClient;
import com.cydato.sdk.StreamFlowConsumer;
import com.cydato.sdk.StreamFlowRecord;
import com.cydato.stubs.StubCluster;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeModeTest {

    private StubCluster cluster;

    private StreamFlowClient start(String token, String keystore) throws Exception {
        // One node, node-0. changeit is the key store password, used when a key store path is
        // given.
        cluster = new StubCluster(16, token, keystore, "changeit").start(0);
        // The client gets the same token as the node, so it authenticates whenever the node asks
        // for one.
        return StreamFlowClient.builder().endpoint("localhost:" + cluster.port("node-0")).authToken(token).build();
    }

    @AfterEach
    void stop() {
        cluster.close();
    }

    private static List<String> values(List<StreamFlowRecord> records) {
        return records.stream().map(r -> new String(r.value())).sorted().toList();
    }

    @Test
    void producerSendsRecordsBatchesAndFlatBatchesThatTheNodeStores() throws Exception {
        var client = start(null, null);
        try (var producer = client.producer()) {
            RecordMetadata one = producer.send("t", "key-1", "one".getBytes()).join();
            // The partition is the key's hash slot mod 16.
            assertEquals(Math.floorMod(HashSlot.slotForKey("key-1"), 16), one.partition());
            assertArrayEquals("one".getBytes(),
                    cluster.engine().read("t", one.partition(), 0, 1).getFirst().getPayload());

            List<RecordMetadata> batch = producer.sendBatch("t", List.of(
                    StreamEvent.builder().key("a").payload("two".getBytes()).build(),
                    StreamEvent.builder().key("b").payload("three".getBytes()).build())).join();
            assertEquals(2, batch.size());

            // Partition 7 is set on the event, so the read below knows where the record lands.
            var flat = new FlatEventBatch(1, 4);
            flat.add(5L, 0, 7, "four".getBytes());
            // The flat send returns the number of events written, and the timestamp 5 is stored as
            // given.
            assertEquals(1L, producer.send("t", flat).join());
            assertEquals(5L, cluster.engine().read("t", 7, 0, 1).getFirst().getTimestampEpochMillis());

            // A node that does not own the routing slot answers error 80: MovedException.
            cluster.assign(0, 16383, "node-9");
            var e = assertThrows(CompletionException.class, () -> producer.send("t", "key-1", "x".getBytes()).join());
            // The routing failure arrives as the cause of the CompletionException that join
            // throws.
            assertInstanceOf(MovedException.class, e.getCause());
        }
        try (var consumer = client.consumer()) {
            consumer.subscribe("t");
            // A consumer without a group reads all four records in t from the start.
            assertEquals(List.of("four", "one", "three", "two"), values(consumer.poll(Duration.ofSeconds(1))));
        }
        // Native mode has no admin, and asking for one throws IllegalStateException.
        assertThrows(IllegalStateException.class, client::admin);
    }

    @Test
    void groupConsumersReadSeekCommitResumeAndSplitPartitions() throws Exception {
        var client = start(null, null);
        int partition;
        try (var producer = client.producer()) {
            partition = producer.send("g", "k", "r0".getBytes()).join().partition();
            producer.send("g", "k", "r1".getBytes()).join();
        }
        try (var consumer = client.consumer("readers")) {
            consumer.subscribe("g");
            List<StreamFlowRecord> records = consumer.poll(Duration.ofSeconds(1));
            // Both records share key k, so they sit in one partition at offsets 0 and 1.
            assertEquals(List.of(0L, 1L), records.stream().map(StreamFlowRecord::offset).toList());
            assertEquals(List.of("r0", "r1"), values(records));
            // latestOffset is the last offset written, 1, not the next free one.
            assertEquals(1, consumer.latestOffset("g", partition));
            assertEquals(0, consumer.earliestOffset("g", partition));
            consumer.seek("g", partition, 1);
            assertEquals(List.of("r1"), values(consumer.poll(Duration.ofSeconds(1))));
            // Commits the position after r1, so the group readers resumes at offset 2.
            consumer.commitSync();
        }
        try (var producer = client.producer()) {
            producer.send("g", "k", "r2".getBytes()).join();
        }
        try (var resumed = client.consumer("readers", null)) {
            resumed.subscribe("g");
            // Only r2 comes back: the new consumer resumed from the group's commit.
            assertEquals(List.of("r2"), values(resumed.poll(Duration.ofSeconds(1))));
        }

        // Two members of group pair read topic g. The casts expose assignedPartitions.
        try (var a = (NativeConsumer) client.consumer("pair"); var b = (NativeConsumer) client.consumer("pair")) {
            a.subscribe("g");
            b.subscribe("g");
            a.poll(Duration.ZERO);
            // Alone in the group, a holds all 16 partitions.
            assertEquals(16, a.assignedPartitions("g").size());
            // b's first poll joins the group, which moves the group to a new generation.
            b.poll(Duration.ZERO);
            // The group moved on when b joined: a's commit under the old generation is refused.
            assertThrows(IllegalStateException.class, a::commitSync);
            // a's next poll brings it into the new generation. The split is 8 each, and the union
            // of 16 shows that no partition is held twice.
            a.poll(Duration.ZERO);
            var all = new HashSet<>(a.assignedPartitions("g"));
            all.addAll(b.assignedPartitions("g"));
            assertEquals(8, a.assignedPartitions("g").size());
            assertEquals(16, all.size());
            // Closing leaves the group, and the other member takes every partition again.
            b.close();
            a.poll(Duration.ZERO);
            assertEquals(16, a.assignedPartitions("g").size());
        }
    }

    @Test
    void aNodeWithATokenAcceptsItAndRefusesNoneOrAWrongOne() throws Exception {
        // The node and the client share the token s3cret.
        var client = start("s3cret", null);
        int port = cluster.port("node-0");
        try (var producer = client.producer(); StreamFlowConsumer consumer = client.consumer()) {
            producer.send("secure", "k", "v".getBytes()).join();
            consumer.subscribe("secure");
            assertEquals(List.of("v"), values(consumer.poll(Duration.ofSeconds(1))));
        }
        var wrong = StreamFlowClient.nativeClient("localhost", port, 16, "guess", null);
        // A wrong token already fails when the producer or consumer is created, as an
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, wrong::producer);
        assertThrows(UncheckedIOException.class, wrong::consumer);
        // With no token nothing is sent at connect, so creation succeeds. The node then refuses
        // each request: sends fail with IllegalStateException, and poll throws it.
        var anonymous = StreamFlowClient.nativeClient("localhost", port, 16, null, null);
        try (var producer = anonymous.producer(); var consumer = anonymous.consumer()) {
            var e = assertThrows(CompletionException.class, () -> producer.send("secure", "k", "v".getBytes()).join());
            assertInstanceOf(IllegalStateException.class, e.getCause());
            consumer.subscribe("secure");
            assertThrows(IllegalStateException.class, () -> consumer.poll(Duration.ZERO));
        }
        // Only the authorised record reached the partition: latest offset 0 plus one.
        assertEquals(1, cluster.engine().getLatestOffset("secure", Math.floorMod(HashSlot.slotForKey("k"), 16)) + 1);
    }

    @Test
    void aTlsNodeIsReachedThroughTheTrustStore(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("node.p12").toString();
        String cert = dir.resolve("node.crt").toString();
        String truststore = dir.resolve("trust.p12").toString();
        // Uses keytool from the running JDK, so the test needs nothing installed outside it.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // A self-signed key pair for CN=localhost, valid for two days, goes into the node's key
        // store.
        run(keytool, "-genkeypair", "-alias", "node", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "2", "-keystore", keystore, "-storepass", "changeit");
        // The node's certificate is exported and imported into a separate trust store, so the
        // client trusts that certificate.
        run(keytool, "-exportcert", "-alias", "node", "-keystore", keystore, "-storepass", "changeit", "-file", cert);
        run(keytool, "-importcert", "-noprompt", "-alias", "node", "-file", cert,
                "-keystore", truststore, "-storepass", "changeit");
        start(null, keystore);
        // The client reaches the node by the name localhost, which is the name the certificate was
        // issued for.
        var client = StreamFlowClient.builder().endpoint("localhost:" + cluster.port("node-0"))
                .tlsTrustStore(truststore, "changeit").build();
        try (var producer = client.producer(); var consumer = client.consumer()) {
            producer.send("tls", "k", "sealed".getBytes()).join();
            consumer.subscribe("tls");
            assertEquals(List.of("sealed"), values(consumer.poll(Duration.ofSeconds(1))));
        }
        // The cluster clients check the node's name too: the map lists it as 127.0.0.1, which the
        // certificate (issued for localhost) does not name.
        var tls = NativeTls.clientSocketFactory(truststore, "changeit");
        // The contact is reached as localhost, but the slot map it returns lists the node as
        // 127.0.0.1.
        var contact = new NativeMetadataProvider("localhost", cluster.port("node-0"), null, tls);
        try (var clusterConsumer = new NativeClusterConsumer(contact, 10, null, tls);
             var groupConsumer = new NativeClusterGroupConsumer(contact, "g", 10, null, tls)) {
            clusterConsumer.assignAll("tls", 16);
            assertTrue(clusterConsumer.poll().isEmpty());
            groupConsumer.subscribe("tls");
            // The group consumer reports the same failed check as UncheckedIOException.
            assertThrows(UncheckedIOException.class, groupConsumer::poll);
        }
        // A missing trust store fails as soon as tlsTrustStore is called, before build.
        assertThrows(IllegalStateException.class,
                () -> StreamFlowClient.builder().tlsTrustStore(dir.resolve("missing.p12").toString(), "x"));
        // A plaintext client cannot talk to the TLS node.
        var plain = StreamFlowClient.nativeClient("localhost", cluster.port("node-0"), 16, null, null);
        try (var p = plain.producer()) {
            var e = assertThrows(CompletionException.class, () -> p.send("tls", "k", "v".getBytes()).join());
            // The plaintext send fails with an I/O error, which reaches the caller wrapped as
            // UncheckedIOException.
            assertInstanceOf(UncheckedIOException.class, e.getCause());
        }
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout so that a failure shows all of keytool's output.
        var p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit code fails the test, with keytool's output as the message.
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    void metadataProviderFetchesTheNodesMap() throws Exception {
        start(null, null);
        ClusterMetadata md = new NativeMetadataProvider("localhost", cluster.port("node-0"), null).fetch();
        // The single node owns every slot from 0 to 16383.
        assertEquals(List.of(new SlotRange(0, 16383, "node-0")), md.slotRanges());
        assertEquals(Map.of("node-0", cluster.endpoint("node-0")), md.nodeEndpoints());
        assertTrue(md.epoch() > 0);
        // Each assign raises the epoch by one, even when the owner stays the same, as it does
        // here.
        cluster.assign(0, 99, "node-0");
        assertEquals(md.epoch() + 1, new NativeMetadataProvider("localhost", cluster.port("node-0"), null).fetch().epoch());
    }
}
