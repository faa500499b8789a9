package com.cydato.core.cluster;

import com.cydato.core.partition.SlotRange;

import java.util.List;
import java.util.Map;

/**
 * The controller's view of the cluster.
 */
public final class ControllerState {

    /**
     * One consistent read of the controller's state.
     *
     * @param version    bumped on every change of the state
     * @param slotRanges which node owns which slots
     * @param config     cluster configuration, such as {@code native.endpoint.<nodeId>}
     */
    public record ControllerSnapshot(long version, List<SlotRange> slotRanges, Map<String, String> config) {}

    private ControllerState() {}
}
