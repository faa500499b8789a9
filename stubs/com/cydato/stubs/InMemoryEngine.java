/*
 * STAND-IN: not the platform's storage engine, which cannot be had here. A small in-memory engine
 * that implements EventPublisher, EventReader and EventLog, so that embedded mode and the stand-in
 * native node have somewhere to store and read events. Test sources only; never in the SDK jar.
 */
package com.cydato.stubs;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;
import com.cydato.core.partition.HashSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Topics of partitions; each partition a list whose index is the offset, from 0. */
public final class InMemoryEngine implements EventPublisher, EventReader, EventLog {

    private final int defaultPartitions;
    private final Map<String, List<List<StreamEvent>>> topics = new ConcurrentHashMap<>();

    /** @param defaultPartitions partitions of a topic created by its first publish */
    public InMemoryEngine(int defaultPartitions) {
        this.defaultPartitions = defaultPartitions;
    }

    public InMemoryEngine() {
        this(16);
    }

    @Override
    public CompletableFuture<EventMetadata> publish(StreamEvent event) {
        return CompletableFuture.completedFuture(append(event));
    }

    @Override
    public CompletableFuture<List<EventMetadata>> publishBatch(List<StreamEvent> events) {
        List<EventMetadata> metas = new ArrayList<>(events.size());
        for (StreamEvent e : events) {
            metas.add(append(e));
        }
        return CompletableFuture.completedFuture(metas);
    }

    /** Stores at the event's partition, or at the key's when none is set; creates the topic. */
    private EventMetadata append(StreamEvent e) {
        List<List<StreamEvent>> partitions = topics.computeIfAbsent(e.getTopic(), t -> newPartitions(defaultPartitions));
        int partition = e.getPartition() >= 0
                ? e.getPartition()
                : Math.floorMod(HashSlot.slotForKey(e.getKey()), partitions.size());
        if (partition >= partitions.size()) {
            throw new IllegalArgumentException("topic " + e.getTopic() + " has no partition " + partition);
        }
        List<StreamEvent> log = partitions.get(partition);
        synchronized (log) {
            long offset = log.size();
            log.add(e.toBuilder().partition(partition).offset(offset).build());
            return new EventMetadata(e.getTopic(), partition, offset);
        }
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long offset, int maxEvents) {
        List<StreamEvent> log = partition(topic, partition);
        if (log == null) {
            return List.of();
        }
        synchronized (log) {
            int from = (int) Math.max(0, Math.min(offset, log.size()));
            return List.copyOf(log.subList(from, Math.min(log.size(), from + maxEvents)));
        }
    }

    @Override
    public long getLatestOffset(String topic, int partition) {
        List<StreamEvent> log = partition(topic, partition);
        if (log == null) {
            return -1;
        }
        synchronized (log) {
            return log.size() - 1;
        }
    }

    /** The first stored offset; 0, where the first event will go, for an empty partition. */
    @Override
    public long getEarliestOffset(String topic, int partition) {
        List<StreamEvent> log = partition(topic, partition);
        if (log == null) {
            return 0;
        }
        synchronized (log) {
            return log.isEmpty() ? 0 : log.getFirst().getOffset();
        }
    }

    @Override
    public void createTopic(String name, int partitions) {
        if (topics.putIfAbsent(name, newPartitions(partitions)) != null) {
            throw new IllegalArgumentException("topic exists: " + name);
        }
    }

    /** Nothing is on disk here, so {@code deleteFiles} changes nothing. */
    @Override
    public void deleteTopic(String name, boolean deleteFiles) {
        topics.remove(name);
    }

    @Override
    public boolean topicExists(String name) {
        return topics.containsKey(name);
    }

    @Override
    public int getPartitionCount(String name) {
        List<List<StreamEvent>> partitions = topics.get(name);
        return partitions == null ? 0 : partitions.size();
    }

    private List<StreamEvent> partition(String topic, int partition) {
        List<List<StreamEvent>> partitions = topics.get(topic);
        return partitions == null || partition < 0 || partition >= partitions.size() ? null : partitions.get(partition);
    }

    private static List<List<StreamEvent>> newPartitions(int n) {
        List<List<StreamEvent>> partitions = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            partitions.add(new ArrayList<>());
        }
        return List.copyOf(partitions);
    }
}
