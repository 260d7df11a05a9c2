/*
 * Filename filter that rejects only names starting with a dot.
 */
package com.zalvevio.server.services;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter that does not show hidden files.
 */
class ImportHelper$2 implements FilenameFilter {
    final ImportHelper helper;

    ImportHelper$2( ImportHelper helper ) {
        this.helper = helper;
    }

    public boolean accept( File dir, String name ) {
        // indexOf returns 0 only for a leading dot. A name with no dot gives -1 and is accepted.
        return (name.indexOf( '.' ) != 0);
    }
}
