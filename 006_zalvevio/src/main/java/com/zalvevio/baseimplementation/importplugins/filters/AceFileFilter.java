/*
 * Admits a file when the inherited check, set up with the single extension "ace", accepts it, or
 * when FileFormatSniffer guesses the ace format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class AceFileFilter extends ClcFileFilter {

    public AceFileFilter(){
        super(new String[]{"ace"}, "ACE files (.ace)");
    }

    @Override
    public boolean accept(File f){
        // The file is sniffed before the inherited check, so the guess runs for every file
        // offered.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.ace;
    }

}
