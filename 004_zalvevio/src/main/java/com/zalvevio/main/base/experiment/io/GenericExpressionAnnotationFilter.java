/*
 * File filter for generic expression annotation files that passes what the base filter accepts for
 * csv, CSV and txt, or any file sniffed as annotation, so content alone can qualify it.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GenericExpressionAnnotationFilter extends ClcFileFilter {

    @Override
    public boolean accept(File f)
    {
        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || sniffed == ImportExportFileFormat.annotation;
    }
    public GenericExpressionAnnotationFilter() {
        super(new String[]{"csv","CSV","txt"}, "Generic annotation file for expression data (.csv / .txt)");

    }
}
