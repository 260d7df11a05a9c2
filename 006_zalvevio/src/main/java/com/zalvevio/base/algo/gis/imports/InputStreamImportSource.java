/*
 * Holds an already opened InputStream together with a location, name and size given at
 * construction, and returns each unchanged through the ImportSource methods. Nothing here reads,
 * opens or closes the stream, and the boxed size may be null.
 */
package com.zalvevio.base.algo.gis.imports;

import java.io.InputStream;

public class InputStreamImportSource implements ImportSource {

    private final InputStream inputStream;
    private final String location;
    private final String name;
    private final Long sizeInBytes;

    public InputStreamImportSource(InputStream inputStream, String location, String name, Long sizeInBytes) {
        this.inputStream = inputStream;
        this.location = location;
        this.name = name;
        this.sizeInBytes = sizeInBytes;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getSizeInBytes() {
        return sizeInBytes;
    }
}
