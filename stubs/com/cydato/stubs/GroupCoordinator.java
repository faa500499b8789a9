/*
 * STAND-IN: the consumer-group coordinator of the stand-in node (see StubNode); not the platform's.
 * Test sources only; never in the SDK jar.
 */
package com.cydato.stubs;

import com.cydato.core.protocol.ConsumerCodec;
import com.cydato.core.protocol.ConsumerCodec.Assignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Groups of members and their committed offsets. Every partition of the subscribed topics is
 * split among the live members that subscribe to it; the generation changes only when the member
 * set does; a heartbeat on an old generation gets a non-zero code so that the member rejoins, and a
 * commit on one is refused.
 */
final class GroupCoordinator {

    private record TopicPartition(String topic, int partition) {}

    private static final class Group {
        final Map<String, List<String>> members = new LinkedHashMap<>();
        final Map<String, List<Assignment>> assignments = new HashMap<>();
        final Map<TopicPartition, Long> committed = new HashMap<>();
        int generation;
    }

    private final Map<String, Group> groups = new HashMap<>();
    private final ToIntFunction<String> partitionCount;

    /** @param partitionCount a topic's partitions, creating the topic when it does not exist */
    GroupCoordinator(ToIntFunction<String> partitionCount) {
        this.partitionCount = partitionCount;
    }

    synchronized ConsumerCodec.JoinGroupResp join(String groupId, String memberId, List<String> topics) {
        Group g = groups.computeIfAbsent(groupId, k -> new Group());
        String id = g.members.containsKey(memberId) ? memberId : "member-" + UUID.randomUUID();
        if (g.members.put(id, List.copyOf(topics)) == null) {
            g.generation++;
        }
        assign(g);
        return new ConsumerCodec.JoinGroupResp(g.generation, id);
    }

    synchronized List<Assignment> sync(String groupId, String memberId) {
        Group g = groups.get(groupId);
        return g == null ? List.of() : g.assignments.getOrDefault(memberId, List.of());
    }

    synchronized short heartbeat(String groupId, int generation, String memberId) {
        Group g = groups.get(groupId);
        if (g == null || !g.members.containsKey(memberId)) {
            return ConsumerCodec.UNKNOWN_MEMBER;
        }
        return g.generation == generation ? 0 : ConsumerCodec.REBALANCE_IN_PROGRESS;
    }

    synchronized short commit(ConsumerCodec.OffsetCommitRequest r) {
        Group g = groups.get(r.groupId());
        if (g == null || !g.members.containsKey(r.memberId())) {
            return ConsumerCodec.UNKNOWN_MEMBER;
        }
        if (r.generationId() != g.generation) {
            return ConsumerCodec.REBALANCE_IN_PROGRESS;
        }
        g.committed.put(new TopicPartition(r.topic(), r.partition()), r.offset());
        return 0;
    }

    /** The committed offset, or -1 when the group has none. */
    synchronized long committed(String groupId, String topic, int partition) {
        Group g = groups.get(groupId);
        return g == null ? -1 : g.committed.getOrDefault(new TopicPartition(topic, partition), -1L);
    }

    synchronized void leave(String groupId, String memberId) {
        Group g = groups.get(groupId);
        if (g != null && g.members.remove(memberId) != null) {
            g.generation++;
            assign(g);
        }
    }

    /** Partition p of a topic goes to its subscribers in turn, in the order they joined. */
    private void assign(Group g) {
        g.assignments.clear();
        TreeSet<String> topics = new TreeSet<>();
        g.members.values().forEach(topics::addAll);
        for (String topic : topics) {
            List<String> subscribers = new ArrayList<>();
            g.members.forEach((id, ts) -> {
                if (ts.contains(topic)) {
                    subscribers.add(id);
                }
            });
            int n = partitionCount.applyAsInt(topic);
            for (int p = 0; p < n; p++) {
                g.assignments.computeIfAbsent(subscribers.get(p % subscribers.size()), k -> new ArrayList<>())
                        .add(new Assignment(topic, p));
            }
        }
    }
}
