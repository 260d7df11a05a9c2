/*
 * Imports molecules from one PDB/ENT, MOL2, SDF or MOL file into one existing Molecule Project.
 * checkParametersAndInput insists on exactly one input, and that input must be a Project.
 * calculate collects the input and hands the import to the object-modification executor as a
 * callable. The callable reads the file into a temporary Project, then moves its molecules and
 * issues into the input through ProjectFacade, all inside one undo-and-event block. calculate then
 * posts the input project itself as output, and every permission query is answered by denying all
 * permissions.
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

@NonExclusive(minThreads = 1, maxThreads = 1)
public class AddMoleculesToProjectAlgo extends Algo implements PermissionController {

    public static long algoVersionUID = 542992864389L;

    /**
     * Passed to setMaxMoleculesToImport before each read, so it is the molecule cap handed to
     * whichever importer is chosen.
     */
    private static final int MAX_MOLECULES_TO_IMPORT = 200;

    public AddMoleculesToProjectAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public String getName() {
        return "Add molecules to Project";
    }

    @Override
    public String getClassKey() {
        return "add_molecules_to_project";
    }

    @Override
    public double getVersion() {
        return 1.1;
    }


    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        if (getInputObjectsCount() == 0) {
            problems.put("No input provided. A Molecule Project is required.");
        } else if (getInputObjectsCount() > 1) {
            problems.put("Only one Molecule Project is allowed");
        }
        Iterator iterator = getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext()) {
            ClcObject obj = (ClcObject) iterator.next();
            if (!(obj instanceof Project)) {
                problems.put("Input is not a Molecule Project, name: " + obj.getName());
            }
        }
    }


    @Override
    public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // The cast to Project is unchecked here, so this depends on checkParametersAndInput having
        // rejected every non-Project input.
        List<Project> inputs = new ArrayList<Project>();
        Iterator iterator = getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext()) {
            ClcObject o = (ClcObject) iterator.next();
            inputs.add((Project) o);
        }

        // Captured because inside the anonymous Callable below, "this" refers to the Callable and
        // not to the algorithm that postMessage expects.
        final Algo myAlgo = this;

        setCurrentActivity("Adding molecules to Molecule Project");
        // The project is changed only inside this callable. It always returns null, so calculate
        // receives no result or import status from it.
        objectModificationExecutor.execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Only the first input is used; validation guarantees there is exactly one.
                Project project = inputs.get(0);

                // Each of the three return paths below (unsupported extension, read error,
                // success) calls endUndoAndEventBlock before returning, keeping the block paired.
                project.startUndoAndEventBlock("Adding molecules to Molecule Project: " + project.getName());
                // The importer fills this scratch Project, not the input. A read that throws
                // IOException therefore leaves the input project without any of the partly read
                // molecules.
                Project target = new Project();
                Importer importer = null;
                AddMoleculesToProjectParameters params = new AddMoleculesToProjectParameters(getParameters());
                boolean useSubsetSelection = (Boolean) params.useSubsetSelection.get();
                int selectionFrom = (Integer) params.selectionFrom.get();
                int selectionTo = (Integer) params.selectionTo.get();
                File file = params.file.getFile();
                OutputHandler myHandler = handler;


                // The importer is picked by the lower-cased file name suffix, with no dot
                // required. For example, "ligands.MOL2" becomes "ligands.mol2" and gets
                // Mol2Importer, and "x.ENT" gets PdbImporter.
                if (file.getName().toLowerCase().endsWith("pdb") || file.getName().toLowerCase().endsWith("ent")) {
                    importer = new PdbImporter(target);
                } else if (file.getName().toLowerCase().endsWith("mol2")) {
                    importer = new Mol2Importer(target);

                    // Subset selection reaches only the MOL2 and SDF/MOL importers; for PDB/ENT
                    // files selectionFrom and selectionTo are read but not applied.
                    if (useSubsetSelection) {
                        ((Mol2Importer)importer).setSubsetSelectionIndices(selectionFrom, selectionTo);
                    }

                } else if (file.getName().toLowerCase().endsWith("sdf") || file.getName().toLowerCase().endsWith("mol")) {
                    importer = new SdfImporter(target);
                    if (useSubsetSelection) {
                        ((SdfImporter)importer).setSubsetSelectionIndices(selectionFrom, selectionTo);
                    }
                } else {
                    // Nothing is imported in this case; the message is the only feedback, and the
                    // undo block is closed before leaving.
                    myHandler.postMessage("Cannot import molecules from file: " + file.getName() + " (file extension not supported)", myAlgo);
                    project.endUndoAndEventBlock();
                    return null;
                }

                // The importer is fully configured (activity, molecule cap, skip flag) before
                // readFromFile is called.
                importer.setActivity(getActivity());
                importer.setMaxMoleculesToImport(MAX_MOLECULES_TO_IMPORT);
                boolean skipMoleculesWithIssues = (Boolean) params.skipMoleculesWithIssues.get();
                importer.setSkipMoleculesWithIssues(skipMoleculesWithIssues);

                try {
                    importer.readFromFile(file);
                } catch (IOException e) {
                    // The molecules read so far remain only in the scratch project and are
                    // discarded.
                    myHandler.postMessage("Error adding molecules from file: " + e.getMessage(), myAlgo);
                    project.endUndoAndEventBlock();
                    return null;
                }

                // Molecules are added first, then the importer's issue items, both going into the
                // input project through the facade.
                ProjectFacade pf = new ProjectFacade(project, getApplicationContext(), AddMoleculesToProjectAlgo.this);
                pf.add(target.getMolecules());
                pf.addItems(target.getIssueList().getIssues());

                // The %s is filled with the number of molecules that actually ended up in the
                // scratch project, not with the number requested.
                String history = TextUtils.pluralize("Added %s molecule(s) from file: ", target.getMolecules().size()) + file.getName();
                // The skip note below is appended only to description. The posted message and the
                // history title keep the plain text.
                String description = history;

                // Worked cases: 0 skipped appends nothing, 1 appends the singular sentence, and 4
                // appends " (4 molecules raising import or preparation issues were ignored)".
                int skippedMolecules = importer.getSkippedMoleculesWithIssuesCount();
                if (skippedMolecules > 0) {
                    if (skippedMolecules == 1) {
                        description += " (1 molecule raising import or preparation issues was ignored)";
                    } else {
                        description +=  " (" + skippedMolecules + " molecules raising import or preparation issues were ignored)";
                    }
                }

                myHandler.postMessage(history, myAlgo);

                HistoryEntry historyEntry = new HistoryEntry(history, getApplicationContext());
                params.enrichHistoryEntry(historyEntry);
                
                // For PDB imports the PdbImporter's own comment follows the description after a
                // blank line (two line separators).
                if (importer instanceof PdbImporter) {
                    historyEntry.setComment(
                            description + System.lineSeparator() + System.lineSeparator() +
                                    ((PdbImporter) importer).getHistoryEntryComment()
                    );
                } else {
                    historyEntry.setComment(description);
                }
                project.addHistory(historyEntry);

                // This replaces the project's existing description with the text of this import.
                project.setDescription(description);

                project.endUndoAndEventBlock();
                return null;
            }
        });

        // The output is the same input project, now modified; no new object is created.
        handler.postOutputObjects(inputs, this);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // Base defaults are created first, then the add-molecules interpreter writes its own
        // defaults into that same parameter object.
        AlgoParameters res = super.createNewDefaultParameterObject();
        new AddMoleculesToProjectParameters(res).setToDefault();
        return res;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new AddMoleculesToProjectParameters(parameters);
    }


    /**
     * This answer does not depend on the object or the seeker. The notify, warn and reserved
     * queries below all return NO_PERMISSIONS, and getReason gives the in-progress text.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Adding molecules to Molecule Project (in progress)";
    }

}
