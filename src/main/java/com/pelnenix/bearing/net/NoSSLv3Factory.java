/*
 * Wraps one delegate factory. Each of the five createSocket overloads forwards its arguments
 * unchanged and passes the new socket through one filter that rewrites its enabled-protocol list
 * in place, while the cipher-suite queries go straight to the delegate. The delegate is captured
 * once in the constructor, so replacing the default factory later does not affect an instance that
 * already exists.
 */
package com.pelnenix.bearing.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that makes the same sockets as the platform's default HTTPS factory, but
 * with SSLv3 removed from their enabled protocols (older Android versions enable it).
 */
public class NoSSLv3Factory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public NoSSLv3Factory() {
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layered variant: it puts TLS over an already connected socket, and autoClose decides
        // whether closing the TLS socket also closes the underlying one.
        return withoutSSLv3(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return withoutSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return withoutSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return withoutSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return withoutSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSockets pass through untouched. The remaining protocols keep their
     * order: enabled {SSLv3, TLSv1, TLSv1.2} becomes {TLSv1, TLSv1.2}. If SSLv3 was the only
     * enabled protocol, no protocol is left enabled.
     */
    private static Socket withoutSSLv3(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<String>();
            for (String protocol : sslSocket.getEnabledProtocols()) {
                // Exact, case-sensitive match on the JSSE protocol name.
                if (!"SSLv3".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            // This takes effect because a freshly created socket has not begun its handshake yet;
            // the protocols are fixed once the handshake runs.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }
}
