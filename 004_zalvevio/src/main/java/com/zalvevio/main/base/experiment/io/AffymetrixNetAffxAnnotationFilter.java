/*
 * File filter for annotation tables that passes a file the base filter accepts for txt, text, csv
 * or CSV, or any file FileFormatSniffer reports as annotation, whatever its extension.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class AffymetrixNetAffxAnnotationFilter extends ClcFileFilter {
    public AffymetrixNetAffxAnnotationFilter() {
        super(new String[]{"txt", "text", "csv", "CSV"}, "Expression array data: Affymetrix NetAffx annotation file (.txt/.text, .csv)");
    }

    @Override
    public boolean accept(File f) {

        // The sniffer runs on every call, even when the base check alone would accept.
        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || sniffed == ImportExportFileFormat.annotation;

    }
}
