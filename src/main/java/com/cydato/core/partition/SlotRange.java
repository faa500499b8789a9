package com.cydato.core.partition;

/**
 * A run of hash slots, inclusive at both ends, and the id of the node that owns it.
 */
public record SlotRange(int startSlot, int endSlot, String owner) {}
