/*
 * Accepts files for the COL importer when the parent filter accepts them through the "col"
 * extension list, or when FileFormatSniffer guesses the COL format for them.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
 * FileFilter for Col files
 *
 */
public class ColFileFilter extends ClcFileFilter {

	public ColFileFilter() {

		super(new String[] { "col" }, "COL file (.col)");
	}

	@Override
    public boolean accept(File f) {

        // The format guess runs for every file, even one the parent check would already accept.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        return super.accept(f) || format == ImportExportFileFormat.col;
    }
}
