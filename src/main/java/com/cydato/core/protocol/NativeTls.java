package com.cydato.core.protocol;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for native-transport clients.
 */
public final class NativeTls {

    private NativeTls() {}

    /**
     * A socket factory that trusts the certificates of the given trust store (any type the JDK
     * reads, such as PKCS12 or JKS).
     *
     * @throws IllegalStateException if the store cannot be read or TLS cannot be set up
     */
    public static SSLSocketFactory clientSocketFactory(String truststorePath, String truststorePassword) {
        char[] password = truststorePassword == null ? null : truststorePassword.toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(truststorePath))) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(in, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("cannot load TLS trust store " + truststorePath, e);
        }
    }

    /**
     * Turns on host name verification for a socket from a TLS factory, so that the handshake takes
     * only a certificate issued for the host the socket connects to.
     */
    public static Socket withHostCheck(Socket socket) {
        if (socket instanceof SSLSocket ssl) {
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        return socket;
    }
}
