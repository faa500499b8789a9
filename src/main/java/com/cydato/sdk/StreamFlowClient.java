package com.cydato.sdk;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.core.protocol.NativeTls;
import com.cydato.sdk.embedded.EmbeddedAdmin;
import com.cydato.sdk.embedded.EmbeddedConsumer;
import com.cydato.sdk.embedded.EmbeddedProducer;
import com.cydato.sdk.nativeclient.NativeConsumer;
import com.cydato.sdk.nativeclient.NativeProducer;
import com.cydato.sdk.remote.RemoteAdmin;
import com.cydato.sdk.remote.RemoteConsumer;
import com.cydato.sdk.remote.RemoteProducer;

import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/**
 * Entry point of the StreamFlow SDK.
 *
 * <p>This is the single entry point for applications using StreamFlow.
 * It provides factory methods to create <b>Producer</b>,
 * <b>Consumer</b>, and <b>Admin</b> instances, either for
 * remote usage or for embedded (in-process) usage.
 *
 * <h3>Remote Mode</h3>
 * <pre>{@code
 * var client = StreamFlowClient.remote("localhost:9092");
 *
 * try (var producer = client.producer()) {
 *     producer.send("orders", "key", "value".getBytes());
 * }
 * }</pre>
 *
 * <h3>Embedded Mode</h3>
 * <pre>{@code
 * var client = StreamFlowClient.embedded(eventPublisher, eventReader, eventLog);
 *
 * try (var producer = client.producer()) {
 *     producer.send("orders", "key", "value".getBytes());
 * }
 * }</pre>
 *
 * @see StreamFlowProducer
 * @see StreamFlowConsumer
 * @see StreamFlowAdmin
 */
public final class StreamFlowClient implements AutoCloseable {

    /**
     * The deployment mode of this client.
     */
    public enum Mode {
        /**
         * In-process embedded mode. All operations are performed
         * directly against the local StreamFlow storage engine.
         */
        EMBEDDED,

        /**
         * Remote mode using bootstrap servers.
         */
        REMOTE,

        /**
         * Remote mode over the native StreamFlow data-plane transport.
         */
        NATIVE
    }

    /**
     * Only the fields for the chosen mode are filled; the rest stay null, or 0 for the port.
     * producer(), consumer() and admin() read only the fields their own mode branch needs.
     */
    private final Mode mode;
    private final EventPublisher eventPublisher;
    private final EventReader eventReader;
    /**
     * Kept as Object so an embedded client can be built without an EventLog. Its type is checked
     * only when admin() hands it to EmbeddedAdmin, so a wrong type fails there rather than at
     * construction.
     */
    private final Object eventLog;
    private final String bootstrapServers;
    private final String nativeHost;
    private final int nativePort;
    private final int nativePartitions;
    private final String nativeAuthToken;
    private final SSLSocketFactory nativeTlsFactory;

    private StreamFlowClient(Mode mode,
                             EventPublisher eventPublisher,
                             EventReader eventReader,
                             Object eventLog,
                             String bootstrapServers) {
        // Embedded and remote clients take the native defaults: no host, port 0, 16 partitions, no
        // token and no TLS. These values are read only in the NATIVE branches.
        this(mode, eventPublisher, eventReader, eventLog, bootstrapServers, null, 0, 16, null, null);
    }

    private StreamFlowClient(Mode mode,
                             EventPublisher eventPublisher,
                             EventReader eventReader,
                             Object eventLog,
                             String bootstrapServers,
                             String nativeHost,
                             int nativePort,
                             int nativePartitions,
                             String nativeAuthToken,
                             SSLSocketFactory nativeTlsFactory) {
        this.mode = mode;
        this.eventPublisher = eventPublisher;
        this.eventReader = eventReader;
        this.eventLog = eventLog;
        this.bootstrapServers = bootstrapServers;
        this.nativeHost = nativeHost;
        this.nativePort = nativePort;
        this.nativePartitions = nativePartitions;
        this.nativeAuthToken = nativeAuthToken;
        this.nativeTlsFactory = nativeTlsFactory;
    }

    /**
     * Creates a new client for the native StreamFlow data-plane transport.
     *
     * <p>The auth token, if given, is passed to every native producer and
     * consumer created by this client. To use TLS, pass a
     * {@link SSLSocketFactory}, for example one built with
     * {@link com.cydato.core.protocol.NativeTls#clientSocketFactory}, as
     * {@code tlsFactory}.
     *
     * @param host        the broker host name or IP address
     * @param port        the broker native-transport port
     * @param partitions  the partition count for native producers; values
     *                    of zero or less fall back to 16
     * @param authToken   auth token, or {@code null} if auth is disabled
     * @param tlsFactory  TLS socket factory, or {@code null} for plaintext
     * @return a new native-transport client
     * @throws IllegalArgumentException if {@code host} is blank
     */
    public static StreamFlowClient nativeClient(String host, int port, int partitions,
                                                String authToken, SSLSocketFactory tlsFactory) {
        // A null or whitespace-only host is rejected up front. The port goes through unchanged to
        // the native producer and consumer.
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("host must not be blank");
        }
        // Non-positive counts fall back to 16, so 0 or -3 gives 16 while 8 stays 8. The embedded
        // and remote fields stay null.
        return new StreamFlowClient(Mode.NATIVE, null, null, null, null,
                host, port, partitions <= 0 ? 16 : partitions, authToken, tlsFactory);
    }

    /**
     * Creates a new client for <b>embedded</b> (in-process) usage.
     *
     * <p>All operations (produce, consume, admin) are performed
     * directly against the provided storage engine instances.
     *
     * @param eventPublisher the event publisher for producing events,
     *                       must not be {@code null}
     * @param eventReader    the event reader for consuming events,
     *                       must not be {@code null}
     * @param eventLog       the event log for topic management operations
     *                       (admin); pass {@code null} to disable admin operations
     * @return a new embedded client
     * @throws IllegalArgumentException if {@code eventPublisher} or {@code eventReader} is {@code null}
     */
    public static StreamFlowClient embedded(EventPublisher eventPublisher,
                                            EventReader eventReader,
                                            Object eventLog) {
        // eventLog may be null here. Such a client still produces and consumes, but admin() then
        // fails in EmbeddedAdmin with IllegalArgumentException.
        if (eventPublisher == null) {
            throw new IllegalArgumentException("eventPublisher must not be null");
        }
        if (eventReader == null) {
            throw new IllegalArgumentException("eventReader must not be null");
        }
        return new StreamFlowClient(Mode.EMBEDDED, eventPublisher, eventReader, eventLog, null);
    }

    /**
     * Convenience factory method for embedded mode without an event log.
     *
     * <p>Admin operations ({@link #admin()}) will not be available if
     * this method is used. For full functionality including admin,
     * use {@link #embedded(EventPublisher, EventReader, Object)}.
     *
     * @param eventPublisher the event publisher, must not be {@code null}
     * @param eventReader    the event reader, must not be {@code null}
     * @return a new embedded client (admin operations will throw)
     * @throws IllegalArgumentException if {@code eventPublisher} or {@code eventReader} is {@code null}
     */
    public static StreamFlowClient embedded(EventPublisher eventPublisher,
                                            EventReader eventReader) {
        // Gives the same null checks as the three-argument form, because it delegates with a null
        // event log.
        return embedded(eventPublisher, eventReader, null);
    }

    /**
     * Creates a new client for <b>remote</b> usage.
     *
     * <p>Producers, consumers and admin clients created from this client
     * connect to a remote StreamFlow broker using the specified bootstrap
     * servers.
     *
     * @param bootstrapServers bootstrap servers in {@code host:port} format
     *                         (e.g. {@code "localhost:9092"})
     * @return a new remote client
     * @throws IllegalArgumentException if {@code bootstrapServers} is blank
     */
    public static StreamFlowClient remote(String bootstrapServers) {
        // Only emptiness is checked here; the host:port form of the string is not parsed.
        if (bootstrapServers == null || bootstrapServers.isBlank()) {
            throw new IllegalArgumentException("bootstrapServers must not be blank");
        }
        return new StreamFlowClient(Mode.REMOTE, null, null, null, bootstrapServers);
    }

    /**
     * Returns a new builder for constructing a {@code StreamFlowClient}
     * for embedded mode or the native transport.
     *
     * <pre>{@code
     * // Embedded mode
     * StreamFlowClient client = StreamFlowClient.builder()
     *     .engine(publisher, reader)
     *     .build();
     *
     * // Native mode
     * StreamFlowClient client = StreamFlowClient.builder()
     *     .endpoint("localhost:9093")
     *     .partitions(16)
     *     .build();
     * }</pre>
     *
     * @return a new builder
     * @see #embedded(EventPublisher, EventReader, Object)
     * @see #nativeClient(String, int, int, String, SSLSocketFactory)
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link StreamFlowClient}.
     *
     * <p>Call {@link #engine(EventPublisher, EventReader)} for embedded mode or
     * {@link #endpoint(String)} for native remote mode, then call
     * {@link #build()} to construct the client.
     */
    public static final class Builder {
        /**
         * All fields start unset. Which of them build() uses depends on whether engine() or
         * endpoint() was set, not on the order of the calls.
         */
        private EventPublisher eventPublisher;
        private EventReader eventReader;
        private Object eventLog;
        private String endpoint;
        /**
         * Matches the fallback in nativeClient, so leaving partitions unset and setting it to 0
         * both give 16.
         */
        private int partitions = 16;
        private String authToken;
        private SSLSocketFactory tlsFactory;

        private Builder() {}

        /**
         * Sets the partition count for native producers.
         * Only effective in NATIVE mode.
         *
         * @param partitions the default partition count; defaults to 16
         * @return this builder
         */
        public Builder partitions(int partitions) {
            // Not validated here; a value of zero or less is replaced by 16 when build() calls
            // nativeClient.
            this.partitions = partitions;
            return this;
        }

        /**
         * Sets the auth token for native-transport connections.
         * Only effective in NATIVE mode.
         *
         * @param authToken the token, or {@code null} if auth is disabled
         * @return this builder
         */
        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        /**
         * Configures TLS using a trust-store file.
         * Only effective in NATIVE mode.
         *
         * @param truststorePath     path to the trust-store
         * @param truststorePassword store password
         * @return this builder
         */
        public Builder tlsTrustStore(String truststorePath, String truststorePassword) {
            // The socket factory is built during this call, so any exception from loading the
            // trust store is thrown here rather than in build(). Calling it again replaces the
            // earlier factory.
            this.tlsFactory = NativeTls.clientSocketFactory(truststorePath, truststorePassword);
            return this;
        }

        /**
         * Configures embedded mode with an {@link EventPublisher} and
         * {@link EventReader}, without an event log.
         *
         * @param publisher the event publisher
         * @param reader    the event reader
         * @return this builder
         */
        public Builder engine(EventPublisher publisher, EventReader reader) {
            return engine(publisher, reader, null);
        }

        /**
         * Configures embedded mode with an {@link EventPublisher},
         * {@link EventReader}, and an optional event-log for admin operations.
         *
         * @param publisher the event publisher
         * @param reader    the event reader
         * @param eventLog  the event log (may be {@code null})
         * @return this builder
         */
        public Builder engine(EventPublisher publisher, EventReader reader, Object eventLog) {
            // A null publisher or reader is accepted here. build() then ignores the engine
            // settings and falls through to the endpoint check.
            this.eventPublisher = publisher;
            this.eventReader = reader;
            this.eventLog = eventLog;
            return this;
        }

        /**
         * Configures native remote mode with the given broker address.
         *
         * @param endpoint host:port of the broker
         * @return this builder
         */
        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Constructs the {@link StreamFlowClient} based on the configured options.
         *
         * @return a new, configured client
         * @throws IllegalStateException if neither embedded nor endpoint mode was configured
         * @throws IllegalArgumentException if the endpoint is not in host:port form
         */
        public StreamFlowClient build() {
            // Embedded mode wins when both engine() and endpoint() were set. The endpoint, token,
            // TLS and partition settings are then ignored.
            if (eventPublisher != null && eventReader != null) {
                return embedded(eventPublisher, eventReader, eventLog);
            }
            if (endpoint != null && !endpoint.isBlank()) {
                // The last colon splits host from port, so "localhost:9093" gives host "localhost"
                // and port 9093. An endpoint with no colon, a leading colon such as ":9093", or a
                // trailing colon such as "host:" is rejected.
                int colon = endpoint.lastIndexOf(':');
                if (colon <= 0 || colon == endpoint.length() - 1) {
                    throw new IllegalArgumentException("endpoint must be host:port, got: " + endpoint);
                }
                String host = endpoint.substring(0, colon);
                // A non-numeric port makes parseInt throw NumberFormatException. That is a
                // subclass of IllegalArgumentException, so it matches the documented exception.
                int port = Integer.parseInt(endpoint.substring(colon + 1));
                return nativeClient(host, port, partitions, authToken, tlsFactory);
            }
            throw new IllegalStateException(
                    "StreamFlowClient.builder() needs either engine(publisher, reader) for " +
                    "embedded mode or endpoint(host:port) for the native transport");
        }
    }

    /**
     * Returns the deployment mode of this client.
     */
    public Mode mode() {
        return mode;
    }

    /**
     * Creates a new {@link StreamFlowProducer}.
     *
     * <p>In embedded mode, the producer publishes events directly via
     * the storage engine's publisher. In remote and native mode, the producer
     * sends messages to a remote broker.
     *
     * <p>The producer must be closed when done to release resources.
     * It is recommended to use a try-with-resources block.
     *
     * @return a new producer instance
     */
    public StreamFlowProducer producer() {
        // Each call builds a new producer that the caller owns and must close; the client keeps no
        // reference to it.
        return switch (mode) {
            case EMBEDDED -> new EmbeddedProducer(eventPublisher);
            case REMOTE -> new RemoteProducer(bootstrapServers);
            case NATIVE -> new NativeProducer(nativeHost, nativePort, nativePartitions, nativeAuthToken, nativeTlsFactory);
        };
    }

    /**
     * Creates a new {@link StreamFlowProducer} with the given extra
     * producer configuration.
     *
     * <p>In embedded and native mode, the extra properties are <b>ignored</b>.
     * In remote mode, they are passed to the remote producer.
     *
     * @param extraProps additional configuration properties; may be {@code null}
     * @return a new producer instance
     */
    public StreamFlowProducer producer(Properties extraProps) {
        return switch (mode) {
            case EMBEDDED -> new EmbeddedProducer(eventPublisher);
            case REMOTE -> new RemoteProducer(bootstrapServers, extraProps);
            // Delegates to producer(), so extraProps are dropped in native mode.
            case NATIVE -> producer();
        };
    }

    /**
     * Creates a new {@link StreamFlowConsumer}.
     *
     * <p>In embedded mode, the consumer reads events directly via
     * the storage engine's reader. In remote mode, the consumer joins
     * a freshly generated group; in native mode it uses no group.
     *
     * <p>The consumer must be closed when done to release resources.
     * It is recommended to use a try-with-resources block.
     *
     * @return a new consumer instance
     */
    public StreamFlowConsumer consumer() {
        return switch (mode) {
            case EMBEDDED -> new EmbeddedConsumer(eventReader);
            // Each call gets a random group id, so two consumers created this way never join the
            // same group.
            case REMOTE -> new RemoteConsumer(bootstrapServers, "streamflow-sdk-" + UUID.randomUUID());
            case NATIVE -> new NativeConsumer(nativeHost, nativePort, null, nativeAuthToken, nativeTlsFactory);
        };
    }

    /**
     * Creates a new {@link StreamFlowConsumer} that is part of the
     * specified consumer group.
     *
     * <p>In embedded mode, the group ID is ignored.
     *
     * <p>The consumer must be closed when done to release resources.
     * It is recommended to use a try-with-resources block.
     *
     * @param groupId the consumer group identifier
     * @return a new consumer instance
     */
    public StreamFlowConsumer consumer(String groupId) {
        return switch (mode) {
            case EMBEDDED -> new EmbeddedConsumer(eventReader);
            case REMOTE   -> new RemoteConsumer(bootstrapServers, groupId);
            // Unlike consumer(), the given group id reaches the native consumer.
            case NATIVE   -> new NativeConsumer(nativeHost, nativePort, groupId, nativeAuthToken, nativeTlsFactory);
        };
    }

    /**
     * Creates a new {@link StreamFlowConsumer} that is part of the
     * specified consumer group with extra configuration.
     *
     * <p>In embedded mode, the extra properties and group ID are <b>ignored</b>.
     * In native mode, the extra properties are ignored. In remote mode, the
     * extra properties are passed to the remote consumer.
     *
     * @param groupId the consumer group identifier
     * @param extraProps additional configuration properties; may be {@code null}
     * @return a new consumer instance
     */
    public StreamFlowConsumer consumer(String groupId, Properties extraProps) {
        return switch (mode) {
            case EMBEDDED -> new EmbeddedConsumer(eventReader);
            case REMOTE   -> new RemoteConsumer(bootstrapServers, groupId, extraProps);
            // Delegates to consumer(groupId), which is why extraProps have no effect in native
            // mode.
            case NATIVE   -> consumer(groupId);
        };
    }

    /**
     * Creates a new {@link StreamFlowAdmin}.
     *
     * <p>In embedded mode, the admin interface uses the provided
     * event log instance directly. In remote mode, the admin
     * client connects to a remote broker.
     *
     * <p>The admin client must be closed when done to release resources.
     * It is recommended to use a try-with-resources block.
     *
     * @return a new admin instance
     * @throws IllegalArgumentException if the client is in embedded mode
     *                                  and no valid event log was provided
     *                                  to the factory method
     * @throws IllegalStateException if the client is in {@link Mode#NATIVE} mode
     */
    public StreamFlowAdmin admin() {
        return switch (mode) {
            // With a null or non-EventLog eventLog, EmbeddedAdmin throws IllegalArgumentException
            // at this point rather than when the client was created.
            case EMBEDDED -> new EmbeddedAdmin(eventLog);
            case REMOTE -> new RemoteAdmin(bootstrapServers);
            // Throws on every call in native mode instead of returning an admin that only partly
            // works.
            case NATIVE -> throw new IllegalStateException(
                    "admin() is not available over the native data-plane transport; " +
                    "use embedded mode or the Kafka-compatible endpoint for topic administration");
        };
    }

    /**
     * Closes this client.
     *
     * <p>This is a no-op since the client itself does not hold
     * resources. Individual producers, consumers, and admin
     * clients obtained from this factory must be closed separately.
     */
    @Override
    public void close() {
        // No resources to release at the client level
    }
}
