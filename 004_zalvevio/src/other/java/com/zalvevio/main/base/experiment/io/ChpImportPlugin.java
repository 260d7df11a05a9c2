/*
 * Imports one CHP file. It finds the file through the "file" entry of the options map rather than
 * by reading the given stream. It also looks for at most one companion file ending in .psi in the
 * same directory and passes both to ChpReader.readChpFiles. Each object the reader returns becomes
 * one element of the result array. Only the overload that takes the options map does the work; the
 * stream-only overload always throws.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChpImportPlugin extends ImportPlugin {

	public static final String PLUGIN_GROUP = "free";

	@Override
	protected ClcFileFilter createFileFilter() {
		return new AffymetrixChpFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream bis, String filename, Map<String, ? extends Object> options, Activity activity) throws IOException, ParseException, PersistenceException {
		File file = (File)options.get("file");
		// The suffix check lowercases the name first, so "CHIP.PSI" and "chip.psi" both count as
		// PSI files.
		File[] psiFiles = file.getParentFile().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".psi");
			}
			
		});
		// Two or more PSI files in the directory stop the import, while none leaves psiFile null,
		// and null is then what the reader receives.
		if (psiFiles.length > 1) throw new IOException("There should be at most one PSI file in directory: "+file.getParentFile().getAbsolutePath());
		File psiFile = null;
		if (psiFiles.length == 1) psiFile = psiFiles[0];
		
		List<File> files = new ArrayList<File>();
		files.add(file);
		try {
			List<?> arrays = ChpReader.readChpFiles(files, psiFile, getApplicationContext(), activity);
			ClcObject[] result = new ClcObject[arrays.size()];
			for (int i = 0; i < result.length; i++) {
				// Each element the reader returns is cast to ClcObject, so any other element type
				// raises ClassCastException here.
				result[i] = (ClcObject) arrays.get(i);
			}
			return result;
		} catch (InterruptedException e1) {
			// An interruption is rethrown as an IOException that carries only the message, so
			// callers see a cancelled import as an I/O failure.
			throw new IOException(e1.getMessage());
		}
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream instream, String filename, Activity activity) throws IOException, ParseException, PersistenceException {
		throw new IOException("Not implemented - use the one that takes a map as input instead...");
	
	}

	public String getName() {
		return "Affymetrix CHP file importer";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "chp";
	}

}
