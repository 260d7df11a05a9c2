/*
 * Registers a plugin that writes projects and molecule tables as Tripos Mol2 files. canExport
 * decides which object classes qualify. doExport then streams each qualifying object through its
 * own Mol2Exporter into one shared output stream, and closes that stream at the end.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class Mol2ExportPlugin extends ExportPlugin {

	public static final String PLUGIN_GROUP = "drugdiscovery";
	private static final String ID = "mol2_export";

	public Mol2ExportPlugin() {
		super();
	}

	public String getName() {
		return "Mol2";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return ID;
	}

	public String getDescription() {
		return "Export molecules in Mol2 format";
	}

	/**
	 * Accepts only when every class is assignable to Project or MoleculeTable. An array that
	 * Null.isEmpty reports as empty is refused.
	 */
	public boolean canExport(Class<?>[] classes) {
		if (Null.isEmpty(classes)) {
			return false;
		}
		for (Class c : classes) {
			if (!Project.class.isAssignableFrom(c) && !MoleculeTable.class.isAssignableFrom(c)) {
				return false;
			}
		}
		return true;
	}

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{"mol2"}, "Tripos Mol2 Format (.mol2)");
	}

	public boolean doExport(ClcObject[] obs, BufferedOutputStream os, Map<String, Object> exportProperties, Activity activity) throws IOException, PersistenceException, InterruptedException {

		// Progress is set before the counter is incremented, so three objects report 0, 1/3 and
		// 2/3. Objects that are not ExportTarget write nothing but still advance progress.
		double numWritten = 0;
		for (ClcObject ob : obs) {
			if (ob instanceof ExportTarget) {
				ExportTarget target = (ExportTarget)ob;
				Mol2Exporter exp = new Mol2Exporter(target);
				exp.setActivity(activity);
				exp.writeToStream(os);
			}
			activity.setProgress(numWritten / obs.length);
			activity.checkStop();
			numWritten++;
		}
		os.close();
		return true;
	}
}
