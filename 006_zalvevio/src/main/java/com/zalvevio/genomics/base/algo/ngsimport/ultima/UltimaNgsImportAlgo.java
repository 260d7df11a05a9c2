/*
 * Imports Ultima sequencer reads from SAM-format files, read through htsjdk, into nucleotide
 * sequence lists. calculate first resolves reference sequences, both the selected ones and, when
 * enabled, downloaded ones. It then reads each file in turn, sending each record to a builder by
 * its kind and stamping the resulting lists with a history entry and the ULTIMA platform, and
 * posts every list on the Reads channel. Downloaded references are posted on a second channel only
 * when saveReferences is set, which alignParametersToChannelUse ties to that channel being in use.
 * A TemporaryObjectManager holds every intermediate object until it is posted, so anything left
 * unposted is disposed at the end.
 */
package com.zalvevio.genomics.base.algo.ngsimport.ultima;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.clc.base.workflow.control.importer.GivenChannelsImporterChannelStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImporterChannelStrategy;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.clc.util.ClcObjectUsageCounterResource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.ClcSamReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamSequenceListBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamTools;
import com.zalvevio.genomics.base.algo.ngsimport.SamImportDownloadRefsUtils;
import com.zalvevio.genomics.base.algo.ngsimport.sam.SamImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.sam.SamReaderUtils;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class UltimaNgsImportAlgo extends Algo implements NoInputAlgo, ImportAlgo, CloudDownloadAwareAlgo {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "UltimaImportAlgo");
    public static final String ID = "ngs_import_ultima";
    private static final double VERSION = 1.0;
    public static long algoVersionUID = 280696014935355L;

    /**
     * Filled through setCloudDownloads; supplies the path function used in history entries and by
     * getCloudOrLocalPath.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();

    private static final Class<NucleotideSequenceList> OUTPUT_TYPE = NucleotideSequenceList.class;
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT = ChannelDescription.create(
            "Reads",
            OUTPUT_TYPE,
            "reads");

    /**
     * Reuses the SAM importer's channel description, so both importers expose downloaded
     * references through the same channel.
     */
    public static final ChannelDescription<NucleotideSequenceSource> DOWNLOADED_REFERENCES = SamImportAlgo.DOWNLOADED_REFERENCES;

    /**
     * The workflow importer strategy is given only the Reads channel, not the
     * downloaded-references channel.
     */
    private static final ImporterChannelStrategy IMPORTER_CHANNEL_STRATEGY = new GivenChannelsImporterChannelStrategy(OUTPUT);

    public UltimaNgsImportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
        addOutputChannel(DOWNLOADED_REFERENCES.createDefaultOutputChannel());
    }

    @Override
    protected UltimaNgsImportParameters getInterpreter(AlgoParameters parameters) {
        return new UltimaNgsImportParameters(parameters);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);

        // Writes into the algorithm's own parameters, so saveReferences becomes true exactly when
        // something uses the downloaded-references channel; calculate later reads it to decide
        // whether to post downloads or dispose of them.
        UltimaNgsImportParameters params = getInterpreter(getParameters());
        params.saveReferences.put(usedChannels.contains(DOWNLOADED_REFERENCES));
    }

    @Override
    public ImporterChannelStrategy getChannelStrategy() {
        return IMPORTER_CHANNEL_STRATEGY;
    }

    @Override
    public String getName() {
        return "Ultima Sequencing Import";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Used in calculate to move each output list's read group onto the ULTIMA platform.
     */
    public ReadGroupPlatform getReadGroupPlatform() {
        return ReadGroupPlatform.ULTIMA;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        UltimaNgsImportParameters interpreter = getInterpreter(getParameters());
        List<File> files = interpreter.getImportObjects();

        //Used for holding fetched references
        List<ClcObject> reflist = CreateList.of();

        //Used for holding downloaded references
        List<NucleotideSequenceSource> downloaded = CreateList.of();

        //The set of hosts from which reference data has been fetched
        Set<String> hosts = CreateSet.of();

        try {
            // Starts empty so that fetching still runs with no selected references.
            List<ClcObject> selectedRefs = Collections.emptyList();
            try {
                selectedRefs = interpreter.getReferenceSequences(getApplicationContext());
            } catch (PersistenceException pe) {
                // If the selected references cannot be loaded, the import stops before any file is
                // read.
                throw new AlgoException("Could not find the selected reference sequences");
            }
            final boolean shouldDownloadReferences = interpreter.downloadReferences.get();
            // reflist, downloaded and hosts are filled in by this call. The fetch gets a tenth of
            // the activity's progress.
            SamImportDownloadRefsUtils.fetchReferences(reflist, downloaded, hosts, files, selectedRefs, shouldDownloadReferences, getActivity().getChildActivity(0.1), handler, this);

        } catch (IOException e) {
            String message = e.getMessage();
            // An I/O failure while fetching references names every input file in the message,
            // since it is not tied to one file.
            throw new AlgoException("Error reading " + files + ". " + Platform.getLineSeparator() + message);
        }

        TemporaryObjectManager objectManager = new TemporaryObjectManager();

        if (!downloaded.isEmpty()) {
            // Registered at once so downloaded references are disposed if a later step throws
            // before they are posted or disposed explicitly.
            objectManager.registerClcObjects(downloaded);
        }

        int goodFiles = 0;
        int badFiles = 0;

        //We want to have some output even among AlgoException thrown, if it is possible. Thus, a fail for one file should not stop the running of other's.
        try (ClcObjectUsageCounterResource counters = new ClcObjectUsageCounterResource(reflist)) {
            Collection<NucleotideSequenceList> outputs = new ArrayList<>();
            ClcObject[] references = reflist.toArray(new ClcObject[0]);
            if (files.size() == 1) {
                //Do not report progress when importing a single file
                getActivity().setProgress(Double.NaN);
            }

            for (File file : files) {
                handler.postStatus("Importing " + file.getName() + ".", this);
                // Each file gets an equal share of progress; with 4 files each child activity
                // covers 0.25. The share is created even for an empty file that is then skipped.
                Activity child = getActivity().getChildActivity(1.0 / files.size());
                // A zero-length file is counted as bad and skipped without opening a reader.
                if (file.length() == 0) {
                    handler.postStatus("Cannot import " + file.getName() + ", since it is empty.", this);
                    LOGGER.error("Cannot import " + file.getName() + ", since it is empty.");
                    badFiles++;
                    continue;
                }

                try (SamReader reader = SamReaderUtils.createSamReader(file, reflist)) {
                    String name = NgsImportHelper.getObjectName(file);
                    SamSequenceListBuilder builder = new SamSequenceListBuilder(name);
                    // Registered so that a failure partway through the file still gets the
                    // half-built builder cleaned up.
                    objectManager.registerCleanupable(builder);

                    Consumer<SAMRecord> samRecConsumer = record -> consumeSAMRecord(builder, record);
                    // readSam hands each record to consumeSAMRecord, which decides where it goes
                    // in the builder.
                    ClcSamReader.readSam(builder, reader, references, child, samRecConsumer);
                    // Checks for cancellation before the lists are finished.
                    child.checkStop();

                    List<? extends NucleotideSequenceList> seqLists = builder.finish();
                    // Once finish returns, the builder no longer needs cleanup; the lists it
                    // produced are registered instead on the next line.
                    objectManager.deregisterCleanupable(builder);

                    objectManager.registerClcObjects(seqLists);

                    //Create history entry (only one - for all NucleotideSequenceLists)
                    HistoryEntry historyEntry = createHistoryEntry(hosts, file);
                    //And add it to all NucleotideSequenceLists
                    for (SequenceList seqList : seqLists) {
                        // The read-group and history changes are wrapped in a no-undo block.
                        seqList.startNoUndoBlock();
                        if (seqList.getReadGroup() != null) {
                            // Lists without a read group are left as they are; an existing one is
                            // replaced by a copy on the ULTIMA platform.
                            seqList.setReadGroup(ReadGroupTools.copyOfReadGroupOnPlatform(seqList.getReadGroup(), getReadGroupPlatform()));
                        }
                        seqList.addHistory(historyEntry);
                        seqList.endNoUndoBlock();
                    }
                    goodFiles++;
                    outputs.addAll(seqLists);
                } catch (ParseException | IOException | SAMException | IllegalArgumentException e) {
                    handler.postStatus("Failed reading " + file.getName() + ". " + Platform.getLineSeparator() + e.getMessage(), this);
                    LOGGER.error("Failed reading " + file.getName() + ": ", e);
                    badFiles++;
                }
            }

            // Outputs must be deregistered before posting, or disposeAll in the finally block
            // would dispose the posted lists. If every file failed, an empty collection is posted.
            objectManager.deregisterClcObjects(outputs);
            post(OUTPUT, handler, outputs);

            if (!downloaded.isEmpty()) {
                if (interpreter.saveReferences.get()) {
                    // All downloaded references share one history entry describing this run.
                    HistoryEntry referencesHistoryEntry = AlgoHistoryTools.createEnrichedEntry(this);
                    for (ClcObject r : downloaded) {
                        r.startNoUndoBlock();
                        r.addHistory(referencesHistoryEntry);
                        r.endNoUndoBlock();
                    }

                    // Deregistered before posting for the same reason as the read outputs.
                    objectManager.deregisterClcObjects(downloaded);
                    post(DOWNLOADED_REFERENCES, handler, downloaded);
                } else {
                    // Do not return downloaded references as output, but dispose them
                    objectManager.disposeClcObjects(downloaded);
                }
            }

        } finally {
            // Ensures that any leftover object that is not already disposed or cleaned up still gets disposed or cleaned up
            objectManager.disposeAll();
        }

        // Runs only when calculate completes without an exception; both file counters come from
        // the loop above.
        ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurer);

    }

    /**
     * The order of the checks matters: a record flagged both secondary and supplementary is stored
     * as secondary, and only records that are neither can be an inlined reference or a plain read.
     */
    private void consumeSAMRecord(SamBuilder builder, SAMRecord record) {
        if (record.isSecondaryAlignment()) {
            builder.addSecondaryAlignment(record);
        } else if (SamTools.getSupplementaryAlignmentFlag(record)) {
            builder.addSupplementaryAlignment(record);
        } else if (SamTools.isInlinedReference(record)) {
            // An inlined reference becomes a padded reference, built from the record's bases plus
            // the pad positions taken from the record.
            builder.addPaddedReference(SamTools.createBasicSequence(record), SamTools.extractPadsFromInlinedReference(record));
        } else {
            builder.addRead(record);
        }
    }

    /**
     * One entry is made per file and shared by all lists built from it. The origin is recorded
     * with the cloud-aware path function.
     */
    private HistoryEntry createHistoryEntry(Set<String> hosts, File file) {
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
        ImportUtils.addOriginHistoryEntryIfNotLocal(
                historyEntry,
                "Select files",
                file,
                cloudDownloadsHolder.getPathFunction());
        // The hosts line is added only when references were fetched from somewhere; two hosts a
        // and b are recorded as "a, b".
        if (!hosts.isEmpty()) {
            String nostString = String.join(", ", hosts);
            historyEntry.addParameterEntry("Download hosts", nostString);
        }
        return historyEntry;
    }

    @Override
    public Collection<? extends Class<? extends ClcObject>> getImportTypes() {
        // Declares NucleotideSequenceList as the only import type, and canImportAllTypes below
        // returns false.
        return Collections.singletonList(NucleotideSequenceList.class);
    }

    @Override
    public boolean canImportAllTypes() {
        return false;
    }

    @Override
    public String getFilesKey() {
        // Built from the parameters' ID and "selectedFiles", so it addresses the file key held in
        // UltimaNgsImportParameters.
        return AlgoParametersInterpreter.getUniqueKey(UltimaNgsImportParameters.ID, "selectedFiles");
    }

    public void setCloudDownloads(CloudDownloads cloudDownloads) {
        // Sets the downloads consulted by both the history path function and getCloudOrLocalPath.
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }

    protected String getCloudOrLocalPath(File file) {
        return cloudDownloadsHolder.getCloudOrLocalPath(file, true);
    }
}
