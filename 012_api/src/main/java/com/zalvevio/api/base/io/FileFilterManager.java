/*
 * Finds a ClcFileFilter among those a subclass lists in getAllFileFilters, either by file
 * extension or by long description; both lookups scan in list order, return the first match and
 * return null when nothing matches.
 */
package com.zalvevio.api.base.io;

import java.util.List;

abstract class FileFilterManager {

    public abstract List<ClcFileFilter> getAllFileFilters();

    /**
     * Only the argument is lower-cased, so "FASTA" finds a filter listing "fasta" but never one
     * listing "FASTA".
     */
    public final ClcFileFilter getFilterFromExtension(String extension) {
        List<ClcFileFilter> allFilters = getAllFileFilters();
        for (int i = 0; i < allFilters.size(); i++) {
            ClcFileFilter thisFilter = allFilters.get(i);
            String[] extensions = thisFilter.getFileExtension();
            for (int j = 0; j < extensions.length; j++) {
                String s = extensions[j];
                String lowerCaseExtension = extension.toLowerCase();
                if (s.equals(lowerCaseExtension)) {
                    return thisFilter;
                }
            }
        }
        return null;
    }

    public final ClcFileFilter getFilterFromLongDescription(String longDescription) {
        List<ClcFileFilter> allFilters = getAllFileFilters();
        for (int i = 0; i < allFilters.size(); i++) {
            ClcFileFilter thisFilter = allFilters.get(i);
            if (thisFilter.getLongDescription().equals(longDescription)) {
                return thisFilter;
            }
        }

        return null;
    }

}
