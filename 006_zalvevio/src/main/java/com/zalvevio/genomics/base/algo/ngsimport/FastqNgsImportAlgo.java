/*
 * Imports FASTQ read files into nucleotide sequence lists, one read group per group of files, and
 * posts them to the single output channel. calculate reads the parameters through the subclass
 * interpreter, passes them to importFastqs, then posts each group's lists to both the handler and
 * the channel. importFastqs groups files with the subclass's getFileGroups, checks their contents,
 * sums their sizes for progress, then streams reads through ThreadedLookAheadFileReader into a
 * SequenceListBuilderByReadGroup, two files at a time when paired. Subclasses supply the platform,
 * importer label, parameter interpreter and grouping rule. The inner strategy applies that same
 * grouping to workflow iteration.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;
import com.zalvevio.api.clc.base.workflow.control.importer.FileToImport;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGrouping;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGroupingBuilder;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateStrategyException;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategyInput;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImport;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImportSettings;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses decide how files are grouped and which platform and label the imported lists carry;
 * everything else is shared.
 */
public abstract class FastqNgsImportAlgo extends NgsImportAlgo {

    public FastqNgsImportAlgo(ApplicationContext appContext) {
        super(appContext);

        // Registering the channel here is what lets getOutputChannel(OUTPUT_CHANNEL) in calculate
        // find it.
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
   }

    /**
     * The same descriptor object is used to create the channel in the constructor and to look it
     * up in calculate.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_CHANNEL = new ChannelDescription<NucleotideSequenceList>(
        // Human readable name;
        "Imported reads",
        // What this channel is used for
        "Imported reads",
        // Which data types can be posted to this channel
        FastqNgsImportAlgo.IMPORT_TYPE,
        // Task Tool Mapping
        "output_sequence_source"
    );

    @Override
    protected NgsImportParamsReadOrientation getNgsInterpreter() {
        return getInterpreter(getParameters());
    }

    @Override
    abstract protected NgsImportParamsReadOrientation getInterpreter(AlgoParameters p);

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // tom tracks every temporary object made during the import; whatever is still registered
        // when calculate exits, normally, by stop or by exception, is disposed in the finally
        // block.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            NgsImportParamsReadOrientation p = getInterpreter(getParameters());
            // Each parameter value is read once here, and the lambda lets importFastqs turn a File
            // into a display path for its messages.
            MapOfLists<String, NucleotideSequenceList> outputs = importFastqs(
                    getInputFiles(),
                    (file) -> this.getCloudOrLocalPath(file),
                    p.pairedEndReads.get(),
                    p.readOrientation.get(),
                    p.minDistance.get(),
                    p.maxDistance.get(),
                    p.discardSequenceNames.get(),
                    p.discardQualityScores.get(),
                    new OutputHandlerAsMessageHandler(handler,this),
                    getActivity(),
                    tom
            );

            OutputChannel<NucleotideSequenceList> channel = getOutputChannel(OUTPUT_CHANNEL);
            // All posting to the channel happens between startPosting and endPosting, one
            // OutputInfo per group name.
            channel.startPosting();
            for( Map.Entry<String,List<NucleotideSequenceList>> group : outputs) {
                OutputInfo oi = new OutputInfo(group.getKey());
                handler.postOutputObjects(group.getValue(), this, oi);
                channel.postOutputObjects(group.getValue(), oi);
                // Deregistering hands the posted lists over to their receivers; without it the
                // disposeAll in the finally block would dispose outputs that were just posted.
                tom.deregisterClcObjects(group.getValue());
            }
            channel.endPosting();
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Returns the imported lists keyed by group name. Grouping and content problems surface as
     * AlgoWarningException, while IO and parse errors are wrapped in AlgoException. Every object
     * it creates is registered with tom, so the caller decides what survives.
     */
    public MapOfLists<String,NucleotideSequenceList> importFastqs(
            /*
               File selection, sorting etc
             */
            List<File> files,
            Function<File,String> getCloudOrLocalPath,
            /*
               Pairing and read-group creation
             */
            boolean isPaired,
            PairedSequenceListTools.ReadOrientation readOrientation,
            int minDistance,
            int maxDistance,
            /*
               Import options
             */
            boolean discardReadNames,
            boolean discardQualityScores,
            MessageHandler messageHandler,
            Activity activity,
            TemporaryObjectManager tom) throws AlgoException, InterruptedException {
        /*
        Group by groupName
         */
        List<Pair<String, List<File>>> fileGroups;
        try {
            // Grouping reads the algorithm's own parameters from getParameters, not the flags
            // passed to this method, and uses plain file names.
            fileGroups = getFileGroups(files, File::getName, getParameters());
        }
        catch (AlgoWarningException e) {
            throw e; // pass on
        }

        /*
        Check that all files exist and are valid fastq
         */
        String contentsValidateMessage = FastqNgsImportAlgo.validateContentsOfFiles(files, getCloudOrLocalPath);
        // Contents are checked only after grouping, so a naming problem is reported before a
        // missing or invalid file; null means every file passed.
        if (contentsValidateMessage != null) throw new AlgoWarningException(contentsValidateMessage);

        /*
        Compute the file size for progress
         */
        long filesSize = 0;
        for( Pair<String, List<File>> fileGroup : fileGroups ) {
            List<File> filesInGroup = fileGroup.right();
            for( File file : filesInGroup ) {
                // The total is the denominator for activity.setProgress, against filesByteCount as
                // the numerator.
                filesSize += FileUtil.useCompressedFileForProgress(file) ?
                        FileUtil.getUncompressedLength(file) :
                        file.length();
            }
        }

        // One counter spans all groups and files; getSingleSequence receives it on every read, so
        // progress is cumulative over the whole import.
        SingleLong filesByteCount = new SingleLong(0);
        MapOfLists<String, NucleotideSequenceList> outputs = MapOfLists.createEmpty();

        /*
        Loop groups
         */
        for( Pair<String, List<File>> fileGroup : fileGroups ) {
            String groupName = fileGroup.left();
            List<File> filesInGroup = fileGroup.right();

            /*
            Create read group for this group
             */
            ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
            // A random id keeps read groups distinct even when two imports use the same sample
            // name.
            readGroupBuilder.setId(UUID.randomUUID().toString());
            readGroupBuilder.setSample(groupName);
            readGroupBuilder.setPlatform(getReadGroupPlatform());
            // Orientation and distances belong only to paired read groups; single-read groups
            // leave them unset.
            if (isPaired) {
                readGroupBuilder.setReadOrientation(readOrientation);
                readGroupBuilder.setMinDistance(minDistance);
                readGroupBuilder.setMaxDistance(maxDistance);
            }
            ReadGroup readGroup = readGroupBuilder.finish();

            // The builder is registered so that it is cleaned up if reading fails or is stopped
            // before finish; it is deregistered right after finish.
            SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup("");
            tom.registerCleanupable(builder);

            // Checks run when sequenceCount % 1000 == 0. In paired mode the count steps by 2 (0,
            // 2, ..., 1000), so the check comes every 500 pairs; in single mode it comes every
            // 1000 reads.
            int progressFrequency = 1000; // Update progress and check for stop every this many sequences
            // The count restarts for each group, so the limit checks below apply per group, not
            // per import.
            long sequenceCount = 0; // Count sequences in order to notice if we are reading unreasonable amounts
            /*
            Loop the list of files, files come in pairs when paired end is true
             */
            if( isPaired ) {
                // Relies on the group list holding files as consecutive pairs: index i is read 1
                // and index i + 1 is read 2.
                for (int i = 0; i < filesInGroup.size(); i = i + 2) {
                    File file1 = filesInGroup.get(i);
                    File file2 = filesInGroup.get(i + 1);

                    // UMI handling is decided once per pair from the first read header of both
                    // files, and the settings are rebuilt for each pair.
                    boolean addUMIs = FastQImport.firstReadHeaderInAllFilesContainsUMI(CreateList.of(file1, file2));
                    FastQImportSettings settings = FastQImportSettings.begin().discardNames(discardReadNames).discardQuals(discardQualityScores).addUMIs(addUMIs).finish();

                    try (
                            ThreadedLookAheadFileReader reader1 = ThreadedLookAheadFileReader.getInstance(file1);
                            ThreadedLookAheadFileReader reader2 = ThreadedLookAheadFileReader.getInstance(file2)
                    ) {
                        // Reading stops as soon as either file runs out; the check after the loop
                        // catches any reads left in the other file.
                        while( reader1.getLookAheadLine() != null && reader2.getLookAheadLine() != null ) {
                            if( sequenceCount % progressFrequency == 0 ) {
                                activity.setProgress(filesByteCount.n, filesSize);
                                activity.checkStop();
                            }

                            BasicSequence s1 = FastQImport.getSingleSequence(reader1, file1.getName(), filesByteCount, settings);
                            BasicSequence s2 = FastQImport.getSingleSequence(reader2, file2.getName(), filesByteCount, settings);
                            builder.addPair(readGroup, s1, s2);
                            sequenceCount += 2;
                            // sequenceCount counts reads, so the cap of Integer.MAX_VALUE reads is
                            // 2147483647 / 2 = 1073741823 pairs, which is the number in the
                            // message.
                            if( sequenceCount > Integer.MAX_VALUE )
                                throw new AlgoWarningException("Cannot import files containing more than " + (Integer.MAX_VALUE/2) + " read pairs.");
                        }

                        // A line left in either reader means the two files hold different numbers
                        // of reads. The message lists every file in the group, not only this pair.
                        if( reader1.getLookAheadLine() != null || reader2.getLookAheadLine() != null )
                            throw new AlgoWarningException(
                                    "The data seems to be corrupt or originates from different sources since " +
                                    "the input files contain different numbers of reads: " +
                                    filesInGroup.stream().map(getCloudOrLocalPath).collect(Collectors.joining(", "))
                            );

                    } catch( IOException|ParseException e ) {
                        // IO and parse failures keep their message and cause but stop the whole
                        // import.
                        throw new AlgoException(e.getMessage(), e);
                    }
                }
            } else {
                for( File file : filesInGroup ) {

                    // In single mode UMI handling is decided from each file's own first read
                    // header.
                    boolean addUMIs = FastQImport.firstReadHeaderContainsUMI(file);
                    FastQImportSettings settings = FastQImportSettings.begin().discardNames(discardReadNames).discardQuals(discardQualityScores).addUMIs(addUMIs).finish();

                    try (ThreadedLookAheadFileReader reader = ThreadedLookAheadFileReader.getInstance(file)) {
                        while( reader.getLookAheadLine() != null ) {

                            if( sequenceCount % progressFrequency == 0 ) {
                                activity.setProgress(filesByteCount.n, filesSize);
                                activity.checkStop();
                            }

                            BasicSequence s = FastQImport.getSingleSequence(reader, file.getName(), filesByteCount, settings);
                            builder.addSingle(readGroup, s);
                            sequenceCount += 1;
                            if( sequenceCount > Integer.MAX_VALUE )
                                throw new AlgoWarningException("Cannot import files containing more than " + Integer.MAX_VALUE + " reads.");
                        }
                    } catch( IOException|ParseException e ) {
                        throw new AlgoException(e.getMessage(), e);
                    }
                }
            }

            // finish can return more than one list; each one is registered with tom and given a
            // name, info and history below.
            List<SequenceList> fileGroupOutputs = builder.finish();
            tom.deregisterCleanupable(builder);

            /*
            Add final attributes to the imported sequencelists
             */
            for( SequenceList output : fileGroupOutputs ) {
                tom.registerClcObject(output);
                outputs.add(groupName, (NucleotideSequenceList) output);

                // The name, object info and history changes all happen inside this block, which
                // endNoUndoBlock closes once they are done.
                output.startNoUndoBlock();

                if (isPaired) {
                    // For example, sample "S1" gives the name "S1 (paired)"; the distances in the
                    // info text are read back from the list's read group.
                    output.setName(readGroup.getSample() + " (paired)");
                    ClcObjectTools.addObjectInfo(getImporterTypeString() + " paired-end, Minimum distance " + output.getReadGroup().getMinDistance() + ", Maximum distance " + output.getReadGroup().getMaxDistance(), output);
                } else {
                    output.setName(readGroup.getSample());
                    ClcObjectTools.addObjectInfo(getImporterTypeString() + " single-read", output);
                }

                // Neither orphan handling nor linker search happens in this import, so both are
                // always passed as false.
                boolean orphans = false;
                boolean searchedForLinker = false;
                HistoryEntry historyEntry;
                if (isPaired) {
                    // FASTQ carries its qualities inline, so each file is paired with a null
                    // quality file.
                    List<Pair<File, File>> sequenceAndQuality = new ArrayList<>(filesInGroup.size());
                    for( File file : filesInGroup ) {
                        // No separate quality file
                        sequenceAndQuality.add(Pair.of(file, null));
                    }
                    historyEntry = createHistoryPaired(sequenceAndQuality, orphans, searchedForLinker);
                } else {
                    historyEntry = createHistoryEntry(filesInGroup);
                }

                output.addHistory(historyEntry);

                output.endNoUndoBlock();
            }

            List<String> fileNames = new ArrayList<>(filesInGroup.size());
            for (File file : filesInGroup) {
                fileNames.add(file.getName());
            }
            // For example "a_R1.fastq + a_R2.fastq imported …", with the count formatted by
            // getCountString.
            messageHandler.postStatus(
                    StringUtils.join(fileNames, " + ") +
                            " imported " +
                            StringTools.getCountString(sequenceCount, "sequence") + "."
            );

        }

        // Progress is set to complete only after every group has been imported.
        activity.setProgress(1.0);

        return outputs;
    }

    /*
    Some actual decisions implemented by subclasses
     */
    abstract public ReadGroupPlatform getReadGroupPlatform();
    abstract public String getImporterTypeString();

    /**
     * Generic in F so the same rule groups File objects here (by File::getName) and FileToImport
     * objects in the iterate strategy (by FileToImport::getName).
     */
    abstract protected <F> List<Pair<String,List<F>>> getFileGroups(List<F> files, Function<F, String> nameFunction, AlgoParameters p) throws AlgoWarningException;

    /**
     * Returns the first problem found as a message, or null. The zip single-entry check covers all
     * files first; then each file is checked in turn for existence and for a readable first FASTQ
     * read name, stopping at the first file that fails.
     */
    public static String validateContentsOfFiles(List<File> files, Function<File,String> getCloudOrLocalPath) {
        String singleEntryValidateMessage = NgsImportAlgo.checkZipFilesSingleEntry(files, getCloudOrLocalPath);
        if( singleEntryValidateMessage != null ) return singleEntryValidateMessage;

        /*
        Check that each file exists and is a valid fastq
         */
        for( File file : files ) {
            if (!file.exists()) return FastqNgsImportStrings.FILE_NOT_FOUND_ERROR_PREFIX + getCloudOrLocalPath.apply(file);
            Optional<String> optionalFirstFastqReadName = NgsImportHelper.getFirstFastqReadName(file);
            // A file counts as invalid FASTQ when no first read name can be read from it.
            if (optionalFirstFastqReadName.isEmpty()) return FastqNgsImportStrings.INVALID_FASTQ_ERROR_PREFIX + getCloudOrLocalPath.apply(file);
        }

        return null;
    }

    @Override
    public ImportSimpleIterateStrategy getSimpleIterateStrategy() {
        return new FastqImportSimpleIterateStrategy();
    }

    /**
     * Inner class, so it calls the enclosing algorithm's getFileGroups, but with the iteration
     * input's parameters rather than getParameters. Grouping warnings are rethrown as
     * ImportIterateStrategyException.
     */
    private class FastqImportSimpleIterateStrategy implements ImportSimpleIterateStrategy {
        @Override
        public <F extends FileToImport> ImportIterateGrouping<F> groupFiles(ImportSimpleIterateStrategyInput<F> input) throws ImportIterateStrategyException {
            List<F> files = input.getFiles();
            /*
            Group by groupName
             */
            List<Pair<String, List<F>>> fileGroups;
            try {
                fileGroups = getFileGroups(files, FileToImport::getName, input.getInputAlgoParameters());
            } catch (AlgoWarningException e) {
                throw new ImportIterateStrategyException(e.getMessage(), e);
            }

            // Each file group becomes one named iteration group, keeping the grouping's order and
            // its file order.
            ImportIterateGroupingBuilder<F> builder = ImportIterateGrouping.begin();
            /*
            Map to builder groups
             */
            for( Pair<String, List<F>> fileGroup : fileGroups ) {
                String groupName = fileGroup.left();
                List<F> members = fileGroup.right();
                builder.beginGroup()
                        .name(groupName)
                        .addFiles(members)
                        .finishGroup();
            }
            ImportIterateGrouping<F> grouping = builder.finish();
            return grouping;
        }
    }
}
