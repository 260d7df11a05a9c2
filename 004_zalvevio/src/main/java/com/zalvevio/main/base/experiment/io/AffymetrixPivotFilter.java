/*
 * File filter built with the cvs extension, whose accept also admits any file FileFormatSniffer
 * reports as softgeosample, so content can qualify a file whatever its name.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class AffymetrixPivotFilter extends ClcFileFilter {

    public AffymetrixPivotFilter() {
        super(new String[]{"cvs"}, "Expression array data: Pivot file  (.cvs)");
    }

    @Override
    public boolean accept(File f) {

        // Sniffing runs before the base check and regardless of its result.
        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || sniffed == ImportExportFileFormat.softgeosample;

    }
}
