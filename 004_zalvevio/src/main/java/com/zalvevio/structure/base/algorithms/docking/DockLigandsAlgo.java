/*
 * Docks or screens each connected ligand or pose in the input molecule tables against the binding
 * site of a chosen molecule project, and collects the poses in one results table. calculate builds
 * a scoring force field and a grid force field from the binding site setup. It then creates one
 * DockingTask per ligand and thread slot and runs them in batches on a fixed thread pool. runTasks
 * rescores each returned pose with the scoring force field and writes the score columns through
 * putColumnValue before adding the pose to the table. The docking mode fixed at construction
 * decides names, parameter defaults, RMSD use and pruning.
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
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade.DockingMode;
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

@Exclusive
public class DockLigandsAlgo extends Algo implements PermissionController {

	public static long versionStamp = 17156276189660833L;

	/**
	 * Fixed per instance; the name and class key methods and the isAdvancedMode and
	 * isScreeningMode helpers branch on it.
	 */
	private final DockingMode dockingMode;
	/**
	 * Pending tasks of the current batch. calculate fills the list and runTasks reads it, which is
	 * why runTasks takes no task list argument; it is cleared after each batch.
	 */
	private List<DockingTask> tasks;

	/**
	 * Requires at least one input; calculate casts every input to MoleculeTable.
	 */
	public static final ChannelDescription <LargeMoleculeTable> moleculeTableChannel = ChannelDescription.create("Molecule Table", LargeMoleculeTable.class, "input_table_molecules", Multiplicity.AT_LEAST_ONE);
	public static final ChannelDescription <DockingResultsTable> dockingResultsChannel = ChannelDescription.create("Docking Results Table", DockingResultsTable.class, "output_docking_results");
	
	public DockLigandsAlgo(ApplicationContext context, DockingMode dockingMode){		
		super(context);
		this.dockingMode=dockingMode;
		this.addInputChannel(moleculeTableChannel.createDefaultInputChannel());
		this.addOutputChannel(dockingResultsChannel.createDefaultOutputChannel());
	}
	
	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
		// Wraps the raw parameters in a mode-aware view, so defaults and options follow the
		// docking mode.
		DockingParameters params=new DockingParameters(getParameters(), dockingMode);

		// checkParametersAndInput reports an empty project selection, so here the first selected
		// object is taken as the project; the assert only runs when assertions are enabled.
		List<ClcObject> l=params.moleculeProject.getClcObjects(this.getApplicationContext());
		assert l.get(0) instanceof Project;
		Project moleculeProject = (Project)l.get(0);

		BindingSiteSetup bss=moleculeProject.getBindingSiteSetup();

		// Create force field:
		ForceFieldFacade ffFacade = ForceFieldFacade.getInstance();
		// Scoring force field that runTasks uses to rescore the final poses; the grid force field
		// built further down is the one handed to the tasks.
		ForceField ff = ffFacade.createPlantsForceField(bss, NullActivity.INSTANCE);

		// Construct result table
		DockingResultsTable dockingResultDataTable=createResultsTable(ff.getNamesOfForceFieldTerms(), params, moleculeProject);
		// Closed by endNoUndoBlock only after the history entry is added, so every table edit of
		// the run falls inside the block.
		dockingResultDataTable.startNoUndoBlock();
		
		if(params.includeMoleculeProject.get())
			dockingResultDataTable.setInputProject((Project)moleculeProject.createObject());
		
		// Standard mode keeps one pose and uses the first default iteration count; advanced and
		// screening modes take both values from the parameters.
		int nrHighScoreKeep=1;
		if(this.isAdvancedMode() || this.isScreeningMode())
			nrHighScoreKeep=params.numberOfPosesReturned.get();
		
		int totalIterations=params.totalIterations.getDefaults().get(0);
		if(this.isAdvancedMode() || this.isScreeningMode())
			totalIterations=params.totalIterations.get();
		
		// With 8 processors and 200 iterations: min(8,200)=8, ceil(200/50)=4 leaves 8, and
		// nrRuns=25. With 1000 iterations, ceil(1000/50)=20 raises the thread count to 20 and
		// nrRuns=50. The count is also at least nrHighScoreKeep.
		int nrThreads=Math.min(Platform.getMaxProcessorCount(), totalIterations);
		nrThreads=Math.max((int)Math.ceil(totalIterations/50.0), nrThreads);
		nrThreads=Math.max(nrThreads, nrHighScoreKeep);
		// Since nrThreads is at least totalIterations/50, nrRuns never exceeds 50; it is written
		// into params so the tasks built from params can read it.
		int nrRuns=(int)Math.ceil((double)totalIterations/nrThreads);
		params.runIterations.put(nrRuns);

		HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
		// This first pass only counts molecules for the messages and progress shares, and records
		// each input in the history entry.
		int totalMolecules=0;
		for(ClcObject input : this.getInputObjectsIteratorProvider()){
			totalMolecules+=((MoleculeTable)input).getMoleculeCount();
			historyEntry.addReferredObject(input);
		}
		
		String msg="Docking " + "%s molecule(s)." ;
		if(dockingMode==DockingMode.SCREENING)
			msg="Screening " + "%s molecule(s)." ;
		
		msg=TextUtils.pluralize(msg,totalMolecules);
		outputHandler.postStatus(msg,this);
		getActivity().setCurrentActivity(msg);

		// Building the grid takes min(0.1, 1/molecules) of the progress and each task gets an
		// equal share of the rest. For example, 4 molecules on 8 threads give 0.1 to the grid and
		// 0.9/32 = 0.028125 to each task.
		double equalsShare=Math.min(0.1,1.0d/(double)totalMolecules);
		ForceField gff = ffFacade.createPlantsGridForceField(bss,createChildActivity(outputHandler,equalsShare));
		int nrLigands=0;

		double gShare=(1.0-equalsShare)/((double)nrThreads*totalMolecules);

		tasks = new ArrayList<DockingTask>();

		// Pool size follows the processor count rather than nrThreads, so surplus tasks queue
		// until a worker is free.
		ExecutorService executorService = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());

		// Stays empty unless RMSD is requested outside screening mode; then it holds the
		// symmetries of the latest such ligand.
		List symmGroups = Collections.emptyList();

		
		for(ClcObject input : this.getInputObjectsIteratorProvider()) {
			for(Molecule mol : ((MoleculeTable)input).getMolecules()) {

				// Only ligands and poses are docked
				if(!(mol instanceof Ligand)) {
					outputHandler.postStatus("Ignoring non-ligand molecule: " + mol.getName(),this);
					continue;
				}

				Ligand ligand = (Ligand)mol;

				// Disconnected ligands are not counted in nrLigands, so they show up in the final
				// ignored count.
				if(!ligand.isConnected()) {
					outputHandler.postStatus("Ignoring ligand: " + ligand.getName()+". Atoms are not connected.",this);
					continue;
				}
				
				nrLigands++;
				if (mol instanceof Pose) { // If it's a pose, make a ligand out of it instead
					ligand = new Ligand(mol);
				}

				if(!isScreeningMode() && (Boolean)params.calculateRmsd.get()) {

					// Computed once per ligand and shared by all of its tasks.
					symmGroups = new AutomorphismUtils().getSymmetries(ligand);
				}

				// Grid ligand info is computed once and shared by all nrThreads tasks of this
				// ligand.
				ForceFieldCachedInfo gffInfo = gff.createLigandInfo(ligand);

				// One task per thread slot, numbered from 1, each with its own child activity of
				// size gShare.
				for(int i=0; i<nrThreads; ++i){
					Activity activity=createChildActivity(outputHandler, gShare);
					DockingTask dockingTask = new DockingTask("Task " + (i + 1), gff, bss, gffInfo, ligand, activity, i+1, params, dockingMode);
					
					if(!this.isScreeningMode()){
						if((Boolean)params.calculateRmsd.get()){
							dockingTask.setRmsdSymmetries(symmGroups);	
						}
					}

					
					tasks.add(dockingTask);
				}
				
				
				// Consume (run + empty tasks) 1000 tasks at a time to avoid accumulation of too much memory
				if(tasks.size()>1000){
					// The check runs only after a whole ligand's tasks are added, so a batch can
					// reach 1000 plus nrThreads tasks. The list must be cleared after each run,
					// because runTasks does not clear it.
					runTasks(outputHandler, executorService, ff, dockingResultDataTable, params);
					tasks.clear();
				}
				
			}
		}
		// Runs the last partial batch; skipped when the final batch already emptied the list or no
		// ligand was accepted.
		if(!tasks.isEmpty()){
					runTasks(outputHandler, executorService, ff, dockingResultDataTable, params);
					tasks.clear();
		}			
		// No tasks are pending here, because invokeAll in runTasks already waited for every
		// submitted task.
		executorService.shutdown();

		// The ignored count covers non-ligands and disconnected ligands alike.
		msg="Docked "+ "%s ligand(s)." +TextUtils.pluralize(" Ignored %s molecule(s).", totalMolecules-nrLigands);
		if(dockingMode==DockingMode.SCREENING)
			msg="Screened "+ "%s ligand(s)." +TextUtils.pluralize(" Ignored %s molecule(s).", totalMolecules-nrLigands);
		
		msg=TextUtils.pluralize(msg,nrLigands);
		outputHandler.postStatus(msg,this);

		// Only screening mode passes a user-chosen percentage; the other modes pass 100.
		int keepPercent=100;
		if(isScreeningMode())
			keepPercent=params.keepPercentage.get();
		
		// Passes the Score column index, the docked ligand count, nrHighScoreKeep and the
		// percentage; skipped when nothing was docked.
		if(nrLigands>0)
			dockingResultDataTable.prune(dockingResultDataTable.getHeader().getIndexOf("Score"), nrLigands, nrHighScoreKeep,keepPercent);
	
		params.enrichHistoryEntry(historyEntry);
		// Counts the table's molecules after pruning.
		historyEntry.setComment(TextUtils.pluralize("Found %s docking result(s).", dockingResultDataTable.getMoleculeCount()));
		dockingResultDataTable.addHistory(historyEntry);

		dockingResultDataTable.endNoUndoBlock();

		// The same table object is posted both as an output object and to the results channel.
		outputHandler.postOutputObjects(Collections.<ClcObject>singletonList(dockingResultDataTable),this);	
		postToChannel(dockingResultsChannel, Collections.<DockingResultsTable>singletonList(dockingResultDataTable));
	}

	/**
	 * Input columns come first, then Score, Flexible bonds, each force field term name and, when
	 * RMSD is requested outside screening mode, the RMSD column. A duplicate name keeps its first
	 * position, so an input column named Score stays where the input put it.
	 */
	private DockingResultsTable createResultsTable(List<String> ffNames, DockingParameters params, Project moleculeProject) {
		// Set of column names to avoid duplication. A LinkedHashSet keeps the insertion order
		Set<String> toPostNames = new LinkedHashSet<String>();

		// Add headers from input project
		loop:
			for(String inputName : ((MoleculeTable)getInputObjectsIterator().next()).getHeader().getHeaders()) {
				if(toPostNames.contains(inputName))
					continue loop;

				toPostNames.add(inputName);
			}

		// Add headers produced by docking
		List<String> dockingNames = new ArrayList<String>();
		dockingNames.add("Score");
		dockingNames.add("Flexible bonds");
		for(String ffName : ffNames)
			dockingNames.add(ffName);
		
		if(!this.isScreeningMode() && (Boolean)params.calculateRmsd.get())
			dockingNames.add("RMSD (\u00c5)");
		loop:
			for(String name : dockingNames) {
				if(toPostNames.contains(name))
					continue loop;
				toPostNames.add(name);
			}

		String tailName="docking results";
		if(dockingMode==DockingMode.SCREENING)
			tailName="screening results";
		
		// The table name is the project name followed by docking results or screening results.
		return DockingResultsTable.create(moleculeProject.getName()+" " +tailName,
				new DataHeader(new ArrayList<String>(toPostNames)));
	}

	/**
	 * Blocks until every task in the batch has finished, then turns each returned pose into a row.
	 * Rows are added only after every future succeeded, so a failing task adds none of this
	 * batch's poses.
	 */
	private void runTasks(OutputHandler output, ExecutorService executorService, ForceField ff, DockingResultsTable resultsTable, DockingParameters params) throws AlgoException, InterruptedException {
		Object poseDataId = null;
		output.postStatus(TextUtils.pluralize("Starting: %s run(s).", tasks.size()),this);
		List<Future<DockingAlgoResult>> futureResults = executorService.invokeAll(tasks);

		List<Molecule> allPoses = new ArrayList<Molecule>();
		for (Future<DockingAlgoResult> futureResult : futureResults) {
			try {
				// Retrieve list of poses
				DockingAlgoResult dockingResult = futureResult.get();

				// Retrieve force field info
				ForceFieldCachedInfo gffInfo = ff.createLigandInfo(dockingResult.getLigand());

				for(DockingAlgoResult.PoseData pose : dockingResult.getData()) {
					// Retrieve existing header and data
					List<Object> data;
					List<String> headers;
					// Existing molecule data is reused, so the values a pose already carries
					// survive; otherwise the row starts empty.
					if(pose.getPose().getMoleculeData() != null) {
						MoleculeData mD = pose.getPose().getMoleculeData();
						data = mD.getData();
						headers = mD.getHeader().getHeaders();
					} else {
						data = new ArrayList<Object>();
						headers = new ArrayList<String>();
					}

					// Calculate total score
					List<ForceFieldTermDescriptor> terms = new ArrayList<ForceFieldTermDescriptor>();
					// terms is passed in empty, and its entries afterwards become one column each
					// next to Score.
					double score = ff.calcScore(gffInfo, pose.getPose(), terms);

					// Populate header and data
					putColumnValue(data, headers, score, "Score");
					putColumnValue(data, headers, dockingResult.getFlexibleTorsionsCount(), "Flexible bonds");
					for(ForceFieldTermDescriptor term : terms)
						putColumnValue(data, headers, term.getValue(), term.getName());

					if(!this.isScreeningMode() && (Boolean)params.calculateRmsd.get())
						putColumnValue(data, headers, pose.getRmsdBySymmetry(), "RMSD (\u00c5)");

					// The rebuilt data replaces the pose's molecule data before the pose is
					// collected.
					pose.getPose().setMoleculeData(new MoleculeData(data, new DataHeader(headers)));
					pose.getPose().cleanup();
					allPoses.add(pose.getPose());
				}
			} catch(ExecutionException e) {
				// Keeps only the ExecutionException's message; the exception itself is not
				// chained.
				throw new AlgoException(e.getMessage());
			}
		}
		
		for(Molecule mol : allPoses)
			resultsTable.addMolecule(mol);

		futureResults.clear();
	}

	// Upsert data and headers
	private void putColumnValue(List<Object> data, List<String> headers, Object value, String header) {
		Map<String, Integer> indices = new HashMap<String, Integer>();
		for(int i=0; i<data.size(); ++i)
			indices.put(headers.get(i), i);

		if(!indices.containsKey(header)) {
			data.add(value);
			headers.add(header);
			indices.put(header, headers.size() - 1);
		} else {
			data.set(indices.get(header), value);
		}
	}

	@Override
	public void checkParametersAndInput(Target<String> validator) {
		super.checkParametersAndInput(validator);

		//Check parameters
		DockingParameters params = new DockingParameters(getParameters(), dockingMode);
		List<ClcObject> moleculeProjectObjects=params.moleculeProject.getClcObjects(this.getApplicationContext());
		if (moleculeProjectObjects.isEmpty()) {
			validator.put("No Molecule Project provided (required for docking)");
		} else {
			Project moleculeProject= (Project)moleculeProjectObjects.get(0);
			if (!moleculeProject.hasBindingSiteSetup()) {
				validator.put("Molecule Project '" + moleculeProject.getName() + "' does not contain a Binding Site Setup (required for docking)");
			}
			if (moleculeProject.getProteins().isEmpty()) {
				validator.put("Molecule Project '" + moleculeProject.getName() + "' does not contain any proteins (required for docking)");
			}
		}
		
		//Check input
		DataHeader tableHeader = null;
		MoleculeTable tableTmp=null;
		for (ClcObject input : this.getInputObjectsIteratorProvider()) {
			if (input instanceof MoleculeTable) {
				MoleculeTable table = (MoleculeTable)input;
				
				if (table.getMoleculeCount() == 0)
					validator.put("Molecule Table '" + table.getName() + "' contains no molecules");
				else  if (tableHeader == null) {
					tableHeader = table.getHeader();
					tableTmp=table;
				} else if (tableHeader.count() != table.getHeader().count() || !tableHeader.isCompatible(table.getHeader())) 
					validator.put("Molecule Table '" + table.getName() + "' columns differ from table: "+tableTmp.getName());
			} else {
				validator.put("Input is not a Molecule Project, name: "+input.getName());
			}
		}
	}

	@Override
	public String getName() {
		if(dockingMode==DockingMode.SCREENING)
			return "Screen Ligands";
		return "Dock Ligands";
	}

	@Override
	public String getClassKey() {
		if(dockingMode==DockingMode.SCREENING)
			return "screen_ligands";
		return "dock_ligands";
	}

	@Override
	public double getVersion() {
		return 1.4;
	}

	/**
	 * Defaults are set through the mode-aware DockingParameters, so each mode gets its own default
	 * set.
	 */
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters parameter = super.createNewDefaultParameterObject();
		new DockingParameters(parameter, dockingMode).setToDefault();
		return parameter;
	}
	
	@Override 
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
		return new DockingParameters(params, dockingMode);
	}
	
	/**
	 * The child takes the given fraction of the parent's progress; checkStop runs at creation, so
	 * a stop request can surface as InterruptedException before more work is set up.
	 */
	private Activity createChildActivity(OutputHandler outputHandler, double size) throws InterruptedException {
		Activity childActivity=getActivity().getChildActivity(size);
		childActivity.checkStop();
		return childActivity;
	}
	
	private boolean isAdvancedMode(){
		return dockingMode==DockingMode.ADVANCED;
	}
	
	private boolean isScreeningMode(){
		return dockingMode==DockingMode.SCREENING;
	}

	/**
	 * Reports a message when no channel is in use; otherwise it changes nothing.
	 */
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> msg) {
		if(usedChannels.isEmpty()){
			msg.put("At least one output must be specified");
			return;
		}
	}
	
	/**
	 * Returns every permission as denied for any object and parameter, while the notify, reserved
	 * and warn methods return none.
	 */
	public Permissions getDeniedPermissions(ClcObject obj, Object param) {
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject obj, Object param) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject obj, Object param) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject obj, Object param) {
		return Permissions.NO_PERMISSIONS;
	}

	/**
	 * Built from the mode-dependent name, for example Screen Ligands in progress.
	 */
	public String getReason() {
		return this.getName() + " in progress";
	}
}
