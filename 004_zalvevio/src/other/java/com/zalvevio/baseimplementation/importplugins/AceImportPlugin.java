package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ListBuilderSequenceClusterTarget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * Imports ACE files by running AceFileReader into a list-building target and wrapping the result
 * as a single cluster source.
 */
public class AceImportPlugin extends ImportPlugin {

	public ClcFileFilter createFileFilter() {
		return new AceFileFilter();
	}

	/**
	 * Signals the system that this plugin implements a custom progress monitor (i.e. a non-linear progress
	 * monitor). The activity object is given to the doImport method, which passes it on to the reader.
	 * 
	 * @return true
	 */
	public boolean useCustomProgressMeasuring() {
		return true;
	}

	/**
	 * Entry point for import. The file is given as an InputStream. This input stream is an BufferedInputStream,
	 * so it is not necessary to manually buffer reading.
	 * 
	 * @param b
	 *            A buffered input stream connected to the raw datafile.
	 * @param objectName
	 *            The name of the imported object.
	 * @param activity
	 *            An Activity object whose progress is updated during the import. Provides the possibility
	 *            to cancel parsing during execution.
	 * @return the imported cluster source, an empty array if no clusters were read, or null if the import was
	 *         interrupted.
	 * @exception IOException
	 *                if there is an error reading the file.
	 * @throws PersistenceException
	 */
	public ClcObject[] doImport(BufferedInputStream b, String objectName, Activity activity) throws IOException, ParseException,
			PersistenceException {
		// No charset is given, so the platform default charset decodes the file.
		BufferedReader br = new BufferedReader(new InputStreamReader(b));
		ListBuilderSequenceClusterTarget lbt = ListBuilderSequenceClusterTarget.forNonEmptyClusters();
		try {
			AceFileReader.readAceFile(br, lbt, activity);
			// Reading no clusters yields an empty array instead of an empty cluster source.
			if (lbt.getClusterCount() == 0) {
				return new ClcObject[0];
			}
			AssemblySequenceClusterSource xlist = lbt.createClusterSource();
			try {
				// Only a SequenceClusterList gets the requested name, and the rename is wrapped in
				// a no-undo block. Other source types keep their own name.
				if (xlist instanceof SequenceClusterList) {
					xlist.startNoUndoBlock();
					xlist.setName(objectName);
					xlist.endNoUndoBlock();
				}
			} catch (InterruptedException e1) {
				// The exception is rethrown unchanged, so the outer catch below also turns an
				// interruption during renaming into a null result.
				throw passThrough(e1);
			}
			return new ClcObject[] {
				xlist
			};
		} catch (InterruptedException e) {
			// Cancelling during reading or renaming returns null, as the Javadoc states.
			return null;
		} finally {
			// Runs on every exit, including the empty result, cancellation and thrown exceptions.
			lbt.cleanup();
		}

	}

	/**
	 * getClassKey - A unique key identifying the class which this plugin can create. The string should uniquely
	 * identify this class so that the CLC software knows which plugins can be used to create which objects.
	 * 
	 * 
	 * @return a string identifying this plugin.
	 */
	public String getClassKey() {
		return "ace";
	}

	/**
	 * getVersion - The version number of this plugin. The version number is used to distinguish between
	 * different versions of plugins that handle the same class. All plugins that handle this class, but has
	 * lower version numbers, will be discarded.
	 * 
	 * @return the version
	 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * getName - The name of this plugin. The name should be unique, so that the plugin can be distinguished
	 * from other plugins.
	 * 
	 * @return the name of the plugin.
	 */
	public String getName() {
		return "ACE Importer 2";
	}

	public static final String PLUGIN_GROUP = "progene";

	/**
	 * Returns its argument unchanged, so "throw passThrough(e)" rethrows the same exception
	 * without wrapping it.
	 */
	private static InterruptedException passThrough(InterruptedException e) {
		return e;
	}

}
