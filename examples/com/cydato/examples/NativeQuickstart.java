/*
 * Sends three records keyed order-1 to order-3 to the topic quickstart through a native node, then
 * reads that topic as the group quickstart-readers and prints each record's partition, offset and
 * UTF-8 text.
 */
package com.cydato.examples;

import com.cydato.sdk.StreamFlowClient;
import com.cydato.sdk.StreamFlowRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Sends a few records to a native node and reads them back.
 *
 * <p>Argument: the node's host:port (default localhost:7070), optionally followed by its token.
 */
public final class NativeQuickstart {

    public static void main(String[] args) {
        String endpoint = args.length > 0 ? args[0] : "localhost:7070";
        StreamFlowClient client = StreamFlowClient.builder()
                .endpoint(endpoint)
                .authToken(args.length > 1 ? args[1] : null)
                .build();

        try (var producer = client.producer()) {
            for (int i = 1; i <= 3; i++) {
                // Each send is joined before the next one starts, so the three records go out one
                // at a time and have all completed before the producer closes and the consumer
                // opens.
                producer.send("quickstart", "order-" + i, ("hello " + i).getBytes(StandardCharsets.UTF_8)).join();
            }
        }

        try (var consumer = client.consumer("quickstart-readers")) {
            consumer.subscribe("quickstart");
            // Only one poll of up to one second is made, so records that arrive after it are not
            // printed.
            for (StreamFlowRecord r : consumer.poll(Duration.ofSeconds(1))) {
                System.out.printf("partition %d offset %d: %s%n",
                        r.partition(), r.offset(), new String(r.value(), StandardCharsets.UTF_8));
            }
            consumer.commitSync();
        }
    }
}
