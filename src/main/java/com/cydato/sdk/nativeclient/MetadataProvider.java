package com.cydato.sdk.nativeclient;

/**
 * Source of routing metadata for the native client.
 */
public interface MetadataProvider extends AutoCloseable {

    /** Returns a fresh snapshot of routing metadata. */
    ClusterMetadata fetch();

    /**
     * Does nothing by default, so providers holding no resources need not override it.
     */
    @Override
    default void close() {}
}
