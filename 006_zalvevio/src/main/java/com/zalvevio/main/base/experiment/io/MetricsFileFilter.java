/*
 * File filter for metrics imports that accepts files passing the base class check for the "txt"
 * extension, or files the format sniffer guesses to be softgeosample.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
 * Concrete imformation regarding the metrics file format
 * 
 */
public final class MetricsFileFilter extends ClcFileFilter {

	public MetricsFileFilter() {
		super(new String[] {"txt"}, "Expression array data: Metrics file  (.txt)");
	}

	@Override
	public boolean accept(File f) {
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);

		return super.accept(f) || (format == ImportExportFileFormat.softgeosample);
	}
}
