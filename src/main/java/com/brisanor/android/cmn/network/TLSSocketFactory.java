/*
 * Wraps the socket factory of a default-initialised TLS context and passes every socket it creates
 * through enableTls before returning it. Cipher suite queries go straight to the wrapped factory.
 * Each createSocket overload only forwards its arguments, so a new overload must also call
 * enableTls, or its sockets keep the platform's default protocol set.
 */
package com.brisanor.android.cmn.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory whose sockets have every TLS version the platform supports enabled: older
 * Android versions support TLS 1.1 and 1.2 but leave them disabled.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mFactory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults for each.
        context.init(null, null, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket; autoClose decides whether
        // closing the TLS socket also closes that one.
        return enableTls(mFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Replaces the enabled list with every supported protocol whose name starts with "TLS", so
     * others are turned off: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} gives enabled {TLSv1,
     * TLSv1.1, TLSv1.2}. A socket that is not an SSLSocket comes back unchanged.
     */
    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<String>();
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
