/*
 * Imports one or more FASTA read files into nucleotide sequence lists, making either one list per
 * file or one list per forward/reverse file pair. calculate reads the parameters, checks the files
 * with validateInputFiles, and hands off to importSingleFiles or importPairedFiles depending on
 * the paired-end setting. Both import loops follow the same steps. Each builds a read group,
 * streams the input through the shared FastaSequenceReader into a fresh SequenceListBuilder, names
 * the result and adds history. It then posts the result both to the output handler and to the
 * imported-reads channel. A file or pair that fails with an I/O or parse error is reported and
 * counted, and the loop moves on.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FastaNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * @usecase NGS import
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class FastaNgsImportAlgo extends NgsImportAlgo {


    public static long serialVersionUID = 8680258307139627896L;

    /**
     * Declares the channel through which each imported list is also streamed. The constructor
     * registers its default output channel, and both import loops open it, post to it and close
     * it.
     */
    public static final ChannelDescription<NucleotideSequenceList> importedReadsChannel = new ChannelDescription<>(
            "Imported reads", "Imported Fasta reads", NucleotideSequenceList.class, "output_sequence_source");

    /**
     * One second in milliseconds (1000) is the firing interval of the Swing timers that refresh
     * the activity text while a file is read. toIntExact turns the long into the int that Timer
     * takes.
     */
    private static final int timerDelayMillis = Math.toIntExact(TimeUnit.SECONDS.toMillis(1));

    /**
     * Assigns output group names from a file and an object name. calculate replaces it with a
     * fresh provider at the start of each run, so grouping state does not carry from one run into
     * the next.
     */
    private NgsGroupNameProvider groupNameProvider;

    public FastaNgsImportAlgo(ApplicationContext context) {
        super(context);
        // Registering the channel here means it already exists when the import loops look it up
        // with getOutputChannel.
        addOutputChannel(importedReadsChannel.createDefaultOutputChannel());
    }

    /**
     * Runs the algorithm.
     *
     * @param outputDestination the data destination to add resulting DataObject to
     * @param callableExecutor  executor service used by algorithm to parallellize
     * @throws AlgoException Itnernal algorithm exception that will be show as simplified error wnen trown.
     */
    @Override
    public void calculate(OutputHandler outputDestination, CallableExecutor callableExecutor)
            throws AlgoException, InterruptedException {
        groupNameProvider = new NgsGroupNameProvider();
        FastaNgsImportParams params = new FastaNgsImportParams(super.getParameters());

        // All status messages and outputs in the import loops go through this wrapper rather than
        // through outputDestination directly, with the metadata association row parameter passed
        // along.
        MetadataOutputHandler handler = new MetadataOutputHandler(outputDestination, params.metadataAssociationRow.get());
        List<File> organizedFiles = super.getInputFiles();
        // Passing true also runs the NgsImportHelper assignment check. An invalid selection
        // therefore stops the run before any file is opened or the channel starts posting.
        validateInputFiles(organizedFiles, params.pairedEndReads.get(), true);
        // One reader instance is reused for every file or pair of the run.
        FastaSequenceReader reader = new FastaSequenceReader();
        if (params.pairedEndReads.get()) {
            importPairedFiles(organizedFiles, reader, handler, params);
        } else {
            importSingleFiles(organizedFiles, reader, handler, params);
        }
    }

    @Override
    protected NgsImportParamsInterpreter getNgsInterpreter() {
        return new FastaNgsImportParams(getParameters());
    }

    @Override
    protected String getInterpretterClassKey() {
        return "FastaNgsImportParams";
    }

    @Override
    public String getName() {
        return "Fasta High-Throughput Sequencing Import";
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters suppliedParameters) {
        return new FastaNgsImportParams(suppliedParameters);
    }

    public boolean showDiscardQualityScores() {
        return false;
    }


    private void importSingleFiles(List<File> singleFiles, FastaSequenceReader reader,
                                   OutputHandler handler, FastaNgsImportParams params)
            throws AlgoException, InterruptedException {
        Activity currentActivity = super.getActivity();


        boolean discardSequenceNames = params.discardSequenceNames.get();
        // Splits 90% of the progress among the files; for example, 4 files give each child
        // activity 0.225. validateInputFiles has already rejected an empty list, so the size is
        // not zero here.
        final double workDelta = 0.9 / singleFiles.size();
        int readCount = 0;
        int failCount = 0;
        OutputChannel channel = getOutputChannel(importedReadsChannel);
        // The channel stays open for the whole loop and is closed once after it. Files that fail
        // are simply never posted to it.
        channel.startPosting();
        for (File file : singleFiles) {
            currentActivity.setCurrentActivity("Importing and processing sequence data...");
            final File finalFile = file;
            Activity subActivity = currentActivity.getChildActivity(workDelta);
            String objectName = NgsImportHelper.getObjectName(file);
            SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            // Each file gets its own builder and a read group named after the file's object name.
            builder.setReadGroup(createReadGroup(objectName));
            SequenceList result;
            // The uncompressed size lets the reader measure progress against the bytes it actually
            // reads, including when the input is compressed.
            long length = FileUtil.getUncompressedLength(file);
            // Opens the file with a 1 MiB (1024 * 1024 byte) buffer. Try-with-resources closes it
            // even when reading or the alphabet check throws.
            try (BufferedReader r = FileUtil.getBufferedReader(file, 1024 * 1024)) {
                // While readSingleEnd runs, the timer resets the activity text to the file name
                // once a second. Stopping it in finally keeps it from firing on after an
                // exception.
                Timer timer = new Timer(timerDelayMillis, event -> setCurrentActivity((finalFile.getName())));
                try {
                    timer.start();
                    reader.readSingleEnd(r, builder, subActivity, length, discardSequenceNames);
                } finally {
                    timer.stop();
                }
                result = builder.finish();
                // The check sits inside the try, so a non-nucleotide result is raised as a
                // ParseException and handled like any other unreadable file. It also keeps the
                // NucleotideSequenceList cast used for the channel post valid.
                if (!(result instanceof NucleotideSequenceList)) {
                    throw new ParseException("Only nucleotide sequences can be imported. " + file.getName() + " had " + result.getAlphabet(), 0);
                }
            } catch (IOException | ParseException e) {
                // A failed file is reported, counted in failCount and skipped, and the remaining
                // files are still imported.
                handleIOAndParseExceptions(e, file.getName(), handler, subActivity);
                failCount++;
                continue;
            }
            // Groups the name and history changes in one no-undo block, closed before the list is
            // posted.
            result.startNoUndoBlock();
            result.setName(objectName);
            result.addHistory(createHistoryEntry(file));
            result.endNoUndoBlock();
            currentActivity.setCurrentActivity("saving sequence list");
            handler.postStatus(file.getName() + " imported " + result.size() + " sequences.", this);
            OutputInfo outputInfo = new OutputInfo(groupNameProvider.getGroupName(file, objectName));
            OutputPostingInfo postingInfo = OutputPostingInfo
                    .begin()
                    .outputInfo(outputInfo)
                    .finish();
            // The same list goes to the handler and to the channel with the same OutputInfo, so
            // both destinations see one group name for it.
            handler.postOutputObjects(CreateList.of(result), this, postingInfo);
            channel.postOutputObjects(CreateList.of((NucleotideSequenceList)result), outputInfo);
            // Checks for a stop request once per file, after that file's output has been posted.
            currentActivity.checkStop();
            readCount++;
        }
        channel.endPosting();

        // Reports readCount imported files and failCount failed files with the unit "file".
        ImportersUtils.reportSummary(this, handler, readCount, failCount, 0, "file", currentActivity);
    }


    private void importPairedFiles(List<File> pairedFiles, FastaSequenceReader reader,
                                   OutputHandler handler, FastaNgsImportParams params)
            throws AlgoException, InterruptedException {
        PairedSequenceListTools.ReadOrientation readOrientation = params.readOrientation.get();
        int minDistance = params.minDistance.get();
        int maxDistance = params.maxDistance.get();
        boolean discardSequenceNames = params.discardSequenceNames.get();
        Activity currentActivity = getActivity();
        // Groups the selected files into forward/reverse pairs. Each pair becomes one sequence
        // list named after its forward file.
        List<Pair<File, File>> tuple = NgsImportHelper.getTupleList(pairedFiles);
        // Progress is shared per pair rather than per file; for example, 3 pairs give each child
        // activity 0.3.
        final double workDelta = 0.9 / tuple.size();
        int readCount = 0;
        int failCount = 0;

        OutputChannel channel = getOutputChannel(importedReadsChannel);
        channel.startPosting();
        for (Pair<File, File> files : tuple) {
            currentActivity.setCurrentActivity("Importing and processing sequence data...");
            File forwardFile = files.left();
            File reverseFile = files.right();
            Activity subActivity = currentActivity.getChildActivity(workDelta);
            String objectName = NgsImportHelper.getObjectName(forwardFile);
            SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            // The read group carries the orientation and the distance range, and the same values
            // are applied to the finished list below.
            builder.setReadGroup(createPairedReadGroup(objectName, readOrientation, minDistance, maxDistance));
            // Progress covers both files, so the total is the sum of their two uncompressed sizes.
            long totalFileSize = FileUtil.getUncompressedLength(forwardFile) + FileUtil.getUncompressedLength(reverseFile);
            // Both readers are opened with 1 MiB buffers and closed together when the try ends,
            // whether it ends normally or by an exception.
            try (BufferedReader forwardReader = FileUtil.getBufferedReader(forwardFile, 1024 * 1024);
                 BufferedReader reverseReader = FileUtil.getBufferedReader(reverseFile, 1024 * 1024)) {
                Timer timer = new Timer(timerDelayMillis, event -> setCurrentActivity((forwardFile.getName())));
                try {
                    timer.start();
                    reader.readPaired(forwardReader, reverseReader, builder, subActivity, totalFileSize, discardSequenceNames);
                } finally {
                    timer.stop();
                }
            } catch (IOException | ParseException e) {
                handleIOAndParseExceptions(e, forwardFile.getName() + " and " + reverseFile.getName(), handler, subActivity);
                // A failing pair adds two to failCount, one per file, while readCount counts whole
                // pairs.
                failCount+=2;
                continue;
            }
            // finish runs after both readers have been closed.
            SequenceList result = builder.finish();
            result.startNoUndoBlock();
            result.setName(objectName);
            // Marks the list as paired, using the same orientation and distance range that went
            // into its read group.
            PairedSequenceListTools.setPairedSequenceList(result, readOrientation, minDistance, maxDistance);
            // History records both files of the pair, with null passed as the second argument.
            result.addHistory(createHistoryEntryPaired(Pair.of(forwardFile, reverseFile), null));
            result.endNoUndoBlock();
            currentActivity.setCurrentActivity("saving sequence list");
            handler.postStatus(forwardFile.getName() + " and " + reverseFile.getName() + " imported " + result.size() + " sequences.", this);
            OutputInfo outputInfo = new OutputInfo(groupNameProvider.getGroupName(forwardFile, objectName));
            OutputPostingInfo postingInfo = OutputPostingInfo
                    .begin()
                    .outputInfo(outputInfo)
                    .finish();
            handler.postOutputObjects(CreateList.of(result), this, postingInfo);
            channel.postOutputObjects(CreateList.of((NucleotideSequenceList)result), outputInfo);

            readCount++;
        }
        channel.endPosting();

        ImportersUtils.reportSummary(this, handler, readCount, failCount, 0, "file pair", currentActivity);
    }

    /**
     * Throws AlgoException with a user-facing message on the first rule that fails. The list must
     * be non-empty, and every file must pass the FASTA file filter. Paired input must then pass
     * checkPairing with 2, and when checkHelicos is true the files must also pass the
     * NgsImportHelper assignment check. errorMessage is reassigned before each check so the thrown
     * text matches the check that failed. Unpaired input with checkHelicos false always passes the
     * final step.
     */
    public static void validateInputFiles(List<File> organizedFiles, boolean paired, boolean checkHelicos) throws AlgoException {
        if (organizedFiles == null || organizedFiles.isEmpty()) {
            throw new AlgoException("Please select at least one file.");
        }
        FileFilter filter = FileFilters.createFastaFileFilter();
        for (File file : organizedFiles) {
            if (!filter.accept(file)) {
                throw new AlgoException("The import file '" + file.getName() + "' is not accepted. " +
                        "Only '" + filter.getDescription() + "' files are accepted");
            }
        }
        String errorMessage;
        boolean result;
        if (paired) {
            errorMessage = "You have to choose at least 2 files \n(one forward read fasta file and a reverse read fasta file)";
            // The assignment check runs only after pairing succeeds, so a pairing failure reports
            // the "at least 2 files" message.
            result = NgsImportHelper.checkPairing(organizedFiles, 2);
            if (result && checkHelicos) {
                errorMessage = "The selected files are not valid fasta files.";
                result = NgsImportHelper.checkHelicosAssignments(organizedFiles);
            }
        } else {
            if (checkHelicos) {
                errorMessage = "The selected files are not valid fasta files.";
                result = NgsImportHelper.checkHelicosAssignments(organizedFiles);
            } else {
                result = true;
                errorMessage = null;
            }
        }
        if (!result) {
            throw new AlgoException(errorMessage);
        }
    }


    private ReadGroup createReadGroup(String name) {
        // Passes null as the first argument and calls the superclass implementation directly.
        return super.aReadGroup(null, name);
    }

    private ReadGroup createPairedReadGroup(String name, PairedSequenceListTools.ReadOrientation readOrientation,
                                            int minDistance, int maxDistance) {
        return super.aReadGroup(null, name, readOrientation, minDistance, maxDistance);
    }

    public String getClassKey() {
        return "ngs_import_fasta";
    }

    @Override
    public double getVersion() {
        return 1.5;
    }

    public int getPriority() {
        return 30;
    }

}
