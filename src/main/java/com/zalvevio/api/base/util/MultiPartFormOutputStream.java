package com.zalvevio.api.base.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Writes the body of a multipart/form-data request (RFC 2388): text fields and files, each as
 * its own part, separated by a boundary.
 */
public class MultiPartFormOutputStream {

	private static final String NEWLINE = "\r\n";
	private static final String PREFIX = "--";

	private final DataOutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		if (os == null) throw new IllegalArgumentException("Output stream is required.");
		if (boundary == null || boundary.length() == 0) throw new IllegalArgumentException("Boundary is required.");
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	/**
	 * @return a boundary that is unlikely to occur in the data.
	 */
	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	/**
	 * @return a connection to the url that is set up for writing a request body.
	 */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);
		return urlConn;
	}

	/**
	 * @return the value of the Content-Type header for a body with the given boundary.
	 */
	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Writes a text field. A null value is written as an empty string.
	 */
	public void writeField(String name, String value) throws IOException {
		writeAscii(PREFIX + boundary + NEWLINE);
		writeAscii("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
		writeAscii(NEWLINE);
		if (value != null) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		}
		writeAscii(NEWLINE);
		out.flush();
	}

	/**
	 * Writes the contents of a file as a file field.
	 */
	public void writeFile(String name, String mimeType, File file) throws IOException {
		if (file == null) throw new IllegalArgumentException("File cannot be null.");
		if (!file.exists()) throw new IllegalArgumentException("File does not exist: " + file);
		try (InputStream in = new FileInputStream(file)) {
			writeFile(name, mimeType, file.getName(), in);
		}
	}

	/**
	 * Writes what is left of the stream as a file field named fileName. The stream is read to its
	 * end but not closed.
	 */
	public void writeFile(String name, String mimeType, String fileName, InputStream in) throws IOException {
		writeAscii(PREFIX + boundary + NEWLINE);
		writeAscii("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NEWLINE);
		if (mimeType != null) {
			writeAscii("Content-Type: " + mimeType + NEWLINE);
		}
		writeAscii(NEWLINE);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		writeAscii(NEWLINE);
		out.flush();
	}

	/**
	 * Writes the closing boundary and closes the stream.
	 */
	public void close() throws IOException {
		writeAscii(PREFIX + boundary + PREFIX + NEWLINE);
		out.flush();
		out.close();
	}

	private void writeAscii(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.US_ASCII));
	}

}
