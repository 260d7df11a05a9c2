/*
 * Admits a file when the inherited check, set up with "nwk" and "newick", accepts it, or when
 * FileFormatSniffer guesses newick.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class NewickFilter extends ClcFileFilter {

    public NewickFilter(){
        super(new String[]{"nwk", "newick"}, "Newick (.nwk/.newick)");
    }

    @Override
    public boolean accept(File f){
        // The file is sniffed first, so the guess runs for every file offered.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.newick;
    }
}
