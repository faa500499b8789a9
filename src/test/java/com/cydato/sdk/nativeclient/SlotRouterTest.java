/*
 * Checks how SlotRouter routes. A key hashes to a slot in 0..16383, and a slot goes to the
 * endpoint of the range that owns it. A slot comes back null when no range covers it or its owner
 * has no endpoint, and when ranges overlap, a later one takes the slot.
 */
package com.cydato.sdk.nativeclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.partition.SlotRange;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SlotRouterTest {

    @Test
    void routesKeysAndSlotsToTheOwnersEndpoint() {
        var router = new SlotRouter(
                List.of(new SlotRange(0, 8191, "a"), new SlotRange(8192, 16383, "b")),
                Map.of("a", "h1:1", "b", "h2:2"));
        int slot = router.slotFor("order-1");
        assertTrue(slot >= 0 && slot < 16384);
        assertEquals(slot, router.slotFor("order-1"));
        // The key's slot decides the expected endpoint, so the expectation is built from the slot
        // just computed.
        assertEquals(slot <= 8191 ? "h1:1" : "h2:2", router.ownerEndpoint("order-1"));
        assertEquals("h1:1", router.endpointForSlot(8191));
        assertEquals("h2:2", router.endpointForSlot(8192));
        // A null key still gets a slot, and it routes like any other key.
        int nullSlot = router.slotFor(null);
        assertEquals(nullSlot <= 8191 ? "h1:1" : "h2:2", router.ownerEndpoint(null));
    }

    @Test
    void gapsAndOwnersWithoutEndpointRouteNowhereAndLaterRangesWin() {
        var router = new SlotRouter(
                List.of(new SlotRange(0, 99, "a"), new SlotRange(50, 60, "b"), new SlotRange(70, 70, "c")),
                Map.of("a", "h1:1", "c", "h3:3"));
        assertNull(router.endpointForSlot(100));
        // Slot 55 sits in "a" but also in "b", which is listed later, so "b" owns it; "b" has no
        // endpoint, so the result is null and not "h1:1".
        assertNull(router.endpointForSlot(55));
        // Slot 61 is just past the end of "b", so it falls back to "a".
        assertEquals("h1:1", router.endpointForSlot(61));
        assertEquals("h3:3", router.endpointForSlot(70));
    }
}
