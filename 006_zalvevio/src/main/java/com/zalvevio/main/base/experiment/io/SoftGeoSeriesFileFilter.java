/*
 * Accepts a file for the GEO SOFT series importer when the base ClcFileFilter, built with the txt
 * and text extensions, accepts it, or when FileFormatSniffer guesses the softgeoseries format.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class SoftGeoSeriesFileFilter extends ClcFileFilter {
	
	public SoftGeoSeriesFileFilter() {
        super(new String[] {"txt", "text"}, "Expression array data: GEO SOFT format series file (.txt/.text)");
	}

	 public boolean accept(File f) {
        // The sniffer runs on every call, even when the base check alone would accept the file.
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
        
        return super.accept(f) ||
        		format == ImportExportFileFormat.softgeoseries;
    }

}
