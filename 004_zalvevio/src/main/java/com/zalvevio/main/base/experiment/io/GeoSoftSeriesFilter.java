/*
 * File filter for SOFT series files under txt and text, which accepts a file that passes the base
 * filter or that FileFormatSniffer reports as softgeoseries; only the sniffed format separates it
 * from the sample filter.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class GeoSoftSeriesFilter extends ClcFileFilter {
    public GeoSoftSeriesFilter() {
        super(new String[]{"txt", "text"}, "Expression array data: GEO SOFT format series file (.txt/.text)");

    }

    @Override
    public boolean accept(File file) {
        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(file);
        return super.accept(file) || sniffed == ImportExportFileFormat.softgeoseries;
    }

}
