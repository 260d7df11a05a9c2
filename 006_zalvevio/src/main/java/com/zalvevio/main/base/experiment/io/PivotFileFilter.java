/*
 * File filter for Pivot imports that accepts files passing the base class check for the "cvs"
 * extension, or files the format sniffer guesses to be softgeosample.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
 * Concrete imformation regarding the Pivot file format
 * 
 */
public final class PivotFileFilter extends ClcFileFilter {

	public PivotFileFilter() {
		super(new String[] {"cvs"}, "Expression array data: Pivot file  (.cvs)");
	}

	@Override
	public boolean accept(File f) {
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);

		return super.accept(f) || (format == ImportExportFileFormat.softgeosample);
	}
}
