/*
 * Accepts files for the CT importer when the parent filter accepts them through the "ct" extension
 * list, or when FileFormatSniffer guesses the CT format.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
 * FileFilter for Ct files
 *
 */
public class CtFileFilter extends ClcFileFilter {

	public CtFileFilter() {
		super(new String[] { "ct" }, "CT file (.ct)");

	}

	@Override
    public boolean accept(File f) {
		// The format guess runs for every file, before the parent check.
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
		return super.accept(f) || format == ImportExportFileFormat.ct;
	}
}
