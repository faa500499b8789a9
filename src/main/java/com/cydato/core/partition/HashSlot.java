package com.cydato.core.partition;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Maps keys to the cluster's {@value #SLOT_COUNT} hash slots.
 */
public final class HashSlot {

    public static final int SLOT_COUNT = 16384;

    private HashSlot() {}

    /** A stable slot in 0..16383 for the key's UTF-8 bytes; a null key hashes as empty. */
    public static int slotForKey(String key) {
        CRC32 crc = new CRC32();
        if (key != null) {
            crc.update(key.getBytes(StandardCharsets.UTF_8));
        }
        return (int) (crc.getValue() % SLOT_COUNT);
    }
}
