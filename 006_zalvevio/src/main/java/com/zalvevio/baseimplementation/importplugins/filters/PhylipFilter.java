/*
 * Admits a file when the inherited check, set up with "phy", accepts it, or when FileFormatSniffer
 * guesses the phylip format.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class PhylipFilter extends ClcFileFilter {

    public PhylipFilter(){
        super(new String[]{"phy"}, "Phylip Alignment (.phy)");
    }

    @Override
    public boolean accept(File f){
        // Sniffing happens before the inherited check, even for files it would accept.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.phylip;
    }

}
