/*
 * Holds one storage-engine event in final fields filled from a Builder, which is the only way to
 * create one because the constructor is private. toBuilder fills a new builder with every field,
 * so a caller can copy an event and change only some fields.
 */
package com.cydato.common.event;

import java.util.Map;

/**
 * One event of the platform's storage engine: where it lives (topic, partition, offset), what it
 * carries (type, key, payload, headers) and when it happened.
 *
 * <p>Built with {@link #builder()}. A partition or offset left unset reads as {@code -1}, which
 * tells the engine to choose one.
 */
public final class StreamEvent {

    private final String topic;
    private final String type;
    private final String key;
    private final byte[] payload;
    private final Map<String, String> headers;
    private final int partition;
    private final long timestampEpochMillis;
    private final long offset;

    private StreamEvent(Builder b) {
        this.topic = b.topic;
        this.type = b.type;
        this.key = b.key;
        this.payload = b.payload;
        // The headers are copied into an unmodifiable map, so later changes to the map given to
        // the builder do not reach the event. A null map becomes an empty one, and Map.copyOf
        // throws NullPointerException for a null key or value.
        this.headers = b.headers == null ? Map.of() : Map.copyOf(b.headers);
        this.partition = b.partition;
        this.timestampEpochMillis = b.timestampEpochMillis;
        this.offset = b.offset;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding this event's fields, for a copy that changes some of them. */
    public Builder toBuilder() {
        // The headers pass through the builder again, so build() copies them a second time. The
        // partition and offset carry over as they are, including -1 when they were never set.
        return builder().topic(topic).type(type).key(key).payload(payload).headers(headers)
                .partition(partition).timestampEpochMillis(timestampEpochMillis).offset(offset);
    }

    public String getTopic() {
        return topic;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getPartition() {
        return partition;
    }

    public long getTimestampEpochMillis() {
        return timestampEpochMillis;
    }

    public long getOffset() {
        return offset;
    }

    public static final class Builder {
        private String topic;
        private String type;
        private String key;
        private byte[] payload;
        private Map<String, String> headers;
        /**
         * A value of -1 here and in offset means "unset" and is kept unless a caller overrides it.
         */
        private int partition = -1;
        /**
         * The timestamp stays at 0 unless it is set; build() does not fill in the current time.
         */
        private long timestampEpochMillis;
        private long offset = -1;

        private Builder() {}

        public Builder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder payload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder partition(int partition) {
            this.partition = partition;
            return this;
        }

        public Builder timestampEpochMillis(long timestampEpochMillis) {
            this.timestampEpochMillis = timestampEpochMillis;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        /**
         * build() checks nothing, so the topic, type, key and payload may all be null in the
         * resulting event.
         */
        public StreamEvent build() {
            return new StreamEvent(this);
        }
    }
}
