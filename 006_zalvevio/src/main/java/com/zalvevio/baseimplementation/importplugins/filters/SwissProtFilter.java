/*
 * Admits a file when the inherited check, set up with "swp", accepts it, or when FileFormatSniffer
 * guesses the swissprot format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class SwissProtFilter extends ClcFileFilter {

    public SwissProtFilter(){
        super(new String[]{"swp"}, "SwissProt (.swp)");
    }

    @Override
    public boolean accept(File f){
        // The guess runs first, so sniffing happens for every file offered.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.swissprot;
    }
}
