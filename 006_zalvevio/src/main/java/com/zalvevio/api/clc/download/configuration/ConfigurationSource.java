/*
 * Opens an input stream for a path string, read either as a URL or as a local file path; the
 * caller owns the returned stream and must close it.
 */
package com.zalvevio.api.clc.download.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public enum ConfigurationSource {
	http{
	    @Override
	    public InputStream asInputStream(String path) throws IOException {
			// 60 * 1000 = 60000 ms, used as both the connect and the read timeout.
			int _1MinuteInMillis = 60 * 1000;
			URL url = new URL(path);
			URLConnection openConnection = url.openConnection();
			openConnection.setReadTimeout(_1MinuteInMillis);
			openConnection.setConnectTimeout(_1MinuteInMillis);
			return openConnection.getInputStream();
		}
	},
	file{
		@Override
		public InputStream asInputStream(String path) throws IOException {
			return new FileInputStream(path);
		}
	};
	
	public abstract InputStream asInputStream(String path) throws IOException;
}
