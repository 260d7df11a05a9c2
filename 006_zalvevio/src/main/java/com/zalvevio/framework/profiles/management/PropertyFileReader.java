/*
 * Loads a properties file once at construction into a protected Properties object for subclasses
 * to read. The input stream stays open after loading until close is called, so instances belong in
 * try-with-resources or need an explicit close.
 */
package com.zalvevio.framework.profiles.management;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyFileReader implements Closeable {

    private InputStream filestream;
    protected Properties properties;

    protected PropertyFileReader(File metadataFile) throws IOException {
        this.filestream = new FileInputStream(metadataFile);
        properties = new Properties();
        properties.load(filestream);

    }

    @Override
    public void close() throws IOException {
        filestream.close();
    }
}
