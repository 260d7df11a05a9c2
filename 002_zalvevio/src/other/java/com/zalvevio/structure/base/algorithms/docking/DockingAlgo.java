/*
 * Docks or screens the ligands from one or more molecule tables against the binding site of a
 * molecule project, running the work as a split, task and join pipeline. calculate builds a force
 * field from the project's binding site setup and creates the results table before the pipeline
 * starts. The split pushes the parameter map once, then one task per accepted ligand per run. The
 * join scores each returned pose with that same force field, writes the score columns, adds the
 * pose to the shared table and prunes it. The fixed dockingMode selects the name, the columns and
 * which parameters are read.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.pipeline.Join;
import com.zalvevio.api.clc.pipeline.Pipeline;
import com.zalvevio.api.clc.pipeline.PipelineAlgo;
import com.zalvevio.api.clc.pipeline.PipelineChannel;
import com.zalvevio.api.clc.pipeline.PipelineIterator;
import com.zalvevio.api.clc.pipeline.Split;
import com.zalvevio.api.clc.pipeline.TaskExecutionException;
import com.zalvevio.api.clc.pipeline.TaskFactory;
import com.zalvevio.api.clc.pipeline.internal.ProgressPart;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade;
import com.zalvevio.api.structure.base.algorithms.docking.DockingParameters;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldFacade;
import com.zalvevio.api.structure.base.forcefields.ForceFieldTermDescriptor;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.structure.base.algorithms.docking.pipeline.DockingTaskFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * 
 * Implementation of the docking algorithms. Available as Dock Ligands and
 * Screen Ligands algorithms.
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class DockingAlgo extends PipelineAlgo<HashMap<String, Parameter<?>>, DockingTask2, DockingResult, DockingResultsTable> implements PermissionController {

    public static long serialVersionUID = 8715462346425007844L;
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DockingAlgo.class);

    /**
     * The input channel needs at least one molecule table; the split, the molecule count and the
     * header copy all read these inputs.
     */
    public static final ChannelDescription<MoleculeTable> moleculeTableChannel = ChannelDescription.create("Molecule Table", MoleculeTable.class, "input_table_molecules", Multiplicity.AT_LEAST_ONE);

    public static final ChannelDescription<DockingResultsTable> dockingResultsChannel = ChannelDescription.create("Docking Results Table", DockingResultsTable.class, "output_docking_results");

    /**
     * The mode that this algorithm is run in (screening or docking).
     */
    private final DockingAlgoFacade.DockingMode dockingMode;

    /**
     * Creates a new docking algorithm
     * 
     * @param context
     *            the application context
     * @param dockingMode
     *            the current mode
     */
    public DockingAlgo(ApplicationContext context, DockingAlgoFacade.DockingMode dockingMode) {
        super(context);
        this.dockingMode = dockingMode;
        // The input and output channels are added here, so they exist before any parameter check
        // or run; the mode cannot change after construction.
        addInputChannel(moleculeTableChannel.createDefaultInputChannel());
        addOutputChannel(dockingResultsChannel.createDefaultOutputChannel());
    }

    /**
     * @param outHandler
     *            the output handler to use
     * @param executor
     *            the executor service to use
     * @throws com.zalvevio.api.base.algorithm.AlgoException
     *             if there is a docking error
     * @throws InterruptedException
     */
    @Override
    public void calculate(OutputHandler outHandler, final CallableExecutor executor) throws AlgoException, InterruptedException {
        // Wrapping the raw parameters with the mode lets the same parameter set be read
        // differently in docking, advanced and screening runs.
        final DockingParameters parameters = new DockingParameters(getParameters(), dockingMode);

        // Parse the molecule project
        List<ClcObject> protein = parameters.moleculeProject.getClcObjects(getApplicationContext());
        // The assert runs only when assertions are enabled. Otherwise a non-project first object
        // fails with a ClassCastException on the next line, and an empty list fails on get(0);
        // checkParametersAndInput reports both cases first.
        assert protein.get(0) instanceof Project;
        final Project targetProject = (Project) protein.get(0);

        final BindingSiteSetup bindingSiteSetup = targetProject.getBindingSiteSetup();
        // This one force field supplies the score term column names now and scores every pose
        // later inside the join, so the join captures it.
        final ForceField ff = ForceFieldFacade.getInstance().createPlantsForceField(bindingSiteSetup, NullActivity.INSTANCE);

        // The table is created before the pipeline runs because the join adds each pose straight
        // into it and calculate finishes it afterwards.
        final DockingResultsTable dockingOutput = createResultsTable(ff.getNamesOfForceFieldTerms(), parameters, targetProject);

        // This is paired with endNoUndoBlock after the history entry is added, so all molecule
        // additions from the join fall inside the block.
        dockingOutput.startNoUndoBlock();

        // Set the input molecule project, if requested so
        if (parameters.includeMoleculeProject.get()) {
            dockingOutput.setInputProject((Project) targetProject.createObject());
        }

        // Handle multiple poses per input ligand
        int numberOfPosesReturned = 1;
        if (isAdvancedMode() || isScreeningMode()) {
            numberOfPosesReturned = parameters.numberOfPosesReturned.get();
        }

        // Split the total iterations over several runs to take advantage of
        // the available cores.
        int totalIterations = parameters.totalIterations.getDefaults().get(0);
        if (isAdvancedMode() || isScreeningMode()) {
            totalIterations = parameters.totalIterations.get();
        }
        int numberOfRuns = 1;
        // On a multi-core machine there is roughly one run per 25 iterations, and at least one run
        // per requested pose. Example: 130 iterations and 4 poses give max(4, ceil(5.2)) = 6 runs.
        // With a single processor there is one run that does all iterations.
        if (Platform.getMaxProcessorCount() > 1) {
            numberOfRuns = Math.max(numberOfPosesReturned, (int) Math.ceil(totalIterations / 25.0));
        }
        logger.info("Number of runs: " + numberOfRuns);
        // Rounding up can give slightly more iterations in total than requested. Example: 130 over
        // 6 runs gives ceil(21.67) = 22 per run, which is 132 in total.
        int runIterations = (int) Math.ceil((double) totalIterations / (double) numberOfRuns);
        // The value is stored before the split pushes the parameter map, so that map can carry it
        // to every task.
        parameters.runIterations.put(runIterations);
        logger.info("runIterations: " + runIterations);

        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());

        // This counts every molecule, ligands or not, so the join can later report how many were
        // ignored; each input table is also recorded in the history entry.
        int numberOfMolecules = 0;
        for (ClcObject in : getInputObjectsIteratorProvider()) {
            numberOfMolecules += ((MoleculeTable) in).getMoleculeCount();
            historyEntry.addReferredObject(in);
        }
        String status = TextUtils.pluralize("Docking %s molecule(s).", numberOfMolecules);
        if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
            status = TextUtils.pluralize("Screening %s molecule(s).", numberOfMolecules);
        }
        outHandler.postStatus(status, this);
        getActivity().setCurrentActivity(status);
        // Inside the anonymous Split and Join, this would mean the anonymous instance, so the
        // algorithm itself is captured here for postStatus.
        final DockingAlgo algoThis = this;

        // The split increments this for each accepted ligand, and the join reads the total for the
        // status message and for pruning.
        final AtomicInteger numberOfLigands = new AtomicInteger(0);

        // These final copies exist because the originals are reassigned, and the anonymous classes
        // can only capture final or effectively final variables.
        final int finalNumberOfMolecules = numberOfMolecules;
        final int finalNumberOfPosesReturned = numberOfPosesReturned;
        final int finalNumberOfRuns = numberOfRuns;
        Split<HashMap<String, Parameter<?>>, DockingTask2> split = new Split<HashMap<String, Parameter<?>>, DockingTask2>() {
            @Override
            @ProgressPart(0.05)
            public void performSplit(PipelineChannel<DockingTask2> channel, final PipelineChannel<HashMap<String, Parameter<?>>> parameters_channel) throws Exception {
                // The parameter map goes out once, before any task is pushed.
                parameters_channel.push("DOCKING", parameters.getAlgoParameters().asMap());
                for (ClcObject in : getInputObjectsIteratorProvider()) {
                    ClcObjectUrl objectUrl = ClcUrlFactory.getObjectUrl(in);
                    // Molecules are walked by index because each task identifies its ligand by
                    // object URL and index rather than holding the molecule.
                    for (int moleculeIndex = 0; moleculeIndex < ((MoleculeTable) in).getMolecules().size(); moleculeIndex++) {
                        logger.debug("Object: " + objectUrl + ", molecule: " + moleculeIndex);

                        Molecule molecule = ((MoleculeTable) in).getMolecules().get(moleculeIndex);
                        // Skipped molecules are not counted as ligands, so they show up in the
                        // join as ignored.
                        if (!(molecule instanceof Ligand)) {
                            outHandler.postStatus("Ignoring non-ligand molecule: " + molecule.getName(), algoThis);
                            continue;
                        }

                        Ligand ligand = (Ligand) molecule;
                        // Disconnected ligands are skipped and reported in the same way as
                        // non-ligands.
                        if (!ligand.isConnected()) {
                            outHandler.postStatus("Ignoring ligand: " + ligand.getName() + ". Atoms are not connected.", algoThis);
                            continue;
                        }

                        numberOfLigands.incrementAndGet();
                        // Each ligand gets finalNumberOfRuns tasks with run numbers that start at
                        // 1, so one ligand's iterations are spread across several tasks.
                        for (int runNr = 0; runNr < finalNumberOfRuns; runNr++) {
                            DockingTask2 task = new DockingTask2("Task " + (runNr + 1), objectUrl.asString(), moleculeIndex, dockingMode, runNr + 1);
                            channel.push("DOCKING", task);
                        }
                    }
                }
            }
        };

        Join<DockingResult, DockingResultsTable> join = new Join<DockingResult, DockingResultsTable>() {
            @Override
            @ProgressPart(0.1)
            public DockingResultsTable join(final PipelineIterator<DockingResult> resultsIterator) throws TaskExecutionException {

                while (resultsIterator.hasNext()) {
                    // When a stop is requested, the join returns null at once, and no pruning or
                    // status message follows.
                    if (shouldStop())
                        return null;

                    DockingResult result = resultsIterator.next();

                    // Cache the force field info for this ligand
                    ForceFieldCachedInfo cacheInfo = ff.createLigandInfo(result.getLigand());

                    for (DockingResult.DockingResultPose pose : result.getPoses()) {
                        List<Object> data;
                        List<String> headers;
                        // Existing pose data is reused so its columns are kept; without any, empty
                        // lists are started. setColumnValue changes these lists in place.
                        if (pose.getMolecule().getMoleculeData() != null) {
                            data = pose.getMolecule().getMoleculeData().getData();
                            headers = pose.getMolecule().getMoleculeData().getHeader().getHeaders();
                        } else {
                            data = new ArrayList<Object>();
                            headers = new ArrayList<String>();
                        }

                        List<ForceFieldTermDescriptor> terms = new ArrayList<ForceFieldTermDescriptor>();
                        // calcScore fills terms with the per-term components, which are written as
                        // their own columns below.
                        double score = ff.calcScore(cacheInfo, pose.getMolecule(), terms);
                        // When columns are missing they are appended in this order: Score,
                        // Flexible bonds, Molecule project, the force field terms, then RMSD. This
                        // matches the order createResultsTable uses.
                        setColumnValue(data, headers, score, "Score");

                        int flexibleBonds = result.getFlexibleBondCount();
                        setColumnValue(data, headers, flexibleBonds, "Flexible bonds");

                        setColumnValue(data, headers, targetProject.getName(), "Molecule project");

                        // Add score: go through score terms and write the final component values
                        for (ForceFieldTermDescriptor term : terms) {
                            setColumnValue(data, headers, term.getValue(), term.getName());
                        }

                        // Write RMSD value if it is computed
                        if (!isScreeningMode() && parameters.calculateRmsd.get()) {
                            setColumnValue(data, headers, pose.getRmsd(), "RMSD (Å)");
                        }

                        // The updated lists become the pose's molecule data before the molecule is
                        // added to the shared table.
                        pose.getMolecule().setMoleculeData(new MoleculeData(data, new DataHeader(headers)));
                        pose.getMolecule().cleanup();
                        dockingOutput.addMolecule(pose.getMolecule());
                    }

                }

                // Inform the user of the results
                int numberOfMolecules = numberOfLigands.get();
                // Example: 10 input molecules with 7 accepted ligands gives "Docked 7 ligands"
                // followed by "Ignored 3 molecules", with pluralize choosing singular or plural.
                String statusMessage = TextUtils.pluralize("Docked %s ligand(s).", numberOfMolecules) + TextUtils.pluralize(" Ignored %s molecule(s).", finalNumberOfMolecules - numberOfMolecules);
                if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
                    statusMessage = TextUtils.pluralize("Screened %s ligand(s).", numberOfMolecules) + TextUtils.pluralize(" Ignored %s molecule(s).", finalNumberOfMolecules - numberOfMolecules);
                }
                outHandler.postStatus(statusMessage, algoThis);

                // If in screening mode, only keep the top percentage of the input molecules
                int percentToKeep = 100;
                if (isScreeningMode()) {
                    percentToKeep = parameters.keepPercentage.get();
                }
                // There are three outcomes. With ligands and no stop, the table is pruned and
                // returned. With ligands and a stop, null is returned. With no ligands, the table
                // comes back with nothing added by this join.
                if (numberOfMolecules > 0 && !shouldStop()) {
                    try {
                        final int scoreColumnIndex = dockingOutput.getHeader().getIndexOf("Score");
                        // Pruning finds the score by its column index and is given the ligand
                        // count, the poses per ligand and the percentage to keep.
                        dockingOutput.prune(scoreColumnIndex, numberOfMolecules, finalNumberOfPosesReturned, percentToKeep);
                    } catch (InterruptedException e) {
                        return null;
                    }
                } else
                    if (numberOfMolecules > 0) {
                        return null;
                    }

                return dockingOutput;
            }

            // The join holds no resources of its own, so there is nothing to release.
            @Override
            public void cleanup() {
            }

        };

        // Put it together and run it
        Pipeline<HashMap<String, Parameter<?>>, DockingTask2, DockingResult, DockingResultsTable> pipeline = getPipelineBuilder(getActivity().getChildActivity(.85))
                .addSplit(split).addTask(DockingTaskFactory.class).addJoin(join).build(getApplicationContext());
        // AlgoExceptions are rethrown unchanged and any other failure is wrapped, so callers only
        // see AlgoException or InterruptedException.
        try {
            pipeline.execute();
        } catch (AlgoException e) {
            throw e;
        } catch (Exception e) {
            throw new AlgoException(e);
        }

        // Finally, set history entry on the output objects
        parameters.enrichHistoryEntry(historyEntry);
        historyEntry.setComment(TextUtils.pluralize("Found %s docking result(s).", dockingOutput.getMoleculeCount()));
        dockingOutput.addHistory(historyEntry);
        dockingOutput.endNoUndoBlock();

        // The finished table goes both to the output handler and to the results channel.
        outHandler.postOutputObjects(Collections.<ClcObject> singletonList(dockingOutput), this);
        postToChannel(dockingResultsChannel, Collections.singletonList(dockingOutput));
    }

    /**
     * The columns are the first input table's headers followed by the result columns. The
     * LinkedHashSet keeps insertion order and drops duplicates, so an input column already named
     * Score keeps its input position.
     */
    private DockingResultsTable createResultsTable(List<String> forceFieldTermNames, DockingParameters parameters, Project project) {
        // Set up the table and add columns
        final Set<String> prioritizedColumns = new LinkedHashSet<String>();
        // Copy the input table header
        final List<String> inputTableHeaders = ((MoleculeTable) getInputObjectsIterator().next()).getHeader().getHeaders();
        for (String inputTableHeader : inputTableHeaders) {
            if (!prioritizedColumns.contains(inputTableHeader)) {
                prioritizedColumns.add(inputTableHeader);
            }
        }

        List<String> headers = new ArrayList<String>();
        headers.add("Score");
        headers.add("Flexible bonds");
        headers.add("Molecule project");
        for (String name : forceFieldTermNames) {
            headers.add(name);
        }
        if (!isScreeningMode()) {
            // Add the optional RMSD column if requested
            if (parameters.calculateRmsd.get()) {
                headers.add("RMSD (Å)");
            }
        }

        for (String head : headers) {
            if (!prioritizedColumns.contains(head)) {
                prioritizedColumns.add(head);
            }
        }
        String resultsType = "docking results";
        if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
            resultsType = "screening results";
        }
        // Example: a project named P in screening mode gives a table named "P screening results".
        return DockingResultsTable.create(project.getName() + " " + resultsType, new DataHeader(new ArrayList<String>(prioritizedColumns)));
    }

    /**
     * A header-to-position map is rebuilt on each call from the first data.size() headers, so
     * headers must be at least as long as data. If a name appears twice, the later position wins.
     * Example: with headers [Name, Score] and data [n, 1.0], setting "Flexible bonds" appends it
     * at position 2, while setting "Score" overwrites position 1.
     */
    private void setColumnValue(List<Object> data, List<String> headers, Object value, String columnName) {
        Map<String, Integer> headerIndexConverter = new HashMap<String, Integer>();
        for (int i = 0; i < data.size(); i++) {
            headerIndexConverter.put(headers.get(i), i);
        }
        if (!headerIndexConverter.containsKey(columnName)) {
            data.add(value);
            headers.add(columnName);
            headerIndexConverter.put(columnName, headers.size() - 1);
        } else {
            data.set(headerIndexConverter.get(columnName), value);
        }
    }

    /**
     * Check that the input project is a Molecule Project with binding setup and
     * proteins, that each input molecule table contains molecules and that all
     * input tables have the same headers.
     */
    @Override
    public void checkParametersAndInput(Target<String> requirements) {
        // The base checks run first; the checks below only add further requirements.
        super.checkParametersAndInput(requirements);

        DockingParameters parameters = new DockingParameters(getParameters(), dockingMode);
        List<ClcObject> objects = parameters.moleculeProject.getClcObjects(getApplicationContext());
        // A missing or non-project object gives one requirement. Otherwise a missing binding site
        // setup and an empty protein list are each reported separately.
        if (objects.isEmpty() || !(objects.get(0) instanceof Project)) {
            requirements.put("No Molecule Project provided (required for docking)");
        } else {
            Project project = (Project) objects.get(0);
            if (!project.hasBindingSiteSetup()) {
                requirements.put("Molecule Project '" + project.getName() + "' does not contain a Binding Site Setup (required for docking)");
            }
            if (project.getProteins().isEmpty()) {
                requirements.put("Molecule Project '" + project.getName() + "' does not contain any proteins (required for docking)");
            }
        }
        DataHeader header = null;
        MoleculeTable refMolTable = null;
        // Non-table inputs and empty tables are reported and skipped. The first non-empty table
        // becomes the reference, and every later table must match its column count and be
        // compatible with its header.
        for (ClcObject in : getInputObjectsIteratorProvider()) {
            if (!(in instanceof MoleculeTable)) {
                requirements.put("Input is not a Molecule Project, name: " + in.getName());
                continue;
            }
            MoleculeTable moleculesTable = (MoleculeTable) in;
            if (moleculesTable.getMoleculeCount() == 0) {
                requirements.put("Molecule Table '" + moleculesTable.getName() + "' contains no molecules");

            } else if (header == null) {
                header = moleculesTable.getHeader();
                refMolTable = moleculesTable;
            } else if (header.count() != moleculesTable.getHeader().count() || !header.isCompatible(moleculesTable.getHeader())) {
                requirements.put("Molecule Table '" + moleculesTable.getName() + "' columns differ " + "from table: " + refMolTable.getName());
            }
        }
    }

    @Override
    public String getName() {
        // Only screening mode gets the screening name; advanced and plain docking both use the
        // docking name.
        if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
            return "Screen Ligands";
        } else {
            return "Dock Ligands";
        }
    }

    @Override
    public String getClassKey() {
        // The class key follows the same split by mode as getName.
        if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
            return "screen_ligands";
        } else {
            return "dock_ligands";
        }
    }

    @Override
    public double getVersion() {
        return 1.6;
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        // setToDefault writes through the interpreter into the same parameters object that is
        // returned.
        new DockingParameters(parameters, dockingMode).setToDefault();
        return parameters;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new DockingParameters(parameters, dockingMode);
    }

    private boolean isAdvancedMode() {
        return dockingMode == DockingAlgoFacade.DockingMode.ADVANCED;
    }

    private boolean isScreeningMode() {
        return dockingMode == DockingAlgoFacade.DockingMode.SCREENING;
    }

    /**
     * Each call returns a new factory; the pipeline in calculate is built from the
     * DockingTaskFactory class directly.
     */
    @Override
    public TaskFactory<HashMap<String, Parameter<?>>, DockingTask2, DockingResult> getTaskFactory() {
        return new DockingTaskFactory();
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> unconnectedOutputs, Target<String> invalidReasons) {
        // An invalid reason is added whenever the given set of unconnected outputs is empty.
        if (unconnectedOutputs.isEmpty()) {
            invalidReasons.put("At least one output must be specified");
        }
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object changeInfo) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Every permission on an object is denied while no notify, warn or reserved permissions are
     * given; getReason names the running algorithm.
     */
    @Override
    public Permissions getDeniedPermissions(ClcObject object, Object changeInfo) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject object, Object changeInfo) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject object, Object changeInfo) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        // Example: in screening mode this gives "Screen Ligands in progress".
        return getName() + " in progress";
    }
}
