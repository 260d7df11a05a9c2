/*
 * Admits a file when the inherited check, set up with "gbk", "gb", "gp" and "gbff", accepts it, or
 * when FileFormatSniffer guesses genbank.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GenbankFilter extends ClcFileFilter {

    public GenbankFilter(){
        super(new String[]{"gbk", "gb", "gp", "gbff"}, "GenBank (.gbk/.gb/.gp/.gbff)");
    }

    @Override
    public boolean accept(File f){
        // Sniffing runs before the inherited check, even for files it would accept.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.genbank;
    }

}
