package com.cydato.core.protocol;

import com.cydato.core.partition.SlotRange;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * METADATA and its response on the native wire.
 *
 * <p>METADATA has no body. METADATA_RESPONSE body: int64 epoch, int32 range count, per range int32
 * start, int32 end and owner node id, then int32 endpoint count, per endpoint node id and
 * host:port.
 */
public final class MetadataCodec {

    public static final byte METADATA = 23;
    public static final byte METADATA_RESPONSE = 24;

    /** The cluster's routing map as a node sees it. */
    public record ClusterView(long epoch, List<SlotRange> ranges, Map<String, String> endpoints) {}

    private MetadataCodec() {}

    public static byte[] encodeRequest() {
        return Frame.of(METADATA).bytes();
    }

    public static byte[] encodeResponse(ClusterView view) {
        Frame f = Frame.of(METADATA_RESPONSE).putLong(view.epoch()).putInt(view.ranges().size());
        for (SlotRange r : view.ranges()) {
            f.putInt(r.startSlot()).putInt(r.endSlot()).putString(r.owner());
        }
        f.putInt(view.endpoints().size());
        view.endpoints().forEach((node, endpoint) -> f.putString(node).putString(endpoint));
        return f.bytes();
    }

    public static ClusterView decodeResponse(byte[] frame) {
        ByteBuffer b = Frame.body(frame, METADATA_RESPONSE);
        long epoch = b.getLong();
        int nRanges = b.getInt();
        List<SlotRange> ranges = new ArrayList<>(nRanges);
        for (int i = 0; i < nRanges; i++) {
            ranges.add(new SlotRange(b.getInt(), b.getInt(), Frame.getString(b)));
        }
        int nEndpoints = b.getInt();
        Map<String, String> endpoints = new LinkedHashMap<>();
        for (int i = 0; i < nEndpoints; i++) {
            endpoints.put(Frame.getString(b), Frame.getString(b));
        }
        return new ClusterView(epoch, ranges, endpoints);
    }
}
