/*
 * Filters files for the generic annotation import. A file passes if the base filter accepts it as
 * .csv, .CSV or .txt, or if sniffing its contents finds the annotation format, so a sniffed match
 * also admits files with other extensions.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class AnnotationFileFilter extends ClcFileFilter {
	public AnnotationFileFilter() {
		super(new String[] { "csv", "CSV", "txt"}, "Generic annotation file for expression data (.csv / .txt)");
	}

	@Override
	public boolean accept(File f) {
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
		return super.accept(f) || format == ImportExportFileFormat.annotation;
	}
}
