/*
 * Carries out topic administration on a Kafka cluster through one Kafka Admin client that is
 * created from the bootstrap servers and shared by every operation. Each operation sends one
 * request and blocks on its KafkaFuture through await. await turns interruption and execution
 * failures into unchecked KafkaExceptions, so callers need not handle checked exceptions. close
 * releases the client.
 */
package com.cydato.sdk.remote;

import com.cydato.sdk.StreamFlowAdmin;
import com.cydato.sdk.TopicInfo;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * {@link StreamFlowAdmin} implementation backed by a remote Kafka cluster.
 */
public final class RemoteAdmin implements StreamFlowAdmin {

    private final Admin admin;

    public RemoteAdmin(String bootstrapServers) {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        this.admin = Admin.create(props);
    }

    @Override
    public void createTopic(String name, int partitions) {
        // The replication factor is left to the broker's default.
        await(admin.createTopics(List.of(new NewTopic(name, Optional.of(partitions), Optional.empty()))).all());
    }

    @Override
    public void deleteTopic(String name) {
        await(admin.deleteTopics(List.of(name)).all());
    }

    @Override
    public TopicInfo describeTopic(String name) {
        try {
            // allTopicNames maps each requested name to its description. A missing topic fails the
            // future with UnknownTopicOrPartitionException, a KafkaException, so await rethrows it
            // unwrapped and the catch below can turn it into null.
            TopicDescription d = await(admin.describeTopics(List.of(name)).allTopicNames()).get(name);
            return new TopicInfo(d.name(), d.partitions().size());
        } catch (UnknownTopicOrPartitionException e) {
            return null;
        }
    }

    @Override
    public boolean topicExists(String name) {
        // Lists the cluster's topic names and tests membership; by default listTopics leaves
        // internal topics out.
        return await(admin.listTopics().names()).contains(name);
    }

    @Override
    public void close() {
        admin.close();
    }

    /** Waits for the future; Kafka's own errors come out as they are, others wrapped. */
    private static <T> T await(KafkaFuture<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption once it
            // has become an unchecked exception.
            Thread.currentThread().interrupt();
            throw new KafkaException("interrupted", e);
        } catch (ExecutionException e) {
            // Kafka errors keep their own type, so callers such as describeTopic can catch a
            // specific one.
            if (e.getCause() instanceof KafkaException k) {
                throw k;
            }
            throw new KafkaException(e.getCause());
        }
    }
}
