package com.cydato.common.event;

import java.util.List;

/**
 * Read side of the platform's storage engine. The caller of embedded mode hands one in.
 */
public interface EventReader {

    /** Up to {@code maxEvents} events of a partition, from {@code offset} on, in offset order. */
    List<StreamEvent> read(String topic, int partition, long offset, int maxEvents);

    /** The offset of the last stored event, negative for an empty or missing partition. */
    long getLatestOffset(String topic, int partition);

    /** The offset of the first stored event. */
    long getEarliestOffset(String topic, int partition);
}
