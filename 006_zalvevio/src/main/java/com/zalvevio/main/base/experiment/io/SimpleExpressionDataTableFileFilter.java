/*
 * Accepts a file for the generic expression table importer when its extension is txt, text, csv or
 * CSV, or when FileFormatSniffer guesses the simple expression data table format.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class SimpleExpressionDataTableFileFilter extends ClcFileFilter
{
	public SimpleExpressionDataTableFileFilter()
	{
		super( new String[] { "txt", "text", "csv", "CSV" }, "Generic expression data table format (.txt/.text, .csv)" );
	}

	@Override
	public boolean accept(File f)
	{
		// Sniffing runs before the extension check, so every file is inspected even when its
		// extension already matches.
		final ImportExportFileFormat check = FileFormatSniffer.guessFileFormat( f );

		return super.accept(f) || check == ImportExportFileFormat.simpleexpressiondatatable;
	}
}
