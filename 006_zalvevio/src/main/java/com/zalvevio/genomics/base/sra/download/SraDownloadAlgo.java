/*
 * Downloads the SRA runs named in the parameters and turns each one into read lists and one shared
 * metadata table. calculate fetches the run entries and their metadata from NCBI and posts the
 * table. downloadAndConvertSraFiles then prepares a working directory under the JVM temp folder
 * and points vdb-config at it. For each run it executes prefetch (with retries) and then
 * fastq-dump, whose stdout is parsed into sequences on a separate import thread. Background parser
 * threads scan tool output and fill problem lists and the volatile unmatched count that progress
 * polling reads, while executableRunning is toggled around each external process so suspension is
 * refused.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaReadStructureParser;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.genomics.base.sra.SraCaptions;
import com.zalvevio.genomics.base.sra.search.NoSearchResultsException;
import com.zalvevio.genomics.base.sra.search.SraSearchException;
import com.zalvevio.genomics.base.sra.search.SraSearchResultObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Takes no input objects and produces read lists, optional orphan read lists and one metadata
 * table, whose rows are linked to the read lists by a 1-based row index in download order.
 */
@Exclusive
public final class SraDownloadAlgo extends Algo implements NoInputAlgo {

    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SraDownloadAlgo.class);
    /**
     * Reported through getVersion.
     */
    private static final double VERSION = 1.2;

    public static long algoVersionUID = 2427403L;

    /**
     * Folder created directly under java.io.tmpdir and reused if it already exists; it receives
     * fastq-dump output and contains an "sra" subfolder that prefetch results are expected in.
     */
    private static final String SRA_DIRECTORY = "CLCWorkbenchSRADirectory";
    private static final String PROJECT = "genomics-base";
    /**
     * Prefix of the single vdb-config argument; the path from createVdbConfigOptions is appended
     * so the repository root setting points at the working location.
     */
    private static final String VDB_SETTINGS = "-s /repository/user/main/public/root=";

    public static final ChannelDescription<SequenceList> READS_OUTPUT = ChannelDescription.create("Reads", SequenceList.class, "reads");
    /**
     * Posted only when the fastq import result carries orphan sequences.
     */
    public static final ChannelDescription<SequenceList> ORPHAN_READS_OUTPUT = ChannelDescription.create("Orphan Reads", SequenceList.class, "orphan-reads");
    public static final ChannelDescription<MetadataTableObject> METADATA_OUTPUT = ChannelDescription.create("Metadata", MetadataTableObject.class, "metadata");

    /**
     * Written by parser threads from "unresolved dependencies" lines and read by the polling loop
     * on another thread, hence volatile; zero means no reference progress is tracked.
     */
    private volatile int unmatched;
    /**
     * Parsed from the runs parameter; list index plus one is the metadata row id of each entry.
     */
    private List<? extends SraToDownloadEntry> data;
    private SraDownloadAlgoParameters parameters;
    private Path sraFolder;
    private File workingDirectory;
    private String workingLocation;
    private String prefetchExecutable;
    private String fastqExecutable;
    private OutputHandler handler;
    private MetadataTableObject table;
    /**
     * Progress not yet handed out for the current run; getActivity carves shares off it, so each
     * stage takes a fraction of what is left.
     */
    private Activity remaining;
    /**
     * Created lazily on the first poll that sees unmatched above zero and never reset, so one
     * activity serves all later runs.
     */
    private Activity referenceActivity;

    /**
     * Cached once the refseq folder exists; stays null and is rechecked on every poll until then.
     */
    private Path refDir;
    /**
     * True while prefetch or fastq-dump is running; isSuspendable reads it to refuse suspension.
     */
    private boolean executableRunning = false;

    /**
     * Registers the output channels in the order reads, orphan reads, metadata.
     */
    public SraDownloadAlgo(ApplicationContext context) {
        super(context);

        addOutputChannel(READS_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(ORPHAN_READS_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(METADATA_OUTPUT.createDefaultOutputChannel());
    }

    /**
     * NCBI lookups happen before any file work, so a lookup failure ends the run with no download.
     * Missing results and search failures become AlgoExceptions with an explanatory message (the
     * search failure drops its cause), and an NCBI query error becomes a warning exception.
     */
    @Override
    public void calculate(OutputHandler handler,
                          CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        this.handler = handler;
        // Must be set before attachHistoryToMetadataTable and createHistoryEntry, which both read
        // parameters.
        parameters = (SraDownloadAlgoParameters) getInterpreter(getParameters());
        try {
            String ncbiApiKey = parameters.ncbiApiKey.get();
            data = SraToDownloadEntries.parseAndFetchFromString(parameters.runs.get(), ncbiApiKey);
            checkStop();
            table = SraTools.createMetadataTableForDownloadEntries(data, ncbiApiKey);
        } catch (NoSearchResultsException e) {
            throw new AlgoException("The selected reads could not be retrieved from NCBI. This error can occur "
                    + "if the data has recently been deposited at the NCBI, and has not yet been fully processed.", e);
        } catch (SraSearchException e) {
            throw new AlgoException(
                    e.getMessage()
                            + " Please check your connection and try again. If the problem persists it may be an issue"
                            + " with the NCBI servers"
            );
        } catch (NcbiQueryException e) {
            throw new AlgoWarningException(e.getMessage(), e);
        }
        // History is attached before posting, so the posted table already carries it.
        attachHistoryToMetadataTable(table);
        post(METADATA_OUTPUT, handler, table, "Metadata");

        checkStop();
        // Clears the activity text before per-run child activities take over the progress display.
        progressMeasurer.setCurrentActivity("");
        downloadAndConvertSraFiles();
    }

    /**
     * Gives the metadata table one history entry listing every parameter.
     */
    private final void attachHistoryToMetadataTable(MetadataTableObject table) {
        HistoryEntry entry = new HistoryEntry("Created from SRA Download", getApplicationContext());
        parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
        table.addHistory(entry);
    }

    /**
     * Runs are processed one after another, and each gets an equal slice of overall progress. IO,
     * interruption and download errors become an AlgoException that keeps only the message, and
     * progress is forced to complete whether or not the loop finished.
     */
    private final void downloadAndConvertSraFiles() throws AlgoException {
        try {
            setupDirectory();
            setupExecutables();

            // With four runs each slice is 0.25; an empty list gives an infinite fraction, but the
            // loop body is then never entered.
            final double fraction = 1.0 / data.size();
            // metadataRowReferenceId stays one ahead of i, so row ids start at 1.
            for (int i = 0, metadataRowReferenceId = 1; i < data.size(); i++, metadataRowReferenceId++) {

                final Activity subProcess = progressMeasurer.getChildActivity(fraction);
                // Resetting remaining here makes getActivity split this run's slice rather than
                // leftovers from the previous run.
                remaining = subProcess;
                final SraToDownloadEntry dlEntry = data.get(i);
                final String id = dlEntry.getRunAccession();

                handler.postStatus("Processing " + id, this);
                checkStop(); // If shouldStop is true we get out of the loop here
                try {
                    // Prefetch receives 0.7 of the run slice and remaining shrinks to the other
                    // 0.3.
                    executePrefetchWithRetry(dlEntry, getActivity(0.7));
                    checkStop();
                    subProcess.setCurrentActivity("Translating " + id + " to reads...");
                    // A fraction of 1.0 hands all of the remaining 0.3 to fastq-dump.
                    final SraTools.FastqImportResult fastqResult = executeFastqDump(dlEntry, getActivity(1.0));
                    subProcess.setCurrentActivity("Finished translating " + id + " to reads");

                    SequenceList sequences = fastqResult.getSequences();
                    // Reads and orphans link to the same metadata row and differ only in the role
                    // name passed.
                    finalizeOutput(dlEntry, sequences, id, "Reads", metadataRowReferenceId);
                    post(READS_OUTPUT, handler, sequences, "Reads");

                    if (fastqResult.getOrphanSequences().isPresent()) {
                        SequenceList orphanSequences = fastqResult.getOrphanSequences().get();
                        finalizeOutput(dlEntry, orphanSequences, id + " orphans", "Orphan Reads", metadataRowReferenceId);
                        post(ORPHAN_READS_OUTPUT, handler, orphanSequences, "Orphan Reads");
                    }
                } finally {
                    // Runs even when a step throws: every file in the sra folder or the working
                    // directory whose name starts with the accession is deleted by prefix match,
                    // for example "SRR1.sra" and "SRR1_1.fastq" for id SRR1, and failed deletions
                    // are ignored.
                    try (Stream<Path> fileStream = Stream.concat(Files.list(sraFolder), Files.list(workingDirectory.toPath()))) {
                        fileStream.filter(filePath -> filePath.getFileName().toString().startsWith(id)).forEach(filePath -> filePath.toFile().delete());
                    }
                }
            }
        } catch (SraDownloadException | IOException | InterruptedException e) {
            throw new AlgoException(e.getMessage());
        } finally {
            progressMeasurer.setCurrentActivity("Done");
            progressMeasurer.setProgress(1.0);
        }
    }


    /**
     * Applies name, history, metadata association and an object-info line to the list inside one
     * no-undo block, and returns the same list.
     */
    private SequenceList finalizeOutput(SraToDownloadEntry dlEntry, SequenceList sequences, String name, String metadataRole, int metadataRowReferenceId) {
        sequences.startNoUndoBlock();
        sequences.setName(name);
        sequences.addHistory(createHistoryEntry(dlEntry));
        // The list is linked to a metadata row only when a table exists and the bridge yields a
        // reference for it; otherwise it is posted unlinked.
        if (table != null) {
            MetadataTableReference ref = MetadataBridge.instance().tableReferenceFrom(table);
            if (Null.notNull(ref)) {
                MetadataAssociation assoc = ref.
                        rowReference(metadataRowReferenceId).
                        association(MetadataRole.valueOf(metadataRole));
                MetadataBridge.instance().associate(sequences, assoc);
            }
        }

        SraSearchResultObject searchResult = dlEntry.getSearchResult();
        String platformName = searchResult.getPlatformForDisplay();

        SraDownloadUserCustomizableEntry customizable = dlEntry.getCustomizableEntry();
        String objectInfo;
        // For a paired entry with distances 1 and 500 on a platform displayed as P, this gives "P
        // paired-end, Minimum distance 1, Maximum distance 500".
        if (customizable.isPaired()) {
            objectInfo = String.format("%s paired-end, Minimum distance %d, Maximum distance %d", platformName, customizable.getMinDistance(), customizable.getMaxDistance());
        } else {
            objectInfo = String.format("%s single-read", platformName);
        }
        ClcObjectTools.addObjectInfo(objectInfo, sequences);

        sequences.endNoUndoBlock();

        return sequences;
    }

    /**
     * Builds <tmpdir>/CLCWorkbenchSRADirectory and its sra subfolder, reusing existing ones, and
     * stores the absolute working path that every tool command later uses.
     */
    private final void setupDirectory() throws IOException {
        handler.postStatus("Setting up file system", this);
        final String p = System.getProperty("java.io.tmpdir");
        final Path tmpDir = Paths.get(p);
        final Path workDir = createDirectory(Paths.get(tmpDir.toString(), SRA_DIRECTORY));

        workingDirectory = workDir.toFile();
        workingLocation = workingDirectory.getAbsolutePath();
        sraFolder = createDirectory(Paths.get(workingLocation, "sra"));
    }

    private final String getExecutablePath(String executable) {
        final String pluginid = "";
        final ApplicationContext context = getApplicationContext();
        // Looks the named bundled tool up under the PROJECT name and returns its absolute path.
        return NativeExecutables.getInstance().getExecutableFile(pluginid, PROJECT, context, executable).getAbsolutePath();
    }

    /**
     * Resolves all three tool paths, then runs vdb-config to set the repository root; if its
     * stderr mentions "root", the same setting is retried with --root.
     */
    private final void setupExecutables() throws IOException, InterruptedException {
        String vdbExecutable = getExecutablePath(VDB_CONFIG);
        prefetchExecutable = getExecutablePath(PREFETCH);
        fastqExecutable = getExecutablePath(FASTQ_DUMP);

        String options = createVdbConfigOptions(workingLocation);
        final List<String> problems = new CopyOnWriteArrayList<>();

        // The setting and the path form one argument, for example "-s
        // /repository/user/main/public/root=/tmp/CLCWorkbenchSRADirectory".
        Process vdb = new ProcessBuilder(vdbExecutable, VDB_SETTINGS + options).start();
        parseStream(vdb.getInputStream(), problems);

        // stderr is read only after the process exits; IOUtils.toString blocks until that stream
        // ends.
        vdb.waitFor();

        // If vdb-config complains about root, retry with --root
        String error = IOUtils.toString(vdb.getErrorStream(), StandardCharsets.UTF_8);
        if (!Null.isEmpty(error)) {
            LOGGER.warn(error);
        }

        // On the retry both streams go to parser threads instead of being read here.
        if (error.contains("root")) {
            LOGGER.warn("Trying to set vdb-config as root");
            vdb = new ProcessBuilder(vdbExecutable, "--root", VDB_SETTINGS + options).start();
            parseStream(vdb.getInputStream(), problems);
            parseStream(vdb.getErrorStream(), problems);
            vdb.waitFor();
        }
    }

    /**
     * Starts fastq-dump writing to stdout while an import callable parses that stdout on its own
     * thread, and this thread polls every 500 ms. The process is stopped on cancellation, on a
     * fastq-dump problem, or once the import has returned. After the process exits, the first
     * fastq-dump problem is rethrown; otherwise the import result is awaited and its warnings are
     * posted as status.
     */
    private SraTools.FastqImportResult executeFastqDump(final SraToDownloadEntry dlEntry, final Activity fastqProgress) throws SraDownloadException {
        Process fastqProcess = null;
        SraTools.FastqImportResult importResult = null;
        Future<SraTools.FastqImportResult> importFuture = null;
        try {
            final String id = dlEntry.getRunAccession();
            SraDownloadUserCustomizableEntry customizable = dlEntry.getCustomizableEntry();
            final boolean paired = customizable.isPaired();
            List<String> mainReadStructure = customizable.getMainReadStructure();

            // Argument sets by precedence: a custom read structure keeps technical reads; paired
            // skips them; single-read also drops the custom defline and --split-files.
            // ImportSequenceCallable chooses its reader in the same order.
            if (mainReadStructure != null) {
                fastqProcess = new ProcessBuilder(fastqExecutable, "--split-spot", "--defline-seq", "@$ac.$sn/$ri", "-Z", "-F", "-I", "--dumpbase", "--split-files", "--outdir", workingLocation, id).start();
            } else if (paired) {
                fastqProcess = new ProcessBuilder(fastqExecutable, "--split-spot", "--skip-technical", "--defline-seq", "@$ac.$sn/$ri", "-Z", "-F", "-I", "--dumpbase", "--split-files", "--outdir", workingLocation, id).start();
            } else {
                fastqProcess = new ProcessBuilder(fastqExecutable, "--split-spot", "--skip-technical", "-Z", "-F", "-I", "--dumpbase", "--outdir", workingLocation, id).start();
            }

            executableRunning = true;

            final List<String> fastqDumperProblems = new ArrayList<>();
            // Only stderr is parsed for tool problems; stdout belongs to the import task.
            parseStream(fastqProcess.getErrorStream(), fastqDumperProblems);

            final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
            final List<String> importFastqProblems = new ArrayList<>();
            final ImportSequenceCallable importTask = new ImportSequenceCallable(fastqProcess.getInputStream(), id, dlEntry, fastqProgress, importFastqProblems);
            importFuture = importExecutor.submit(importTask);

            try {
                while (fastqProcess.isAlive()) {
                    // The termination check runs each pass, so destroy may be sent repeatedly
                    // until the process is gone.
                    if (shouldStop() || !fastqDumperProblems.isEmpty() || importTask.isTerminated()) {
                        fastqProgress.setCurrentActivity("Terminating " + id);
                        destroyProcessAndWait(fastqProcess);
                    }
                    Thread.sleep(500);
                }
            } finally {
                // shutdown stops new submissions but lets the import task run to its end.
                importExecutor.shutdown();
            }

            fastqProgress.setCurrentActivity("Done extracting " + id);
            // The prefetched archive is removed as soon as extraction ends, whether or not
            // problems were found.
            Files.deleteIfExists(new File(sraFolder.toString(), id + ".sra").toPath());

            // Tool problems take priority over the import result; only the first message is
            // reported.
            if (!fastqDumperProblems.isEmpty()) {
                throw new SraDownloadException(fastqDumperProblems.get(0));
            }

            // Blocks until the import finishes; an exception inside the import arrives as
            // ExecutionException and is rethrown as SraDownloadException.
            importResult = importFuture.get();

            importFastqProblems.forEach(x -> handler.postStatus(x, this));
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new SraDownloadException(e.getMessage());
        } finally {
            if (fastqProcess != null && fastqProcess.isAlive()) {
                destroyProcessAndWait(fastqProcess);
            }
            fastqProgress.setProgress(1.0);

            executableRunning = false;

            // If an exception was thrown, any sequences already created should be cleaned up.
            if (importResult == null && importFuture != null) {
                try {
                    SraTools.FastqImportResult importResult1 = importFuture.get();
                    importResult1.cleanup();
                } catch (InterruptedException | ExecutionException e2) {
                    // These exceptions shouldn't be captured as they will already have been captured by the earlier catch block
                }
            }
        }

        return importResult;
    }

    /**
     * Total attempts, including the first one.
     */
    private static final int MAX_PREFETCH_RETRIES = 5;

    /**
     * Runs prefetch up to MAX_PREFETCH_RETRIES times if it fails.
     */
    private void executePrefetchWithRetry(final SraToDownloadEntry dlEntry,
                                          Activity progress) throws AlgoException {
        // success is set before each attempt, so any normal return, including executePrefetch's
        // early return on cancellation, ends the loop. Both exception types are kept, so the error
        // from the final attempt is the one thrown. Attempts follow each other without delay.
        boolean success = false;
        AlgoException lastException = null;
        for (int retry = 1; retry <= MAX_PREFETCH_RETRIES; ++retry) {
            if (retry > 1) {
                LOGGER.warn("Retrying prefetch-tool (" + retry + ". attempt)");
                handler.postStatus("Raw download (prefetch-tool) failed - retrying (" + retry + ". attempt)", this);
            }
            try {
                success = true;
                executePrefetch(dlEntry, progress);
            } catch (SraDownloadException e) {
                success = false;
                lastException = new AlgoException(e.getMessage());
            } catch (AlgoException e) {
                success = false;
                lastException = e;
            }
            if (success) {
                // Logged only for a real retry, not when the attempt returned because of
                // cancellation.
                if (retry > 1 && !shouldStop()) {
                    LOGGER.info("prefetch-tool succeeded after " + retry + " attempt(s)");
                }
                break;
            }
        }

        // After five failed attempts the last stored exception is rethrown.
        if (!success) {
            LOGGER.warn("prefetch-tool failed after " + MAX_PREFETCH_RETRIES + " attempts");
            handler.postStatus("prefetch-tool failed after " + MAX_PREFETCH_RETRIES + " attempts", this);
            throw lastException;
        }
    }

    /**
     * Builds the prefetch command (http transport, an optional size limit and the accession) and
     * polls the running process every 500 ms, updating progress and aborting on the first parser
     * problem. After exit, the archive must exist as <sraFolder>/<id>.sra.
     */
    private void executePrefetch(final SraToDownloadEntry dlEntry,
                                 Activity progress) throws AlgoException, SraDownloadException {

        Process prefetchProcess = null;
        try {
            final String id = dlEntry.getRunAccession();
            final List<String> prefetchParameters = new ArrayList<>();
            prefetchParameters.add(prefetchExecutable);

            // Summed over every run in data, not only this one, in the same unit that
            // updateProgressWhileRunning compares against whole megabytes.
            double size = data.stream()
                    .mapToInt(x -> x.getSearchResult().getSize())
                    .sum();

            prefetchParameters.add("-t");
            prefetchParameters.add("http");

            // A total of 20000 adds "-X 21000M"; a total of 19000 or less passes no -X argument.
            if (size > 19000) {
                prefetchParameters.add("-X");
                prefetchParameters.add(Math.round(size + 1000) + "M");
            }

            prefetchParameters.add(id);

            // Cancelled before it even started
            if (shouldStop()) {
                return;
            }

            // Set before start, so suspension is already refused while the process launches.
            executableRunning = true;
            prefetchProcess = new ProcessBuilder(prefetchParameters).start();

            final List<String> problems = new CopyOnWriteArrayList<>();
            // Both streams feed one thread-safe list from two parser threads.
            parseStream(prefetchProcess.getErrorStream(), problems);
            parseStream(prefetchProcess.getInputStream(), problems);
            progressMeasurer.setCurrentActivity("Downloading " + id + " from SRA database");
            while (prefetchProcess.isAlive()) {
                updateProgressWhileRunning(dlEntry, progress);
                Thread.sleep(500);
                // Problems are checked after each sleep; the first one stops the process and
                // becomes the exception message.
                if (!problems.isEmpty()) {
                    destroyProcessAndWait(prefetchProcess);
                    throw new SraDownloadException(problems.get(0));
                }
            }

            final File sraFile = new File(sraFolder.toString(), id + ".sra");
            // The exit code is not inspected; a missing archive is the only failure detected after
            // the process exits.
            if (!sraFile.exists()) {
                LOGGER.warn("SraFolder was: " + sraFolder);
                LOGGER.warn("The file " + sraFile.getAbsolutePath() + " did not exist");
                throw new AlgoException("The prefetch-tool has encountered an unexpected error and has terminated. "
                        + "Please try again later.");
            }
        } catch (InterruptedException | IOException e) {
            LOGGER.warn(e.getMessage());
            // Wrapped as SraDownloadException so the retry wrapper treats it like any other failed
            // attempt.
            throw new SraDownloadException(e);
        } finally {
            // Don't leave a process running
            if (prefetchProcess != null && prefetchProcess.isAlive()) {
                destroyProcessAndWait(prefetchProcess);
            }
            // Set to full whether the download succeeded or not.
            progress.setProgress(1);
            executableRunning = false;
        }
    }

    /**
     * Asks the process to exit and waits briefly until it has actually exited.
     */
    private static void destroyProcessAndWait(Process process) {
        // Waits at most one second and never kills forcibly, so the process may still be alive on
        // return.
        process.destroy();
        try {
            process.waitFor(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Pass - we've sent a SIGTERM, it's out of our hands.
        }
    }

    /**
     * Looks for a partial download, first <id>.sra.tmp and then <id>.sra.cache, and returns null
     * if neither exists.
     */
    private static File findCacheFile(Path folder,
                                      String id) throws IOException {
        File cache = new File(folder.toFile(), id + ".sra.tmp");
        if (cache.exists()) {
            return cache;
        }
        cache = new File(folder.toFile(), id + ".sra.cache");
        if (cache.exists()) {
            return cache;
        }
        return null;
    }

    /**
     * Download progress is whole megabytes of the partial file divided by the expected size; for
     * example, 52,428,800 bytes is 50 MB, which against an expected 200 gives 0.25. Reference
     * progress is the entry count of the refseq folder divided by unmatched and never moves
     * backwards.
     */
    private void updateProgressWhileRunning(SraToDownloadEntry dlEntry,
                                            Activity progress) throws IOException {
        File cache = findCacheFile(sraFolder, dlEntry.getRunAccession());
        if (cache != null && cache.exists()) {
            double fileSize = cache.length() / BYTES_TO_MEGABYTES;
            SraSearchResultObject searchResult = dlEntry.getSearchResult();
            double progressDone = Math.floor(fileSize) / searchResult.getSize();
            // Reaching or passing the expected size caps progress at 1.0 and switches the text to
            // reference downloading.
            if (progressDone >= 1.0) {
                progress.setProgress(1.0);
                progress.setCurrentActivity("Downloading references");
            } else {
                progress.setProgress(progressDone);
            }
        }
        if (unmatched > 0) {
            if (referenceActivity == null) {
                // Takes half of whatever remaining holds at that moment, which also shrinks the
                // share later handed to fastq-dump.
                referenceActivity = getActivity(0.5);
            }
            if (refDir == null) {
                File refFile = new File(workingLocation + File.separator + "refseq");
                refDir = refFile.exists() ? refFile.toPath() : null;
            }
            if (refDir != null) {
                try (Stream<Path> dirList = Files.list(refDir)) {
                    double files = dirList.count();
                    // For example, 3 entries with unmatched 5 give 0.6; Math.max keeps the bar
                    // from dropping when the count changes.
                    double prog = files / unmatched;
                    referenceActivity.setProgress(Math.max(prog, referenceActivity.getProgress()));
                }
            }
        }
    }

    /**
     * Tool file names differ by platform, with versioned names on Linux and macOS.
     */
    private static final String VDB_CONFIG = (Platform.isLinux() || Platform.isMacOSX()) ?
            "vdb-config.3.0.2" : "vdb-config";
    private static final String FASTQ_DUMP = (Platform.isLinux() || Platform.isMacOSX()) ?
            "fastq-dump-orig.3.0.2" : "fastq-dump-orig";
    private static final String PREFETCH = (Platform.isLinux() || Platform.isMacOSX()) ?
            "prefetch-orig.3.0.2" : "prefetch-orig";

    /**
     * 1 << 20 is 1,048,576 bytes per megabyte.
     */
    private final static double BYTES_TO_MEGABYTES = (double) (1 << 20);

    /**
     * Unchanged off Windows. On Windows, "C:\Users\x\dir" becomes "/C:/Users/x/dir", then
     * "/C/Users/x/dir", then "/c/Users/x/dir"; only the first three characters are lowercased, so
     * the path must be at least three characters long.
     */
    private final static String createVdbConfigOptions(final String location) {
        String options = location;

        if (Platform.isWindows()) {
            options = "/" + options.replace("\\", "/");
            options = options.replaceFirst(":", "");
            options = options.substring(0, 3).toLowerCase() + options.substring(3, options.length());
        }
        return options;
    }

    /**
     * Per-list history: all parameters plus run and experiment accession, scientific name, title,
     * pairing with orientation and distances, and the read structure when one is set.
     */
    private final HistoryEntry createHistoryEntry(SraToDownloadEntry dlEntry) {
        HistoryEntry entry = new HistoryEntry("Sequences created from SRA Database", getApplicationContext());
        parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
        SraSearchResultObject searchResult = dlEntry.getSearchResult();
        entry.addParameterEntry(SraCaptions.RUN_ACCESSION, searchResult.getRunAccession());
        entry.addParameterEntry(SraCaptions.EXPERIMENT_ACCESSION, searchResult.getExperimentAccession());
        entry.addParameterEntry(SraCaptions.SCIENTIFIC_NAME, searchResult.getSciName());
        entry.addParameterEntry(SraCaptions.TITLE, searchResult.getTitle());

        SraDownloadUserCustomizableEntry customizable = dlEntry.getCustomizableEntry();
        // Pairing here comes from isPairedOnImport, not the isPaired flag that chose the
        // fastq-dump arguments.
        boolean paired = customizable.isPairedOnImport();
        entry.addParameterEntry(SraCaptions.PAIRED_ORIENTATION, paired ? "Paired reads (" + customizable.getReadOrientation().getCaption() + ")" : "Unpaired reads");
        if (paired) {
            entry.addParameterEntry(SraCaptions.MINIMUM_DISTANCE, String.valueOf(customizable.getMinDistance()));
            entry.addParameterEntry(SraCaptions.MAXIMUM_DISTANCE, String.valueOf(customizable.getMaxDistance()));
        }


        List<String> mainReadStructure = customizable.getMainReadStructure();
        List<String> mateReadStructure = customizable.getMateReadStructure();

        if (mainReadStructure != null) {
            String readStructureString;
            // The mate structure, when present, is formatted as a second element after the main
            // one.
            if (mateReadStructure != null) {
                readStructureString = IlluminaReadStructureParser.formatReadStructureAsString(List.of(mainReadStructure, mateReadStructure));
            } else {
                readStructureString = IlluminaReadStructureParser.formatReadStructureAsString(List.of(mainReadStructure));
            }

            entry.addParameterEntry(SraCaptions.IMPORT_READ_STRUCTURE, readStructureString);
        }

        return entry;
    }

    /**
     * Starts one named background thread per stream and returns immediately. The thread logs every
     * line and reacts to three messages; only "not published" adds a problem. It ends at end of
     * stream, after that message, or when a stop is requested.
     */
    private final void parseStream(final InputStream stream,
                                   final List<String> problems) {

        // Group 1 captures the lock file path shown to the user.
        final Pattern lockFileExistsPattern = Pattern.compile(".* warn: lock exists while copying file - Lock file (.*) exists: (.*)");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String line = "";
                Scanner s = new Scanner(stream);
                while (s.hasNextLine()) {
                    line = s.nextLine();

                    LOGGER.info(line);

                    if (line.contains("object has not been published")) {
                        problems.add("Error downloading reads: SRA records has not yet been published");
                        s.close();
                        return;
                    }

                    if (line.contains("unresolved dependencies")) {
                        // 3 unresolved dependencies. Going offline...
                        Pattern p = Pattern.compile("(.*?)(\\d+)\\sunresolved\\sdependencies");
                        Matcher m = p.matcher(line);
                        while (m.find()) {
                            int dependencies = Integer.parseInt(m.group(2));
                            if (dependencies != 0) {
                                unmatched = Integer.parseInt(m.group(2)) + 2;
                            } else {
                                unmatched = 0;
                            }
                        }
                    }
                    // The lock message only produces a user message and adds no problem, so the
                    // tool keeps running.
                    if (line.contains("warn")) {
                        Matcher m = lockFileExistsPattern.matcher(line);
                        if (m.find()) {
                            String lockFile = m.group(1);
                            handler.postMessage(
                                    "There appears to be another SRA download in progress for this file. This message "
                                            + "may also appear if the workbench has recently experienced a forced shut "
                                            + "down. If you are certain no other user on this system is downloading this"
                                            + " SRA file, please delete: " + lockFile +
                                            " If the file does not exist, please try the SRA download again.", SraDownloadAlgo.this
                            );
                        }
                    }
                    // Stop is checked after each line; reading then ends without draining the rest
                    // of the stream.
                    if (shouldStop()) {
                        s.close();
                        return;
                    }
                }
                s.close();
            }
        }, "SRA Parser").start();
    }

    /**
     * Creates one directory level if missing, so the parent must already exist. If another creator
     * wins the race, the exception is swallowed and the existing path is returned; the result is
     * absolute either way.
     */
    private final static Path createDirectory(Path path) throws IOException {
        if (Files.notExists(path)) {
            try {
                return Files.createDirectory(path).toAbsolutePath();
            } catch (FileAlreadyExistsException e) {

            }
        }
        return path.toAbsolutePath();
    }

    /**
     * Returns a child covering the given fraction of remaining and replaces remaining with a child
     * covering the rest; for example, 0.7 leaves 0.3 of the former remaining for later calls.
     */
    private final Activity getActivity(double fractionOfRemaining) {
        Activity activity = remaining.getChildActivity(fractionOfRemaining);
        remaining = remaining.getChildActivity(1 - fractionOfRemaining);
        return activity;
    }

    @Override
    protected final AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new SraDownloadAlgoParameters(parameters);
    }

    @Override
    public boolean isSuspendable() {
        // Suspension is refused while an external tool runs, and otherwise the superclass decides.
        return !executableRunning && super.isSuspendable();
    }

    @Override
    public String getName() {
        return getAlgoName();
    }

    /**
     * Static so the name is available without an instance; getName delegates here.
     */
    public static final String getAlgoName() {
        return "SRA Download";
    }

    @Override
    public String getClassKey() {
        return "download_sra";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Runs on a single-thread executor, reading fastq-dump stdout until the import returns or
     * throws. terminated is set in finally, so the polling loop sees the task as ended even after
     * an exception.
     */
    private class ImportSequenceCallable implements Callable<SraTools.FastqImportResult> {

        private final InputStream stream;
        private final String id;
        private final SraToDownloadEntry dlEntry;
        private final Activity progress;
        private final List<String> problems;
        /**
         * Read by the polling thread in executeFastqDump, hence volatile.
         */
        private volatile boolean terminated;

        public ImportSequenceCallable(
                InputStream stream, String id, SraToDownloadEntry dlEntry, Activity progress, List<String> problems) {
            this.stream = stream;
            this.id = id;
            this.dlEntry = dlEntry;
            this.progress = progress;
            this.problems = problems;
        }

        @Override
        public SraTools.FastqImportResult call() throws Exception {
            try {
                return importSequences();
            } finally {
                terminated = true;
            }
        }

        public boolean isTerminated() {
            return terminated;
        }

        private SraTools.FastqImportResult importSequences() throws Exception {
            // Discard options come from the algorithm parameters, so they apply to every run.
            boolean discardQualityScores = parameters.discardQualityScores.get();
            boolean discardReadNames = parameters.discardReadNames.get();
            SraDownloadUserCustomizableEntry customizableEntry = dlEntry.getCustomizableEntry();
            List<String> mainReadStructure = customizableEntry.getMainReadStructure();
            // Reader precedence (custom structure, then paired, then single) matches the argument
            // set chosen in executeFastqDump, since each set produces a different output layout.
            if (mainReadStructure != null) {
                return SraTools.readCustomStructureFastqFiles(stream, id, progress, problems, dlEntry, discardQualityScores, discardReadNames);
            } else if (customizableEntry.isPaired()) {
                return SraTools.readPairedFastqFiles(stream, id, progress, problems, dlEntry, discardQualityScores, discardReadNames);
            } else {
                return SraTools.readSingleFastqFile(stream, id, progress, problems, dlEntry, discardQualityScores, discardReadNames);
            }
        }
    }
}
