/*
 * Imports Sanger trace files as one algorithm run. calculate reads the parameters, checks every
 * input file against the Sanger file filter and the required file count, then imports either each
 * file as single reads or pairs of files, grouped by NgsImportHelper, as paired reads. Both paths
 * feed a TraceImporter into one list for all files and count the files that import or fail on I/O.
 * They then name the list, attach a history entry with the settings and source paths, post it to
 * the output handler and the imported-reads channel, and report a summary. The group name provider
 * is the per-run state both paths share for naming the output group.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.SangerNgsImportParams;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

/**
 * Imports Sanger trace files into a single sequence list, either as single reads or as paired reads.
 */
@Streaming
@NonExclusive(maxThreads = 1, minThreads = 1)
public class SangerNgsImportAlgo extends NgsImportAlgo {

    /**
     * Used only to log how long each single-end file import took.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SangerNgsImportAlgo");

    public static long serialVersionUID = 8658021448449853766L;

    /**
     * Recreated at the start of every calculate call and used to derive the output group name from
     * the first input file.
     */
    private NgsGroupNameProvider groupNameProvider;

    /**
     * The one output channel this algorithm registers in its constructor; both import paths post
     * the finished list to it.
     */
    public final static ChannelDescription<NucleotideSequenceList> importedReadsChannel = new ChannelDescription<NucleotideSequenceList>(
            "Imported reads", "Imported Sanger reads",
            NucleotideSequenceList.class, "output_sequence_list");

    public SangerNgsImportAlgo(ApplicationContext context) {
        super(context);
        addOutputChannel(importedReadsChannel.createDefaultOutputChannel());
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        groupNameProvider = new NgsGroupNameProvider();
        SangerNgsImportParams params = new SangerNgsImportParams(getParameters());
        // All outputs of this run are posted through this wrapper, which carries the chosen
        // metadata association row.
        MetadataOutputHandler handler = new MetadataOutputHandler(outputHandler, params.metadataAssociationRow.get());
        List<File> files = getInputFiles();
        // Validation runs before any file is opened, so a wrong file type or file count fails the
        // run before anything is imported.
        validateFiles(files, params.pairedEndReads.get());
        TraceImporter traceImporter = new TraceImporter();

        try {
            // The paired setting selects the path: paired import uses the full parameter set,
            // while single import needs only the two discard flags.
            if (params.pairedEndReads.get()) {
                importPairedFiles(files, traceImporter, handler, params);
            } else {
                importFiles(files, traceImporter, handler, params.discardSequenceNames.get(), params.discardQualityScores.get());
            }
        } catch (AlgoException e) {
            // wrapException returns the same instance, so the AlgoException is rethrown unchanged.
            throw wrapException(e);
        }
    }

    @Override
    protected NgsImportParamsInterpreter getNgsInterpreter() {
        // The interpreter is built over the current parameters on every call rather than kept
        // between calls.
        return new SangerNgsImportParams(getParameters());
    }

    @Override
    protected String getInterpretterClassKey() {
        return "SangerNgsImportParams";
    }

    @Override
    public String getName() {
        return "Sanger High-Throughput Sequencing Import";
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
        return new SangerNgsImportParams(algoParameters);
    }

    private void importFiles(List<File> files,
                             TraceImporter traceImporter,
                             OutputHandler outputHandler,
                             boolean discardSequenceNames,
                             boolean discardQualities) throws AlgoException, InterruptedException {
        Activity progress = getActivity();
        // files is not empty here because validateFiles rejects an empty list; the first file's
        // name is used both for the list name and for the output group.
        String defaultObjectName = NgsImportHelper.getObjectName(files.get(0));
        // Create a sequence consumer
        SequenceListSequenceConsumer output =
                FactoryManager.getInstance().getSequenceListFactory().createSequenceConsumer(createReadGroup(defaultObjectName));
        output.setAlphabet(AlphabetTools.getDnaAlphabet());

        // progress step for one file
        double progressStep = 1d / (double) files.size();
        int successCount = 0;
        int failureCount = 0;
        for (File f : files) {
            // Each file gets an equal slice of the overall progress, e.g. four files give 0.25
            // each.
            Activity localProgress = progress.getChildActivity(progressStep);
            localProgress.setCurrentActivity("Importing and processing sequence data...");

            // import the file
            try {
                // Each file is read through a 1 MiB buffer (1 << 20 bytes).
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(f), 1 << 20);
                try {
                    localProgress.setCurrentActivity("Importing " + f.getName());
                    long time = System.currentTimeMillis();
                    // The read name is the file name up to its last dot, e.g. "read01.ab1" gives
                    // "read01", so the file name must contain a dot.
                    traceImporter.consumeTrace(in,
                            f,
                            f.getName().substring(0, f.getName().lastIndexOf(".")),
                            output,
                            discardSequenceNames,
                            discardQualities);
                    long runningTime = System.currentTimeMillis() - time;
                    logger.info("Total import time (ms): " + runningTime);
                } finally {
                    // The stream is closed whether or not the import succeeded; an IOException
                    // from close reaches the outer handler and counts the file as failed.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        throw wrapException(e);
                    }
                }
                // checkStop may throw InterruptedException, which is not caught here and ends the
                // whole import, while an IOException only marks this one file as failed.
                localProgress.checkStop();
                successCount++;
            } catch (IOException e) {
                // An unreadable or malformed file is reported and counted, and the loop goes on to
                // the next file.
                handleIOAndParseExceptions(e, f.getName(), outputHandler, localProgress);
                failureCount++;
            }
        }

        // Save list
        SequenceList sequenceList = output.getSequenceList();
        String objectName = defaultObjectName + " list";
        sequenceList.setName(objectName);
        // The name and the history entry are set inside the no-undo block, before the list is
        // posted.
        sequenceList.startNoUndoBlock();
        HistoryEntry history = new HistoryEntry("Imported using Sanger importer", getApplicationContext());
        history.addParameterEntry("Discard sequence names", discardSequenceNames ? "Yes" : "No");
        history.addParameterEntry("Discard quality scores", discardQualities ? "Yes" : "No");
        // Every input file is listed as a source, including files that failed to import.
        for (File file : files) {
            history.addParameterEntry("Original resource", file.getPath());
        }
        sequenceList.addHistory(history);
        sequenceList.endNoUndoBlock();
        progress.setCurrentActivity("Saving sequence list");
        outputHandler.postOutputObjects(
                CreateList.of(sequenceList),
                this,
                new OutputInfo(groupNameProvider.getGroupName(files.get(0), objectName)));
        // The same list is posted both as an output object and to the imported-reads channel.
        postToChannel(importedReadsChannel, (NucleotideSequenceList) sequenceList);
        outputHandler.postStatus("Imported " + sequenceList.size() + " sequences.", this);
        // The summary counts files, matching one success or failure increment per file in the loop
        // above.
        ImportersUtils.reportSummary(this, outputHandler, successCount, failureCount, 0, "file", progress);
    }

    private void importPairedFiles(List<File> files,
                                   TraceImporter traceImporter,
                                   OutputHandler handler,
                                   SangerNgsImportParams params) throws AlgoException, InterruptedException {
        Activity activity = getActivity();
        // validateFiles has already required a non-zero even number of files before they are
        // grouped into pairs here.
        List<Pair<File, File>> filePairs = NgsImportHelper.getTupleList(files);
        boolean discardSequenceNames = params.discardSequenceNames.get();
        boolean discardQualityScores = params.discardQualityScores.get();
        PairedSequenceListTools.ReadOrientation orientation = params.readOrientation.get();
        int min = params.minDistance.get();
        int max = params.maxDistance.get();
        String defaultObjectName = NgsImportHelper.getObjectName(files.get(0));

        // Create a sequence consumer
        SequenceListBuilder consumer = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        // One builder collects the reads of every pair, and its read group carries the orientation
        // and the minimum and maximum distance.
        consumer.setReadGroup(
                createPairedReadGroup(defaultObjectName, orientation, min, max));

        // Progress step for one file
        double progressStep = 1d / (double) files.size();
        int successCount = 0;
        int failureCount = 0;
        for (Pair<File, File> filePair : filePairs) {
            Activity localActivity = activity.getChildActivity(progressStep);
            localActivity.setCurrentActivity("Importing and processing sequence data...");
            File file1 = filePair.left();
            File file2 = filePair.right();
            try {
                String file1Name;
                String file2Name;
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file1), 1 << 20);
                BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(file2), 1 << 20);
                try {
                    // Discarding names gives both reads the fixed name "No name"; otherwise each
                    // read is named after its file without the extension, which again needs a dot
                    // in the name.
                    if (discardSequenceNames) {
                        file1Name = "No name";
                        file2Name = "No name";
                    } else {
                        file1Name = file1.getName();
                        file1Name = file1Name.substring(0, file1Name.lastIndexOf("."));
                        file2Name = file2.getName();
                        file2Name = file2Name.substring(0, file2Name.lastIndexOf("."));
                    }

                    localActivity.setCurrentActivity(file1.getName());
                    // A stop request is honoured before each pair is read.
                    localActivity.checkStop();
                    traceImporter.addTracePair(
                            in,
                            file1,
                            file1Name,
                            consumer,
                            in2,
                            file2,
                            file2Name,
                            discardQualityScores);
                } finally {
                    try {
                        in.close();
                        if (in2 != null) {
                            in2.close();
                        }
                    } catch (IOException e) {
                        throw wrapException(e);
                    }
                }
                successCount++;
            } catch (IOException e) {
                // Both file names go into the message so that the failing pair can be identified.
                handleIOAndParseExceptions(e, file1.getName() + " and " + file2.getName(), handler, localActivity);
                failureCount += 2;
            }
        }

        // Save
        SequenceList list = consumer.finish();
        // The list is built from every read added across all pairs, then named and marked as
        // paired inside the no-undo block.
        list.startNoUndoBlock();
        String suggestedName = defaultObjectName + " (paired)";
        list.setName(suggestedName);

        // Marks the list as paired, with the same orientation and distance range that were given
        // to the read group.
        PairedSequenceListTools.setPairedSequenceList(
                list,
                orientation,
                min,
                max);

        HistoryEntry history = new HistoryEntry("Imported using Sanger importer", getApplicationContext());
        // The history records the pairing, both discard flags, both paths of every pair and the
        // pairing settings.
        history.addParameterEntry("Paired reads");
        history.addParameterEntry("Discard sequence names", discardSequenceNames ? "Yes" : "No");
        history.addParameterEntry("Discard quality scores", discardQualityScores ? "Yes" : "No");
        for (Pair<File, File> filePair : filePairs) {
            history.addParameterEntry("Original resource", filePair.left().getPath());
            history.addParameterEntry("Original resource", filePair.right().getPath());
        }
        history.addParameterEntry("Paired orientation", orientation.toString());
        history.addParameterEntry("Minimum distance", min + "");
        history.addParameterEntry("Maximum distance", max + "");
        list.addHistory(history);
        list.endNoUndoBlock();
        setCurrentActivity("saving sequence list");
        OutputInfo outputInfo = new OutputInfo(groupNameProvider.getGroupName(files.get(0), suggestedName));
        handler.postOutputObjects(CreateList.of(list), this, outputInfo);
        // The channel post reuses the same OutputInfo, so it carries the same group name as the
        // posted output object.
        OutputChannels.postAll(getOutputChannel(importedReadsChannel), CreateList.of((NucleotideSequenceList) list), outputInfo);
        handler.postStatus("imported " + list.size() + " sequences.", this);
        ImportersUtils.reportSummary(this,
                handler,
                successCount,
                failureCount,
                0,
                "file pair",
                progressMeasurer);
    }

    public static void validateFiles(List<File> files,
                                     boolean validatePaired) throws AlgoException {
        // Every file must pass the Sanger file filter, and the first rejected file stops
        // validation with a message naming the accepted file type.
        FileFilter filter = FileFilters.createSangerFileFilter();
        for (File file : files) {
            try {
                if (!filter.accept(file)) {
                    throw new AlgoException("Only " + filter.getDescription() + " files are accepted");
                }
            } catch (AlgoException e) {
                throw wrapException(e);
            }
        }
        try {
            // Paired import needs a non-zero even count, so three files are rejected; single
            // import only needs at least one file.
            if (validatePaired) {
                checkEvenFileCount(files);
            } else {
                checkNotEmpty(files);
            }
        } catch (AlgoException e) {
            throw wrapException(e);
        }
    }

    private static void checkNotEmpty(List<File> files) throws AlgoException {
        try {
            // A null list is treated the same as an empty one.
            if ((files == null) || (files.size() == 0)) {
                throw new AlgoException("Please select at least one file.");
            }
        } catch (AlgoException e) {
            throw wrapException(e);
        }
    }

    private static void checkEvenFileCount(List<File> files) throws AlgoException {
        try {
            // Zero files also fail here, so for paired import this check alone covers the empty
            // case.
            if ((files == null) || (files.size() == 0) || ((files.size() % 2) == 1)) {
                throw new AlgoException("Please select an even number of files.");
            }
        } catch (AlgoException e) {
            throw wrapException(e);
        }
    }

    private ReadGroup createReadGroup(String defaultName) {
        // Single reads are tagged with the capillary platform and with the name derived from the
        // first file.
        return super.aReadGroup(ReadGroupPlatform.CAPILLARY, defaultName);
    }

    private ReadGroup createPairedReadGroup(String defaultName,
                                            PairedSequenceListTools.ReadOrientation orientation,
                                            int min,
                                            int max) {
        // Paired reads use the same capillary platform, and their read group also stores the
        // orientation and the distance range.
        return super.aReadGroup(ReadGroupPlatform.CAPILLARY, defaultName, orientation, min, max);
    }

    @Override
    public String getClassKey() {
        // This key identifies the algorithm itself and differs from the key returned for its
        // parameter interpreter.
        return "ngs_import_sanger";
    }

    @Override
    public double getVersion() {
        return 1.5;
    }

    public int getPriority() {
        return 60;
    }

    // Returns the given exception unchanged so that it can be rethrown
    private static <T extends Exception> T wrapException(T e) {
        return e;
    }
}
