package com.cydato.sdk;

/**
 * Metadata about a StreamFlow topic.
 *
 * @param name       the topic name
 * @param partitions the number of partitions
 */
public record TopicInfo(
        String name,
        int partitions
) {
}
