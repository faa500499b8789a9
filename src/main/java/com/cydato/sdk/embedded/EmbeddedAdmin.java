package com.cydato.sdk.embedded;

import com.cydato.core.engine.EventLog;
import com.cydato.sdk.StreamFlowAdmin;
import com.cydato.sdk.TopicInfo;

/**
 * Embedded implementation of {@link StreamFlowAdmin} that directly
 * manipulates the storage engine via an {@link EventLog} instance.
 *
 * <p>Unlike {@link com.cydato.sdk.remote.RemoteAdmin}, this
 * implementation performs all topic operations in-process.
 *
 * @see StreamFlowAdmin
 * @see com.cydato.sdk.remote.RemoteAdmin
 */
public final class EmbeddedAdmin implements StreamFlowAdmin {

    /**
     * Stored as EventLog after the constructor check, so later calls need no cast.
     */
    private final EventLog eventLog;

    /**
     * Creates a new embedded admin backed by the given event log.
     *
     * @param eventLog the event log instance, must not be {@code null}
     * @throws IllegalArgumentException if {@code eventLog} is {@code null}
     * @throws IllegalArgumentException if {@code eventLog} is not an
     *         {@link com.cydato.core.engine.EventLog} instance
     */
    public EmbeddedAdmin(Object eventLog) {
        if (eventLog == null) {
            throw new IllegalArgumentException(
                "eventLog must not be null for embedded admin");
        }
        // StreamFlowClient passes the event log as Object, so this is where its type is actually
        // checked.
        if (!(eventLog instanceof EventLog)) {
            throw new IllegalArgumentException(
                "eventLog must be an instance of EventLog");
        }
        this.eventLog = (EventLog) eventLog;
    }

    /** {@inheritDoc} */
    @Override
    public void createTopic(String name, int partitions) {
        eventLog.createTopic(name, partitions);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteTopic(String name) {
        eventLog.deleteTopic(name, false);
    }

    /** {@inheritDoc} */
    @Override
    public TopicInfo describeTopic(String name) {
        // A missing topic yields null rather than an exception, as the interface requires, and
        // getPartitionCount is not called for it.
        if (!eventLog.topicExists(name)) {
            return null;
        }
        var partitions = eventLog.getPartitionCount(name);
        return new TopicInfo(name, partitions);
    }

    /** {@inheritDoc} */
    @Override
    public boolean topicExists(String name) {
        return eventLog.topicExists(name);
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Nothing to release — EventLog lifecycle managed externally
    }
}
