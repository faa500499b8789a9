package com.cydato.sdk.nativeclient;

import com.cydato.core.cluster.ControllerState;
import com.cydato.core.cluster.NetworkControllerTransport;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches {@link ClusterMetadata} from the Controller over the network.
 *
 * <p>The native endpoint map is read from the Controller's config under keys
 * {@link #NATIVE_ENDPOINT_PREFIX}{@code <nodeId>}; this provider extracts them
 * from the snapshot.
 */
public final class ControllerMetadataProvider implements MetadataProvider {

    /** Config key prefix carrying a node's native endpoint. */
    public static final String NATIVE_ENDPOINT_PREFIX = "native.endpoint.";

    private final NetworkControllerTransport transport;

    /** @param controllerHost the controller's host */
    public ControllerMetadataProvider(String controllerHost, int controllerPort) {
        this.transport = new NetworkControllerTransport(controllerHost, controllerPort);
    }

    @Override
    public ClusterMetadata fetch() {
        // Each call makes a fresh network round trip, so callers should not invoke this per
        // record.
        ControllerState.ControllerSnapshot snap = transport.fetchMetadata();
        Map<String, String> endpoints = new HashMap<>();
        for (Map.Entry<String, String> e : snap.config().entrySet()) {
            if (e.getKey().startsWith(NATIVE_ENDPOINT_PREFIX)) {
                // Strips the prefix to get the node id, e.g. key "native.endpoint.n1" with value
                // "node-a:7000" maps n1 to node-a:7000. Config keys without the prefix are
                // ignored.
                endpoints.put(e.getKey().substring(NATIVE_ENDPOINT_PREFIX.length()), e.getValue());
            }
        }
        // The snapshot version becomes the metadata epoch.
        return new ClusterMetadata(snap.version(), snap.slotRanges(), endpoints);
    }

    @Override
    public void close() {
        transport.close();
    }
}
