/*
 * IOException subtype that only carries a message, so callers can catch it apart from other I/O
 * errors.
 */
package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

public class UnknownPackedFileVersionException extends IOException {
    private static final long serialVersionUID = -6006993378350734816L;

    public UnknownPackedFileVersionException(String s) {
        super(s);
    }
}
