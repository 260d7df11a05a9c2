/*
 * Admits a file when the inherited check, set up with "gvf", accepts it, or when FileFormatSniffer
 * guesses gvf.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GvfFilter extends ClcFileFilter {

    public GvfFilter(){
        super(new String[]{"gvf"}, "GVF (.gvf)");
    }

    @Override
    public boolean accept(File f){
        // Because of short-circuiting, the file is sniffed only when the inherited check fails.
        return super.accept(f) || FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.gvf;
    }

}
