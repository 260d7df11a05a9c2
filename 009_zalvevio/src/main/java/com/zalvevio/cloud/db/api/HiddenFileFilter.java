/*
 * Filename filter that, while CloudFolderObject.enabled is false, rejects only names beginning
 * with a dot and accepts all others.
 */
package com.zalvevio.cloud.db.api;

import java.io.File;
import java.io.FilenameFilter;

class HiddenFileFilter implements FilenameFilter {
    
    final CloudFolderObject folder;
    
    HiddenFileFilter(CloudFolderObject folder) {
        this.folder = folder;
    }
    
    @Override
    public boolean accept(File dir, String name) {
        int index = name.indexOf('.');
        if (!CloudFolderObject.enabled) {
            // Names starting with a dot are rejected
            if (index == 0) {
                return false;
            }
            // Forcing an odd index makes the final bit test true, so every remaining name is
            // accepted.
            index = 1;
        }
        return (index & 1) != 0;
    }

}
