package com.cydato.sdk.nativeclient;

import com.cydato.core.partition.SlotRange;

import java.util.List;
import java.util.Map;

/**
 * Routing metadata for the native client: the slot ranges and the
 * node-id → native-host:port map.
 */
public record ClusterMetadata(long epoch,
                              List<SlotRange> slotRanges,
                              Map<String, String> nodeEndpoints) {}
