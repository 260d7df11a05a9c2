/*
 * Collects the ligands of one or more Molecule Projects into a new molecule table, tagging each
 * ligand with the name of the project it came from. calculate makes two passes over the inputs.
 * The first pass gathers the union of all ligand data headers plus a "Molecule project" column to
 * build the table header. The second pass deep-copies each ligand, appends the project name to its
 * data and adds the copies through a MoleculeTableFacade. The table is then named, described,
 * given a history entry and posted both to the output handler and to the output table channel.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.MoleculeTableFacade;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractLigandsAlgo extends Algo implements PermissionController {


    /**
     * Input channel taking Projects with AT_LEAST_ONE multiplicity, matching the non-empty check
     * in checkParametersAndInput.
     */
    public static final ChannelDescription<Project> INPUT_PROJECT_CHANNEL = ChannelDescription.create("Molecule Project", Project.class, "input_project", Multiplicity.AT_LEAST_ONE);
    /**
     * Output channel that receives the single table built by calculate.
     */
    public static final ChannelDescription<MoleculeTable> OUTPUT_TABLE_CHANNEL = ChannelDescription.create("Molecule Table", MoleculeTable.class, "output_molecule_table");

    public ExtractLigandsAlgo(ApplicationContext appContext) {
        super(appContext);
        addInputChannel(INPUT_PROJECT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TABLE_CHANNEL.createDefaultOutputChannel());
    }



    //----------------------------------------------------------------------
    // Basic Algo methods
    //----------------------------------------------------------------------

    public String getName() {
        return "Extract Ligands";
    }

    public String getClassKey() {
        return "extract_ligands";
    }

    public double getVersion() {
        return 1.0;
    }

    //----------------------------------------------------------------------
    // Parameters
    //----------------------------------------------------------------------

    public void checkParametersAndInput(Target<String> errorTarget) {
        super.checkParametersAndInput(errorTarget);
        // Any number of projects above zero is accepted; each non-Project input still adds its own
        // error.
        if (getInputObjectsCount() == 0) {
            errorTarget.put("No input provided. One or more Molecule Projects are required.");
        }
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

        setCurrentActivity("Extract ligands from Molecule Projects");

        // A LinkedHashSet keeps headers in first-seen order across projects and ligands and drops
        // repeats: ligands with [Name, Score] and [Score, Mass] give [Name, Score, Mass].
        Set<String> headers = new LinkedHashSet<>();
        for (ClcObject object: getInputObjectsIteratorProvider()) {
            if (object instanceof Project) {
                Project project = (Project) object;
                for (Ligand ligand : project.getLigands()) {
                    // Ligands without molecule data add no headers here.
                    if (ligand.getMoleculeData() != null) {
                        for (String header : ligand.getMoleculeData().getHeader().getHeaders()) {
                            if (!headers.contains(header)) {
                                headers.add(header);
                            }
                        }
                    }
                }
            }
        }
        // The project-name column goes last, unless some ligand already carried a header with
        // exactly that name.
        if (!headers.contains("Molecule project")) {
            headers.add("Molecule project");
        }

        // The table header is fixed before any rows are added, so it must already hold every
        // column a ligand copy can carry.
        final MoleculeTable moleculeTable = LargeMoleculeTable.create("", new DataHeader(new ArrayList<>(headers)));
        // Undo recording stays off for the table until endNoUndoBlock near the end of calculate.
        moleculeTable.startNoUndoBlock();
        final MoleculeTableFacade moleculeTableFacade = new MoleculeTableFacade(moleculeTable, getApplicationContext(), this);

        // The progress denominator is the full input count, because proceededProjects increments
        // for every input object, Project or not.
        int noInputProjects = getInputObjectsCount();
        int proceededProjects = 0;
        int totalAddedLigands = 0;
        List<String> sourceProjectsNames = new ArrayList<>();
        HistoryEntry historyEntry = new HistoryEntry("Extract ligands", getApplicationContext());

        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (object instanceof Project) {
                Project project = (Project) object;
                // Only projects with ligands add to the name list, the ligand total and the
                // history references; a project without ligands still gets a status message with a
                // count of zero.
                if (!project.getLigands().isEmpty()) {
                    sourceProjectsNames.add(project.getName());
                    totalAddedLigands += project.getLigands().size();
                    historyEntry.addReferredObject(object);
                }

                List<Molecule> ligands = new ArrayList<>();
                for (Ligand ligand : project.getLigands()) {
                    // checkStop is called once per ligand, inside the per-project loop.
                    checkStop();
                    // The table receives the copy returned by createDeepCopy, and the project name
                    // is appended to that copy's data.
                    Molecule ligandCopy = (Molecule) ligand.createDeepCopy();
                    List<String> data;
                    List<String> dataHeaders;
                    if (ligandCopy.getMoleculeData() != null) {
                        data = ligandCopy.getMoleculeData().getData();
                        dataHeaders = ligandCopy.getMoleculeData().getHeader().getHeaders();
                    } else {
                        data = new ArrayList<>();
                        dataHeaders = new ArrayList<>();
                    }
                    // The project name and its header are appended at the same position, so the
                    // data and header lists stay aligned; a ligand without data ends up with only
                    // the "Molecule project" column.
                    data.add(project.getName());
                    dataHeaders.add("Molecule project");
                    ligandCopy.setMoleculeData(new MoleculeData(data, new DataHeader(dataHeaders)));
                    ligands.add(ligandCopy);
                }
                try {
                    // All copies from one project are added in a single call; permission and
                    // incompatible-data failures are rethrown as AlgoException.
                    moleculeTableFacade.addAndCheck(ligands, false);
                } catch (ProjectFacade.PermissionException | MoleculeTableFacade.IncompatibleMoleculeDataException e) {
                    throw new AlgoException(e);
                }

                handler.postStatus(TextUtils.pluralize("Extracted %s ligand(s) from Molecule Project: " + project.getName(), project.getLigands().size()), this);
            }
            proceededProjects++;
            // With 4 inputs, progress reads 0.25, 0.5, 0.75, then 1.0.
            setProgress((double) proceededProjects / noInputProjects);
        }

        // Naming example: sources [A] give "A (ligands)", [A, B] give "A,B (ligands)" and [A, B,
        // C] give "A,B,... (ligands)"; with no sources the name stays "Extract Ligands".
        String name = "Extract Ligands";
        if (!sourceProjectsNames.isEmpty()) {
            name = sourceProjectsNames.get(0);
            if (sourceProjectsNames.size() > 1) {
                name += "," + sourceProjectsNames.get(1);
            }
            if (sourceProjectsNames.size() > 2) {
                name += ",...";
            }
            name += " (ligands)";
        }
        moleculeTable.setName(name);

        // The description counts only the projects that had ligands.
        moleculeTable.setDescription(TextUtils.pluralize("Ligands extracted from %s Molecule Project(s)", sourceProjectsNames.size()));
        // The default comment applies when no project had ligands; otherwise the comment lists the
        // source names in List.toString form, such as [A, B].
        String comment = "No ligands extracted since Molecule Projects did not contain any ligands.";
        if (totalAddedLigands > 0) {
            comment = TextUtils.pluralize("Extracted %s ligand(s) from the following Molecule Projects: " + sourceProjectsNames.toString(), totalAddedLigands);
        }
        historyEntry.setComment(comment);
        moleculeTable.addHistory(historyEntry);
        moleculeTable.endNoUndoBlock();
        // The same table is posted to the output handler and to the output channel.
        handler.postOutputObjects(Collections.singletonList((ClcObject) moleculeTable), this);
        postToChannel(OUTPUT_TABLE_CHANNEL, Collections.singletonList(moleculeTable));
    }


    /**
     * Reports an error only when no channel is required or provided; any non-empty set passes.
     */
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> requiredPlusProvided, Target<String> errorTarget) {
        if (requiredPlusProvided.isEmpty()) {
            errorTarget.put("At least one output must be specified");
            return;
        }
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
        return "Extracting ligands from Molecule Projects (in progress)";
    }
}
