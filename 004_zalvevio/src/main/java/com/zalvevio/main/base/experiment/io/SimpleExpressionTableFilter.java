/*
 * File filter for generic expression data tables that accepts a file the base filter passes for
 * txt, text, csv or CSV, or any file FileFormatSniffer reports as simpleexpressiondatatable,
 * whatever its name.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class SimpleExpressionTableFilter extends ClcFileFilter {
    public SimpleExpressionTableFilter() {
        super(new String[]{"txt", "text", "csv", "CSV"}, "Generic expression data table format (.txt/.text, .csv)");
    }

    @Override
    public boolean accept(File f) {

        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || sniffed == ImportExportFileFormat.simpleexpressiondatatable;

    }
}
