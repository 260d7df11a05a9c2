/*
 * Admits a file when the inherited check, set up with "gcg", accepts it, or when FileFormatSniffer
 * guesses the gcg format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GcgFilter extends ClcFileFilter {

    public GcgFilter(){
        super(new String[]{"gcg"}, "GCG sequence (protein/nucleotide) (.gcg)");
    }

    @Override
    public boolean accept(File f){
        // The guess is made before the inherited check, so every offered file is sniffed.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.gcg;
    }

}
