package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

/**
 * A reference to a packed file that is opened only when asked for.
 */
public interface FileReference {

    /**
     * Opens the referenced packed file.
     */
    public PackedFile createFile() throws IOException;
}
