package com.cydato.sdk.nativeclient;

import com.cydato.core.partition.SlotRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link MetadataProvider} that reads slot ranges and endpoints live from a
 * controller and overlays a fixed {@code endpoints} map supplied by the local
 * client config; a static entry replaces the controller's endpoint for the same
 * node.
 */
public final class StaticEndpointMetadataProvider implements MetadataProvider {
    private final ControllerMetadataProvider controller;
    private final Map<String, String> staticEndpoints;

    public StaticEndpointMetadataProvider(
            String controllerHost, int controllerPort, Map<String, String> staticEndpoints) {
        this.controller = new ControllerMetadataProvider(controllerHost, controllerPort);
        // Map.copyOf snapshots the map and rejects null keys or values, so later changes to the
        // caller's map are not seen.
        this.staticEndpoints = Map.copyOf(staticEndpoints);
    }

    @Override
    public ClusterMetadata fetch() {
        ClusterMetadata live = controller.fetch();
        List<SlotRange> ranges = live.slotRanges();
        Map<String, String> endpoints = new HashMap<>(live.nodeEndpoints());
        // Applied after copying the live map so a static entry wins for the same node id. Nodes
        // that appear only in the static map are added as well.
        endpoints.putAll(staticEndpoints);
        // Epoch and slot ranges come from the controller unchanged.
        return new ClusterMetadata(live.epoch(), ranges, endpoints);
    }

    @Override
    public void close() {
        controller.close();
    }
}
