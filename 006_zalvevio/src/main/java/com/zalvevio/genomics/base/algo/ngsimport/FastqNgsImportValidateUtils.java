/*
 * Checks a file selection before import. validateFiles tests each file against the element file
 * filter, and validateBase checks the file count. Both return null when the selection is
 * acceptable and otherwise return a message to show.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import javax.swing.filechooser.FileFilter;

public class FastqNgsImportValidateUtils {

    public static String validateFiles( List<File> files, Function<File,String> getCloudOrLocalPath) {
        FileFilter ff = FileFilters.createElementFileFilter();
        for (File f : files) {
            // Stops at the first file the filter rejects; the message names the accepted type
            // through the filter description.
            if(!ff.accept(f)) return "Only "+ff.getDescription()+" files are accepted";
        }
        return null;
    }

    /*
    Returns null if ok, else error-message
     */
    public static String validateBase( List<?> files, boolean paired ) {
        if (files == null || files.isEmpty())
            return "Please select at least one file.";

        // In paired mode any odd count is rejected, for example 3 files; 2, 4 or more even counts
        // pass.
        if (paired && files.size()%2!=0) {
            return "At least 2 files (a pair) or a multiple of 2 files (n pairs) must be chosen.";
        }

        return null;
    }

}
