/*
 * Builds one new Molecule Table containing deep copies of the ligands of one or more Molecule
 * Projects. calculate first scans every project to gather the union of ligand data headers, then
 * adds a "Molecule project" column. In a second pass it copies each ligand, appends its project
 * name as an extra data value, and adds each project's copies through MoleculeTableFacade. The
 * table is named and described from the projects that had ligands and gets one history entry
 * referring to them. It is then posted both to the output handler and to the OUTPUT channel, while
 * every permission query is answered by denying all permissions.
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

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractLigandsAlgo extends Algo implements PermissionController {

    /**
     * AT_LEAST_ONE multiplicity; unlike the add-molecules algorithm there is no upper limit on
     * input projects.
     */
    public static final ChannelDescription<Project> INPUT = ChannelDescription.create("Molecule Project", Project.class, "input_project", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<MoleculeTable> OUTPUT = ChannelDescription.create("Molecule Table", MoleculeTable.class, "output_molecule_table");


    public ExtractLigandsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // The channels are registered at construction, so postToChannel(OUTPUT, ...) at the end
        // has a channel to write to.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Extract Ligands";
    }

    @Override
    public String getClassKey() {
        return "extract_ligands";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }


    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);

        // Zero inputs and each non-Project input are reported separately, so an empty selection
        // gives exactly one problem.
        if (getInputObjectsCount() == 0) {
            problems.put("No input provided. One or more Molecule Projects are required.");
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
        setCurrentActivity("Extract ligands from Molecule Projects");

        // LinkedHashSet keeps first-seen order. Project A with headers [Name, Score] and project B
        // with [Score, Weight] give [Name, Score, Weight], and "Molecule project" is then added.
        Set<String> ligandColumns = new LinkedHashSet<String>();
        Iterator iterator = getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext()) {
            ClcObject o = (ClcObject) iterator.next();
            if (o instanceof Project) {
                Project p = (Project) o;
                for (Ligand l : p.getLigands()) {
                    if (l.getMoleculeData() != null) {
                        for (String header : l.getMoleculeData().getHeader().getHeaders()) {
                            if (!ligandColumns.contains(header)) {
                                ligandColumns.add(header);
                            }
                        }
                    }
                }
            }
        }

        // The column goes last, unless a ligand already had a header with this exact name, in
        // which case it keeps that earlier position.
        if (!ligandColumns.contains("Molecule project")) {
            ligandColumns.add("Molecule project");
        }

        DataHeader dh = new DataHeader(new ArrayList<String>(ligandColumns));

        // Created with an empty name; the real name is set after all projects have been processed.
        MoleculeTable table = LargeMoleculeTable.create("", dh);
        // The table is filled, named and given history inside this no-undo block, which is closed
        // only after the history entry is added.
        table.startNoUndoBlock();
        MoleculeTableFacade facade = new MoleculeTableFacade(table, getApplicationContext(), this);

        int count = 0;
        // Progress is count / numberOfObjects, and count increases for every input, including
        // projects without ligands.
        int numberOfObjects = getInputObjectsCount();
        int numberOfLigands = 0;
        List<String> projectNames = new ArrayList<String>();

        HistoryEntry historyEntry = new HistoryEntry("Extract ligands", getApplicationContext());

        Iterator projectIterator = getInputObjectsIteratorProvider().iterator();
        while (projectIterator.hasNext()) {
            ClcObject o = (ClcObject) projectIterator.next();
            if (o instanceof Project) {
                Project p = (Project) o;
                // Projects without ligands are left out of the name list, the ligand total and the
                // history references. They are still iterated, and facade.addAndCheck is called
                // with an empty list for them.
                if (!p.getLigands().isEmpty()) {
                    projectNames.add(p.getName());
                    numberOfLigands += p.getLigands().size();
                    historyEntry.addReferredObject(o);
                }

                // Aggregate ligands
                List<Molecule> newLigands = new ArrayList<Molecule>();

                for (Ligand l : p.getLigands()) {
                    // Checked before each ligand so a stop request takes effect mid-project.
                    checkStop();

                    List<Object> ligandData;
                    List<String> ligandHeaders;

                    // The project's ligand is deep-copied first, and the copy is the one whose
                    // data is changed and added to the table.
                    Molecule ligandCopy = l.createDeepCopy();

                    if (ligandCopy.getMoleculeData() != null) {
                        // The data values and headers get the project name and "Molecule project"
                        // appended as a pair, so the new value stays aligned with its header. A
                        // ligand without data ends up with a one-column row.
                        ligandData = ligandCopy.getMoleculeData().getData();
                        ligandHeaders = ligandCopy.getMoleculeData().getHeader().getHeaders();
                    } else {
                        ligandData = new ArrayList<Object>();
                        ligandHeaders = new ArrayList<String>();
                    }
                    // Add "Molecule project" column holding the project name
                    ligandData.add(p.getName());
                    ligandHeaders.add("Molecule project");                    
                   
                    ligandCopy.setMoleculeData(new MoleculeData(ligandData, new DataHeader(ligandHeaders)));
                    newLigands.add(ligandCopy);
                }

                // Add to table
                try {
                    // Both facade exceptions are rethrown as AlgoException, which stops the whole
                    // run at the first project that fails.
                    facade.addAndCheck(newLigands, false);
                } catch (ProjectFacade.PermissionException e) {
                    throw new AlgoException(e);
                } catch (MoleculeTableFacade.IncompatibleMoleculeDataException e) {
                    throw new AlgoException(e);
                }

                // Posted for every Project input, including those with zero ligands, using that
                // project's ligand count.
                handler.postStatus(TextUtils.pluralize("Extracted %s ligand(s) from Molecule Project: " + p.getName(), p.getLigands().size()), this);
            }
            count++;
            setProgress((double) count / numberOfObjects);
        }

        // Naming examples: no projects with ligands gives "Extract Ligands", [A] gives "A
        // (ligands)", [A, B] gives "A,B (ligands)", and [A, B, C] gives "A,B,... (ligands)".
        String tableName = "Extract Ligands";
        if (!projectNames.isEmpty()) {
            tableName = projectNames.get(0);
            if (projectNames.size() > 1) {
                tableName += "," + projectNames.get(1);
            }
            if (projectNames.size() > 2) {
                tableName += ",...";
            }
            tableName += " (ligands)";
        }

        table.setName(tableName);
        table.setDescription(TextUtils.pluralize("Ligands extracted from %s Molecule Project(s)", projectNames.size()));

        // When ligands were found, the project list is written with List.toString, e.g. "[A, B]".
        String history = "No ligands extracted since Molecule Projects did not contain any ligands.";

        if (numberOfLigands > 0) {
            history = TextUtils.pluralize("Extracted %s ligand(s) from the following Molecule Projects: " + projectNames.toString(), numberOfLigands);
        }
        historyEntry.setComment(history);
        table.addHistory(historyEntry);

        table.endNoUndoBlock();

        // The same table goes to the output handler and to the OUTPUT channel.
        handler.postOutputObjects(Collections.<ClcObject>singletonList(table), this);
        postToChannel(OUTPUT, Collections.singletonList(table));
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        // Reports a problem when no channel is in use; otherwise nothing is checked.
        if (usedChannels.isEmpty()) {
            problems.put("At least one output must be specified");
            return;
        }
    }

    /**
     * This answer does not depend on the object or the seeker; the other permission queries return
     * NO_PERMISSIONS.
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
        return "Extracting ligands from Molecule Projects (in progress)";
    }

}
