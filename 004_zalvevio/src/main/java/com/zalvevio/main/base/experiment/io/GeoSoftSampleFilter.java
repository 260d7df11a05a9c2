/*
 * File filter for SOFT sample files listed under txt and text; accept passes a file if the base
 * filter does or if FileFormatSniffer reports softgeosample, so a sample file with another
 * extension still passes.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class GeoSoftSampleFilter extends ClcFileFilter {

    public GeoSoftSampleFilter() {
        super(new String[]{"txt", "text"}, "Expression array data: GEO SOFT format sample file  (.txt/.text)");

    }

    @Override
    public boolean accept(File file) {
        // Accept by extension, otherwise fall back to sniffing the content

        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(file);
        // The sniff happens before the base check, so each call invokes the sniffer.
        return super.accept(file) || sniffed == ImportExportFileFormat.softgeosample;

    }

}
