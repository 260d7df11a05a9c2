/*
 * Opens a configuration location as an InputStream, either by URL or as a local file path; the
 * caller owns the returned stream and must close it.
 */
package com.zalvevio.api.clc.download.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public enum ConfigurationSource {
    http {
        @Override
        public InputStream asInputStream(String location) throws IOException {
            // Sixty seconds, used for both the connect and read timeouts; the value fits in an
            // int.
            long timeoutMillis = 60_000L;
            URLConnection conn = new URL(location).openConnection();
            conn.setReadTimeout((int) timeoutMillis);
            conn.setConnectTimeout((int) timeoutMillis);
            return conn.getInputStream();
        }
    },
    file {
        @Override public InputStream asInputStream(String location) throws IOException {
            return new FileInputStream(location);
        }
    };

    public abstract InputStream asInputStream(String location) throws IOException;
}
