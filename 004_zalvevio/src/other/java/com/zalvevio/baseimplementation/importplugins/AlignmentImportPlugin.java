package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * A class which imports an Alignment in phylip format.
 */

public class AlignmentImportPlugin extends ImportPlugin {

	/**
	 * Creates a FileFilter that will filter out the right types of files for this plugin.
	 * 
	 * @return a file filter used when selecting the files.
	 */
	public ClcFileFilter createFileFilter() {
		// Only files accepted by this filter are offered to this importer.
		return new PhylipFileFilter();
	}

	/**
	 * Entry point for plugin. The file is given as an InputStream.
	 * 
	 * 
	 * @param b
	 *            A buffered input stream connected to the raw datafile.
	 * @return an array holding the alignment parsed from the datafile.
	 * @param name
	 *            Suggested name for the imported Alignment.
	 * @param activity
	 *            An activity object for the import.
	 * @exception ParseException
	 *                if there is an error while parsing the lines.
	 * @exception IOException
	 *                if there is an error reading the file.
	 */
	public ClcObject[] doImport(BufferedInputStream b, String name, Activity activity)
			throws IOException, ParseException, PersistenceException {
		// The stream is decoded with the platform default charset. Malformed input surfaces as the
		// ParseException thrown by PhylipReader.
		Alignment alignment = PhylipReader.parsePhylip(new InputStreamReader(b), getApplicationContext());
		// The alignment is renamed after parsing; the names of the individual sequences come from
		// the file.
		alignment.setName(name);
		return new ClcObject[] {
			alignment
		};
	}

	/**
	 * getClassKey - The key to use to group this plugin together with plugins that perform related functions.
	 * In this implementation, this plugin can create an ClcObject, and the class key is therefore "phylib" The
	 * CLC software knows which plugins can be used to create which objects.
	 * 
	 * 
	 * @return a string identifying this plugin.
	 */
	public String getClassKey() {
		// This key is the literal "phylib", so anything that looks plugins up by key must use this
		// exact spelling.
		return "phylib";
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
		return "Phylip Importer";
	}

}
