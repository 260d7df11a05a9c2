/*
 * Admits a file when the inherited check, set up with "sdn", accepts it, or when FileFormatSniffer
 * guesses the staden format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class StadenFilter extends ClcFileFilter {

    public StadenFilter(){
        super(new String[]{"sdn"}, "Staden sequence (.sdn)");
    }

    @Override
    public boolean accept(File f){
        // The file is sniffed before the inherited check, even when that check would accept it.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.staden;
    }
}
