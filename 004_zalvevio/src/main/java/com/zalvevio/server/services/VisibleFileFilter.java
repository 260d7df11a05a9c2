/*
 * Filename filter that hides entries whose names start with a dot: ".cache" is rejected, while
 * "data.fa" and names without a dot are accepted.
 */
package com.zalvevio.server.services;

import java.io.File;
import java.io.FilenameFilter;

class VisibleFileFilter implements FilenameFilter {
    final ImportHelper importHelper;

    VisibleFileFilter(ImportHelper importHelper) {
        this.importHelper = importHelper;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (name.indexOf('.') == 0) {
            return false;
        }
        return true;
    }

}
