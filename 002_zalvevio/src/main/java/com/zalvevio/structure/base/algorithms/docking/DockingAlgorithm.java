/*
 * Docks or screens the connected ligands from the input molecule tables against the binding site
 * of a chosen molecule project, and emits one results table of scored poses. calculate builds a
 * full force field and a grid force field from the project's binding site setup. It splits each
 * ligand's iterations into several runs and queues one DockingTask per run in the shared tasks
 * field. runTasks executes each batch on a fixed thread pool, rescores the returned poses with the
 * full force field and writes score, term and RMSD values into each pose's data through
 * putDataValue. The table is then pruned, given a history entry and posted.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Algorithm for Docking a Ligand into a Binding Site.
 */
@Exclusive
public class DockingAlgorithm extends Algo implements PermissionController {
  public static long buildId = 17156276189660833L;

  /**
   * The input channel accepts one or more large molecule tables; the output channel carries the
   * single results table that calculate posts at the end.
   */
  public static final ChannelDescription<LargeMoleculeTable> moleculeTableChannel = ChannelDescription.create("Molecule Table", LargeMoleculeTable.class, "input_table_molecules", Multiplicity.AT_LEAST_ONE);
  public static final ChannelDescription<DockingResultsTable> dockingResultsChannel = ChannelDescription.create("Docking Results Table", DockingResultsTable.class, "output_docking_results");

  /**
   * Fixed per instance; ADVANCED and SCREENING read the pose and iteration counts from the
   * parameters, and SCREENING also changes names, messages, RMSD handling and pruning.
   */
  private final DockingAlgoFacade.DockingMode dockingMode;
  /**
   * Pending batch shared between calculate and runTasks: calculate fills it, runTasks submits
   * exactly its contents, and calculate clears it after each batch so no task runs twice.
   */
  private List<DockingTask> tasks;


  /**
   * Registers the default input and output channels built from the static channel descriptions.
   */
  public DockingAlgorithm(ApplicationContext appContext, DockingAlgoFacade.DockingMode dockingMode) {
    super(appContext);
    this.dockingMode = dockingMode;
    this.addInputChannel(moleculeTableChannel.createDefaultInputChannel());
    this.addOutputChannel(dockingResultsChannel.createDefaultOutputChannel());
  }

  @Override
  
  public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    // Wraps the raw parameters together with the docking mode; checkParametersAndInput and
    // getInterpreter build the same wrapper.
    final DockingParameters parameters = new DockingParameters(getParameters(), dockingMode);

    

    // Only the first object of the molecule project parameter is used; checkParametersAndInput
    // reports an error when there is none, so calculate expects at least one entry here.
    List<?> clcObjects = parameters.moleculeProject.getClcObjects(getApplicationContext());
    assert clcObjects.get(0) instanceof Project;
    Project moleculeProject = (Project) clcObjects.get(0);

    BindingSiteSetup bindingSiteSetup = moleculeProject.getBindingSiteSetup();

    //Ready the force field
    ForceFieldFacade ffFacade = ForceFieldFacade.getInstance();
    // This force field rescores every pose in runTasks and supplies the term names that become
    // result columns.
    ForceField forceField = ffFacade.createPlantsForceField(bindingSiteSetup, NullActivity.INSTANCE);

    DockingResultsTable resultsTable = createResultsTable(forceField.getNamesOfForceFieldTerms(), parameters, moleculeProject);
    // Opens a no-undo block that endNoUndoBlock closes just before the table is posted; the two
    // calls must stay paired.
    resultsTable.startNoUndoBlock();

    // When requested, the results carry an object created from the molecule project alongside the
    // poses.
    if ((boolean) parameters.includeMoleculeProject.get()) {
      resultsTable.setInputProject((Project) moleculeProject.createObject());
    }

    //Reduce the number of returned pose based on screening or advanced mode
    int numberOfPoses = 1;
    if (isAdvancedMode() || isScreeningMode()) {
      numberOfPoses = (Integer) parameters.numberOfPosesReturned.get();
    }

    // Outside advanced and screening modes, the iteration count is the parameter's first default
    // value and any user setting is ignored.
    int totalIterations = (Integer) parameters.totalIterations.getDefaults().get(0);
    if (isAdvancedMode() || isScreeningMode()) {
      totalIterations = (Integer) parameters.totalIterations.get();
    }

    //Split into run
    int totalRuns = Math.max(numberOfPoses, Math.max(Math.min(Platform.getMaxProcessorCount(), totalIterations), (int) Math.ceil(totalIterations / 50.0)));
    // Runs per ligand are at least the pose count, at least the processor count capped by the
    // iterations, and at least one run per 50 iterations; each run then gets the ceiling share.
    // Example: 1000 iterations, 8 processors and 1 pose give max(1, max(8, 20)) = 20 runs of 50
    // iterations; 100 iterations give 8 runs of ceil(12.5) = 13, so the total work can slightly
    // exceed the request.
    int runIterations = (int) Math.ceil((double) totalIterations / (double) totalRuns);
    // The per-run count is stored in the parameters object that every DockingTask is given.
    parameters.runIterations.put(runIterations);

    // The history entry collects every input table as a referred object in the loop below, and
    // later the parameters and a result count.
    HistoryEntry historyEntry = new HistoryEntry(this.getName(), getApplicationContext());

    // This first pass only counts molecules, non-ligands included, so the ignored count reported
    // later is the total minus the valid ones.
    int totalMolecules = 0;
    for (ClcObject clcObject : getInputObjectsIteratorProvider()) {
      MoleculeTable moleculeTable = (MoleculeTable) clcObject;
      totalMolecules += moleculeTable.getMoleculeCount();
      historyEntry.addReferredObject(clcObject);
    }
    String progressMessage = TextUtils.pluralize("Docking %s molecule(s).", totalMolecules);
    if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
      progressMessage = TextUtils.pluralize("Screening %s molecule(s).", totalMolecules);
    }
    outputHandler.postStatus(progressMessage, this);
    getActivity().setCurrentActivity(progressMessage);

    // The grid force field build gets at most a tenth of the progress, and less when there are
    // more than ten molecules; the rest is split evenly over every run of every molecule. Example:
    // 5 molecules and 20 runs give min(0.1, 0.2) = 0.1 and 0.9 / 100 = 0.009 per task.
    double activityUsed = Math.min(0.1, 1.0 / totalMolecules);
    ForceField compactGridForceField = ffFacade.createPlantsGridForceField(bindingSiteSetup, createChildActivity(outputHandler, activityUsed));
    double activityPerTask = (1.0 - activityUsed) / (totalRuns * totalMolecules);

    tasks = new ArrayList<>();
    // The pool size matches the processor count that also bounds the runs per ligand above.
    ExecutorService threadPool = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());

    int validMolecules = 0;
    // Reused across ligands and replaced only when RMSD is computed; tasks receive it only in that
    // same case.
    List automorphisms = Collections.emptyList();
    for (ClcObject clcObject : getInputObjectsIteratorProvider()) {
      MoleculeTable moleculeTable = (MoleculeTable) clcObject;

      for (Molecule molecule : moleculeTable.getMolecules()) {
        // Non-ligand molecules and disconnected ligands are skipped with a status message and do
        // not count as valid.
        if (!(molecule instanceof Ligand)) {
          outputHandler.postStatus("Ignoring non-ligand molecule: " + molecule.getName(), this);
          continue;
        }

        Ligand ligand = (Ligand) molecule;

        if (!ligand.isConnected()) {
          outputHandler.postStatus("Ignoring ligand: " + ligand.getName() + ". Atoms are not connected.", this);
          continue;
        }
        // Counted before the Pose conversion, so pose inputs also count as valid ligands.
        validMolecules++;
        if (molecule instanceof Pose) {
          // A Pose input is replaced by a new Ligand built from it, and that ligand is what the
          // cached info and the tasks receive.
          ligand = new Ligand(molecule);
        }

        if (!isScreeningMode() && (boolean) parameters.calculateRmsd.get()) {
          AutomorphismUtils automorphismUtils = new AutomorphismUtils();
          // Symmetries are needed only when RMSD is reported, which screening mode never does.
          automorphisms = automorphismUtils.getSymmetries(ligand);
        }

        // Grid force field info is built once per ligand and shared by all of that ligand's runs.
        ForceFieldCachedInfo ffInfo = compactGridForceField.createLigandInfo(ligand);
        for (int runNr = 0; runNr < totalRuns; runNr++) {
          // Creating the child activity also checks for a stop request, so cancellation is noticed
          // while tasks are still being queued.
          Activity dockingActivity = createChildActivity(outputHandler, activityPerTask);

          // Run numbers are 1-based and match the number in the task name.
          DockingTask task = new DockingTask("Task " + (runNr + 1), compactGridForceField, bindingSiteSetup, ffInfo, ligand, dockingActivity, runNr + 1, parameters, dockingMode);
          if (!isScreeningMode() && (boolean) parameters.calculateRmsd.get()) {
            task.setSymmetries(automorphisms);
          }
          tasks.add(task);
        }

        // A batch is flushed once more than 1000 tasks are queued. The check runs only after all
        // of a ligand's runs are added, so a ligand's runs are never split across batches and a
        // batch can exceed 1000 by up to one ligand's runs.
        if (tasks.size() > 1000) {
          runTasks(outputHandler, threadPool, forceField, resultsTable, parameters);

          tasks.clear();
        }

      }
    }

    // Runs whatever is left after the last flush; this is skipped when the final ligand triggered
    // a flush or no ligand was valid.
    if (!tasks.isEmpty()) {
      runTasks(outputHandler, threadPool, forceField, resultsTable, parameters);

      tasks.clear();
    }

    // Every batch has already finished here because invokeAll in runTasks waits for completion;
    // shutdown only stops further submissions.
    threadPool.shutdown();

    progressMessage = TextUtils.pluralize("Docked %s ligand(s).", validMolecules) +
      TextUtils.pluralize(" Ignored %s molecule(s).", totalMolecules -  validMolecules);
    if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
      progressMessage = TextUtils.pluralize("Screened %s ligand(s).", validMolecules) +
        TextUtils.pluralize(" Ignored %s molecule(s).", totalMolecules -  validMolecules);
    }
    outputHandler.postStatus(progressMessage, this);

    // Default and advanced modes pass 100 as the keep value; screening passes the configured
    // percentage.
    int pruneKeep = 100;
    if (isScreeningMode()) {
      pruneKeep = (int) parameters.keepPercentage.get();
    }
    
    // Pruning is skipped when no ligand was docked; otherwise it is keyed on the Score column, the
    // valid ligand count and the pose count per ligand.
    if (validMolecules > 0) {
      resultsTable.prune(resultsTable.getHeader().getIndexOf("Score"), validMolecules, numberOfPoses, pruneKeep);
    }

    parameters.enrichHistoryEntry(historyEntry);
    // The count is taken after pruning, so it reflects the rows that remain.
    historyEntry.setComment(TextUtils.pluralize("Found %s docking result(s).", resultsTable.getMoleculeCount()));
    resultsTable.addHistory(historyEntry);

    resultsTable.endNoUndoBlock();

    // The same table goes both to the output handler and to the results channel.
    outputHandler.postOutputObjects(Collections.singletonList(resultsTable), this);
    postToChannel(dockingResultsChannel, Collections.singletonList(resultsTable));
  }

  /**
   * The columns are those of the first input table, in their order, followed by Score, Flexible
   * bonds, each force field term and, outside screening with RMSD enabled, the RMSD column. A name
   * that is already present is not added again. Only the first table is read because
   * checkParametersAndInput reports tables whose headers are not compatible.
   */
  private DockingResultsTable createResultsTable(List<String> ffTermNames, DockingParameters parameters, Project moleculeProject) {
    Set<String> headers = new LinkedHashSet<String>();
    MoleculeTable input = (MoleculeTable) getInputObjectsIterator().next();
    for (String header : input.getHeader().getHeaders()) {
      if (!headers.contains(header)) {
        headers.add(header);
      }
    }

    List<String> extensionHeaders = new ArrayList<String>();
    extensionHeaders.add("Score");
    extensionHeaders.add("Flexible bonds");
    //Add the terms name from the forcefield
    for (String termName : ffTermNames) {
      extensionHeaders.add(termName);
    }

    if(!isScreeningMode() && (boolean) parameters.calculateRmsd.get()) {
      // This text must equal the header name written in runTasks so that RMSD values land in this
      // column.
      extensionHeaders.add("RMSD (\u00c5)");
    }

    for (String extensionHeader : extensionHeaders) {
      if (!headers.contains(extensionHeader)) {
        headers.add(extensionHeader);
      }
    }

    // The table name is the project name followed by a mode-specific suffix.
    String namePart = "docking results";
    if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
      namePart = "screening results";
    }

    DataHeader dataHeader = new DataHeader(new ArrayList<String>(headers));
    return DockingResultsTable.create(moleculeProject.getName() +  " " + namePart, dataHeader);
  }

  /**
   * Submits the whole current batch and blocks until every task has finished. Each returned pose
   * is rescored with the full force field, and its data is extended or overwritten with the score,
   * flexible bond count, per-term values and optionally the RMSD. Rows reach the table only after
   * every future has been read, so a failing task leaves none of the batch in the table.
   */
  private void runTasks(OutputHandler outputHandler, ExecutorService threadPool, ForceField forceField, DockingResultsTable resultsTable, DockingParameters parameters) throws AlgoException, InterruptedException {
    Future<DockingResult> future = null;

    outputHandler.postStatus(TextUtils.pluralize("Starting: %s run(s).", tasks.size()), this);
    // invokeAll returns the futures in task order and only after all of them are done.
    List<Future<DockingResult>> futures = threadPool.invokeAll(tasks);
    List<Molecule> resultPoses = new ArrayList<>();

    for (Future<DockingResult> fut : futures) {
      try {
        // get does not wait here; a task exception arrives wrapped in an ExecutionException and is
        // rethrown below with only its message.
        DockingResult partialResult = fut.get();

        // Ligand info is built again for the full force field, once per run result rather than
        // once per pose.
        ForceFieldCachedInfo ffInfo = forceField.createLigandInfo(partialResult.getLigand());
        for (DockingResult.DockingResultPose pose : partialResult.getPoses()) {

          //Get and update the molecule data.
          List<Object> moleculeDataObjects = null;
          List<String> moleculeDataHeaders = null;
          // Existing pose data is kept and extended; a pose without data starts from empty lists.
          if (pose.getPose().getMoleculeData() != null) {
            moleculeDataObjects = pose.getPose().getMoleculeData().getData();
            moleculeDataHeaders = pose.getPose().getMoleculeData().getHeader().getHeaders();
          } else {
            moleculeDataObjects = new ArrayList<>();
            moleculeDataHeaders = new ArrayList<>();
          }

          List<ForceFieldTermDescriptor> termDescriptors = new ArrayList<>();
          // calcScore fills termDescriptors with the individual terms and returns the total.
          double score = forceField.calcScore(ffInfo, pose.getPose(), termDescriptors);
          // These names must match the columns added in createResultsTable for the values to line
          // up.
          putDataValue(moleculeDataObjects, moleculeDataHeaders, score, "Score");
          putDataValue(moleculeDataObjects, moleculeDataHeaders, partialResult.getFlexibleBonds(), "Flexible bonds");
          for (ForceFieldTermDescriptor termDescriptor : termDescriptors) {
            putDataValue(moleculeDataObjects, moleculeDataHeaders, termDescriptor.getValue(), termDescriptor.getName());
          }
          if(!isScreeningMode() && (boolean) parameters.calculateRmsd.get()) {
            putDataValue(moleculeDataObjects, moleculeDataHeaders, pose.getRmsd(), "RMSD (\u00c5)");
          }


          // The pose data is rebuilt from the updated lists so that it carries the new columns.
          pose.getPose().setMoleculeData(new MoleculeData(moleculeDataObjects, new DataHeader(moleculeDataHeaders)));
          pose.getPose().cleanup();

          resultPoses.add(pose.getPose());
        }

      } catch (ExecutionException e) {
        throw new AlgoException(e.getMessage());
      }
    }

    for (Molecule molecule : resultPoses) {
      resultsTable.addMolecule(molecule);
    }

    futures.clear();
  }

  

  /**
   * Sets a value by column name in two parallel lists, where index i of the headers names index i
   * of the values. A missing header is appended together with its value; an existing one has its
   * value replaced in place. The map is rebuilt on every call from the first values.size()
   * headers, so the lists must stay the same length, and with duplicate names the last occurrence
   * is the one overwritten. Example: headers [Name, Score] and a new Score overwrite index 1,
   * while Flexible bonds is appended at index 2.
   */
  private void putDataValue(List<Object> moleculeDataObjects, List<String> moleculeDataHeaders, Object data, String headerName) {
    Map<String, Integer> headerIndices = new HashMap<>();
    for (int headerIndex = 0; headerIndex < moleculeDataObjects.size(); headerIndex++) {
      headerIndices.put(moleculeDataHeaders.get(headerIndex), headerIndex);
    }
    if (!headerIndices.containsKey(headerName)) {
      moleculeDataObjects.add(data);
      moleculeDataHeaders.add(headerName);
      headerIndices.put(headerName, moleculeDataHeaders.size() - 1);
    } else {
      moleculeDataObjects.set(headerIndices.get(headerName), data);
    }
  }

  @Override
  
  public void checkParametersAndInput(Target<String> errors) {
    // Problems are collected in errors rather than thrown, so every check below runs and all
    // problems are reported together.
    super.checkParametersAndInput(errors);

    DockingParameters parameters = new DockingParameters(getParameters(), dockingMode);

    List<?> clcObjects = parameters.moleculeProject.getClcObjects(getApplicationContext());
    if (clcObjects.isEmpty()) {
      errors.put("No Molecule Project provided (required for docking)");
    } else {
      Project moleculeProject = (Project) clcObjects.get(0);
      // Both a binding site setup and at least one protein are required; calculate reads the setup
      // directly.
      if (!moleculeProject.hasBindingSiteSetup()) {
        errors.put("Molecule Project '" + moleculeProject.getName() + "' does not contain a Binding Site Setup (required for docking)");
      }
      if (moleculeProject.getProteins().isEmpty()) {
        errors.put("Molecule Project '" + moleculeProject.getName() + "' does not contain any proteins (required for docking)");
      }
    }

    DataHeader headers = null;
    MoleculeTable headerProvider = null;
    for (ClcObject clcObject : getInputObjectsIteratorProvider()) {
      // Every input must be a molecule table that holds molecules; the first non-empty table sets
      // the reference header.
      if (!(clcObject instanceof MoleculeTable)) {
        errors.put("Input is not a Molecule Project, name: " + clcObject.getName());
      } else {
        MoleculeTable moleculeTable = (MoleculeTable) clcObject;
        if (moleculeTable.getMoleculeCount() == 0) {
          errors.put("Molecule Table '" + moleculeTable.getName() + "' contains no molecules");
        } else {
          //All the tables must have compatible columns
          if (headers == null) {
            headerProvider = moleculeTable;
            headers = moleculeTable.getHeader();
          } else if (headers.count() != moleculeTable.getHeader().count() || !headers.isCompatible(moleculeTable.getHeader())) {
            // Any later table whose column count differs, or whose header is not compatible with
            // the reference, is reported.
            errors.put("Molecule Table '" + moleculeTable.getName() + "' columns differ from table: " + headerProvider.getName());
          }
        }
      }
    }
  }

  @Override
  public String getName() {
    if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
      return "Screen Ligands";
    }

    return "Dock Ligands";
  }

  @Override
  public String getClassKey() {
    if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
      return "screen_ligands";
    }

    return "dock_ligands";
  }

  public double getVersion() {
    return 1.4;
  }

  @Override
  public AlgoParameters createNewDefaultParameterObject() {
    AlgoParameters algoParameters = super.createNewDefaultParameterObject();
    // Defaults are applied through the mode-aware wrapper, which writes them into the returned
    // parameter object.
    new DockingParameters(algoParameters, dockingMode).setToDefault();
    return algoParameters;
  }

  

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return new DockingParameters(parameters, dockingMode);
  }

  /**
   * Reserves the given fraction of this algorithm's progress and checks for a stop request before
   * returning.
   */
  private Activity createChildActivity(OutputHandler outputHandler, double fraction) throws InterruptedException {
    Activity childActivity = getActivity().getChildActivity(fraction);
    childActivity.checkStop();
    return childActivity;
  }

  private boolean isAdvancedMode() {
    return dockingMode == DockingAlgoFacade.DockingMode.ADVANCED;
  }

  private boolean isScreeningMode() {
    return dockingMode == DockingAlgoFacade.DockingMode.SCREENING;
  }

  

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> activeChannels, Target<String> errors) {
    // At least one output channel must be active.
    if (activeChannels.isEmpty()) {
      errors.put("At least one output must be specified");
    }
  }

  

  @Override
  public Permissions getDeniedPermissions(ClcObject source, Object key) {
    // While this controller applies, every permission is denied for any source and key; notify,
    // warn and reserved are all empty.
    return Permissions.ALL_PERMISSIONS;
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject source, Object key) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getWarnPermissions(ClcObject source, Object key) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getReservedPermissions(ClcObject source, Object key) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public String getReason() {
    // The reason text uses the mode-specific name, for example "Screen Ligands in progress".
    return getName() + " in progress";
  }
}
