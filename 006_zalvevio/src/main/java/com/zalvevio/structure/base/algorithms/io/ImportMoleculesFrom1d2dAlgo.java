/*
 * Reads a 1D or 2D molecule file and splits it into one temporary file per molecule entry. A
 * SMILES entry is one non-blank line, a Mol2 entry is a block starting at "@<TRIPOS>MOLECULE", and
 * an SDF entry is a record ended by "$$$$". Each temporary file is submitted as a
 * GenerateStructuresTask to a fixed-size thread pool that runs an external structure generator.
 * calculate first resolves and probes the executable, then builds the pool, and only then splits
 * the file, because those steps share the executable-location and pool fields. Once the pool
 * finishes, each task's project is renamed, column-aligned and imported into a single
 * LargeMoleculeTable that is posted as the output.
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

/**
 *
 * This algo imports molecules files in 1d or 2d formats, such as SMILES, SDF or Mol2 files.
 * The molecules parts are extracted from the input file and submitted to a third party
 * software (Balloon or Open Babel) to generate 3D structures of the molecules.
 * <p>
 * <b>Molecule Part Selection:</b> For files with many molecule parts there is an option to specify that
 * only a subset of the molecule parts in the file should be imported. The algo provides a parameter
 * where you can specify the molecule part index, such as: molecule part 5 to molecule part 10.
 * </p>
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public class ImportMoleculesFrom1d2dAlgo extends Algo implements NoInputAlgo {
    
    /**
     * Created by initializeThreadpool and used by createNewTask for submissions, so it must exist
     * before createStructureTasks runs; calculate shuts it down once splitting ends.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Resolved at the start of calculate, then read by checkForStructureGeneratorAvailability and
     * handed to every task.
     */
    private String executableLocation;
    
    // supported file types...
    private enum FileType {
        /**
         * Chosen from the input file's extension; with UNKNOWN no branch of the read loop matches,
         * so no tasks are created and the output table stays empty.
         */
        MOL2, SDF, SMILES, UNKNOWN
    }
    
    public ImportMoleculesFrom1d2dAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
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
        AlgoParameters result = super.createNewDefaultParameterObject();
        new ImportMoleculesFrom1d2dParameters(result).setToDefault();
        return result;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        return new ImportMoleculesFrom1d2dParameters(parameters);
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }
        
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
               
        final ImportMoleculesFrom1d2dParameters params = new ImportMoleculesFrom1d2dParameters(getParameters());
                                
        // Must come before the availability check, which reads this field rather than the
        // parameters.
        executableLocation = getExecutableLocation(params);
        checkForStructureGeneratorAvailability();
               
        // The pool must be ready before any split entry is submitted in createStructureTasks.
        initializeThreadpool((Integer) params.keyThreads.get());
        
        // take input molecules in SMILES, SDF or Mol2 format.
        // input file may contain many molecule parts, these are split into parts for each thread.
        
        // initial file size over number of bytes is used as a relative estimate for work load.
        List<Future<GenerateStructuresResult>> resultList = null;
        
        try {
            // A read or temp-file error while splitting posts a message and returns without
            // producing an output object.
            resultList = createStructureTasks(handler);
        } catch (IOException e) {
            handler.postMessage("Could not generate 3d structure: " + e.getMessage(), this);
            return;
        }

        final ImportMoleculesFrom1d2dParameters.GeneratorType type = (ImportMoleculesFrom1d2dParameters.GeneratorType) params.structureGeneratorType.get();
        
        // Wait for termination
        threadPool.shutdown();

        int minutesWaiting = 2;
        if (params.conformationsReturned.get() == ImportMoleculesFrom1d2dParameters.ConformationsReturned.MULTIPLE) {
            minutesWaiting = 30;
        }
        
        // The wait is bounded at 2 minutes, or 30 when multiple conformations are requested; if it
        // times out, future.get below still blocks until each task completes.
        threadPool.awaitTermination(minutesWaiting, TimeUnit.MINUTES);
    
        final LargeMoleculeTable target = LargeMoleculeTable.create("", DataHeader.EMPTY_HEADER);

        // Shared across all task results, so generated names keep counting upward from one project
        // to the next instead of restarting at 1.
        int moleculeNameIndex = 0; // used to find new molecule name.
        int warningsCount = 0;
        int skippedMolecules = 0;

        for (Future<GenerateStructuresResult> future : resultList) { // waits for runnable tasks
            try{
                // A task failure arrives as ExecutionException and is rethrown as AlgoException,
                // which aborts the whole import.
                final GenerateStructuresResult result = future.get();
                final Project project = result.getProject();
                
                if (!result.getWarnings().isEmpty()) {
                    handler.postStatus("Warning: " + result.getWarnings(), this);
                    warningsCount++;
                }

                skippedMolecules += result.getSkippedMoleculesWithIssuesCount();
                
                // Several molecules in one project are treated as conformations of one entry and
                // each gets a " [n]" suffix.
                boolean multipleMolecules = project.getMolecules().size() > 1;
                int conformationIndex = 1; // to make molecule name unique

                for (Molecule m : project.getMolecules()) {              
                    // Figure out the new name for the molecule...
                    String prefixName = (String) params.moleculeNamePrefix.get();

                    // An empty prefix parameter falls back to the parameter's default, so
                    // generated names always carry some prefix.
                    if (!prefixName.isEmpty()) {
                        prefixName += " ";
                    } else {
                        prefixName = (String) params.moleculeNamePrefix.getDefault() + " ";
                    }
                    
                    String molname = m.getName().toUpperCase(Locale.ENGLISH);
                    // Names that start with "****", are empty, or (for the BALLOON generator only)
                    // start with "UNNAMED" are replaced by prefix plus counter. For example, with
                    // prefix "Mol", the counter at 4 and three such conformations, the counter
                    // rises once to 5, giving "Mol 5 [1]", "Mol 5 [2]" and "Mol 5 [3]".
                    if (molname.startsWith("****") || molname.isEmpty() ||
                            (molname.startsWith("UNNAMED") && type == ImportMoleculesFrom1d2dParameters.GeneratorType.BALLOON)) {
                        
                        // this is a brand-new molecule, not a conformation of an already translated one
                        if (conformationIndex == 1) {
                            moleculeNameIndex++;
                        }

                        molname = prefixName + moleculeNameIndex;
                    }
                    
                    // correct by appending conformation number
                    if (multipleMolecules) {
                        molname += " [" + conformationIndex + "]";
                        conformationIndex++;
                    }

                    m.setName(molname, false);
                    // Molecules of the first imported project see an empty target table, so they
                    // keep their own columns; later molecules are fitted to the table header that
                    // project established.
                    ensureMoleculeDataIsValid(target, m, project);
                }

                boolean skipMolecules = (Boolean) params.skipMoleculesWithIssues.get();
                boolean issuesFound = !project.getIssueList().getIssues().isEmpty();
                // Any issue in the project, including a header mismatch recorded by
                // ensureMoleculeDataIsValid, drops all of its molecules when skipping is enabled,
                // and they are added to the skipped count.
                if (skipMolecules && issuesFound) {
                    skippedMolecules += project.getMolecules().size();
                }
                else{
                    target.importParts(result.getProject());
                }
            }
            catch (ExecutionException e) {
                throw new AlgoException(e.getMessage());
            }
        }

        if (warningsCount > 0) {
            handler.postMessage(TextUtils.pluralize("Found %s warning(s) during structure generation. Please check log file for details.", warningsCount), this);
        }
        
        // Set the informative object name, description, and history...
        final File file = params.file.getFile();        
        String name = file.getName();
        
        // Cuts the name at the first dot, so "ligands.v2.sdf" becomes "ligands".
        if (name.indexOf('.') >= 0) {
            name = name.substring(0, name.indexOf('.'));
        }

        // resultList.size() is the number of submitted tasks, which is one per split entry in the
        // input.
        handler.postStatus(TextUtils.pluralize("Generated %s 3D structure(s) from ", target.getMoleculeCount()) +
                TextUtils.pluralize("%s imported molecule(s) (using " + type.toString() + ").", resultList.size()), this);
        
        String message = TextUtils.pluralize("Generated %s 3D structure(s) from ", target.getMoleculeCount()) +
                TextUtils.pluralize("%s molecule(s) imported from " + file.getName(), resultList.size());
        
        String description = message;
        
        if (skippedMolecules > 0) {
            if (skippedMolecules == 1) {
                description = description + " (1 molecule raising import or preparation issues was ignored)";
            }
            else {
                description = description + " (" + skippedMolecules + " molecules raising import or preparation issues were ignored)";
            }
        }
                
        final ClcObject clcObject = target;
        HistoryEntry historyEntry;
                
        // Name, description and history are set between startNoUndoBlock and endNoUndoBlock.
        clcObject.startNoUndoBlock();
        {
            clcObject.setName(name);
            clcObject.setDescription(description);
            
            historyEntry = new HistoryEntry(message, getApplicationContext());
            params.enrichHistoryEntry(historyEntry);
            historyEntry.setComment(description);
            clcObject.addHistory(historyEntry);
            clcObject.endNoUndoBlock();
        }
        
        handler.postOutputObjects(Collections.singletonList((ClcObject) target), this);
        
    }

    /**
     * Makes column names unique and remaps the molecule's data onto the target table's header.
     * Duplicates and reserved names get a "-n" suffix; for example, headers [A, A] become [A,
     * A-1].
     */
    private void ensureMoleculeDataIsValid(MoleculeTable table, Molecule molecule, Project project) {
        Set<String> namesUsed = new LinkedHashSet<String>();
        List<String> headerColumns = molecule.getMoleculeData().getHeader().getHeaders();

        for (String columnName : headerColumns) {
            int index = 1;

            // Make the name unique
            String baseName = columnName;
            // index is shared by both loops, so a name first moved off a reserved value continues
            // with the next suffix number if it then collides with a name already used.
            while (MoleculeTableModelHelper.RESERVED_COLUMN_NAMES.contains(columnName)) {
                columnName = baseName + "-" + (index++);
            }
            while (namesUsed.contains(columnName)) {
                columnName = baseName + "-" + (index++);
            }
            namesUsed.add(columnName);
        }

        // Re-insert ensured values
        List<Object> moleculeData = molecule.getMoleculeData().getData();
        // LinkedHashSet keeps insertion order, and renaming keeps every name distinct, so position
        // i here still matches value i of moleculeData.
        List<String> dataHeader = new ArrayList<String>(namesUsed);

        // While the table is empty, the renamed header itself becomes this molecule's header.
        if (table.getMoleculeCount() == 0) {
            MoleculeData md = new MoleculeData(moleculeData, new DataHeader(dataHeader));
            molecule.setMoleculeData(md);
            return;
        }

        List<String> tableHeader = table.getHeader().getHeaders();

        // On a mismatch, values are matched to the table header by column name. Table columns the
        // molecule lacks get null, and molecule columns the table lacks are dropped.
        if (!dataHeader.equals(tableHeader)) {
            Map<String, Object> headerToMetaData = new HashMap<String, Object>();

            for (int i = 0; i < dataHeader.size(); i++) {
                headerToMetaData.put(dataHeader.get(i), moleculeData.get(i));
            }

            List<Object> metaDataPadded = new ArrayList<Object>();
            int paddedEntries = 0;

            for (String s : tableHeader) {
                if (headerToMetaData.containsKey(s)) {
                    metaDataPadded.add(headerToMetaData.get(s));
                } else {
                    metaDataPadded.add(null);
                    paddedEntries++;
                }
            }

            String warning = "SDF data headers did not match the first molecule entry in the file.";
            if (paddedEntries > 0) {
                warning += " " + paddedEntries + " " + StringTools.getCountedForm(paddedEntries, "header") + " missing compared to first molecule entry.";
            }

            // Example: the table has 5 columns and the molecule has 4, 3 of which match. That
            // gives 2 padded entries and |5 - 4 - 2| = 1 ignored column.
            int ignoredEntries = Math.abs(tableHeader.size() - headerColumns.size() - paddedEntries);

            if (ignoredEntries > 0) {
                warning += " Ignored " + ignoredEntries + " data " + StringTools.getCountedForm(ignoredEntries, "header") + " not part of first molecule entry.";
            }

            // Recording the mismatch as a project issue is what lets calculate drop the project
            // when skipMoleculesWithIssues is on.
            MoleculeIssue issue = new MoleculeIssue("SDF import", warning).setMolecule(molecule);
            project.getIssueList().add(issue);
            MoleculeData md = new MoleculeData(metaDataPadded, new DataHeader(tableHeader));
            molecule.setMoleculeData(md);
            return;
        }

        // Headers are equal here, so the data list is kept unchanged under the table's header.
        MoleculeData md = new MoleculeData(moleculeData, new DataHeader(tableHeader));
        molecule.setMoleculeData(md);
    }
    
    /**
     * Throws AlgoWarningException with setup guidance. The message differs when no location is
     * configured at all versus when the configured path cannot be started.
     */
    private void checkForStructureGeneratorAvailability() throws AlgoWarningException {
        ImportMoleculesFrom1d2dParameters params = new ImportMoleculesFrom1d2dParameters(getParameters());
        File f = new File(executableLocation);

        // The probe counts as successful only if the path can actually be launched and is not a
        // directory.
        if (canExecuteFile(executableLocation) && !f.isDirectory()) {
            return;
        }
        String generator = ((ImportMoleculesFrom1d2dParameters.GeneratorType) params.structureGeneratorType.get()).toString();
        String newLine = System.getProperty("line.separator");
        String message = "";

        if (executableLocation.trim().isEmpty()) {
            message = "The location of the program required to generate 3D molecule structures (" +
                      generator + ") should be specified in: " + newLine + newLine +
                      "'Edit | Preferences | General | Small Molecule 3D Structure Generation'" + newLine + newLine + 
                      "Please check the 'Import Molecules from SMILES or 2D' section in the User Manual for details about installing and setting up the " + generator + " software.";
        }
        else {
            message = "Cannot run program required to generate 3D molecule structures. Executable file location: " +
                      executableLocation + ". " + newLine + newLine +
                      "Please check settings in 'Edit | Preferences | General | Small Molecule 3D Structure Generation'";
        }
        
        throw new AlgoWarningException(message);            
    }
    
    /**
     * Starts the program with no arguments and treats any IOException from start as "cannot run";
     * the launched process is not waited for.
     */
    private static boolean canExecuteFile(String executableLocation) {
        try {
            ProcessBuilder pb = new ProcessBuilder(executableLocation);
            pb.start();
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }

    private void initializeThreadpool(int numberOfThreads) throws InterruptedException {
        // Core and maximum sizes are equal, so the pool is fixed-size; for example, 4 threads
        // allow 8 waiting tasks.
        int maxQueue = 2*numberOfThreads; // Allow up to twice numberOfThreads in wait queue
        threadPool = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(maxQueue));    
        // When the queue is full, the submitting thread blocks on put instead of having the task
        // rejected, so file splitting is throttled to the pool's pace.
        threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    executor.getQueue().put(r); // Will wait for available space in queue
                } catch (InterruptedException ex) {}
            }
        });
    }

    private List<Future<GenerateStructuresResult>> createStructureTasks(final OutputHandler handler) throws InterruptedException, IOException {
        final ImportMoleculesFrom1d2dParameters params = new ImportMoleculesFrom1d2dParameters(getParameters());
        final File inputFile = params.file.getFile();
        boolean useSubsetSelection = (Boolean) params.useSubsetSelection.get();

        // Both values stay 0 unless subset selection is on; a from-index of 0 disables every
        // subset check in the splitter.
        int selectionFrom = 0;
        int selectionTo = 0;

    	if (useSubsetSelection) {
    		selectionFrom = (Integer) params.selectionFrom.get();
    		selectionTo = (Integer) params.selectionTo.get();
    	}

    	final List<Future<GenerateStructuresResult>> resultList = splitMoleculesIntoTasks(inputFile, selectionFrom, selectionTo, handler);
        return resultList;
    }
    
    /**
     * Entry indices are 1-based and the subset is inclusive: from 5 to 10 submits entries 5
     * through 10, and reaching entry 11 ends the read loop.
     */
    private List<Future<GenerateStructuresResult>> splitMoleculesIntoTasks(final File inputFile, final int subsetSelectionFromIndex, final int subsetSelectionToIndex, final OutputHandler handler) throws InterruptedException, IOException {
        final List<Future<GenerateStructuresResult>> resultList = new ArrayList<Future<GenerateStructuresResult>>();
        
        // The extension match is case-insensitive, and ".mol" files are split the same way as SDF.
        final String filename = inputFile.getAbsolutePath().toLowerCase();
        FileType fileType = FileType.UNKNOWN;

        if (filename.endsWith(".mol2")) {
            fileType = FileType.MOL2;
        }
        else if (filename.endsWith(".sdf") || filename.endsWith(".mol")) {
            fileType = FileType.SDF;
        }
        else if (filename.endsWith(".smi")) {
            fileType = FileType.SMILES;
        }
        
        final BufferedReader br = new BufferedReader(new FileReader(inputFile));
        String line;
        int taskIndex = 0;
        int moleculesParsed = 0;
        File outputFile = null;
        BufferedWriter writer = null;
        boolean skipMolecule = false;
        
        // SDF records have no start marker, so the first record begins at line one: counting
        // starts at 1 and a writer is opened up front unless that record lies before the subset
        // start.
        if (fileType == FileType.SDF) {
            moleculesParsed = 1;

            if (subsetSelectionFromIndex > 0 && moleculesParsed < subsetSelectionFromIndex) {
                skipMolecule = true;
            }

            if (!skipMolecule) {
                outputFile = File.createTempFile("splitoutput_" + taskIndex + "_", ".sdf");
                writer = new BufferedWriter(new FileWriter(outputFile));
            }
        }
        
        int lineNumber = 0;
        boolean stopMoleculeImport = false;
        
        // lineNumber counts every line, blank and comment lines included, and each task receives
        // the number of the last line of its entry.
        while ((line = br.readLine()) != null && !stopMoleculeImport) {
            lineNumber++;

            if (fileType == FileType.SMILES) {
                if (line.trim().isEmpty()) {
                    continue; // skip blank lines in SMILES input files:
                }

                moleculesParsed++;

                if (subsetSelectionFromIndex > 0) {
                    if (moleculesParsed < subsetSelectionFromIndex) {
                        continue; // keep searching for our subset start
                    }
                    else if (moleculesParsed > subsetSelectionToIndex) {
                        stopMoleculeImport = true;
                        continue; // quit, job done.
                    }
                }
                
                // filesplit and execute task:
                taskIndex++;
                outputFile = File.createTempFile("splitoutput_" + taskIndex + "_", ".smi");
                outputFile.deleteOnExit();
                writer = new BufferedWriter(new FileWriter(outputFile));

                writer.write(line);
                writer.newLine();
                // Each SMILES line becomes its own task immediately; createNewTask closes the
                // writer.
                resultList.add(createNewTask(writer, taskIndex, handler, inputFile, outputFile, lineNumber)); // ship & close
            }
            else if (fileType == FileType.MOL2) {
                // note: skip comments before looking for the header...
                if (line.trim().startsWith("#")) {
                    continue;
                }

                // A header line closes the previous block, which ends on the line before this
                // header, hence lineNumber - 1.
                if (line.toUpperCase().startsWith("@<TRIPOS>MOLECULE")) {
                    moleculesParsed++;

                    if (subsetSelectionFromIndex > 0) {
                        if (moleculesParsed < subsetSelectionFromIndex) {
                            continue; // keep searching for our subset start
                        }
                        else if (moleculesParsed > subsetSelectionToIndex) {
                            stopMoleculeImport = true;
                            continue; // quit, job done.
                        }
                    }

                    if (writer != null) {
                        resultList.add(createNewTask(writer, taskIndex, handler, inputFile, outputFile, lineNumber - 1)); // flush the existing one
                    }
                    
                    taskIndex++;
                    outputFile = File.createTempFile("splitoutput_" + taskIndex + "_", ".mol2");
                    outputFile.deleteOnExit();
                    writer = new BufferedWriter(new FileWriter(outputFile));
                }
                
                // While writer is null, before the first accepted header, lines are discarded; the
                // accepted header itself is written into its new block.
                if (writer != null) {
                    writer.write(line);
                    writer.newLine();
                }
                
            }
            else if (fileType == FileType.SDF) {
                // The "$$$$" terminator is not copied into any temp file; it only closes the
                // current record and opens the next one.
                if (line.startsWith("$$$$")) {
                    if (writer != null) {
                        resultList.add(createNewTask(writer, taskIndex, handler, inputFile, outputFile, lineNumber - 1)); // flush the existing one
                        writer = null;
                    }
                    
                    moleculesParsed++;

                    if (subsetSelectionFromIndex > 0) {
                        // The skip flag is recomputed at every record boundary, so it clears once
                        // the subset start is reached.
                        skipMolecule = false;

                        if (moleculesParsed < subsetSelectionFromIndex) {
                            skipMolecule = true; // keep searching for our subset start
                            continue;
                        }
                        else if (moleculesParsed > subsetSelectionToIndex) {
                            stopMoleculeImport = true;
                            continue; // quit, job done.
                        }
                    }

                    taskIndex++;
                    outputFile = File.createTempFile("splitoutput_" + taskIndex + "_", ".sdf");
                    outputFile.deleteOnExit();
                    writer = new BufferedWriter(new FileWriter(outputFile));
                    continue;
                }
                
                if (!skipMolecule) {
                    writer.write(line);
                    writer.newLine();
                }
            }
        }

        // The last Mol2 block or SDF record has no following marker, so it is submitted here once
        // reading stops.
        if (fileType == FileType.MOL2 || fileType == FileType.SDF) {
            if (writer != null) {
                lineNumber--;
                resultList.add(createNewTask(writer, taskIndex, handler, inputFile, outputFile, lineNumber));
            }
        }

        br.close();
     
        return resultList;
    }

    /**
     * The writer is flushed and closed before submission so the task reads a complete file. The
     * child activity's share is chunk size over input size; for example, a 2 KB chunk of a 100 KB
     * file gets 0.02.
     */
    private Future<GenerateStructuresResult> createNewTask(BufferedWriter writer, int taskIndex, OutputHandler handler, File inputFile, File outputFile, int lineNumber) throws IOException, InterruptedException {
        ImportMoleculesFrom1d2dParameters params = new ImportMoleculesFrom1d2dParameters(getParameters());

        writer.flush();
        writer.close();

        Activity activity = startActivity(handler, (double)outputFile.length() / (double)inputFile.length());
        GenerateStructuresTask task = new GenerateStructuresTask("Task " + taskIndex, executableLocation, outputFile, activity, params, lineNumber);
        // May block in the rejection handler until the queue has space.
        Future<GenerateStructuresResult> futureResult = threadPool.submit(task);

    	return futureResult;
    }

    private Activity startActivity(final OutputHandler handler, final double workInPercent) throws InterruptedException {
        Activity activity = getActivity().getChildActivity(workInPercent);
        // Polls for a stop request before each task is created, so splitting a large file can be
        // halted between entries.
        activity.checkStop();
        return activity;
    }

    /**
     * Uses the configured path for the chosen generator. If that path is not an executable file,
     * it falls back to the environment variable, then to the system property of the same name.
     * Other generator types yield "", which the availability check reports as unconfigured.
     */
    private String getExecutableLocation(ImportMoleculesFrom1d2dParameters parameters) {
        String location = "";

        if (parameters.structureGeneratorType.get() == ImportMoleculesFrom1d2dParameters.GeneratorType.BALLOON) {
            location = (String) parameters.balloonLocation.get();
            File f = new File(location);

            if (!f.canExecute() || f.isDirectory()) {
                String env = System.getenv("BALLOON_LOCATION");
                if (env != null) {
                    location = env;
                } else {
                    String property = System.getProperty("BALLOON_LOCATION");
                    if (property != null) {
                        location = property;
                    }
                }
            }
        }
        else if (parameters.structureGeneratorType.get() == ImportMoleculesFrom1d2dParameters.GeneratorType.OPENBABEL) {
            location = (String) parameters.openBabelLocation.get();
            File f = new File(location);
            
            if (!f.canExecute() || f.isDirectory()) {
                String env = System.getenv("OPENBABEL_LOCATION");
                if (env != null) {
                    location = env;
                } else {
                    String property = System.getProperty("OPENBABEL_LOCATION");
                    if (property != null) {
                        location = property;
                    }
                }
            }
        }

        return location;
    }
}
