/*
 * Imports small molecules from a SMILES, SDF/MOL or MOL2 file, generates 3D structures for them
 * with an external program, and collects the results into one molecule table. calculate first
 * resolves the generator's path and checks that the program launches. splitAndSubmit then cuts the
 * input into one temporary file per molecule and submits each file as a task to the bounded thread
 * pool held in the executor field. Once the pool drains, each task's project has its molecules
 * renamed, its data columns aligned to the table's by mergeIntoTable, and is imported unless
 * issue-skipping excludes it. The finished table gets a name taken from the input file, a
 * description and a history entry, and is posted as the single output.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters.ConformationsReturned;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters.GeneratorType;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.MoleculeTableModelHelper;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@NonExclusive(minThreads=1, maxThreads=-1)
public class Molecules1d2dImportAlgo extends Algo implements NoInputAlgo {
	
	/**
	 * Created for each run by createExecutor; submitChunk adds every task to it, and calculate
	 * shuts it down once all chunks are submitted.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Set at the start of calculate and read by reportMissingGenerator and by every
	 * GenerateStructuresTask, so it must be resolved before either of them runs.
	 */
	private String generatorPath;
	
	/**
	 * Chosen from the input file's extension in splitAndSubmit; UNKNOWN produces no chunks at all.
	 */
	private enum FileFormat { MOL2, SDF, SMILES, UNKNOWN };
	
	public Molecules1d2dImportAlgo(ApplicationContext ctx) {
		super(ctx);
	}
	
	@Override
	public String getName() {
		return "Import molecules from SMILES or 2D";
	}
	
	@Override
	public String getClassKey() {
		return "import_molecules_from_1d2d";
	}
	
	@Override
	public double getVersion() {
		return 1.1;
	}
	
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters params = super.createNewDefaultParameterObject();
		ImportMoleculesFrom1d2dParameters p = new ImportMoleculesFrom1d2dParameters(params);
		// setToDefault writes the default values into params through the interpreter, so the
		// returned raw object carries them.
		p.setToDefault();
		return params;
    }
	
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new ImportMoleculesFrom1d2dParameters(parameters);
	}
	
	@Override
	public boolean isSuspendable() {
		return true;
	}
	
	@Override
	public void calculate(OutputHandler output, CallableExecutor exec) throws AlgoException, InterruptedException 
	{
		ImportMoleculesFrom1d2dParameters parameters = new ImportMoleculesFrom1d2dParameters(getParameters());
		
		generatorPath = resolveGeneratorPath( parameters );
		// Throws an AlgoWarningException, ending the run before the input is read, when the
		// program cannot be launched or the path is a directory.
		reportMissingGenerator();
		int nThreads = (Integer) parameters.keyThreads.get();
		createExecutor(nThreads);
		
		List<Future<GenerateStructuresResult>> taskList = null;
		try {
			// Returns only after the last chunk is queued, because submission blocks whenever the
			// pool's queue is full. An IOException while reading or writing chunks is posted as a
			// message and ends the run with no output.
			taskList = submitInputFile(output);
		} 
		catch (IOException e) 
		{
			output.postMessage("Could not generate 3d structure: " + e.getMessage(), this);
			return;
		}
		
		/*
		 * Wait for execution to end.  If many conformations are requested, we let this take longer.
		 */
		GeneratorType generatorType = (GeneratorType) parameters.structureGeneratorType.get();

		// No more tasks follow, so shutting down lets awaitTermination return as soon as the queue
		// drains.
		executor.shutdown();
		int minutesToWait = 2;
		if (parameters.conformationsReturned.get() == ConformationsReturned.MULTIPLE) 
		{
			minutesToWait = 30;
		}
		
		// Waits at most the given minutes; a task still running after that is waited for by the
		// blocking get in the loop below.
		executor.awaitTermination(minutesToWait, TimeUnit.MINUTES);
		LargeMoleculeTable table = LargeMoleculeTable.create("", DataHeader.EMPTY_HEADER);
		
		int counter = 0;
		int nWarnings = 0; 
		int nSkipped = 0;
		// Futures are read in submission order, which is input file order, so unnamed molecules
		// are numbered in file order.
		for (Future<GenerateStructuresResult> futureTaskResult : taskList) 
		{
			GenerateStructuresResult tr;
			try 
			{
				tr = futureTaskResult.get();
				Project project = tr.getProject();
				if (!tr.getWarnings().isEmpty()) 
				{
					output.postStatus("Warning: " + tr.getWarnings(), this);
					nWarnings++;
				}
				nSkipped += tr.getSkippedMoleculesWithIssuesCount();
				
				// Several molecules in one project, such as multiple conformations, get an index
				// suffix so that their names stay distinct.
				boolean renameKids = project.getMolecules().size() > 1;
				int childIndex = 1;
				
				for (Molecule mol : project.getMolecules()) 
				{
					String childPrefix = (String) parameters.moleculeNamePrefix.get();
					// A blank prefix falls back to the parameter's default value.
					if (!childPrefix.isEmpty()) childPrefix += " ";
					else childPrefix = (String) parameters.moleculeNamePrefix.getDefault() + " ";
					
					// Names are upper-cased with a fixed English locale even when they are kept,
					// so the result does not depend on the default locale.
					String moleculeName = mol.getName().toUpperCase(Locale.ENGLISH);
					
					// && binds tighter than ||, so the UNNAMED test applies only with Balloon,
					// while names starting with '****' and empty names are replaced for any
					// generator. The counter rises only on the first child, so all molecules of
					// one project share one number: with prefix 'X' and the counter at 2, three
					// unnamed conformers become 'X 3 [1]', 'X 3 [2]' and 'X 3 [3]'.
					if (moleculeName.startsWith("****") || moleculeName.isEmpty() || 
						moleculeName.startsWith("UNNAMED") && generatorType == GeneratorType.BALLOON ) 
					{
						if (childIndex == 1) counter++;
						
						moleculeName = childPrefix + counter;
					}
					if (renameKids) 
					{
						moleculeName += " [" + childIndex++ + "]";
					}
					
					mol.setName(moleculeName, false);
					// Runs before the project is imported, and the table's molecule count only
					// grows at importParts below. Every molecule of the first imported project
					// therefore takes the empty-table path in mergeIntoTable.
					mergeIntoTable(table, mol, project);
				}
				
				boolean skipProjects = (Boolean) parameters.skipMoleculesWithIssues.get(); 
				// mergeIntoTable may just have added a header-mismatch issue, so with skipping on,
				// a project whose columns differ from the table's is also left out. A skipped
				// project adds all of its molecules to nSkipped, on top of the molecules the task
				// itself reported as skipped.
				if (!skipProjects || project.getIssueList().getIssues().isEmpty()) {
					table.importParts(tr.getProject());
				}
				else {
					nSkipped += project.getMolecules().size();
				}
			} 
			catch (ExecutionException e1) 
			{
				// A single task failure aborts the whole import and keeps only the cause's
				// message.
				throw new AlgoException(e1.getMessage());
			}
		}
		
		if (nWarnings > 0) 
		{
			String formatWarning = "Found %s warning(s) during structure generation. Please check log file for details.";
			output.postMessage(TextUtils.pluralize(formatWarning, nWarnings), this);
		}
		
		File inputFile = parameters.file.getFile();
		// The name is cut at the first dot: 'ligands.v2.sdf' yields the label 'ligands'.
		String label = inputFile.getName();
		if (label.indexOf('.') >= 0) {
			label = label.substring(0, label.indexOf('.'));
		}
		
		// The first count is the number of structures actually in the table; the second is the
		// number of submitted chunks, one per molecule taken from the file.
		output.postStatus(TextUtils.pluralize("Generated %s 3D structure(s) from ", table.getMoleculeCount())
						+ TextUtils.pluralize("%s imported molecule(s) (using " + generatorType.toString() + ").", taskList.size()), 
						this);
		
		String historyEntryMessage = 
					TextUtils.pluralize("Generated %s 3D structure(s) from ", table.getMoleculeCount())
					+ TextUtils.pluralize("%s molecule(s) imported from " + inputFile.getName(), taskList.size());
		String historyEntryComment = historyEntryMessage;
		if (nSkipped > 0) 
		{
			if (nSkipped == 1) 
			{
				historyEntryComment += " (1 molecule raising import or preparation issues was ignored)";
			}
			else {
				historyEntryComment += " (" + nSkipped + " molecules raising import or preparation issues were ignored)";
			}
		}
		
		ClcObject output3d = table;
		// The name, description and history changes are bracketed so that they are not recorded as
		// undoable edits.
		output3d.startNoUndoBlock();
		output3d.setName(label);
		output3d.setDescription(historyEntryComment);

		HistoryEntry entry = new HistoryEntry(historyEntryMessage, getApplicationContext());
		parameters.enrichHistoryEntry(entry);
		entry.setComment(historyEntryComment);
		output3d.addHistory(entry);
		output3d.endNoUndoBlock();
		output.postOutputObjects(Collections.singletonList(output3d), this);
	}
	
	/**
	 * Aligns one molecule's data columns with the table's and replaces the molecule's
	 * MoleculeData. Any mismatch is logged as an issue on the project.
	 */
	private void mergeIntoTable(MoleculeTable table, Molecule mol, Project project) 
	{
		/*
		 * Headers clashing with reserved column names or with each other get a numbered suffix.
		 */
		final Set<String> headerNames = new LinkedHashSet<String>();
				
		List<String> molHeaderList = mol.getMoleculeData().getHeader().getHeaders();
		for (String name : molHeaderList) 
		{
			int ix = 1;
			String originalName = name;
			// Suffix numbering restarts at 1 for each header and continues across both loops: two
			// headers 'pKa', neither of them reserved, become 'pKa' and 'pKa-1'.
			while (MoleculeTableModelHelper.RESERVED_COLUMN_NAMES.contains(name)) 
			{
				name = originalName + "-" + ix++;
			}
			
			while (headerNames.contains(name)) 
			{
				name = originalName + "-" + ix++;
			}
			
			headerNames.add(name);
		}
		
		// Values are paired with the renamed headers by position, which relies on the
		// LinkedHashSet keeping insertion order and on the data list following the header order.
		List<Object> moleculeData = mol.getMoleculeData().getData();
		List<String> headerList = new ArrayList<String>(headerNames);
		
		// Simplest case, table is empty
		if (table.getMoleculeCount() == 0) 
		{
			// The first imported project defines the table's columns, so its molecules only take
			// the renamed headers.
			MoleculeData data = new MoleculeData(moleculeData, new DataHeader(headerList));
			mol.setMoleculeData(data);
			return;
		}
		
		final List<String> tableHeaderList = table.getHeader().getHeaders();
		
		// All fine, just add it!
		if (headerList.equals(tableHeaderList)) 
		{
			mol.setMoleculeData(new MoleculeData(moleculeData, new DataHeader(tableHeaderList)));
			return;
		}
		
		// Need to do some magic to make columns match up and report discrepancies.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// Maps each renamed header to its value so that values can be pulled out in the table's
		// column order.
		for (int i = 0; i < headerList.size(); i++) {
			String name = headerList.get(i);
			dataMap.put(name, moleculeData.get(i));
		}
		
		List<Object> reorderedData = new ArrayList<Object>();
		
		int nDifferences = 0;
		
		// Builds the row in the table's column order. Table columns the molecule lacks become null
		// and are counted in nDifferences; molecule columns the table lacks are dropped.
		for (String name : tableHeaderList) 
		{
			if (dataMap.containsKey(name)) 
			{
				reorderedData.add(dataMap.get(name));
			}
			else 
			{
				reorderedData.add(null);
				nDifferences++;
			}
		}
		
		// An issue is recorded even when only the column order differs and nothing is missing or
		// dropped.
		String message = "SDF data headers did not match the first molecule entry in the file.";
		if (nDifferences > 0) 
		{
			final String headerText = StringTools.getCountedForm(nDifferences, "header");
			message += " " + nDifferences + " " + headerText + " missing compared to first molecule entry.";
		}
		
		// Counts the dropped molecule columns, because the matched columns number the table size
		// minus nDifferences. With table [A,B,C] and molecule [A,D], nDifferences is 2 and |3 - 2
		// - 2| gives 1 ignored column, D.
		int missingHeaders = Math.abs(tableHeaderList.size() - molHeaderList.size() - nDifferences);
		if (missingHeaders > 0) 
		{
			final String headerText = StringTools.getCountedForm(missingHeaders, "header");
			message += " Ignored " + missingHeaders + " data " + headerText + " not part of first molecule entry.";
		}
		
		com.zalvevio.api.structure.base.datatypes.MoleculeIssue issue = new MoleculeIssue("SDF import", message).setMolecule(mol);
		// The issue goes into the project's list, which calculate checks afterwards when it
		// decides whether to skip the project.
		project.getIssueList().add(issue);
			
		mol.setMoleculeData(new MoleculeData(reorderedData, new DataHeader(tableHeaderList)));
	}
	
	private void reportMissingGenerator() throws AlgoWarningException 
	{
		ImportMoleculesFrom1d2dParameters parameters = new ImportMoleculesFrom1d2dParameters(getParameters());
		File generatorLocation = new File(generatorPath);
		// Returns quietly only when the program launches and the path is not a directory;
		// otherwise it throws a warning whose text depends on whether any path was found.
		if (isRunnable(generatorPath) && !generatorLocation.isDirectory()) 
		{
			return;
		}   
			
		GeneratorType type = (GeneratorType) parameters.structureGeneratorType.get();
		String t = type.toString();
		
		String nl = System.getProperty("line.separator");
			
		String message = "";
		if (generatorPath.trim().isEmpty()) 
		{
			message = "The location of the program required to generate 3D molecule structures (" + t + ") should be specified in: " + nl +
						nl + "'Edit | Preferences | General | Small Molecule 3D Structure Generation'" + nl + nl + 
						"Please check the 'Import Molecules from SMILES or 2D' section in the User Manual for details about " +
						"installing and setting up the " + t + " software.";  
		} 
		else 
		{
			message = "Cannot run program required to generate 3D molecule structures. Executable file location: " + generatorPath + ". " +nl + 
					nl + "Please check settings in 'Edit | Preferences | General | Small Molecule 3D Structure Generation'"; 
		}
			
		throw new AlgoWarningException(message);
	}
		
	/**
	 * Tests the path by actually launching the program with no arguments; any IOException from
	 * start counts as not runnable.
	 */
	private static boolean isRunnable(String path) {
		try 
		{
			new ProcessBuilder(path).start();
			return true;
		} 
		catch (IOException e) 
		{
			return false;
		}
	}

	private void createExecutor(int nThreads) 
		throws InterruptedException 
	{
		// A fixed pool of nThreads workers whose queue holds 2 * nThreads tasks: with 4 threads,
		// at most 4 tasks run and 8 more wait.
		executor = new ThreadPoolExecutor(nThreads, nThreads,
				0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(2 * nThreads));
		// When the queue is full, the handler blocks on put until space frees up, so submit waits
		// instead of rejecting and the splitter stays only a bounded distance ahead of the
		// generators.
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					
				}
			}
		});
	}
	
	private List<Future<GenerateStructuresResult>> submitInputFile( final OutputHandler out ) 
			throws InterruptedException, IOException 
	{
		ImportMoleculesFrom1d2dParameters parameters = new ImportMoleculesFrom1d2dParameters(getParameters());
		File file = parameters.file.getFile();
		boolean subset = (Boolean) parameters.useSubsetSelection.get();
		int startingMolecule = 0;
		int numberOfMolecules = 0;
		// Without a subset both bounds stay 0, and a from of 0 turns off every range check in
		// splitAndSubmit.
		if (subset) 
		{
			 startingMolecule = (Integer) parameters.selectionFrom.get();
			 numberOfMolecules = (Integer) parameters.selectionTo.get();
		}
		
		List<Future<GenerateStructuresResult>> taskList = splitAndSubmit(file, startingMolecule, numberOfMolecules, out);
		return taskList;
	}

	/**
	 * Writes each molecule of the input to its own temporary file and submits it at once,
	 * returning the futures in input order. When from is positive, molecules are numbered from 1
	 * and only those numbered from 'from' to 'to' inclusive are submitted: with from 3 and to 5 on
	 * a SMILES file, that is the third to fifth non-blank lines.
	 */
	private List<Future<GenerateStructuresResult>> splitAndSubmit(File file, int from, int to, OutputHandler out) 
			throws InterruptedException, IOException 
	{
		List<Future<GenerateStructuresResult>> taskList = new ArrayList<Future<GenerateStructuresResult>>();
		
		FileFormat fileFormat = FileFormat.UNKNOWN;
		
		// The format is decided by the extension alone, ignoring case.
		String filename = file.getAbsolutePath().toLowerCase();
		if ( filename.endsWith( ".mol2" ) ) 
		{
			fileFormat = FileFormat.MOL2;
		} 
		else if (filename.endsWith( ".sdf" ) || filename.endsWith( ".mol" )) 
		{
			fileFormat = FileFormat.SDF;
		}
		else if (filename.endsWith(".smi")) 
		{
			fileFormat = FileFormat.SMILES;
		}
		
		BufferedReader brd = new BufferedReader(new FileReader(file));
		String line;
		
		int subfileCount = 0;
		int subfileMolecules = 0;
		File subfile = null;
		BufferedWriter output = null;
		int lineCount = 0;
		boolean skip = false;
		// The first SDF record has no delimiter before it, so it is counted as molecule 1 and its
		// chunk is opened before reading; with from above 1 it is skipped instead.
		if (fileFormat == FileFormat.SDF) 
		{
			lineCount++;
			if (from > 0) 
			{
				if (lineCount < from) 
				{
					skip = true;
				}
			}
			
			
			if (!skip) 
			{
				subfile = File.createTempFile("splitoutput_" + subfileCount + "_", ".sdf");
				output = new BufferedWriter(new FileWriter(subfile));
			}
		}
		
		boolean quit = false;
		
		while ((line = brd.readLine()) != null && !quit) 
		{
			subfileMolecules++;
			boolean startNewSubfile = false;
			if (fileFormat == FileFormat.SMILES) 
			{
				// Blank lines are neither numbered nor submitted.
				if (line.trim().isEmpty()) continue;
				lineCount++;
				if (from > 0) 
				{
					if (lineCount < from) continue;
					if (lineCount > to) 
					{
						quit = true;
						continue;
					}
				}
				
				// Each SMILES line is a chunk of its own, written and submitted right away.
				subfileCount++;
				subfile = File.createTempFile("splitoutput_" + subfileCount + "_", ".smi");
				subfile.deleteOnExit();
				output = new BufferedWriter(new FileWriter(subfile));
				
				output.write(line);
				output.newLine();
				
				Future<GenerateStructuresResult> task = submitChunk(output, subfileCount, out, file, subfile, subfileMolecules);
				taskList.add(task);
	
				continue;
			} 
			else if (fileFormat == FileFormat.MOL2) 
			{
				if (line.trim().startsWith("#")) continue; // Skipping comment lines...
				// A header line, matched ignoring case, starts the next record, which is numbered
				// and range-checked here; every other line falls through and is written to the
				// open chunk.
				startNewSubfile = line.toUpperCase().startsWith("@<TRIPOS>MOLECULE");
				if (startNewSubfile) 
				{
					lineCount++;
					
					if (from > 0) 
					{
						if (lineCount < from) continue;
						if (lineCount > to) 
						{
							quit = true;
							continue;
						}
					}
				}
			}
			else if (fileFormat == FileFormat.SDF) 
			{
				// The '$$$$' line closes the current record: its chunk is submitted without that
				// line, and the next record is numbered, range-checked and given a fresh file
				// unless it is skipped.
				if ( ((fileFormat == FileFormat.MOL2 || fileFormat == FileFormat.SDF)) && line.startsWith("$$$$")) 
				{
					if (output != null) 
					{
						Future<GenerateStructuresResult> task = submitChunk( output, subfileCount, out, file, subfile, subfileMolecules - 1);
						taskList.add(task);
						output = null;
					}
					
					lineCount++;
					if (from > 0) 
					{
						skip = false;
						
						if (lineCount < from) 
						{
							skip = true;
							continue;
						}
						if (lineCount > to) 
						{
							quit = true;
							continue;
						}
					}
					
					subfileCount++;
					subfile = File.createTempFile("splitoutput_" + subfileCount + "_", ".sdf");
					subfile.deleteOnExit();
					output = new BufferedWriter(new FileWriter(subfile));
					
				} 
				
				else if (!skip) {
					// Lines of skipped records are dropped; all other lines go into the open
					// chunk.
					output.write(line);
					output.newLine();
				}
				
				continue;
			}
			
			// Reached only for MOL2 and unknown formats. A new record submits the previous chunk,
			// if there is one, before opening the next file, so lines before the first header are
			// never written.
			if (startNewSubfile) 
			{
				if (output != null) {
					Future<GenerateStructuresResult> task = submitChunk( output, subfileCount, out, file, subfile, subfileMolecules - 1 );
					taskList.add(task);
				}
					
				subfileCount++;
				subfile = File.createTempFile("splitoutput_" + subfileCount + "_", ".mol2");
				subfile.deleteOnExit();
				output = new BufferedWriter(new FileWriter(subfile));
			}
			
			if (output != null) 
			{
				output.write(line);
				output.newLine();
			}
		}
		
		// Submit the chunk that is still open at the end of the input
		if ((fileFormat == FileFormat.MOL2 || fileFormat == FileFormat.SDF) && output != null) 
		{
			// SMILES chunks were all submitted inside the loop; only an MOL2 or SDF chunk can
			// still be open here.
			subfileMolecules--;
			Future<GenerateStructuresResult> task = submitChunk( output, subfileCount, out, file, subfile, subfileMolecules);
			taskList.add(task);
		}
		
		brd.close();
		
		return taskList;
	}

	private Future<GenerateStructuresResult> submitChunk( BufferedWriter output,
			int subfileCount, final OutputHandler out, File file, File subfile,
			int subfileMolecules) throws IOException, InterruptedException 
	{
		ImportMoleculesFrom1d2dParameters parameters = new ImportMoleculesFrom1d2dParameters(getParameters());
		
		// The writer is closed so that the file is complete before a worker reads it.
		output.flush();
		output.close();
		// The task's share of the parent progress is the chunk's size over the input's size: a
		// 2000-byte chunk of a 100000-byte file gets 0.02.
		double progressCredit = (double) subfile.length() / (double) file.length();
		Activity activity = startChildActivity( out, progressCredit);
		GenerateStructuresTask task = new GenerateStructuresTask("Task " + subfileCount, generatorPath, subfile, activity, parameters, subfileMolecules);
		// Can block in the rejection handler while the queue is full.
		return executor.submit( task );
	}

	private Activity startChildActivity(OutputHandler out, double progressCredit ) throws InterruptedException 
	{
    	Activity childActivity = getActivity().getChildActivity(progressCredit);
    	// checkStop runs once per chunk, before that chunk's task is created.
    	childActivity.checkStop();
    	return childActivity;
	}

	/**
	 * Takes the configured location for the chosen generator. If that is not an executable file,
	 * the matching environment variable, or failing that the system property of the same name,
	 * replaces it without being checked. Any other generator type gives an empty path.
	 */
	private String resolveGeneratorPath(
			ImportMoleculesFrom1d2dParameters parameters) {
		String path = "";
		
		if (parameters.structureGeneratorType.get() == GeneratorType.BALLOON)
		{
			path = (String) parameters.balloonLocation.get();
			File location = new File(path);
    		if (!location.canExecute() || location.isDirectory()) 
    		{
    			String env = System.getenv("BALLOON_LOCATION");
    			if (env != null) 
    			{
    				path = env;
    			}
    			else 
    			{
					String property = System.getProperty("BALLOON_LOCATION");
					if (property != null) 
					{
						path = property;
					}
				}
    		}
		} 
		else if (parameters.structureGeneratorType.get() == GeneratorType.OPENBABEL) 
		{
			path = (String) parameters.openBabelLocation.get();
			File location = new File(path);
    		if (!location.canExecute() || location.isDirectory()) 
    		{
    			String env = System.getenv("OPENBABEL_LOCATION");
    			if (env != null) 
    			{
    				path = env;
    			}
    			else 
    			{
					String property = System.getProperty("OPENBABEL_LOCATION");
					if (property != null) 
					{
						path = property;
					}
				}
    		}
		}
		return path;
	}
}
