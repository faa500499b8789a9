package com.cydato.sdk;

import java.util.Map;

/**
 * A consumed record from a StreamFlow server.
 *
 * <p>Instances of this record are returned by
 * {@link StreamFlowConsumer#poll(java.time.Duration)}.
 *
 * @param topic     the topic the record was consumed from
 * @param partition the partition assigned to the record
 * @param offset    the offset of the record within the partition
 * @param key       the record key, may be {@code null}
 * @param value     the value payload (opaque bytes)
 * @param headers   user-defined headers
 * @param timestamp the timestamp of the event in epochMillis
 */
public record StreamFlowRecord(
        String topic,
        int partition,
        long offset,
        String key,
        byte[] value,
        Map<String, String> headers,
        long timestamp
) {
}
