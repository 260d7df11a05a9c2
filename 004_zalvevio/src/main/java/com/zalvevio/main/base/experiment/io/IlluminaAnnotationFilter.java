/*
 * File filter for annotation files with csv, txt or text extensions; accept passes a file when the
 * base filter does or when FileFormatSniffer reports illuminaannotation for it.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class IlluminaAnnotationFilter extends ClcFileFilter {
    public IlluminaAnnotationFilter() {
        super(new String[]{"csv", "txt", "text"}, "Illumina annotation file (.csv/.txt/.text)");
    }

    @Override
    public boolean accept(File f) {

        ImportExportFileFormat sniffed = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || sniffed == ImportExportFileFormat.illuminaannotation;

    }
}
