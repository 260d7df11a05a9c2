/*
 * Imports one Affymetrix CHP file, together with an optional PSI file from the same directory. The
 * map-taking doImport gets the file from the "file" parameter, looks beside it for .psi files, and
 * passes the single CHP file plus that PSI file (or null) to ChpReader.parseChpFiles. Each
 * ExpressionArray returned becomes one result element. The stream-only doImport always throws, so
 * callers must supply the parameter map.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;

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

	protected ClcFileFilter createFileFilter() {
		return new ChpFileFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream dis, String fileName, Map<String, ? extends Object> imParameters, Activity progressMeasurer) 
		throws IOException, ParseException, PersistenceException {

		// The "file" entry is required. If it is missing, f is null and the next line throws a
		// NullPointerException.
		File f = (File) imParameters.get("file");

		File dir = f.getParentFile();
		// The match ignores case, so both x.psi and X.PSI count as PSI files.
		File[] fs = dir.listFiles(new FilenameFilter(){
			public boolean accept(File dir2, String name) {
				return name.toLowerCase().endsWith(".psi");
			}
		});
		
		// Two or more PSI files abort the import with the directory in the message. None is
		// allowed and leaves psiFile null.
		if (fs.length>1) throw new IOException("There should be at most one PSI file in directory: " + dir.getAbsolutePath());

		File psiFile = null;
		if (fs.length==1) {
			psiFile = fs[0];
		}

		List<File> chpFiles = new ArrayList<File>();
		chpFiles.add(f);
		try {
			// The list always holds exactly the one selected file, and the plugin's application
			// context is passed through to the reader.
			List<ExpressionArray> eas = ChpReader.parseChpFiles(chpFiles, psiFile, this.getApplicationContext(), progressMeasurer);
			ClcObject[] res = new ClcObject[eas.size()];
			for (int i = 0; i < res.length; i++) {
				res[i] = eas.get(i);
			}
			return res;
		} catch (InterruptedException e) {
			// An interruption is reported as an IOException that carries only the interrupt's
			// message.
			throw new IOException(e.getMessage());
		}
	}

	public ClcObject[] doImport(BufferedInputStream dis, String fileName, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
		// Always throws, so this importer can only be used through the variant that takes the
		// parameter map.
		throw new IOException("Not implemented - use the one that takes a map as input instead...");
	}
	
	public String getName() {
		return "Affymetrix CHP file importer";
	}

	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return "chp";
	}
}
