/*
 * Accepts a file for the Illumina annotation import when the base filter accepts its .csv, .txt or
 * .text extension, or when FileFormatSniffer guesses the Illumina annotation format from it; the
 * guess is made on every call, even when the extension already matches.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class IlluminaAnnotationFileFilter extends ClcFileFilter {
	public IlluminaAnnotationFileFilter() {
		super(new String[] { "csv", "txt", "text"
				}, "Illumina annotation file (.csv/" + ".txt/.text)");
	}

	@Override
	public boolean accept(File f) {
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
		return (super.accept(f) || format == ImportExportFileFormat.illuminaannotation);
	}
}
