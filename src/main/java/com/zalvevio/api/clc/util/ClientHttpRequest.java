package com.zalvevio.api.clc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data POST request: parameters are written to the connection as they are set,
 * and {@link #post()} finishes the request and returns the response.
 */
public class ClientHttpRequest {

    private static final String CRLF = "\r\n";

    private final URLConnection connection;
    private final String boundary = "---------------------------" + UUID.randomUUID().toString().replace("-", "");
    private OutputStream os;

    public ClientHttpRequest(String url) throws IOException {
        connection = new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    private OutputStream getOutputStream() throws IOException {
        if (os == null) {
            os = connection.getOutputStream();
        }
        return os;
    }

    private void write(String s) throws IOException {
        getOutputStream().write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds a file parameter, read from the stream, which is closed afterwards.
     *
     * @param name the name of the parameter
     * @param filename the file name the server is told
     * @param is the contents of the file
     */
    public void setParameter(String name, String filename, InputStream is) throws IOException {
        String contentType = URLConnection.guessContentTypeFromName(filename);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"" + CRLF);
        write("Content-Type: " + contentType + CRLF + CRLF);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                getOutputStream().write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        write(CRLF);
    }

    /**
     * Ends the request and sends it.
     *
     * @return the response of the server
     */
    public InputStream post() throws IOException {
        write("--" + boundary + "--" + CRLF);
        os.close();
        return connection.getInputStream();
    }
}
