/*
 * STAND-IN: not a platform cluster or controller, which cannot be had here. Starts stand-in nodes
 * (StubNode) that share one in-memory engine, one group coordinator and one slot map, and a
 * stand-in controller that serves that map to NetworkControllerTransport. Test sources only; never
 * in the SDK jar.
 */
package com.cydato.stubs;

import com.cydato.core.cluster.ControllerState;
import com.cydato.core.cluster.NetworkControllerTransport;
import com.cydato.core.partition.HashSlot;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.protocol.MetadataCodec;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in nodes on loopback, {@code node-0}, {@code node-1}, ..., each owning slot ranges.
 *
 * <p>Start one from the command line:
 * {@code StubCluster [--nodes N] [--port P] [--controller-port C] [--partitions N] [--token T]
 * [--keystore PATH --password PW]}: nodes listen on P, P+1, ...; with a key store they listen with
 * TLS.
 */
public final class StubCluster implements AutoCloseable {

    final InMemoryEngine engine;
    final GroupCoordinator groups;
    final String token;
    final ServerSocketFactory socketFactory;

    private long epoch;
    private final List<SlotRange> ranges = new ArrayList<>();
    private final Map<String, String> endpoints = new LinkedHashMap<>();
    private final Map<String, StubNode> nodes = new LinkedHashMap<>();
    private StubServer controller;

    /**
     * @param partitions partitions of a topic created on first use
     * @param token      the token every connection must present first, or null for none
     * @param keystore   a key store to listen with TLS, or null for plaintext
     */
    public StubCluster(int partitions, String token, String keystore, String password) throws IOException {
        this.engine = new InMemoryEngine(partitions);
        this.groups = new GroupCoordinator(topic -> {
            if (!engine.topicExists(topic)) {
                engine.createTopic(topic, partitions);
            }
            return engine.getPartitionCount(topic);
        });
        this.token = token;
        this.socketFactory = keystore == null ? ServerSocketFactory.getDefault() : tls(keystore, password);
    }

    /** A plaintext cluster without a token. */
    public StubCluster(int partitions) throws IOException {
        this(partitions, null, null, null);
    }

    private static ServerSocketFactory tls(String keystore, String password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getServerSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load key store " + keystore, e);
        }
    }

    /** Starts one node for each port (0 for any free one) and splits the slots evenly among them. */
    public StubCluster start(int... ports) throws IOException {
        for (int port : ports) {
            String id = "node-" + nodes.size();
            StubNode node = new StubNode(this, id, port);
            nodes.put(id, node);
            synchronized (this) {
                endpoints.put(id, "127.0.0.1:" + node.port());
            }
        }
        int per = HashSlot.SLOT_COUNT / ports.length;
        for (int i = 0; i < ports.length; i++) {
            int end = i == ports.length - 1 ? HashSlot.SLOT_COUNT - 1 : (i + 1) * per - 1;
            assign(i * per, end, "node-" + i);
        }
        return this;
    }

    /** Gives slots {@code startSlot..endSlot} to a node; the epoch goes up. */
    public synchronized void assign(int startSlot, int endSlot, String nodeId) {
        List<SlotRange> kept = new ArrayList<>();
        for (SlotRange r : ranges) {
            if (r.endSlot() < startSlot || r.startSlot() > endSlot) {
                kept.add(r);
                continue;
            }
            if (r.startSlot() < startSlot) {
                kept.add(new SlotRange(r.startSlot(), startSlot - 1, r.owner()));
            }
            if (r.endSlot() > endSlot) {
                kept.add(new SlotRange(endSlot + 1, r.endSlot(), r.owner()));
            }
        }
        kept.add(new SlotRange(startSlot, endSlot, nodeId));
        kept.sort(Comparator.comparingInt(SlotRange::startSlot));
        ranges.clear();
        ranges.addAll(kept);
        epoch++;
    }

    /** Stops a node: it stops listening and drops its connections. Its slots stay its own. */
    public void stopNode(String nodeId) {
        nodes.get(nodeId).close();
    }

    public synchronized String endpoint(String nodeId) {
        return endpoints.get(nodeId);
    }

    public int port(String nodeId) {
        return nodes.get(nodeId).port();
    }

    public InMemoryEngine engine() {
        return engine;
    }

    /** The node that owns a slot, or null when no range covers it. */
    public synchronized String ownerOf(int slot) {
        for (SlotRange r : ranges) {
            if (slot >= r.startSlot() && slot <= r.endSlot()) {
                return r.owner();
            }
        }
        return null;
    }

    synchronized MetadataCodec.ClusterView view() {
        return new MetadataCodec.ClusterView(epoch, List.copyOf(ranges), Map.copyOf(endpoints));
    }

    /** Starts the stand-in controller (0 for any free port) and returns its port. */
    public int startController(int port) throws IOException {
        controller = new StubServer(port, ServerSocketFactory.getDefault()) {
            @Override
            void serve(Socket socket) throws IOException {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (in.read() == NetworkControllerTransport.FETCH_METADATA) {
                    NetworkControllerTransport.writeSnapshot(out, snapshot());
                }
            }
        };
        return controller.port();
    }

    private synchronized ControllerState.ControllerSnapshot snapshot() {
        Map<String, String> config = new LinkedHashMap<>();
        endpoints.forEach((id, ep) -> config.put("native.endpoint." + id, ep));
        return new ControllerState.ControllerSnapshot(epoch, List.copyOf(ranges), config);
    }

    @Override
    public void close() {
        nodes.values().forEach(StubNode::close);
        if (controller != null) {
            controller.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        int n = Integer.parseInt(opts.getOrDefault("--nodes", "1"));
        int port = Integer.parseInt(opts.getOrDefault("--port", "7070"));
        int[] ports = new int[n];
        for (int i = 0; i < n; i++) {
            ports[i] = port + i;
        }
        StubCluster cluster = new StubCluster(Integer.parseInt(opts.getOrDefault("--partitions", "16")),
                opts.get("--token"), opts.get("--keystore"), opts.get("--password")).start(ports);
        System.out.println("stand-in nodes: " + cluster.view().endpoints());
        if (opts.containsKey("--controller-port")) {
            System.out.println("stand-in controller on 127.0.0.1:"
                    + cluster.startController(Integer.parseInt(opts.get("--controller-port"))));
        }
        Thread.currentThread().join();
    }
}
