package com.cydato.sdk;

/**
 * Metadata returned after a record is successfully produced.
 *
 * @param topic     the topic the record was appended to
 * @param partition the partition assigned
 * @param offset    the offset assigned within that partition
 */
public record RecordMetadata(String topic, int partition, long offset) {
}
