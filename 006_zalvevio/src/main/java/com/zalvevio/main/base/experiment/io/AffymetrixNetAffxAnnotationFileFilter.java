/*
 * Filters files for the NetAffx annotation import. A file passes if the base filter accepts its
 * extension or if sniffing its contents guesses the annotation format.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class AffymetrixNetAffxAnnotationFileFilter extends ClcFileFilter {

	public AffymetrixNetAffxAnnotationFileFilter() {
		super(new String[] { "txt", "text", "csv", "CSV"}, "Expression array data: Affymetrix NetAffx annotation file (.txt/.text, .csv)");
	}

	@Override
	public boolean accept(File f) {
		// The contents are sniffed for every file, including files the extension check alone would
		// accept.
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
		return super.accept(f) || format == ImportExportFileFormat.annotation;
	}

}
