/*
 * Collects the ligands of one or more Molecule Projects into one new molecule table, with one row
 * per ligand, and posts that table both as an output object and on the table channel. calculate
 * walks the inputs twice. The first pass gathers the union of the ligands' data headers plus a
 * "Molecule project" column. The second pass copies each ligand, appends its project's name as
 * that column's value, and adds each project's batch through a MoleculeTableFacade that receives
 * this instance as its PermissionController. The name, description and history are then set from
 * the projects that actually had ligands.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Limited to exactly one thread; the class also serves as the PermissionController handed to the
 * table facade in calculate.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractLigands extends Algo implements PermissionController {

    /**
     * The input needs at least one Molecule Project, and checkParametersAndInput reports any input
     * of another type.
     */
    public final static ChannelDescription<Project> PROJECT_CHANNEL = ChannelDescription.create("Molecule Project", Project.class, "input_project", Multiplicity.AT_LEAST_ONE);
    public final static ChannelDescription<MoleculeTable> TABLE_CHANNEL = ChannelDescription.create("Molecule Table", MoleculeTable.class, "output_molecule_table");
    
    public ExtractLigands(ApplicationContext aThis) {
		super(aThis);
        addInputChannel(PROJECT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(TABLE_CHANNEL.createDefaultOutputChannel());
	}

    @Override
	public String getName() {
		return "Extract Ligands";
	}

    @Override
	public String getClassKey() {
		return "extract_ligands";
	}

	public double getVersion() {
		return 1.0;
	}


    /** Performs a check of the algorithm parameters and the input selection. In case of errors, a description of the
     * error is added to the provided target collection.
     *
     * @param targetCollection a collection for storing descriptions of eventual errors found, intended for the user
     */
    @Override
    public void checkParametersAndInput(Target<String> targetCollection) {
        super.checkParametersAndInput(targetCollection);
        
        // Zero inputs and wrong-type inputs are both reported, and each non-Project input gets its
        // own message naming it.
        if (getInputObjectsCount() == 0) {
            targetCollection.put("No input provided. One or more Molecule Projects are required.");
        }
        for (ClcObject inputObject : getInputObjectsIteratorProvider()) {
            if (!(inputObject instanceof Project)) {
                targetCollection.put("Input is not a Molecule Project, name: " + inputObject.getName());
            }
        }
    }

    @Override
    public void calculate(OutputHandler appOutput, CallableExecutor executor) throws AlgoException, InterruptedException {
        setCurrentActivity("Extract ligands from Molecule Projects");
        // Insertion order is kept, so columns appear in the order their headers are first met
        // across projects and ligands, and a header shared by several ligands appears once.
        Set<String> headers = new LinkedHashSet<String>();
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            if (obj instanceof Project) {
                Project prj = (Project) obj;
                for (Ligand lig : prj.getLigands()) {
                    // Ligands without molecule data add no columns here; in the second pass they
                    // get a row holding only the project name.
                    if (lig.getMoleculeData() != null) {
                        for (String h : lig.getMoleculeData().getHeader().getHeaders()) {
                            {
                                if (!headers.contains(h)) {
                                    headers.add(h);
                                }
                            }
                        }
                    }
                }
            }
        }
        {
            // The project column goes last unless some ligand's data already has a "Molecule
            // project" header, in which case it keeps the position where it was first seen and is
            // not duplicated.
            if (!headers.contains("Molecule project")) {
                headers.add("Molecule project");
            }
        }
        // The table starts with an empty name; the real name is set after all rows are added.
        final MoleculeTable moleculeTable = LargeMoleculeTable.create("", new DataHeader(new ArrayList<String>(headers)));
        // Everything from filling the rows to adding the history happens inside this no-undo
        // block, which is closed just before the table is posted.
        moleculeTable.startNoUndoBlock();
        MoleculeTableFacade tf = new MoleculeTableFacade(moleculeTable, getApplicationContext(), this);
        int nprocessed = 0;
        // The denominator counts every input, so non-Project inputs still advance progress: with 4
        // inputs, progress reaches 0.5 after the second one, whatever its type.
        final int ntotal = getInputObjectsCount();
        int nmolecules = 0;
        List<String> projectNames = new ArrayList<String>();
        HistoryEntry historyOutput = new HistoryEntry("Extract ligands", getApplicationContext());
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            if (obj instanceof Project) {
                Project prj = (Project) obj;
                // Only projects with at least one ligand count toward the name list, the ligand
                // total and the history references; empty projects still reach addAndCheck with an
                // empty list.
                if (!prj.getLigands().isEmpty()) {
                    projectNames.add(prj.getName());
                    nmolecules += prj.getLigands().size();
                    historyOutput.addReferredObject(obj);
                }
                List<Molecule> moleculeList = new ArrayList<Molecule>();
                for (Ligand lig : prj.getLigands()) {
                    // Checked once per ligand, so a stop request takes effect part-way through a
                    // project.
                    checkStop();
                    Molecule mol = lig.createDeepCopy();
                    List<Object> mdata;
                    List<String> hlist;
                    // For a ligand with data, the project name is appended to its values and its
                    // headers alike, so value i stays paired with header i; without data, a
                    // one-column row is built.
                    if (mol.getMoleculeData() != null) {
                        mdata = mol.getMoleculeData().getData();
                        hlist = mol.getMoleculeData().getHeader().getHeaders();
                    } else {
                        mdata = new ArrayList<Object>();
                        hlist = new ArrayList<String>();
                    }
                    mdata.add(prj.getName());
                    hlist.add("Molecule project");
                    mol.setMoleculeData(new MoleculeData(mdata, new DataHeader(hlist)));
                    moleculeList.add(mol);
                }
                // Each project's ligands go in as one batch; a permission failure or incompatible
                // data aborts the whole run as an AlgoException.
                try {
                    tf.addAndCheck(moleculeList, false);
                } catch (ProjectFacade.PermissionException e) {
                    throw new AlgoException(e);
                } catch (MoleculeTableFacade.IncompatibleMoleculeDataException e) {
                    throw new AlgoException(e);
                }
                appOutput.postStatus(TextUtils.pluralize("Extracted %s ligand(s) from Molecule Project: " + prj.getName(), prj.getLigands().size()), this);
            }
            // Counted for every input object, including those skipped because they are not
            // projects.
            nprocessed++;
            setProgress((double) nprocessed / ntotal);
        }
        // Example: projects A, B and C with ligands give "A,B,... (ligands)"; only A gives "A
        // (ligands)"; if no project has ligands, the name stays "Extract Ligands".
        String defaultName = "Extract Ligands";
        if (!projectNames.isEmpty()) {
            defaultName = projectNames.get(0);
            if (projectNames.size() > 1) {
                defaultName += "," + projectNames.get(1);
            }
            if (projectNames.size() > 2) {
                defaultName += ",...";
            }
            defaultName += " (ligands)";
        }
        moleculeTable.setName(defaultName);
        // The count here is of projects that had ligands, not of all inputs.
        moleculeTable.setDescription(TextUtils.pluralize("Ligands extracted from %s Molecule Project(s)", projectNames.size()));
        

        String comment = "No ligands extracted since Molecule Projects did not contain any ligands.";
        // nmolecules sums the ligand counts of contributing projects, so the fallback comment
        // applies only when none had ligands.
        if (nmolecules > 0) {
            comment = TextUtils.pluralize("Extracted %s ligand(s) from the following Molecule Projects: " + projectNames.toString(), nmolecules);
        }
        historyOutput.setComment(comment);

        moleculeTable.addHistory(historyOutput);

        moleculeTable.endNoUndoBlock();

        // The same table is handed to the output handler and also posted on the table channel.
        appOutput.postOutputObjects(Collections.<ClcObject>singletonList(moleculeTable), this);
        postToChannel(TABLE_CHANNEL, Collections.singletonList(moleculeTable));

    }

    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> set, Target<String> target) {
        // Reports an error only when no output channel is selected; any non-empty set is accepted.
        if (set.isEmpty()) {
            target.put("At least one output must be specified");
            return;
        }

    }
    // PermissionController interface implementation
	public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
		// Reports all permissions as denied for any object and argument, while the notify, warn
		// and reserved methods below always return none.
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "Extracting ligands from Molecule Projects (in progress)";
	}
    
}
