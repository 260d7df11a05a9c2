/*
 * Imports Ion Torrent reads from a batch of files into nucleotide sequence lists. calculate tests
 * only the first file's format and sends the whole batch down one of three paths: SAM/BAM, SFF
 * flowgram, or, failing both, FASTQ. Each path walks the files in order, gives each file a child
 * progress activity, tags its lists with an IONTORRENT read group and a history entry, and posts
 * every list both to the metadata-wrapping handler and to the single-reads channel. A file that
 * fails to read or parse is reported and counted, and the rest of the batch still runs; a
 * success/failure summary is reported at the end.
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
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IonTorrentNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImport;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImportSettings;
import com.zalvevio.genomics.base.algo.ngsimport.iontorrent.ImportIonTorrent;
import com.zalvevio.genomics.base.io.ngsexport.sam.SamBamImporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Algorithm to import short sequence reads created by the IonTorrent technique.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class IonTorrentImportAlgo extends NgsImportAlgo {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "IonTorrentNgsImportAlgo");
    public static long hashSeed = 8661399196106766744L;
    /**
     * The single output channel that all three import paths post their lists to; the constructor
     * registers its default channel, and each path looks it up with getOutputChannel.
     */
    public static final ChannelDescription<NucleotideSequenceList> singleReadsChannel = new ChannelDescription<NucleotideSequenceList>("Single reads", "Imported single reads", NucleotideSequenceList.class, "single_reads_sequence_source");
    /**
     * Recreated at the start of each calculate call, so group names are derived afresh per run;
     * all three paths ask it for the group name of each file or sample.
     */
    private NgsGroupNameProvider groupNameProvider;

    /**
     * The output channel is added here, so getOutputChannel(singleReadsChannel) in the import
     * paths finds it.
     */
    public IonTorrentImportAlgo(ApplicationContext context) {
        super(context);
        addOutputChannel(singleReadsChannel.createDefaultOutputChannel());
    }

    /**
     * Wraps the caller's handler so posted outputs carry the metadata row chosen in the
     * parameters. The precondition check runs before inputFiles.get(0) is read. SAM/BAM is tested
     * before SFF, and any file matching neither filter is treated as FASTQ, so a mixed batch goes
     * down the path that suits its first file.
     */
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        groupNameProvider = new NgsGroupNameProvider();
        IonTorrentNgsImportParams importParams = new IonTorrentNgsImportParams(getParameters());
        final OutputHandler handler = new MetadataOutputHandler(outputHandler, (MetadataRowReference) importParams.metadataAssociationRow.get());
        List<File> inputFiles = getInputFiles();
        ImportIonTorrent.inputFilesPreConditionCheck(inputFiles, true);
        boolean isFlowgram = FileFilters.createIonTorrentSffFilter().accept(inputFiles.get(0));
        boolean isSamBam = FileFilters.createSamBamFileFilter().accept(inputFiles.get(0));
        if (isSamBam) {
            loadSamBam(inputFiles, handler, importParams);
        } else if (isFlowgram) {
            importFlowgram(inputFiles, handler, importParams);
        } else {
            importFastq(inputFiles, handler, importParams);
        }
    }

    /**
     * Loads each SAM/BAM file into one or more sequence lists and posts each list as soon as it is
     * ready. Only ParseException is caught per file; other exceptions leave the loop, and the
     * finally block still disposes the lists not yet posted.
     */
    private void loadSamBam(List<File> inputFiles, OutputHandler handler, IonTorrentNgsImportParams importParams) throws AlgoException, InterruptedException {
        Activity parent = getActivity();
        Activity currentFileActivityContainer;
        // Splits 80% of the parent progress evenly across the files, e.g. 4 files give each child
        // activity 0.2.
        double one_file_load_percent = (1.0 - 0.2) / inputFiles.size();
        int failed = 0;
        int succeeded = 0;
        // Posting is opened once for the whole batch and closed after the loop, so every list from
        // every file goes into one posting session.
        OutputChannel channel = getOutputChannel(singleReadsChannel);
        channel.startPosting();
        for (File file : inputFiles) {
            String name = NgsImportHelper.getObjectName(file);
            parent.setCurrentActivity("Importing and processing sequence data...");
            currentFileActivityContainer = parent.getChildActivity(one_file_load_percent);
            // Lists are deregistered once posted; whatever remains is disposed here
            TemporaryObjectManager toManager = new TemporaryObjectManager();
            try {
                List<? extends NucleotideSequenceList> lists = SamBamImporter.importSamBamAsSequenceList(file, importParams.discardQualityScores.get(), importParams.discardSequenceNames.get(), currentFileActivityContainer);
                // Registered right after import so that a failure or stop before posting still
                // leaves the lists disposed in the finally block.
                toManager.registerClcObjects(lists);
                parent.checkStop();
                HistoryEntry historyEntry = createHistoryEntry(file);
                for (SequenceList list : lists) {
                    // A list without a read group gets a fresh IONTORRENT one with a null second
                    // argument; an empty sample then falls back to the object name plus " [no
                    // readgroup]", e.g. "run1 [no readgroup]".
                    ReadGroup rg = list.getReadGroup() == null ? aReadGroup(ReadGroupPlatform.IONTORRENT, null) : list.getReadGroup();
                    String sampleName = Null.isEmpty(rg.getSample()) ? name + " [no readgroup]" : rg.getSample();
                    final String groupName = groupNameProvider.getGroupName(file, sampleName);
                    list.startNoUndoBlock();
                    // Replaces the read group with a copy placed on the IONTORRENT platform,
                    // inside a no-undo block together with the history entry.
                    list.setReadGroup(ReadGroupTools.copyOfReadGroupOnPlatform(rg, ReadGroupPlatform.IONTORRENT));
                    list.addHistory(historyEntry);
                    list.endNoUndoBlock();
                    parent.setCurrentActivity("saving sequence list");
                    OutputInfo output = new OutputInfo(groupName);
                    OutputPostingInfo finish = OutputPostingInfo.begin().outputInfo(output).finish();
                    handler.postOutputObjects(Collections.<SequenceList>singletonList(list), this, finish);
                    channel.postOutputObject((NucleotideSequenceList) list);
                    // Deregistering after posting keeps disposeAll from disposing a list that has
                    // already been handed to the handler and the channel.
                    toManager.deregisterClcObject(list);
                }
                // Counts files, not lists: a file with several lists adds one here.
                succeeded++;
            } catch (ParseException e) {
                handleIOAndParseExceptions(e, file.getName(), handler, currentFileActivityContainer);
                failed++;
            } finally {
                toManager.disposeAll();
            }
        }
        channel.endPosting();
        parent.checkStop();
        ImportersUtils.reportSummary(this, handler, succeeded, failed, 0, "file", parent);
    }

    /**
     * Returns null and cleans up the builder when no sequence was added, so callers must check for
     * null before posting; otherwise finishes the list and sets its name and history inside one
     * no-undo block.
     */
    private static SequenceList finishSequenceList(SequenceListBuilder seqListBuilder, HistoryEntry historyEntry, String name, IonTorrentNgsImportParams importParams) {
        if (seqListBuilder.getSequenceCount() == 0) {
            seqListBuilder.cleanup();
            return null;
        }
        SequenceList sequenceList = seqListBuilder.finish();
        sequenceList.startNoUndoBlock();
        sequenceList.setName(name);
        sequenceList.addHistory(historyEntry);
        sequenceList.endNoUndoBlock();
        return sequenceList;
    }

    @Override
    protected NgsImportParamsInterpreter getNgsInterpreter() {
        return new IonTorrentNgsImportParams(getParameters());
    }

    @Override
    protected String getInterpretterClassKey() {
        return IonTorrentNgsImportParams.class.getSimpleName();
    }

    @Override
    public String getName() {
        return "Ion Torrent High-Throughput Sequencing Import";
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return  new IonTorrentNgsImportParams(params);
    }

    /**
     * Parses each FASTQ file record by record into a builder and posts one list per file that
     * yields at least one sequence.
     */
    private void importFastq(List<File> inputFiles, OutputHandler handler, IonTorrentNgsImportParams importParams) throws AlgoException, InterruptedException {
        Activity parent = getActivity();
        boolean discardSequenceNames = importParams.discardSequenceNames.get();
        boolean discardQualityScores = importParams.discardQualityScores.get();
        // Quality scores are always read on the Sanger scale; the parameters offer no choice of
        // scale here.
        IlluminaNgsImportParams.QualityScoreType qualityScoreType = IlluminaNgsImportParams.QualityScoreType.SANGER;
        // Gives each file 80% of the parent progress divided by the file count, as in the SAM/BAM
        // path.
        double one_file_load_percent = (1.0 - 0.2) / inputFiles.size();
        int failed = 0;
        int succeeded = 0;
        OutputChannel channel = getOutputChannel(singleReadsChannel);
        channel.startPosting();
        for (File file : inputFiles) {
            parent.setCurrentActivity("Importing and processing sequence data...");
            Activity currentFileActivityContainer = parent.getChildActivity(one_file_load_percent);
            String name = NgsImportHelper.getObjectName(file);
            String importName = name;
            final SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            // The read group is named after the file's object name, not after the group name
            // computed later.
            ReadGroup readGroup = createReadGroup(importName, importParams);
            seqListBuilder.setReadGroup(readGroup.createObject());

            BasicSequence seq;
            int num = 0;
            final boolean useCompressedForProgress = FileUtil.useCompressedFileForProgress(file);
            // For files where FileUtil says to track the compressed file, progress is the reader's
            // position against the file size; otherwise it is the count FastQImport accumulates in
            // carrier against the uncompressed length.
            final long maxProgress = useCompressedForProgress ? file.length() : FileUtil.getUncompressedLength(file);
            SingleLong carrier = new SingleLong(0);
            final FastQImportSettings settings = FastQImportSettings.begin()
                    .discardNames(discardSequenceNames)
                    .discardQuals(discardQualityScores)
                    .qualScoreType(qualityScoreType)
                    .finish();
            try (ThreadedLookAheadFileReader reader = ThreadedLookAheadFileReader.getInstance(file);) {
                // Loops while the reader has a line ahead. num counts every call to
                // getSingleSequence, including calls that return null and add nothing to the
                // builder.
                while (reader.getLookAheadLine() != null) {
                    seq = FastQImport.getSingleSequence(reader, file.getName(), carrier, settings);
                    if (seq != null) {
                        seqListBuilder.addSequence(seq);
                    }
                    num++;
                    // report progress every 1024 reads
                    if ((num & 1023) == 0) {
                        long progress = useCompressedForProgress ? reader.getPosition() : carrier.n;
                        currentFileActivityContainer.setProgress(progress, maxProgress);
                        currentFileActivityContainer.checkStop();
                    }
                }
                final String message = file.getName() + " imported " + num + " sequences.";
                handler.postStatus(message, this);
            } catch (IOException | ParseException e) {
                handleIOAndParseExceptions(e, file.getName(), handler, currentFileActivityContainer);
                failed++;
                // A failed file skips the success count and the posting below and moves straight
                // to the next file.
                continue;
            }
            succeeded++;
            parent.checkStop();
            HistoryEntry historyEntry = createHistoryEntry(file);
            final List<SequenceList> finishedLists = CreateList.of();
            // Each list gets its own clone of the history entry; the name is the object name plus
            // " (single)".
            SequenceList singlesSequenceList = finishSequenceList(seqListBuilder, historyEntry.clone(), name + " (single)", importParams);
            String groupName = groupNameProvider.getGroupName(file, importName);
            OutputInfo outputInfo = new OutputInfo(groupName);

            if (singlesSequenceList != null) {
                // The list goes to the channel before the handler; an empty file yields a null
                // list, so the handler receives an empty list for that file's group and the
                // channel receives nothing.
                channel.postOutputObjects(CreateList.of((NucleotideSequenceList) singlesSequenceList), outputInfo);
                finishedLists.add(singlesSequenceList);
            }
            parent.setCurrentActivity("saving sequence list");
            OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo(outputInfo).finish();
            handler.postOutputObjects(finishedLists, this, outputPostingInfo);
        }
        channel.endPosting();
        ImportersUtils.reportSummary(this, handler, succeeded, failed, 0, "file", parent);
    }

    /**
     * Reads each SFF flowgram file through a buffered stream into a builder, logs the elapsed
     * import time, and posts one list per file that yields sequences.
     */
    private void importFlowgram(List<File> inputFiles, OutputHandler handler, IonTorrentNgsImportParams importParams) throws AlgoException, InterruptedException {
        Activity parent = getActivity();
        boolean useClipInfo = importParams.useClippingInformation.get();
        boolean discardSequenceNames = importParams.discardSequenceNames.get();
        boolean discardQualityScores = importParams.discardQualityScores.get();
        // Gives each file 90% of the parent progress divided by the file count, e.g. 3 files get
        // 0.3 each.
        double one_file_load_percent = 0.9 / (double) inputFiles.size();
        // Counts are held in single-element arrays declared final; their one element is
        // incremented per file.
        final int failed[] = {0};
        final int succeeded[] = {0};

        final OutputChannel channel = getOutputChannel(IonTorrentImportAlgo.singleReadsChannel);
        channel.startPosting();

        for (File f : inputFiles) {
            final Activity currentActivity = parent.getChildActivity(one_file_load_percent);
            final String name = f.getName();
            String objectName = NgsImportHelper.getObjectName(f);
            // Unlike the FASTQ path, the provider's group name is used for the read group, the
            // list name and the output group alike.
            final String importName = groupNameProvider.getGroupName(f, objectName);
            ReadGroup seqListReadGroup = createReadGroup(importName, importParams);
            final SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            seqListBuilder.setReadGroup(seqListReadGroup);
            handler.postStatus("Importing : " + name, this);
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(f))) {
                Long before = System.currentTimeMillis();
                // Both the per-file activity and the parent are handed to the SFF reader, which
                // fills the builder directly.
                ImportIonTorrent.getSequencesSFF(inputStream, name, seqListBuilder, currentActivity, parent, useClipInfo, discardSequenceNames, discardQualityScores);
                logger.info("Total import time for " + name + " (ms): " + (System.currentTimeMillis() - before));
            } catch (IOException | ParseException e) {
                handleIOAndParseExceptions(e, f.getName(), handler, currentActivity);
                failed[0]++;
                continue;
            }

            HistoryEntry historyEntry = createHistoryEntry(f);
            // Records whether clipping was applied, so the list's history shows the setting used
            // for this import.
            historyEntry.addParameterEntry("Use clipping information", useClipInfo ? "Yes" : "No");
            final List<SequenceList> finishedLists = CreateList.of();
            int matched = 0;

            SequenceList singlesSequenceList = finishSequenceList(seqListBuilder, historyEntry.clone(), importName + " (single)", importParams);

            OutputInfo outputInfo = new OutputInfo(importName);
            if (singlesSequenceList != null) {
                finishedLists.add(singlesSequenceList);
                channel.postOutputObjects(CreateList.of((NucleotideSequenceList) singlesSequenceList), outputInfo);
                // The status message reports the size of the posted list, or 0 when nothing was
                // read.
                matched = singlesSequenceList.size();
            }

            parent.setCurrentActivity("saving sequence list");
            OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo(outputInfo).finish();
            handler.postOutputObjects(finishedLists, this, outputPostingInfo);
            handler.postStatus(name + " imported " + matched + " sequences.", this);
            succeeded[0]++;
            parent.checkStop();
        }
        channel.endPosting();
        ImportersUtils.reportSummary(this, handler, succeeded[0], failed[0], 0, "file", parent);
    }

    /**
     * Every read group created here is on the IONTORRENT platform, with importName passed as the
     * second argument to aReadGroup.
     */
    private ReadGroup createReadGroup(String importName, IonTorrentNgsImportParams importParams) {
        return aReadGroup(ReadGroupPlatform.IONTORRENT, importName);
    }

    @Override
    public String getClassKey() {
        return "ngs_import_iontorrent";
    }

    @Override
    public double getVersion() {
        return 1.7;
    }

    public int getPriority() {
        return 20;
    }
}
