/*
 * Imports molecules from a PDB, ENT, MOL2, SDF or MOL file into one existing Molecule Project.
 * checkParametersAndInput requires exactly one input, and that input must be a Project. calculate
 * hands a single Callable to the executor. The Callable picks an importer by file extension and
 * reads the file into a temporary Project. It then copies the molecules and issues into the input
 * through ProjectFacade, and records a history entry and a description inside an undo and event
 * block. The input project is afterwards posted as the output.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.algorithms.io.AddMoleculesToProjectParameters;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.Importer;
import com.zalvevio.api.structure.base.io.Mol2Importer;
import com.zalvevio.api.structure.base.io.SdfImporter;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs with exactly one thread, in line with the single Callable that calculate submits.
 */
@NonExclusive(minThreads=1, maxThreads = 1)
public class AddMoleculesToProjectAlgo extends Algo implements PermissionController {

	public AddMoleculesToProjectAlgo(ApplicationContext appContext) {
		super(appContext);	
	}

	public static long serialVersionUID = 542992864389L; 

	@Override
	public String getName() {
		return "Add molecules to Project";
	}

	@Override
	public String getClassKey() {
		return "add_molecules_to_project";
	}

	public double getVersion() {
		return 1.1;
	}

	@Override
	public void checkParametersAndInput(Target<String> target) {
		super.checkParametersAndInput(target);
		// Counts are checked separately from types, so two non-Project inputs produce the count
		// message and also one type message for each input.
		if (getInputObjectsCount() == 0) {
			target.put("No input provided. A Molecule Project is required.");
		} else if (getInputObjectsCount() > 1) {
			target.put("Only one Molecule Project is allowed");
		}
		Iterator<ClcObject> mySet = getInputObjectsIteratorProvider().iterator();
		while (mySet.hasNext()) {
			ClcObject clcObject = mySet.next();
			if (!(clcObject instanceof Project)) {
				target.put("Input is not a Molecule Project, name: " + clcObject.getName());
			}
		}
	}

	@Override
	public void calculate(final OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
		// Every input is cast to Project, relying on the check above; only the first one is
		// modified.
		final List<Project> inputs = new ArrayList<Project>();
		Iterator<ClcObject> mySet = getInputObjectsIteratorProvider().iterator();
		while (mySet.hasNext()) {
			ClcObject clcObject = mySet.next();
			inputs.add((Project) clcObject);
		}
		final AddMoleculesToProjectAlgo myAlgo = this;
		setCurrentActivity("Adding molecules to Molecule Project");
		executor.execute(new Callable<Object>() {
			public Object call() throws Exception {
				Project project = inputs.get(0);
				// Groups the changes below into one undo step and event block, which is closed
				// before the final return.
				project.startUndoAndEventBlock("Adding molecules to Molecule Project: " + project.getName());

				// Importers read into this empty Project first, so its molecules and issues can
				// then be added to the input together.
				Project target = new Project();
				Importer importer = null;

				AddMoleculesToProjectParameters parameters = new AddMoleculesToProjectParameters(
						getParameters());
				final boolean useSubset = parameters.useSubsetSelection.get();
				final int selectionFrom = parameters.selectionFrom.get();
				final int selectionTo = parameters.selectionTo.get();
				final File file = parameters.file.getFile();
				
				// Matching is done on the ending of the lowercased file name, so "Ligands.SDF"
				// becomes "ligands.sdf" and selects SdfImporter. Subset selection is applied only
				// for MOL2 and SDF/MOL files, never for PDB.
				if (file.getName().toLowerCase().endsWith("pdb") || file.getName().toLowerCase().endsWith("ent")) {
					importer = new PdbImporter(target);
				} else if (file.getName().toLowerCase().endsWith("mol2")) {
					importer = new Mol2Importer(target);

					if (useSubset) {
						((Mol2Importer) importer).setSubsetSelectionIndices(selectionFrom, selectionTo);
					}
				} else if (file.getName().toLowerCase().endsWith("sdf") || file.getName().toLowerCase().endsWith("mol")) {
					importer = new SdfImporter(target);

					if (useSubset) {
						((SdfImporter) importer).setSubsetSelectionIndices(selectionFrom, selectionTo);
					}
				} else {
					// An unsupported extension only posts a message and returns; nothing is added.
					handler.postMessage("Cannot import molecules from file: " + file.getName() + " (file extension not supported)", myAlgo);
					return null;
				}

				importer.setActivity(getActivity());
				importer.setMaxMoleculesToImport(200);	//at most 200 molecules are imported at once
				importer.setSkipMoleculesWithIssues(parameters.skipMoleculesWithIssues.get());

				try {
					// A read failure posts the IOException message and returns before the project
					// is changed.
					importer.readFromFile(file);
				} catch (IOException e1) {
					handler.postMessage("Error adding molecules from file: " + e1.getMessage(), myAlgo);
					return null;
				}
				
				ProjectFacade projectFacade = new ProjectFacade(project, getApplicationContext(), AddMoleculesToProjectAlgo.this);
				projectFacade.add(target.getMolecules());
				projectFacade.addItems(target.getIssueList().getIssues());
				
				// message reports the number of imported molecules, and comment extends it with
				// the skipped count. For example, 3 skipped molecules append " (3 molecules
				// raising import or preparation issues were ignored)", while exactly 1 uses the
				// singular wording.
				String message = TextUtils.pluralize("Added %s molecule(s) from file: ", target.getMolecules().size())
						+ file.getName();
				String comment = message;
				
				int skippedMoleculesWithIssues = importer.getSkippedMoleculesWithIssuesCount();
				
				if (skippedMoleculesWithIssues > 0) {
					if (skippedMoleculesWithIssues == 1) {
						comment += " (1 molecule raising import or preparation issues was ignored)";
					} else {
						comment += " (" + skippedMoleculesWithIssues +
								" molecules raising import or preparation issues were ignored)";
					}
				}			
				
				handler.postMessage(message, myAlgo);
				
				HistoryEntry he = new HistoryEntry(message, getApplicationContext());
				parameters.enrichHistoryEntry(he);
				// For PDB imports, the history comment also carries the importer's own comment
				// after a blank line.
				if (importer instanceof PdbImporter) {
					he.setComment(comment + System.lineSeparator() + System.lineSeparator() + ((PdbImporter)importer).getHistoryEntryComment());
				}
				else {
					he.setComment(comment);
				}
				project.addHistory(he);

				// The description is overwritten with the latest comment, not appended to.
				project.setDescription(comment);

				project.endUndoAndEventBlock();

				return null;
			}
		});

		// The same input projects are posted as output; no new object is created.
		handler.postOutputObjects(inputs, this);
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		// Defaults are written into paras through the parameter wrapper, and paras itself is
		// returned.
		AlgoParameters paras = super.createNewDefaultParameterObject();
		AddMoleculesToProjectParameters addMoleculesToProjectParameters =
				new AddMoleculesToProjectParameters(paras);
		addMoleculesToProjectParameters.setToDefault();
		return paras;
	}
	
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new AddMoleculesToProjectParameters(parameters);
	}

	/**
	 * Denies all permissions on any affected object; the notify, warn and reserved permission sets
	 * below are empty.
	 */
	public Permissions getDeniedPermissions(ClcObject affectedObject, Object sandbox) {
		return Permissions.ALL_PERMISSIONS;
	}
	
	public String getReason() {
		return "Adding molecules to Molecule Project (in progress)";
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject affectedObject,
			Object sandbox) {
		return Permissions.NO_PERMISSIONS;
	}
	
	public Permissions getWarnPermissions(ClcObject affectedObject,
			Object sandbox) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getReservedPermissions(ClcObject affectedObject,
			Object sandbox) {
		return Permissions.NO_PERMISSIONS;
	}

}
