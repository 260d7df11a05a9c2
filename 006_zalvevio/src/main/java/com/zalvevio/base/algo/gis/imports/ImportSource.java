/*
 * Abstracts an import input as a stream with location, name and size.
 */
package com.zalvevio.base.algo.gis.imports;

import java.io.InputStream;

public interface ImportSource {
    InputStream getInputStream();
    String getLocation();
    String getName();
    Long getSizeInBytes();
}
