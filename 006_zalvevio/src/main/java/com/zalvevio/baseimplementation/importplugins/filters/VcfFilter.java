/*
 * Admits a file when the inherited check, set up with "vcf", accepts it, or when FileFormatSniffer
 * guesses vcf.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class VcfFilter extends ClcFileFilter {

    public VcfFilter(){
        super(new String[]{"vcf"}, "VCF (.vcf)");
    }

    @Override
    public boolean accept(File f){
        // Because of short-circuiting, sniffing happens only when the inherited check rejects the
        // file.
        return super.accept(f) || FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.vcf;
    }

}
