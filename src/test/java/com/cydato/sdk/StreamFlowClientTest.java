/*
 * Checks the StreamFlowClient factory methods and builder. Each one gives a client in the expected
 * mode, and bad arguments or missing settings are rejected with the exception types asserted here.
 * When the builder is given both a complete engine pair and an endpoint, it picks embedded mode.
 * An endpoint must be host:port with a numeric port.
 */
package com.cydato.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydato.stubs.InMemoryEngine;

import org.junit.jupiter.api.Test;

class StreamFlowClientTest {

    @Test
    void createsEachModeAndRejectsWhatTheCodeDocuments() {
        var engine = new InMemoryEngine();
        // The same InMemoryEngine fills every engine argument.
        assertEquals(StreamFlowClient.Mode.EMBEDDED, StreamFlowClient.embedded(engine, engine, engine).mode());
        assertEquals(StreamFlowClient.Mode.REMOTE, StreamFlowClient.remote("localhost:9092").mode());
        assertEquals(StreamFlowClient.Mode.NATIVE,
                StreamFlowClient.nativeClient("localhost", 7070, 0, null, null).mode());
        assertEquals(StreamFlowClient.Mode.NATIVE, StreamFlowClient.builder()
                .endpoint("localhost:7070").partitions(4).authToken("t").build().mode());
        // engine() wins over endpoint().
        assertEquals(StreamFlowClient.Mode.EMBEDDED,
                StreamFlowClient.builder().endpoint("localhost:7070").engine(engine, engine).build().mode());

        // Blank and null bootstrap strings are both invalid.
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.remote(" "));
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.remote(null));
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.nativeClient("", 7070, 16, null, null));
        // A null in any engine argument is rejected, whether two or three are passed.
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.embedded(null, engine));
        assertThrows(IllegalArgumentException.class, () -> StreamFlowClient.embedded(engine, null, engine));
        assertThrows(IllegalStateException.class, () -> StreamFlowClient.builder().build());
        // A half-set engine falls through to the (missing) endpoint.
        assertThrows(IllegalStateException.class, () -> StreamFlowClient.builder().engine(engine, null).build());
        // Each string lacks a host, a port or a numeric port. The string is passed as the failure
        // message, so a failing case names itself.
        for (String bad : new String[] {"localhost", ":7070", "localhost:", "localhost:port"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> StreamFlowClient.builder().endpoint(bad).build(), bad);
        }
    }
}
