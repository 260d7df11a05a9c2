/*
 * Imports molecules from a PDB/ENT, MOL2 or SDF/MOL file into one existing Molecule Project.
 * checkParametersAndInput requires exactly one Project input. calculate hands one callable to the
 * executor. That callable reads the file into a scratch Project through an importer picked by file
 * suffix, copies the molecules and import issues into the input Project through a ProjectFacade,
 * then writes a history entry and a description. The input Project itself is posted back as the
 * output, and this class, as a PermissionController, is passed to the ProjectFacade as its third
 * argument.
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
import java.util.List;
import java.util.concurrent.Callable;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class AddMoleculesToProjectAlgo extends Algo implements PermissionController {

    public AddMoleculesToProjectAlgo(ApplicationContext appContext) {
        super(appContext);
    }



    //----------------------------------------------------------------------
    // Basic Algo methods
    //----------------------------------------------------------------------

    public String getName() {
        return "Add molecules to Project";
    }

    public String getClassKey() {
        return "add_molecules_to_project";
    }

    public double getVersion() {
        return 1.1;
    }

    //----------------------------------------------------------------------
    // Parameters
    //----------------------------------------------------------------------

    public void checkParametersAndInput(Target<String> errorTarget) {
        // Base checks run first, so their errors come before the input-count errors added here.
        super.checkParametersAndInput(errorTarget);
        // The count errors exclude each other: zero inputs gives the "No input" message, two or
        // more give "Only one", never both.
        if (getInputObjectsCount() == 0) {
            errorTarget.put("No input provided. A Molecule Project is required.");
        } else if (getInputObjectsCount() > 1) {
            errorTarget.put("Only one Molecule Project is allowed");
        }
        // Each non-Project input adds its own message, so two inputs where one is not a Project
        // report two errors: the count error and the type error.
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (!(object instanceof Project)) {
                errorTarget.put("Input is not a Molecule Project, name: " + object.getName());
            }
        }
    }

    //----------------------------------------------------------------------
    // Calculate
    //----------------------------------------------------------------------

    public void calculate(final OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {

        // The casts rely on checkParametersAndInput having rejected non-Project inputs; the list
        // is final so the anonymous callable can read it, and it is also the list posted as output
        // at the end.
        final List<Project> inputs = new ArrayList<Project>();
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            inputs.add((Project) object);
        }

        // Reference to this algorithm, used as the message source inside the callable.
        final AddMoleculesToProjectAlgo myAlgo = this;

        setCurrentActivity("Adding molecules to Molecule Project");
        callableExecutor.execute(new Callable<Object>() {
            public Object call() throws Exception {

                Project project = inputs.get(0);
                // Changes to the target Project from here on are grouped into one undo and event
                // block, closed by endUndoAndEventBlock after the history is written.
                project.startUndoAndEventBlock("Adding molecules to Molecule Project: " + project.getName());

                // Molecules are read into this scratch Project first and moved into the target
                // only after readFromFile returns, so a read failure adds no molecules to the
                // target.
                Project tmpProject = new Project();
                AddMoleculesToProjectParameters pars = new AddMoleculesToProjectParameters(getParameters());
                boolean useSubset = pars.useSubsetSelection.get();
                int from = pars.selectionFrom.get();
                int to = pars.selectionTo.get();
                File file = pars.file.getFile();
                Importer importer;

                // The importer is chosen by the lowercased file name's ending, so "a.PDB" and
                // "a.pdb" both use PdbImporter; the checks run in the order pdb/ent, mol2,
                // sdf/mol.
                if (file.getName().toLowerCase().endsWith("pdb") || file.getName().toLowerCase().endsWith("ent")) {
                    importer = new PdbImporter(tmpProject);
                } else if (file.getName().toLowerCase().endsWith("mol2")) {
                    importer = new Mol2Importer(tmpProject);
                    // Subset indices from the parameters apply only to MOL2 and SDF imports; PDB
                    // imports ignore useSubset, from and to.
                    if (useSubset) {
                        ((Mol2Importer) importer).setSubsetSelectionIndices(from, to);
                    }
                } else if (file.getName().toLowerCase().endsWith("sdf") || file.getName().toLowerCase().endsWith("mol")) {
                    importer = new SdfImporter(tmpProject);
                    if (useSubset) {
                        ((SdfImporter) importer).setSubsetSelectionIndices(from, to);
                    }
                } else {
                    // An unsupported suffix ends the callable with a message and no molecules
                    // added.
                    handler.postMessage("Cannot import molecules from file: " + file.getName() + " (file extension not supported)", myAlgo);
                    return null;
                }
                importer.setActivity(getActivity());
                // Caps the import at 200 molecules through the importer's limit.
                importer.setMaxMoleculesToImport(200);
                // The skip flag comes from the parameters; the importer's count of skipped
                // molecules is read back after reading for the history comment.
                importer.setSkipMoleculesWithIssues(pars.skipMoleculesWithIssues.get());
                try {
                    importer.readFromFile(file);
                } catch (IOException e) {
                    handler.postMessage("Error adding molecules from file: " + e.getMessage(), myAlgo);
                    return null;
                }

                // The facade adds the scratch molecules and the scratch issue list to the target,
                // with this algorithm passed as the third argument.
                ProjectFacade projectFacade = new ProjectFacade(project, getApplicationContext(), AddMoleculesToProjectAlgo.this);
                projectFacade.add(tmpProject.getMolecules());
                projectFacade.addItems(tmpProject.getIssueList().getIssues());

                // The message counts the molecules that reached the scratch Project, with
                // pluralize filling the count into %s.
                String message = TextUtils.pluralize("Added %s molecule(s) from file: ", tmpProject.getMolecules().size()) + file.getName();
                // The comment starts as the message and gains a note on skipped molecules: with 1
                // skipped it uses the singular text, with 4 it appends "(4 molecules raising
                // import or preparation issues were ignored)".
                String comment = message;
                int ignoredProteinPreparationIssues = importer.getSkippedMoleculesWithIssuesCount();
                if (ignoredProteinPreparationIssues > 0) {
                    if (ignoredProteinPreparationIssues == 1) {
                        comment += " (1 molecule raising import or preparation issues was ignored)";
                    } else {
                        comment += " (" + ignoredProteinPreparationIssues + " molecules raising import or preparation issues were ignored)";
                    }
                }

                handler.postMessage(message, myAlgo);
                HistoryEntry historyEntry = new HistoryEntry(message, getApplicationContext());
                pars.enrichHistoryEntry(historyEntry);
                // Only PDB imports append the importer's own history comment, separated from the
                // summary by a blank line.
                if (importer instanceof PdbImporter) {
                    historyEntry.setComment(comment + System.lineSeparator() + System.lineSeparator() + ((PdbImporter) importer).getHistoryEntryComment());
                } else {
                    historyEntry.setComment(comment);
                }
                project.addHistory(historyEntry);
                // The project description is overwritten with the same comment.
                project.setDescription(comment);
                project.endUndoAndEventBlock();

                return null;
            }
        });

        // The single input Project is posted as the output once the callable has been handed to
        // the executor.
        handler.postOutputObjects(inputs, this);
    }



    //----------------------------------------------------------------------
    // Parameter handling
    //----------------------------------------------------------------------

    public AlgoParameters createNewDefaultParameterObject() {
        // Base defaults are created first, then the interpreter writes this algorithm's defaults
        // into the same parameter object.
        AlgoParameters pars = super.createNewDefaultParameterObject();
        new AddMoleculesToProjectParameters(pars).setToDefault();
        return pars;
    }

    protected AlgoParametersInterpreter getInterpreter(AlgoParameters pars) {
        // Wraps the given parameters so they are read through AddMoleculesToProjectParameters.
        return new AddMoleculesToProjectParameters(pars);
    }



    //----------------------------------------------------------------------
    // Implement PermissionController
    //----------------------------------------------------------------------

    public Permissions getDeniedPermissions(ClcObject object, Object requester) {
        // Every permission is denied for any object and requester; the notify, warn and reserved
        // sets below are all empty.
        return Permissions.ALL_PERMISSIONS;
    }

    public Permissions getNotifyPermissions(ClcObject object, Object requester) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject object, Object requester) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject object, Object requester) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Adding molecules to Molecule Project (in progress)";
    }

    public static long VERSION_ID = 542992864389L;
}
