/*
 * Admits a file when the inherited check, set up with "pro" and "seq", accepts it, or when the
 * sniffed format is one of four formats.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class LasergeneFilter extends ClcFileFilter {

    public LasergeneFilter(){
        super(new String[]{"pro", "seq"}, "Lasergene sequence (protein/nucleotide) (.pro/.seq)");
    }

    @Override
    public boolean accept(File f){
        // Besides lasergene, a sniffed fasta, genbank or swissprot format is accepted too, so
        // those files also pass this filter. The guess runs before the inherited check.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.lasergene 
            || format == ImportExportFileFormat.fasta 
            || format == ImportExportFileFormat.genbank
            || format == ImportExportFileFormat.swissprot;
    }

}
