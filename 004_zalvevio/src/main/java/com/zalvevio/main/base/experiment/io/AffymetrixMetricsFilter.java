/*
 * File filter for metrics text files that accepts a file the base filter passes for the txt
 * extension, or any file FileFormatSniffer reports as softgeosample, whatever its extension.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class AffymetrixMetricsFilter extends ClcFileFilter {
    public AffymetrixMetricsFilter() {
        super(new String[]{"txt"}, "Expression array data: Metrics file  (.txt)");
    }

    @Override
    public boolean accept(File f) {

        // The sniffer is called on every accept, before the base check.
        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || sniffed == ImportExportFileFormat.softgeosample;

    }
}
