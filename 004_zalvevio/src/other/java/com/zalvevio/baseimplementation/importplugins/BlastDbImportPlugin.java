package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastNucleotideDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastProteinDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/**
 * A class which imports an BlastDb object.
 */

public class BlastDbImportPlugin extends ImportPlugin {

	/**
	 * Creates a FileFilter that will filter out the right types of files for this plugin.
	 * 
	 * @return a file filter used when selecting the files.
	 */
	public ClcFileFilter createFileFilter() {
		return new BlastDbFileFilter();
	}

	/**
	 * Entry point for plugin. The file is given as an InputStream.
	 * 
	 * 
	 * @param b
	 *            the InputStream to use when importing
	 * @param objectName
	 *            the name given to the created BlastDb object
	 * @param params
	 *            map with at least one element "file" for which the value must be a File.
	 * @param activity
	 *            An activity for progress and cancellation of import
	 * @return an array holding the BlastDb object, or null if the file type is unknown or database files are
	 *         missing.
	 * @exception IOException
	 *                if there is an error reading the file.
	 * @throws PersistenceException
	 */
	@SuppressWarnings("boxing")
	public ClcObject[] doImport(BufferedInputStream b, String objectName, Map<String, ? extends Object> params, Activity activity)
			throws IOException, ParseException, PersistenceException {
		// The "file" entry must hold a File. It supplies the database name and directory; the
		// stream itself is never read.
		File f = (File)params.get("file");

		if (f == null) {
			throw new PersistenceException("File name must be supplied for blast database import");
		}

		String filename = f.getName();

		// A name containing spaces fails with IllegalArgumentException, not PersistenceException.
		if (filename.indexOf(' ') != -1) {
			throw new IllegalArgumentException("The database name may not contain spaces");
		}

		// The last four characters are the extension. For example, "nr.pal" gives end ".pal" and
		// guessed_name "nr".
		String end = filename.substring(filename.length() - 4);

		String guessed_name = filename.substring(0, filename.length() - 4);

		String fpath = f.getAbsolutePath();

		// The comparison is case-sensitive, so ".PAL" falls through and the method returns null.
		if (".pal".equals(end)) {
			// An alias file (.pal or .nal) is accepted without checking for any other database
			// files.
			BlastProteinDb bpd = new BlastProteinDb(objectName, guessed_name, f.getParent());
			bpd.startNoUndoBlock();
			// The history records the database name and its directory, which is also the location
			// given to the database object.
			HistoryEntry he = new HistoryEntry("Imported Protein Database alias file", getApplicationContext());
			he.addParameterEntry("Database name", guessed_name);
			he.addParameterEntry("Database location", f.getParent());
			bpd.addHistory(he);
			bpd.endNoUndoBlock();
			return new ClcObject[] {
				bpd
			};
		} else if (".phr".equals(end)) {
			// Check if the other files exists as well
			if (!new File(fpath.replaceAll(".phr", ".pin")).exists()) {
				// A missing companion file (.pin or .psq) gives null rather than an exception.
				return null;
			}
			if (!new File(fpath.replaceAll(".phr", ".psq")).exists()) {
				return null;
			}
			BlastProteinDb bpd = new BlastProteinDb(objectName, guessed_name, f.getParent());
			bpd.startNoUndoBlock();
			HistoryEntry he = new HistoryEntry("Imported Blast Protein Database", getApplicationContext());
			he.addParameterEntry("Database name", guessed_name);
			he.addParameterEntry("Database location", f.getParent());
			bpd.addHistory(he);
			bpd.endNoUndoBlock();
			return new ClcObject[] {
				bpd
			};
		} else if (".nal".equals(end)) {
			BlastNucleotideDb bnd = new BlastNucleotideDb(objectName, guessed_name, f.getParent());
			bnd.startNoUndoBlock();
			HistoryEntry he = new HistoryEntry("Imported Nucleotide Database alias file", getApplicationContext());
			he.addParameterEntry("Database name", guessed_name);
			he.addParameterEntry("Database location", f.getParent());
			bnd.addHistory(he);
			bnd.endNoUndoBlock();
			return new ClcObject[] {
				bnd
			};
		} else if (".nhr".equals(end)) {
			// Check if the other files exists as well
			if (!new File(fpath.replaceAll(".nhr", ".nin")).exists()) {
				// A nucleotide header needs both .nin and .nsq beside it; if either is missing,
				// the method returns null.
				return null;
			} else if (!new File(fpath.replaceAll(".nhr", ".nsq")).exists()) {
				return null;
			} else {
				// All ok
				BlastNucleotideDb bnd = new BlastNucleotideDb(objectName, guessed_name, f.getParent());
				bnd.startNoUndoBlock();
				HistoryEntry he = new HistoryEntry("Imported Blast Nucleotide Database", getApplicationContext());
				he.addParameterEntry("Database name", guessed_name);
				he.addParameterEntry("Database location", f.getParent());
				bnd.addHistory(he);
				bnd.endNoUndoBlock();
				return new ClcObject[] {
					bnd
				};
			}

		}
		// Any other extension is not importable and gives null.
		return null;
	}

	/**
	 * getClassKey - The key to use to group this plugin together with plugins that perform related functions.
	 * In this implementation, this plugin can create an ClcObject, and the class key is therefore "blast_db" it
	 * knows which plugins can be used to create which objects.
	 * 
	 * 
	 * @return a string identifying this plugin class.
	 */
	public String getClassKey() {
		return "blast_db";
	}

	/**
	 * getVersion - The version number of this plugin, and what constitutes the newest version. The version
	 * number is used when distinguishing between different versions of plugins that handle the same class. All
	 * plugins that handle this class, but has lower version numbers, will be discarded.
	 * 
	 * @return the version
	 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * getName - The name of this plugin. The name must uniquely distinguish the plugin from other plugins, as
	 * it may be presented to the user in GUI dialogs and menus.
	 * 
	 * @return the name of the plugin.
	 */
	public String getName() {
		return "BlastDb Importer";
	}

}
