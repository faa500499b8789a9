/*
 * STAND-IN: not a platform node, which cannot be had here. A node that speaks the native wire
 * through the SDK's own codecs and stores into the in-memory stand-in engine; started through
 * StubCluster. Test sources only; never in the SDK jar.
 */
package com.cydato.stubs;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.protocol.ConsumerCodec;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.FlatBatchCodec;
import com.cydato.core.protocol.Frame;
import com.cydato.core.protocol.MetadataCodec;
import com.cydato.sdk.nativeclient.NativeAuth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** One node of a {@link StubCluster}: answers each frame of a connection in turn. */
public final class StubNode extends StubServer {

    private final StubCluster cluster;
    private final String nodeId;

    StubNode(StubCluster cluster, String nodeId, int port) throws IOException {
        super(port, cluster.socketFactory);
        this.cluster = cluster;
        this.nodeId = nodeId;
    }

    @Override
    void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        boolean authenticated = cluster.token == null;
        while (true) {
            int len;
            try {
                len = in.readInt();
            } catch (EOFException e) {
                return;
            }
            byte[] frame = new byte[4 + len];
            ByteBuffer.wrap(frame).putInt(len);
            in.readFully(frame, 4, len);
            byte op = Frame.opcode(frame);
            byte[] response;
            if (op == NativeAuth.AUTH) {
                String token = Frame.getString(Frame.body(frame, NativeAuth.AUTH));
                authenticated = cluster.token == null || Objects.equals(cluster.token, token);
                response = authenticated
                        ? Frame.of(NativeAuth.AUTH_RESPONSE).putShort((short) 0).bytes()
                        : Frame.error(Frame.AUTH_FAILED);
            } else if (!authenticated) {
                response = Frame.error(Frame.AUTH_FAILED);
            } else {
                response = handle(frame, op);
            }
            out.write(response);
            out.flush();
        }
    }

    private byte[] handle(byte[] frame, byte op) {
        GroupCoordinator groups = cluster.groups;
        switch (op) {
            case FlatBatchCodec.PRODUCE:
                return produce(FlatBatchCodec.decodeProduce(frame));
            case FetchCodec.FETCH:
                return fetch(FetchCodec.decodeFetch(frame));
            case ConsumerCodec.LIST_OFFSETS: {
                var r = ConsumerCodec.decodeListOffsets(frame);
                long offset = r.timestamp() == -2
                        ? cluster.engine.getEarliestOffset(r.topic(), r.partition())
                        : cluster.engine.getLatestOffset(r.topic(), r.partition());
                return ConsumerCodec.encodeOffsetResp(ConsumerCodec.LIST_OFFSETS_RESPONSE, offset);
            }
            case ConsumerCodec.OFFSET_FETCH: {
                var r = ConsumerCodec.decodeOffsetFetch(frame);
                return ConsumerCodec.encodeOffsetResp(ConsumerCodec.OFFSET_FETCH_RESPONSE,
                        groups.committed(r.groupId(), r.topic(), r.partition()));
            }
            case ConsumerCodec.OFFSET_COMMIT:
                return ConsumerCodec.encodeErrorResp(ConsumerCodec.OFFSET_COMMIT_RESPONSE,
                        groups.commit(ConsumerCodec.decodeOffsetCommit(frame)));
            case ConsumerCodec.JOIN_GROUP: {
                var r = ConsumerCodec.decodeJoinGroup(frame);
                var joined = groups.join(r.groupId(), r.memberId(), r.topics());
                return ConsumerCodec.encodeJoinGroupResp(joined.generationId(), joined.memberId());
            }
            case ConsumerCodec.SYNC_GROUP: {
                var r = ConsumerCodec.decodeMemberRequest(frame);
                return ConsumerCodec.encodeSyncGroupResp(groups.sync(r.groupId(), r.memberId()));
            }
            case ConsumerCodec.HEARTBEAT: {
                var r = ConsumerCodec.decodeMemberRequest(frame);
                return ConsumerCodec.encodeErrorResp(ConsumerCodec.HEARTBEAT_RESPONSE,
                        groups.heartbeat(r.groupId(), r.generationId(), r.memberId()));
            }
            case ConsumerCodec.LEAVE_GROUP: {
                var r = ConsumerCodec.decodeMemberRequest(frame);
                groups.leave(r.groupId(), r.memberId());
                return ConsumerCodec.encodeErrorResp(ConsumerCodec.LEAVE_GROUP_RESPONSE, (short) 0);
            }
            case MetadataCodec.METADATA:
                return MetadataCodec.encodeResponse(cluster.view());
            default:
                return Frame.error(Frame.UNKNOWN_OPCODE);
        }
    }

    /** Stores each record at its partition, unless the routing slot belongs to another node. */
    private byte[] produce(FlatBatchCodec.ProduceRequest r) {
        if (r.routingSlot() >= 0 && !nodeId.equals(cluster.ownerOf(r.routingSlot()))) {
            return Frame.error(Frame.NOT_OWNER);
        }
        FlatEventBatch b = r.batch();
        List<StreamEvent> events = new ArrayList<>(b.size());
        for (int i = 0; i < b.size(); i++) {
            int off = b.payloadOffset(i);
            events.add(StreamEvent.builder().topic(r.topic()).type("native")
                    .payload(Arrays.copyOfRange(b.payloadBuffer(), off, off + b.payloadLength(i)))
                    .partition(b.partition(i)).timestampEpochMillis(b.timestamp(i)).build());
        }
        return FlatBatchCodec.encodeProduceAck(cluster.engine.publishBatch(events).join().size());
    }

    private byte[] fetch(FetchCodec.FetchRequest r) {
        List<StreamEvent> events = cluster.engine.read(r.topic(), r.partition(), r.offset(), r.maxRecords());
        List<FetchCodec.FetchedRecord> records = events.stream()
                .map(e -> new FetchCodec.FetchedRecord(e.getOffset(), e.getTimestampEpochMillis(), e.getKey(), e.getPayload()))
                .toList();
        long next = events.isEmpty() ? r.offset() : events.getLast().getOffset() + 1;
        return FetchCodec.encodeFetchResponse(new FetchCodec.FetchResponse(next, records));
    }
}
