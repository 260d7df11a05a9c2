/*
 * Admits a file when the inherited check, set up with "fa", "fsa" and "fasta", accepts it, or when
 * FileFormatSniffer guesses fasta.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
    @brief Class representing a file filter for FASTA files.
 */
public class FastaFilter extends ClcFileFilter {

    public FastaFilter(){
        super(new String[]{"fa", "fsa", "fasta"}, "FASTA (.fa/.fsa/.fasta)");
    }
    @Override
    public boolean accept(File f){
        // The || short-circuits, so the file is sniffed only when the inherited check rejects it.
        return super.accept(f) || FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.fasta;
    }
}
