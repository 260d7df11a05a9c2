/*
 * Import plugin registered under the key "zip" that offers one file filter covering .zip, .gz and
 * .tar archives, with a fixed name and version.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class ZipImportPlugin extends ImportPlugin {
	public ClcFileFilter createFileFilter() {
		// Extensions are given without dots, in the same form as the other filters.
		return new ClcFileFilter(new String[] { "zip", "gz", "tar" }, "Archive file (.zip, .gz, .tar)");
	}

	public ClcObject[] doImport(BufferedInputStream practicalStream, String practicalFileName, Activity activity) throws IOException, ParseException, PersistenceException {
		return null;

	}

	public String getName() {
		return "Zip Importer";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "zip";
	}
}
