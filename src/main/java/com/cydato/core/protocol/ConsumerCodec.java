package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Offset look-ups and the consumer-group frames on the native wire.
 *
 * <p>Bodies, in order: LIST_OFFSETS topic, int32 partition, int64 timestamp (-1 latest, -2
 * earliest); OFFSET_FETCH group, topic, int32 partition; OFFSET_COMMIT group, int32 generation,
 * member, topic, int32 partition, int64 offset; JOIN_GROUP group, member (empty the first time),
 * client id, int32 session timeout, int32 topic count and the topics; SYNC_GROUP and HEARTBEAT
 * group, int32 generation, member; LEAVE_GROUP group, member. The offset responses carry an int64
 * offset, JOIN_GROUP's an int32 generation and the member id, SYNC_GROUP's an int32 count of
 * (topic, int32 partition) pairs, and the others an int16 error code (0 is ok).
 */
public final class ConsumerCodec {

    public static final byte LIST_OFFSETS = 5;
    public static final byte LIST_OFFSETS_RESPONSE = 6;
    public static final byte OFFSET_FETCH = 7;
    public static final byte OFFSET_FETCH_RESPONSE = 8;
    public static final byte OFFSET_COMMIT = 9;
    public static final byte OFFSET_COMMIT_RESPONSE = 10;
    public static final byte JOIN_GROUP = 11;
    public static final byte JOIN_GROUP_RESPONSE = 12;
    public static final byte SYNC_GROUP = 13;
    public static final byte SYNC_GROUP_RESPONSE = 14;
    public static final byte LEAVE_GROUP = 15;
    public static final byte LEAVE_GROUP_RESPONSE = 16;
    public static final byte HEARTBEAT = 17;
    public static final byte HEARTBEAT_RESPONSE = 18;

    /** Heartbeat or commit error: the member's generation is not the group's current one. */
    public static final short REBALANCE_IN_PROGRESS = 27;
    /** Heartbeat or commit error: the group does not know the member. */
    public static final short UNKNOWN_MEMBER = 25;

    public record Assignment(String topic, int partition) {}

    public record JoinGroupResp(int generationId, String memberId) {}

    public record SyncGroupResp(List<Assignment> assignments) {}

    /** The offset a LIST_OFFSETS or OFFSET_FETCH response carries. */
    public record OffsetResp(long offset) {}

    public record ListOffsetsRequest(String topic, int partition, long timestamp) {}

    public record OffsetFetchRequest(String groupId, String topic, int partition) {}

    public record OffsetCommitRequest(String groupId, int generationId, String memberId,
                                      String topic, int partition, long offset) {}

    public record JoinGroupRequest(String groupId, String memberId, String clientId,
                                   int sessionTimeoutMs, List<String> topics) {}

    /** A SYNC_GROUP, HEARTBEAT or LEAVE_GROUP request (LEAVE_GROUP carries no generation: -1). */
    public record MemberRequest(String groupId, int generationId, String memberId) {}

    private ConsumerCodec() {}

    // ------------------------------------------------------------------ requests

    public static byte[] encodeListOffsets(String topic, int partition, long timestamp) {
        return Frame.of(LIST_OFFSETS).putString(topic).putInt(partition).putLong(timestamp).bytes();
    }

    public static ListOffsetsRequest decodeListOffsets(byte[] frame) {
        ByteBuffer b = Frame.body(frame, LIST_OFFSETS);
        return new ListOffsetsRequest(Frame.getString(b), b.getInt(), b.getLong());
    }

    public static byte[] encodeOffsetFetch(String groupId, String topic, int partition) {
        return Frame.of(OFFSET_FETCH).putString(groupId).putString(topic).putInt(partition).bytes();
    }

    public static OffsetFetchRequest decodeOffsetFetch(byte[] frame) {
        ByteBuffer b = Frame.body(frame, OFFSET_FETCH);
        return new OffsetFetchRequest(Frame.getString(b), Frame.getString(b), b.getInt());
    }

    public static byte[] encodeOffsetCommit(String groupId, int generationId, String memberId,
                                            String topic, int partition, long offset) {
        return Frame.of(OFFSET_COMMIT).putString(groupId).putInt(generationId).putString(memberId)
                .putString(topic).putInt(partition).putLong(offset).bytes();
    }

    public static OffsetCommitRequest decodeOffsetCommit(byte[] frame) {
        ByteBuffer b = Frame.body(frame, OFFSET_COMMIT);
        return new OffsetCommitRequest(Frame.getString(b), b.getInt(), Frame.getString(b),
                Frame.getString(b), b.getInt(), b.getLong());
    }

    public static byte[] encodeJoinGroup(String groupId, String memberId, String clientId,
                                         int sessionTimeoutMs, List<String> topics) {
        Frame f = Frame.of(JOIN_GROUP).putString(groupId).putString(memberId).putString(clientId)
                .putInt(sessionTimeoutMs).putInt(topics.size());
        topics.forEach(f::putString);
        return f.bytes();
    }

    public static JoinGroupRequest decodeJoinGroup(byte[] frame) {
        ByteBuffer b = Frame.body(frame, JOIN_GROUP);
        String groupId = Frame.getString(b);
        String memberId = Frame.getString(b);
        String clientId = Frame.getString(b);
        int sessionTimeoutMs = b.getInt();
        int n = b.getInt();
        List<String> topics = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            topics.add(Frame.getString(b));
        }
        return new JoinGroupRequest(groupId, memberId, clientId, sessionTimeoutMs, topics);
    }

    public static byte[] encodeSyncGroup(String groupId, int generationId, String memberId) {
        return Frame.of(SYNC_GROUP).putString(groupId).putInt(generationId).putString(memberId).bytes();
    }

    public static byte[] encodeHeartbeat(String groupId, int generationId, String memberId) {
        return Frame.of(HEARTBEAT).putString(groupId).putInt(generationId).putString(memberId).bytes();
    }

    public static byte[] encodeLeaveGroup(String groupId, String memberId) {
        return Frame.of(LEAVE_GROUP).putString(groupId).putString(memberId).bytes();
    }

    /** Decodes a SYNC_GROUP, HEARTBEAT or LEAVE_GROUP request. */
    public static MemberRequest decodeMemberRequest(byte[] frame) {
        byte op = Frame.opcode(frame);
        ByteBuffer b = Frame.body(frame, op);
        String groupId = Frame.getString(b);
        int generationId = op == LEAVE_GROUP ? -1 : b.getInt();
        return new MemberRequest(groupId, generationId, Frame.getString(b));
    }

    // ------------------------------------------------------------------ responses

    public static byte[] encodeOffsetResp(byte opcode, long offset) {
        return Frame.of(opcode).putLong(offset).bytes();
    }

    public static OffsetResp decodeListOffsetsResp(byte[] frame) {
        return new OffsetResp(Frame.body(frame, LIST_OFFSETS_RESPONSE).getLong());
    }

    public static OffsetResp decodeOffsetFetchResp(byte[] frame) {
        return new OffsetResp(Frame.body(frame, OFFSET_FETCH_RESPONSE).getLong());
    }

    public static byte[] encodeJoinGroupResp(int generationId, String memberId) {
        return Frame.of(JOIN_GROUP_RESPONSE).putInt(generationId).putString(memberId).bytes();
    }

    public static JoinGroupResp decodeJoinGroupResp(byte[] frame) {
        ByteBuffer b = Frame.body(frame, JOIN_GROUP_RESPONSE);
        return new JoinGroupResp(b.getInt(), Frame.getString(b));
    }

    public static byte[] encodeSyncGroupResp(List<Assignment> assignments) {
        Frame f = Frame.of(SYNC_GROUP_RESPONSE).putInt(assignments.size());
        assignments.forEach(a -> f.putString(a.topic()).putInt(a.partition()));
        return f.bytes();
    }

    public static SyncGroupResp decodeSyncGroupResp(byte[] frame) {
        ByteBuffer b = Frame.body(frame, SYNC_GROUP_RESPONSE);
        int n = b.getInt();
        List<Assignment> assignments = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            assignments.add(new Assignment(Frame.getString(b), b.getInt()));
        }
        return new SyncGroupResp(assignments);
    }

    public static byte[] encodeErrorResp(byte opcode, short errorCode) {
        return Frame.of(opcode).putShort(errorCode).bytes();
    }

    /**
     * The int16 error code of a response carrying {@code opcode} (0 is ok), or the code of an
     * error frame.
     */
    public static short decodeErrorResp(byte[] frame, byte opcode) {
        byte op = Frame.opcode(frame);
        return Frame.body(frame, op == Frame.ERROR ? Frame.ERROR : opcode).getShort();
    }
}
