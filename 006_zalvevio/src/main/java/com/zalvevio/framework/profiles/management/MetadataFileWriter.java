/*
 * Collects key-value pairs in a Properties object that subclasses fill. store then writes them to
 * the metadata file, replacing its contents and closing the stream even when writing fails.
 */
package com.zalvevio.framework.profiles.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class MetadataFileWriter {

    protected Properties properties = new Properties();
    private File metadataFile;

    public MetadataFileWriter(File metaFile) {
        this.metadataFile = metaFile;
    }

    public void store() throws IOException {
        try (OutputStream stream = new FileOutputStream(metadataFile)) {
            properties.store(stream, "");
        }
    }
}
