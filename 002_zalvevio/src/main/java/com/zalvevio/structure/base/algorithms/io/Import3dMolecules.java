/*
 * Imports molecules with 3D coordinates from a single file, without input objects, into either a
 * new Molecule Project or a new molecule table chosen by the output-type parameter. calculate
 * reads the parameters and picks a PDB, Mol2 or SDF importer from the file name's ending. It
 * configures that importer and reads the file into the result object. It then names the result
 * after the file and attaches a description and a history entry before posting it. Any throwable
 * raised along the way is rethrown unchanged through sneakyThrow.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dParameters;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dParameters.OutputType;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.ImportTarget;
import com.zalvevio.api.structure.base.io.Importer;
import com.zalvevio.api.structure.base.io.Mol2Importer;
import com.zalvevio.api.structure.base.io.SdfImporter;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class Import3dMolecules extends Algo implements NoInputAlgo {
	public static long SERIAL_VERSION_UID = 193591254344152L;

	public Import3dMolecules(ApplicationContext ctx) {
		super(ctx);
	}

	@Override
	public String getName(){
		return "Import Molecules with 3D Coordinates";
	}

	@Override
	public String getClassKey() {
		return "import_molecules_from_3d";
	}

	public double getVersion(){
      return 1.1;
  }

	@Override
	public void calculate(OutputHandler appOutput, CallableExecutor executor) throws AlgoException, InterruptedException {
		setCurrentActivity("Importing molecules from file");
		ImportMoleculesFrom3dParameters p = new ImportMoleculesFrom3dParameters(getParameters());
		File f = p.file.getFile();
		String title = f.getName();
		// The title is the file name up to its first dot: "abc.min.sdf" gives "abc", and a name
		// without a dot is kept whole.
		if (title.indexOf('.') >= 0) title = title.substring(0, title.indexOf('.'));
		ClcObject result;
		OutputType mt = p.outputType.get();
		// Either result type is later cast to ImportTarget, so both must implement it for the
		// importers to be built.
		if (mt == OutputType.MoleculeProject) result = new Project();
		else result = LargeMoleculeTable.create("", DataHeader.EMPTY_HEADER);
		Importer importer = null;
		// The subset bounds are read up front but applied only to the Mol2 and SDF importers; the
		// PDB branch ignores them.
		boolean ssel = p.useSubsetSelection.get();
		int fromSel = p.selectionFrom.get();
		int toSel = p.selectionTo.get();
		String genDescription = "";
		String formatDescription = "";
		try {
			// The ending is matched case-insensitively and without a dot, so "1ABC.PDB" selects
			// the PDB importer.
			if(f.getName().toLowerCase().endsWith("pdb") || f.getName().toLowerCase().endsWith("ent")) {
				genDescription = "PDB";
				importer = new PdbImporter((ImportTarget) result);
				formatDescription = "Imported PDB file: " + title;
			} else if(f.getName().toLowerCase().endsWith("mol2")) {
				genDescription = "Mol2";
				importer = new Mol2Importer((ImportTarget) result);
				if (ssel){
					((Mol2Importer)importer).setSubsetSelectionIndices(fromSel, toSel);
				}
				formatDescription = "Imported Mol2 file: " + title;
			} else if(f.getName().toLowerCase().endsWith("sdf") || f.getName().toLowerCase().endsWith("mol")) {
				genDescription = "SDF/Mol";
				importer = new SdfImporter((ImportTarget) result);
				if (ssel){
					((SdfImporter)importer).setSubsetSelectionIndices(fromSel, toSel);
				}
				formatDescription = "Imported SDF/Mol file: " + title;
			} else {
				// An unsupported ending ends the run after a message, with no output object
				// posted.
				appOutput.postMessage("Cannot import molecules from file: " + f.getName() + " (file extension not supported)", this);
				return;
			}
			// Project output is capped at 200 molecules; no cap is set here for tables.
			if (mt == OutputType.MoleculeProject) importer.setMaxMoleculesToImport(200);
			importer.setSkipMoleculesWithIssues(p.skipMoleculesWithIssues.get());
			importer.setActivity(getActivity());
			try {
				importer.readFromFile(f);
			} catch (IOException e) {
                // A read failure is reported as a message and ends the run without output; other
                // exceptions reach the outer catch.
                appOutput.postMessage("Error importing molecules from file: " + e.getMessage(), this);
				return;
			}
			int numM = 0;
			// The count is taken from whichever result type was created, after reading has
			// finished.
			if (result instanceof Project) {
				numM = ((Project)result).getMolecules().size();
			} else if (result instanceof MoleculeTable) {
				numM = ((MoleculeTable)result).getMoleculeCount();
			}
			String description = TextUtils.pluralize("Imported %s structure(s) from ", numM) + genDescription;
			final int nSkipped = importer.getSkippedMoleculesWithIssuesCount();
			// Example: 3 skipped molecules append "(3 molecules raising import or preparation
			// issues were ignored)"; exactly 1 uses the singular wording.
			if (nSkipped > 0) {
				if (nSkipped == 1) {
					description += " (1 molecule raising import or preparation issues was ignored)";
				} else {
					description += " (" + nSkipped + " molecules raising import or preparation issues were ignored)";
				}
			}
			appOutput.postStatus(description, this);
			HistoryEntry entry = new HistoryEntry(formatDescription, getApplicationContext());
			p.enrichHistoryEntry(entry);
			if (importer instanceof PdbImporter) {
				PdbImporter pdbImporter = (PdbImporter)importer;
				// PDB imports add the importer's own comment after a blank line.
				entry.setComment(description + System.lineSeparator() + System.lineSeparator() + pdbImporter.getHistoryEntryComment());
			} else {
				entry.setComment(description);
			}
			// The name, description and history are set together in one no-undo block before the
			// result is posted.
			result.startNoUndoBlock();
			result.setName(title);
			result.setDescription(description);
			result.addHistory(entry);
			result.endNoUndoBlock();
			appOutput.postOutputObjects(Collections.<ClcObject>singletonList(result), this);
		} catch (Throwable t) {
			// Checked and unchecked throwables are rethrown as they are, so InterruptedException
			// and AlgoException reach the caller unwrapped.
			throw sneakyThrow(t);
		}
	}


    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // Defaults are written through a 3D-import parameter view wrapped around the base object,
        // and that same object is returned.
        AlgoParameters params = super.createNewDefaultParameterObject();
        new ImportMoleculesFrom3dParameters(params).setToDefault();
        return params;
    }

    /**
     * Any parameter object is interpreted through the same parameter view that calculate builds.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new ImportMoleculesFrom3dParameters(params);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked at run time, so the original throwable is
        // thrown; the RuntimeException return type exists only so callers can write "throw
        // sneakyThrow(t)", and nothing is ever returned.
        throw (T) thrown;
    }
}
