package com.cydato.sdk.nativeclient;

import com.cydato.core.partition.HashSlot;
import com.cydato.core.partition.SlotRange;

import java.util.List;
import java.util.Map;

/**
 * SDK-side slot routing state: a full slot→owner map built from cluster metadata,
 * used to route a produce directly to the owning node. Pure logic (no sockets).
 *
 * <p>A caller computes {@link #slotFor(String)} for a key and looks up
 * {@link #ownerEndpoint(String)} to find the node to send to.
 */
public final class SlotRouter {

    /**
     * Entries stay null for slots that no range covers, or whose owner has no endpoint in the map.
     */
    private final String[] slotToEndpoint; // index = slot id, value = "host:port"

    /**
     * @param ranges cluster slot ranges to apply (from the metadata source)
     * @param nodeEndpoints ownerNodeId → "host:port" resolution
     */
    public SlotRouter(List<SlotRange> ranges, Map<String, String> nodeEndpoints) {
        // Holds slot ids 0..16383, so a range reaching outside that throws
        // ArrayIndexOutOfBoundsException.
        this.slotToEndpoint = new String[HashSlot.SLOT_COUNT];
        for (SlotRange r : ranges) {
            String endpoint = nodeEndpoints.get(r.owner());
            // The end slot is inclusive, so 0..5460 fills 5461 entries. Where ranges overlap, the
            // later range overwrites the earlier one.
            for (int s = r.startSlot(); s <= r.endSlot(); s++) {
                slotToEndpoint[s] = endpoint;
            }
        }
    }

    /** The slot id a record key hashes into. */
    public int slotFor(String key) {
        return HashSlot.slotForKey(key);
    }

    /**
     * The {@code host:port} endpoint of the node currently mapped to own the key's
     * slot, or {@code null} if the slot is unmapped (gap in the metadata).
     */
    public String ownerEndpoint(String key) {
        return slotToEndpoint[HashSlot.slotForKey(key)];
    }

    /** Endpoint for an arbitrary slot id. */
    public String endpointForSlot(int slot) {
        // The only bounds check is the array's own, so a slot outside 0..16383 throws
        // ArrayIndexOutOfBoundsException.
        return slotToEndpoint[slot];
    }
}
