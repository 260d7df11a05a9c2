package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

/**
 * An extension of IOException which represent the fact that an 
 * entry <tt>obj</tt> was attempted to be accessed in a PackedFile, 
 * and that that entry was not found 
 */
public class NoSuchPackedFileEntryException extends IOException {
    
    private static final long serialVersionUID = 1L;

    /**
     * As an IOException, it is caught by any IOException handler around packed file access.
     */
    public NoSuchPackedFileEntryException(String message) {
        super(message);
    }
}
