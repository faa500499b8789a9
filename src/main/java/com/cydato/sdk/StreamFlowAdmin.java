package com.cydato.sdk;

/**
 * StreamFlow admin interface for managing topics.
 *
 * <p>Allows creating and deleting topics, as well as inspecting
 * topic metadata.
 *
 * <p><b>Note:</b> Administrative operations over the native transport are not supported;
 * use embedded mode or the Kafka-compatible endpoint for topic administration.
 * The {@code admin()} method on {@link StreamFlowClient} throws
 * {@link IllegalStateException} when using {@link StreamFlowClient.Mode#NATIVE}.
 *
 * <p>In embedded mode, operations are performed directly against the local
 * storage. In remote mode, operations go to the broker at the configured
 * bootstrap servers.
 *
 * @see com.cydato.sdk.embedded.EmbeddedAdmin
 * @see com.cydato.sdk.remote.RemoteAdmin
 */
public interface StreamFlowAdmin extends AutoCloseable {

    /**
     * Creates a new topic with the specified number of partitions.
     *
     * @param name       the topic name
     * @param partitions the number of partitions
     */
    void createTopic(String name, int partitions);

    /**
     * Deletes an existing topic.
     *
     * @param name the topic name
     */
    void deleteTopic(String name);

    /**
     * Returns metadata about the specified topic.
     *
     * @param name the topic name
     * @return a {@link TopicInfo} with the topic's metadata, or {@code null}
     *         if the topic does not exist
     */
    TopicInfo describeTopic(String name);

    /**
     * Checks whether a topic exists.
     *
     * @param name the topic name
     * @return {@code true} if the topic exists
     */
    boolean topicExists(String name);

    /**
     * Closes this admin client and releases all associated resources.
     */
    @Override
    void close();
}
