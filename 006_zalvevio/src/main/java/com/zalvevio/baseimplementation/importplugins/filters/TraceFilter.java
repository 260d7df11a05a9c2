/*
 * Admits a file when the inherited check, set up with seven trace extensions, accepts it, or when
 * FileFormatSniffer guesses trace. Sniffing runs first for every file.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class TraceFilter extends ClcFileFilter {

    public TraceFilter(){
        // "phd.1" to "phd.3" are listed next to "phd", though the description names only four
        // suffixes.
        super(new String[]{"abi", "ab1", "scf", "phd", "phd.1", "phd.2", "phd.3"}, "Trace files (.abi/.ab1/.scf/.phd)");
    }

    @Override
    public boolean accept(File f){
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.trace;
    }

}
