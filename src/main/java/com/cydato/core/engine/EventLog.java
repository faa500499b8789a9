package com.cydato.core.engine;

/**
 * Topic management of the platform's storage engine. The caller of embedded mode hands one in.
 */
public interface EventLog {

    void createTopic(String name, int partitions);

    /**
     * @param deleteFiles whether the topic's files are removed at once rather than left for the
     *     engine's cleanup
     */
    void deleteTopic(String name, boolean deleteFiles);

    boolean topicExists(String name);

    int getPartitionCount(String name);
}
