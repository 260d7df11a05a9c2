/*
 * Accepts a file when its extension is ".xml" or ".rnaml", or when content sniffing identifies it
 * as RNAML; the sniff runs for every file checked.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class RnamlFileFilter
		extends ClcFileFilter
{

	public RnamlFileFilter()
	{
		super(new String[] { "xml", "rnaml" }, "RNAML file (.rnaml/.xml)");
	}

	@Override
	public boolean accept(File f)
	{
		ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
		return super.accept(f) || format == ImportExportFileFormat.rnaml;
	}
}
