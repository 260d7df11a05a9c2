/*
 * Supplies TLS sockets whose handshakes are checked by LdapAcceptAllTrustManager, so the server's
 * certificate chain is not rejected. The constructor builds a TLS SSLContext holding that trust
 * manager and keeps its socket factory as the delegate. Each createSocket and cipher-suite method
 * forwards to the delegate unchanged.
 */
package com.zalvevio.sql_db_api.authentication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class LdapSslSocketFactoryAcceptAll extends SSLSocketFactory {
    /**
     * Set once by the constructor; every overridden method relies on it.
     */
    private SSLSocketFactory delegate;
    public LdapSslSocketFactoryAcceptAll() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new LdapAcceptAllTrustManager()}, new SecureRandom());
        delegate = sslContext.getSocketFactory();
    }

    /**
     * The JDK LDAP provider obtains the class named in java.naming.ldap.factory.socket through a
     * static getDefault, which this hides. Each call builds a fresh SSLContext, and because the
     * signature declares no checked exceptions, setup failures are rethrown wrapped in
     * RuntimeException.
     */
    public static SocketFactory getDefault() {
        try {
            return new LdapSslSocketFactoryAcceptAll();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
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
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
