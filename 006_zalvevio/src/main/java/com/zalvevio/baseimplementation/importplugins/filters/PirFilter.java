/*
 * Admits a file when the inherited check, set up with "pir", accepts it, or when FileFormatSniffer
 * guesses the pir format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class PirFilter extends ClcFileFilter {

    public PirFilter(){
        super(new String[]{"pir"}, "PIR (.pir)");
    }

    @Override
    public boolean accept(File f){
        // The guess is made first, so every offered file is sniffed.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.pir;
    }
}
