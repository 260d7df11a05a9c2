/*
 * Declares a named database object with a numeric version and a size, giving a filename and input
 * stream for an integer file index.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.pfam;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.InputStream;

public interface PfamDatabase extends ClcObject {
    public String getDatabaseName();
    public double getDatabaseVersion();
    public int size();
    public String getFilename(final int file);
    public InputStream getInputStream(final int file);
}
