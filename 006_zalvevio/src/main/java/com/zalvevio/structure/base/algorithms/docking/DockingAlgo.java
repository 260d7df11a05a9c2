/*
 * Docks every connected ligand from the input molecule tables into the binding site of the chosen
 * molecule project. The search uses a grid-based force field, and a non-grid force field rescores
 * each reported pose. calculate builds the output table and splits the iteration budget into
 * independent runs per ligand. It queues one DockingTask per run in the shared taskList and
 * flushes that list through one fixed thread pool in batches via dockLigands, which scores every
 * returned pose and adds it to the table. The table is then pruned by score and posted; the
 * permission methods deny all permissions and leave nothing to notify, warn or reserve.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade;
import com.zalvevio.api.structure.base.algorithms.docking.DockingParameters;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldFacade;
import com.zalvevio.api.structure.base.forcefields.ForceFieldTermDescriptor;
import com.zalvevio.api.structure.base.utils.AutomorphismUtils;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@Exclusive
public class DockingAlgo extends Algo implements PermissionController {

    public static long algoVersionUID = 17156276189660833L;

    /**
     * Input molecule tables with the ligands to dock.
     */
    public final static ChannelDescription<LargeMoleculeTable> INPUT =
            ChannelDescription.create("Molecule Table", LargeMoleculeTable.class, "input_table_molecules",
                                      Multiplicity.AT_LEAST_ONE);

    /**
     * Docking results table.
     */
    public final static ChannelDescription<DockingResultsTable> OUTPUT =
            ChannelDescription.create("Docking Results Table", DockingResultsTable.class, "output_docking_results");


    /**
     * Column name used both when building the table header and when merging pose data, so the RMSD
     * values land in the column the header declares.
     */
    private static final String RMSD = "RMSD (Å)";
    /**
     * Selects between user values and fixed defaults for pose count and iterations, and also
     * chooses names, status texts, screening pruning and whether RMSD is possible.
     */
    private final DockingAlgoFacade.DockingMode mode;
    /**
     * The only mutable state shared between calculate and dockLigands: calculate fills it,
     * dockLigands runs it, and calculate clears it after each batch so no task runs twice.
     */
    private List<DockingTask> taskList;


    /**
     * Registers exactly one input channel (at least one molecule table) and one output channel
     * (the results table).
     */
    public DockingAlgo(ApplicationContext applicationContext, DockingAlgoFacade.DockingMode mode) {
        super(applicationContext);
        this.mode = mode;
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @SuppressWarnings({"UnnecessaryLocalVariable", "unused"})
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // The mode is passed on so the parameter interpreter reads the parameter set for this
        // mode.
        DockingParameters parameters = new DockingParameters(getParameters(), mode);
        List<ClcObject> references = parameters.moleculeProject.getClcObjects(getApplicationContext());
        // Assumes the first reference is a Project; an empty reference list would fail on get(0),
        // which checkParametersAndInput reports beforehand.
        assert references.get(0) instanceof Project;
        Project targetProject = (Project) references.get(0);
        BindingSiteSetup dockingSetup = targetProject.getBindingSiteSetup();
        ForceFieldFacade facade = ForceFieldFacade.getInstance();

        //Create PLANTS (without grid) force field for docking evaluation
        ForceField plants = facade.createPlantsForceField(dockingSetup, NullActivity.INSTANCE);

        //Prepare output table
        DockingResultsTable dockingOutput = createDockingResultsTable(plants.getNamesOfForceFieldTerms(), parameters, targetProject);
        // Paired with endNoUndoBlock after the history entry is added, so filling and pruning the
        // table happens inside one no-undo block.
        dockingOutput.startNoUndoBlock();

        //Set input project if requested
        if (parameters.includeMoleculeProject.get()) {
            // The output gets its own copy of the project, not the parameter-referenced one.
            Project projectCopy = (Project) targetProject.createObject();
            dockingOutput.setInputProject(projectCopy);
        }

        // Only advanced and screening modes read the requested pose count; any other mode returns
        // one pose per ligand.
        int numberOfPosesReturned = 1;
        if (usingAdvancedSettings() || usingScreeningSettings()) {
            numberOfPosesReturned = parameters.numberOfPosesReturned.get();
        }

        // Other modes use the first default of the iteration parameter instead of the user's
        // value.
        int totalNumberOfIterations = parameters.totalIterations.getDefaults().get(0).intValue();
        if (usingAdvancedSettings() || usingScreeningSettings()) {
            totalNumberOfIterations = parameters.totalIterations.get();
        }

        //We will run a given number of runs for each ligand and keep the
        // best scoring results. The number of runs is at least the number of
        // returned poses, and large enough that no run has more than 50 iterations

        int numberOfRuns = Math.max(numberOfPosesReturned, Math.max(Math.min(Platform.getMaxProcessorCount(), totalNumberOfIterations), (int) Math.ceil(totalNumberOfIterations / 50.0)));

        // numberOfRuns is at least the pose count, at least processors (capped by iterations) and
        // at least ceil(total/50). E.g. 10000 iterations, 8 processors, 3 poses gives max(3,
        // max(8, 200)) = 200 runs of ceil(10000/200) = 50 iterations. With 100 iterations it gives
        // 8 runs of ceil(12.5) = 13, so 104 iterations in total.
        int runIterations = (int) Math.ceil(totalNumberOfIterations / (double) numberOfRuns);
        // Written back into the parameters object that is handed to every DockingTask.
        parameters.runIterations.put(runIterations);

        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
        // This first pass counts every molecule, ligand or not, so the progress fractions and the
        // ignored count cover all input.
        int numberOfMolecules = 0;
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            MoleculeTable table = (MoleculeTable) obj;
            numberOfMolecules += table.getMoleculeCount();
            historyEntry.addReferredObject(obj);
        }

        //initial status
        String status = TextUtils.pluralize("Docking %s molecule(s).", numberOfMolecules);
        if (mode == DockingAlgoFacade.DockingMode.SCREENING) {
            status = TextUtils.pluralize("Screening %s molecule(s).", numberOfMolecules);
        }
        handler.postStatus(status, this);
        getActivity().setCurrentActivity(status);
        // Caps the force field share of progress at 10%: 4 molecules gives min(0.1, 0.25) = 0.1,
        // 20 gives 0.05. With zero molecules 1.0/0 is infinity in double arithmetic, so this is
        // still 0.1.
        double forceFieldFraction = Math.min(0.1, 1.0 / numberOfMolecules);
        Activity forceFieldActivity = startActivity(handler, forceFieldFraction);

        //Create PLANTS (with grid) force field for docking calculation
        ForceField plantsGrid = facade.createPlantsGridForceField(dockingSetup, forceFieldActivity);

        int numberOfLigandsDocked = 0;
        // Progress share of one run. E.g. 0.1 for the force field, 200 runs and 4 molecules gives
        // 0.9 / 800 = 0.001125.
        double workFraction = (1 - forceFieldFraction) / (numberOfRuns * numberOfMolecules);

        //iterate over all input molecule tables
        taskList = new ArrayList<DockingTask>();
        // One pool, sized to the processor count, serves every batch and is shut down once after
        // the last one.
        ExecutorService executor = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
        // Stays empty unless RMSD is requested; then it is replaced for each ligand before that
        // ligand's tasks are created.
        List<List<Integer>> symmetriesForRmsd = Collections.emptyList();

        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            MoleculeTable table = (MoleculeTable) obj;
            for (Molecule m : table.getMolecules()) {
                // Non-ligands count toward numberOfMolecules but not toward numberOfLigandsDocked,
                // so they show up as ignored in the final status.
                if (!(m instanceof Ligand)) {
                    handler.postStatus("Ignoring non-ligand molecule: " + m.getName(), this);
                    continue;
                }

                Ligand l = (Ligand) m;
                // Disconnected ligands are skipped the same way and also reported as ignored.
                if (!l.isConnected()) {
                    handler.postStatus("Ignoring ligand: " + l.getName() + ". Atoms are not connected.", this);
                    continue;
                }

                numberOfLigandsDocked++;

                // A Pose input is replaced by a new Ligand built from it before symmetries and
                // force field info are computed.
                if (m instanceof Pose) {
                    l = new Ligand(m);
                }

                if (!usingScreeningSettings() && parameters.calculateRmsd.get()) {
                    // Symmetries are computed once per ligand and shared by all of its runs for
                    // symmetry-aware RMSD.
                    symmetriesForRmsd = new AutomorphismUtils().getSymmetries(l);
                }

                // Grid force field info is cached once per ligand and shared by all of its runs.
                ForceFieldCachedInfo forceFieldInfo = plantsGrid.createLigandInfo(l);

                for (int i = 0; i < numberOfRuns; i++) {
                    // Each run gets its own child activity worth workFraction of the progress;
                    // startActivity also calls checkStop before the task is created.
                    Activity activity = startActivity(handler, workFraction);
                    //create docking task (tasks will be run in a loop and
                    // results stored in separate data structure)
                    DockingTask task = new DockingTask("Task " + (i + 1), plantsGrid, dockingSetup, forceFieldInfo, l, activity, i + 1, parameters, mode);
                    // Same condition as the symmetry computation above, so a task only receives
                    // symmetries computed for its own ligand.
                    if (!usingScreeningSettings() && parameters.calculateRmsd.get()) {
                        task.setRmsdSymmetries(symmetriesForRmsd);
                    }
                    taskList.add(task);
                }

                //Dock the accumulated tasks in batches once more than 1000
                // tasks are queued
                if (taskList.size() > 1000) {
                    // The size check happens only after all runs of a ligand are added, so one
                    // ligand's runs are never split across batches. A batch therefore holds
                    // between 1001 and 1000 + numberOfRuns tasks.
                    dockLigands(handler, executor, plants, dockingOutput, parameters);
                    taskList.clear();
                }
            }
        }

        // Runs the final partial batch, which holds every task when fewer than 1001 were queued.
        if (!taskList.isEmpty()) {
            dockLigands(handler, executor, plants, dockingOutput, parameters);
            taskList.clear();
        }

        // invokeAll has already waited for every batch, so shutting down here leaves no work
        // pending.
        executor.shutdown();

        // The ignored count covers both non-ligands and disconnected ligands: all counted
        // molecules minus the ones docked.
        String dockedStatus = TextUtils.pluralize("Docked %s ligand(s).", numberOfLigandsDocked) +
                TextUtils.pluralize(" Ignored %s molecule(s).", (numberOfMolecules - numberOfLigandsDocked));

        if (mode == DockingAlgoFacade.DockingMode.SCREENING) {
            dockedStatus = TextUtils.pluralize("Screened %s ligand(s).", numberOfLigandsDocked) +
                    TextUtils.pluralize(" Ignored %s molecule(s).", (numberOfMolecules - numberOfLigandsDocked));
        }
        handler.postStatus(dockedStatus, this);

        // Outside screening mode nothing is dropped by percentage.
        int keepPercentage = 100;
        if (usingScreeningSettings()) {
            keepPercentage = parameters.keepPercentage.get();
        }
        //only prune output if we found any docking results
        if (numberOfLigandsDocked > 0) {
            // createDockingResultsTable always puts "Score" in the header, so this index is found.
            // prune then keeps results per ligand by this column, limited by pose count and keep
            // percentage.
            int scoreColumnIndex = dockingOutput.getHeader().getIndexOf("Score");
            //only the #number of ligands and #number of poses that are returned
            // are kept in the final output
            dockingOutput.prune(scoreColumnIndex, numberOfLigandsDocked, numberOfPosesReturned, keepPercentage);
        }

        parameters.enrichHistoryEntry(historyEntry);
        // Counts the molecules left after pruning.
        String comment = TextUtils.pluralize("Found %s docking result(s).", dockingOutput.getMoleculeCount());
        historyEntry.setComment(comment);
        dockingOutput.addHistory(historyEntry);
        dockingOutput.endNoUndoBlock();

        // The same table goes both to the handler and to the OUTPUT channel.
        handler.postOutputObjects(Collections.singletonList((ClcObject) dockingOutput), this);
        postToChannel(OUTPUT, Collections.singletonList(dockingOutput));
    }

    /**
     * Builds the header from the first input table's columns, then Score, Flexible bonds, the
     * force field term names and, if requested, RMSD. The LinkedHashSet keeps insertion order and
     * drops duplicates, so an input column already named "Score" keeps its original position and
     * is reused.
     */
    private DockingResultsTable createDockingResultsTable(List<String> forceFieldTermNames, DockingParameters parameters, Project targetProject) {
        //get headers from the first input table
        Set<String> columnHeaders = new LinkedHashSet<String>();
        // Only the first input table is read; checkParametersAndInput requires all tables to have
        // compatible headers.
        MoleculeTable mt = (MoleculeTable) getInputObjectsIterator().next();
        for (String header : mt.getHeader().getHeaders()) {
            if (!columnHeaders.contains(header)) {
                columnHeaders.add(header);
            }
        }

        List<String> dockingResultsColumns = new ArrayList<String>();
        dockingResultsColumns.add("Score");
        dockingResultsColumns.add("Flexible bonds");
        for (String term : forceFieldTermNames) {
            dockingResultsColumns.add(term);
        }

        if (!usingScreeningSettings() && parameters.calculateRmsd.get()) {
            dockingResultsColumns.add(RMSD);
        }

        for (String s : dockingResultsColumns) {
            if (!columnHeaders.contains(s)) {
                columnHeaders.add(s);
            }
        }
        String outputName = "docking results";
        if (mode == DockingAlgoFacade.DockingMode.SCREENING) {
            outputName = "screening results";
        }
        DataHeader dh = new DataHeader(new ArrayList<String>(columnHeaders));
        // E.g. project "Target" in screening mode gives "Target screening results".
        return DockingResultsTable.create(targetProject.getName() + " " + outputName, dh);
    }


    /**
     * Runs the current taskList in parallel and waits for all of it. Then it scores and annotates
     * every returned pose with the non-grid force field and adds the poses to the output table in
     * task order, since invokeAll returns futures in the order of the tasks.
     */
    private void dockLigands(OutputHandler handler, ExecutorService executor,
                             ForceField plants, DockingResultsTable dockingOutput,
                             DockingParameters parameters) throws AlgoException,
                                                                  InterruptedException {
        List<Future<DockingAlgoResult>> resultList = null;
        handler.postStatus(TextUtils.pluralize("Starting: %s run(s).", taskList.size()), this);
        //run all tasks in parallel
        resultList = executor.invokeAll(taskList);
        // Poses are collected first and added only after every future succeeded, so a failing task
        // leaves none of this batch's poses in the table.
        List<Molecule> newPoses = new ArrayList<Molecule>();

        for (Future<DockingAlgoResult> future : resultList) {
            try {
                // invokeAll has already completed every future, so get returns at once or throws
                // for a failed task.
                DockingAlgoResult result = future.get();
                //Calculat non-grid PLANTS score for each ligand pose
                ForceFieldCachedInfo forceFieldInfo = plants.createLigandInfo(result.getLigand());

                //add data to docking result table
                for (DockingAlgoResult.PoseData poseData : result.getData()) {
                    //add to the MoleculeData instance of ligand
                    List<Object> data;
                    List<String> headers;
                    // Existing pose data keeps the input columns; new values are merged into those
                    // lists, otherwise the pose starts with empty lists.
                    if (poseData.getPose().getMoleculeData() != null) {
                        data = poseData.getPose().getMoleculeData().getData();
                        headers = poseData.getPose().getMoleculeData().getHeader().getHeaders();
                    } else {
                        data = new ArrayList<Object>();
                        headers = new ArrayList<String>();
                    }

                    //Calculate PLANTS score terms without grid score
                    List<ForceFieldTermDescriptor> plantTerms = new ArrayList<ForceFieldTermDescriptor>();
                    // calcScore fills plantTerms as an out parameter and returns the total, which
                    // replaces any existing Score value.
                    double nonGridScore = plants.calcScore(forceFieldInfo, poseData.getPose(), plantTerms);

                    //Merge into "Score" column, which may already exist
                    mergeDataAndHeaders(data, headers, nonGridScore, "Score");

                    //Number of flexible torsions
                    mergeDataAndHeaders(data, headers, result.getFlexibleTorsionsCount(), "Flexible bonds");

                    //Merge individual PLANTS score term
                    for (ForceFieldTermDescriptor term : plantTerms) {
                        mergeDataAndHeaders(data, headers, term.getValue(), term.getName());
                    }

                    //Merge RMSD scores
                    if (!usingScreeningSettings() && parameters.calculateRmsd.get()) {
                        // Only the symmetry-aware RMSD is written; the by-id value in PoseData is
                        // not used here.
                        mergeDataAndHeaders(data, headers, poseData.getRmsdBySymmetry(), RMSD);
                    }

                    //create new molecule data for the pose and add the pose to
                    // the output table
                    poseData.getPose().setMoleculeData(new MoleculeData(data, new DataHeader(headers)));
                    poseData.getPose().cleanup();
                    newPoses.add(poseData.getPose());
                }
            } catch (ExecutionException e) {
                // A failed task ends the whole algorithm as an AlgoException carrying the
                // failure's message.
                throw new AlgoException(e.getMessage());
            }
        }

        for (Molecule m : newPoses) {
            dockingOutput.addMolecule(m);
        }
        // taskList itself is cleared by the caller after this returns.
        resultList.clear();
    }

    //Sets the value of the given column, appending the column if it does not exist
    private void mergeDataAndHeaders(List<Object> data, List<String> headers, Object newData, String newHeader) {
        // Maps each header to its position, up to data.size(). For headers [Name, Score] and data
        // ["a", 1.0], merging 2.5 under "Score" gives ["a", 2.5]. Merging 7 under "Flexible bonds"
        // appends it at index 2. A repeated header maps to its last position.
        Map<String, Integer> currentColumns = new HashMap<String, Integer>();
        for (int i = 0; i < data.size(); i++) {
            currentColumns.put(headers.get(i), i);
        }
        if (!currentColumns.containsKey(newHeader)) {
            data.add(newData);
            headers.add(newHeader);
            currentColumns.put(newHeader, headers.size() - 1);
        } else {
            int index = currentColumns.get(newHeader);
            data.set(index, newData);
        }
    }


    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        DockingParameters parameters = new DockingParameters(getParameters(), mode);

        List<ClcObject> references = parameters.moleculeProject.getClcObjects(getApplicationContext());
        // Without a project there is no binding site, so calculate could not run.
        if (references.isEmpty()) {
            problems.put("No Molecule Project provided (required for docking)");
        } else {
            Project targetProject = (Project) references.get(0);
            if (!targetProject.hasBindingSiteSetup()) {
                problems.put("Molecule Project '" + targetProject.getName() + "' does " +
                        "not contain a Binding Site Setup (required for docking)");
            }
            // A project without proteins is rejected even when it has a binding site setup.
            if (targetProject.getProteins().isEmpty()) {
                problems.put("Molecule Project '" + targetProject.getName() + "'" +
                        " does not contain any proteins (required for docking)");
            }
        }

        DataHeader dh = null;
        MoleculeTable firstTable = null;
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            if (obj instanceof MoleculeTable) {
                //need to have ligands to dock...
                MoleculeTable mt = (MoleculeTable) obj;
                // Empty tables are reported and skipped, so they never become the reference
                // header.
                if (mt.getMoleculeCount() == 0) {
                    problems.put("Molecule Table '" + mt.getName()
                            + "' contains no molecules");
                    continue;
                }

                // Each later table is compared with the first non-empty table by column count and
                // compatibility.
                if (dh != null) {
                    if ((dh.count() != mt.getHeader().count()) ||
                            (!dh.isCompatible(mt.getHeader()))) {
                        problems.put("Molecule Table '" + mt.getName() +
                                "' columns differ from table: " + firstTable.getName());
                    }
                } else {
                    dh = mt.getHeader();
                    firstTable = mt;
                }
            } else {
                // Any input that is not a molecule table is reported here.
                problems.put("Input is not a Molecule Project, name: " + obj.getName());
            }
        }
    }

    /**
     * The same class serves both modes; the name also feeds the history entry and getReason.
     */
    public String getName() {
        if (mode == DockingAlgoFacade.DockingMode.SCREENING) {
            return "Screen Ligands";
        }
        return "Dock Ligands";
    }

    public String getClassKey() {
        if (mode == DockingAlgoFacade.DockingMode.SCREENING) {
            return "screen_ligands";
        }
        return "dock_ligands";
    }

    public double getVersion() {
        return 1.4;
    }

    /**
     * Applies the defaults of this mode's parameter set on top of the base defaults.
     */
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters result = super.createNewDefaultParameterObject();
        new DockingParameters(result, mode).setToDefault();
        return result;
    }

    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new DockingParameters(parameters, mode);
    }

    /**
     * Each child activity takes the given fraction of this algorithm's progress. checkStop runs at
     * every call, so a stop request is noticed when the next run or phase starts.
     */
    private Activity startActivity(OutputHandler outputHandler, double workInPercent) throws InterruptedException {
        Activity activity = getActivity().getChildActivity(workInPercent);
        activity.checkStop();
        return activity;
    }

    private boolean usingAdvancedSettings() {
        return mode == DockingAlgoFacade.DockingMode.ADVANCED;
    }

    private boolean usingScreeningSettings() {
        return mode == DockingAlgoFacade.DockingMode.SCREENING;
    }

    /**
     * The only check is that at least one channel is used.
     */
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        if (usedChannels.isEmpty()) {
            problems.put("At least one output must be specified");
            return;
        }
    }


    /**
     * Denies every permission on objects this algorithm controls.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.ALL_PERMISSIONS;
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Reports the mode-specific name, e.g. "Screen Ligands in progress".
     */
    public String getReason() {
        return getName() + " in progress";
    }


}
