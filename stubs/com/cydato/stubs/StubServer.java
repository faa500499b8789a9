/*
 * STAND-IN: part of the stand-in node and controller (see StubNode, StubCluster); not platform
 * code. Test sources only; never in the SDK jar.
 */
package com.cydato.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;

/** A loopback TCP listener that serves each connection on a virtual thread until closed. */
abstract class StubServer implements AutoCloseable {

    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;

    /** @param port the port to listen on, 0 for any free one */
    StubServer(int port, ServerSocketFactory factory) throws IOException {
        server = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = Thread.ofVirtual().start(this::acceptLoop);
    }

    /** Serves one connection; returns or throws when it is done. */
    abstract void serve(Socket socket) throws IOException;

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                Thread.ofVirtual().start(() -> {
                    try (s) {
                        serve(s);
                    } catch (IOException | RuntimeException e) {
                        // the client went away, or sent what this stand-in cannot read
                    } finally {
                        open.remove(s);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * Stops listening and drops every open connection, as a node that goes down would; returns
     * once the port is free again.
     */
    @Override
    public void close() {
        try {
            server.close();
            for (Socket s : open) {
                s.close();
            }
            // The listening socket is let go only when the thread blocked in accept wakes.
            acceptor.join();
        } catch (IOException ignored) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
