/*
 * Admits a file when the inherited check, set up with "emb" and "embl", accepts it, or when
 * FileFormatSniffer guesses the embl format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class EmblFilter extends ClcFileFilter {

    public EmblFilter(){
        super(new String[]{"emb", "embl"}, "Embl (.emb/.embl)");
    }

    @Override
    public boolean accept(File f){
        // Sniffing comes first here, so it happens even for files the inherited check would
        // accept.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.embl;
    }

}
