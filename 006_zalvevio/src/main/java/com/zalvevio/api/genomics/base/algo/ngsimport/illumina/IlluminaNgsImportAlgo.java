/*
 * Imports Illumina FASTQ files as nucleotide sequence lists. calculate first validates the inputs:
 * zip archives must hold one entry, every file must pass the Illumina file filter, and, unless
 * custom read options are on, pairing and FASTQ content are checked. It then hands the files to
 * one of three importers: custom reads, paired or single. The importers call back into the
 * algorithm for read groups, overflow-capped list builders, history and the final naming of split
 * lists. The nested iterate strategy groups files for workflow iteration with the same grouping
 * helpers the importers use.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.clc.base.workflow.control.importer.DefaultImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.FileToImport;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGrouping;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGroupingBuilder;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateStrategyException;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategyInput;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListByReadGroupBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListFactory;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileFilter;

/**
 * A class implementing the import and demultiplexing of ilumina files.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class IlluminaNgsImportAlgo extends NgsImportAlgo {
    /**
     * Class key and version, returned by getClassKey and getVersion at the end of the class.
     */
    private static final String ID = "ngs_import_illumina";
    private static final double VERSION = 2.0;
    public static long algoVersionUID = -4220263626372632465L;

    /**
     * The algorithm's only output channel; the constructor registers its default instance.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_CHANNEL = new ChannelDescription<>(
            "Imported reads", "Imported Illumina reads", IMPORT_TYPE, "output_sequence_source");

    /**
     * Replaced at the start of every calculate call and passed to whichever importer runs, so
     * naming state from an earlier run is not reused.
     */
    private NgsGroupNameProvider groupNameProvider;
    /**
     * Cap handed to the overflow builder in newSequenceListByReadGroupBuilder; stays at
     * Integer.MAX_VALUE - 1 unless the setter is called.
     */
    private int maxSequenceListLength = Integer.MAX_VALUE - 1;

    public IlluminaNgsImportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);

        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * Affects only builders created after this call, because the value is read when
     * newSequenceListByReadGroupBuilder runs.
     */
    public void setMaxSequenceListLength(int maxSequenceListLength) {
        this.maxSequenceListLength = maxSequenceListLength;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        groupNameProvider = new NgsGroupNameProvider();
        
        IlluminaNgsImportParams params = getNgsInterpreter();
        // From here on every output goes through the metadata wrapper built with the chosen
        // association row; this wrapped handler is what the importers receive.
        handler = new MetadataOutputHandler(handler, params.metadataAssociationRow.get());
        List<File> inputFiles = super.getInputFiles();

        // The zip check runs before any other validation, and a non-null message ends the run as a
        // warning rather than an error.
        String singleEntryValidateMessage = checkZipFilesSingleEntry(inputFiles);
        if (singleEntryValidateMessage != null) {
            throw new AlgoWarningException(singleEntryValidateMessage);
        }

        // Passing true makes the content checks read the files. With reads options on, the pairing
        // checks are skipped even for paired input.
        inputFilesPreConditionCheck(inputFiles, params.pairedEndReads.get(), true, params.useReadsOptions.get());
        // The precondition check throws on a null or empty list, so this assertion holds whenever
        // that call returns.
        assert !inputFiles.isEmpty();

        boolean isPaired = params.pairedEndReads.get();

        
        // Custom read options win over the paired flag. The paired importer receives pre-built
        // pairs from getInputFilePairs, while the other two receive the flat file list.
        if (params.useReadsOptions.get()) {
            new CustomReadsIlluminaImporter(this, groupNameProvider).doImport(inputFiles, handler, params);
        } else if (isPaired) {
        	new PairedReadsIlluminaImporter(this, groupNameProvider).doImport(getInputFilePairs(), handler, params);
        } else {
        	new SingleReadIlluminaImporter(this, groupNameProvider).doImport(inputFiles, handler, params);
        }
    }

    @Override
    protected IlluminaNgsImportParams getNgsInterpreter() {
        return getInterpreter(getParameters());
    }

    @Override
    protected String getInterpretterClassKey() {
        return "IlluminaNgsImportParams";
    }

    @Override
    public String getName() {
        return "Illumina High-Throughput Sequencing Import";
    }

    @Override
    protected IlluminaNgsImportParams getInterpreter(AlgoParameters parameters) {
        return new IlluminaNgsImportParams(parameters);
    }

    /**
     * Builds one history entry from the source files, adds the filtered-read count when there is
     * one, and attaches it inside a no-undo block so recording history does not become an undoable
     * edit.
     */
    protected void addHistory(ClcObject clcObject, List<File> files, int filtered, IlluminaNgsImportParams params) {

        clcObject.startNoUndoBlock();

        HistoryEntry entry = createHistoryEntry(files.toArray(File[]::new));
        IlluminaImporterCommons.addFilteringToHistoryIfAny(entry, filtered);

        clcObject.addHistory(entry);
        clcObject.endNoUndoBlock();
    }

    /**
     * Same checks with reads options treated as off, so the pairing rules apply whenever isPaired
     * is true.
     */
    public static void inputFilesPreConditionCheck(List<File> files, boolean isPaired, boolean areFilesAccessible)
            throws AlgoException {
        inputFilesPreConditionCheck(files, isPaired, areFilesAccessible, false);
    }


    /**
     * Checks run in a fixed order: non-empty list, file-name filter, then either the pair checks
     * or the per-file checks. The first failure throws an AlgoException with a user-facing
     * message.
     */
    public static void inputFilesPreConditionCheck(List<File> files, boolean isPaired, boolean areFilesAccessible, boolean useReadsOptions)
            throws AlgoException {
        if (files == null || files.isEmpty()) {
            String msg = "Please select at least one file.";
            throw new AlgoException(msg);
        }

        FileFilter ff = FileFilters.createIlluminaFileFilter();

        // A single file rejected by the Illumina filter stops validation; the message names the
        // filter's description, not the file.
        for (File f : files) {
	        if (!ff.accept(f)) {
	            String msg = "Only " + ff.getDescription() + " files are accepted";
	            throw new AlgoException(msg);
	        }
        }
        
        // Error messages list at most this many offending files or pairs; any further ones are
        // shown as a single "..." line.
        int maxErrorFiles = 3;
        
        // With reads options on, even paired input takes the per-file branch below.
        if (isPaired && !useReadsOptions) {

            // Only the file count is checked here; whether the two files of a pair fit together is
            // checked by content further down.
            if (!NgsImportHelper.checkPairing(files)) {
                String msg = "You have to choose at least 2 sequences (a pair) or a multiple of 2 (n pairs)";
                throw new AlgoException(msg);
            }
            // When false, only the name filter and the pair count are checked and no file is
            // opened.
            if (areFilesAccessible) {
                // Pairs come from NgsImportHelper.getTupleList, and a failing pair is listed as
                // "left,right". For example, five failing pairs give three such lines followed by
                // "...".
                List<Pair<File, File>> pairsWithErrors = IlluminaTools.checkIlluminaPairAssignments(NgsImportHelper
                        .getTupleList(files));
                if (!pairsWithErrors.isEmpty()) {
                    String msg = "The selected sequences are not valid files:" + Platform.getLineSeparator()
                            + pairsWithErrors
                            .stream()
                            .limit(maxErrorFiles)
                            .map(pair -> pair.left() + "," + pair.right())
                                    .collect(Collectors.joining(Platform.getLineSeparator()));
                    if (pairsWithErrors.size() > maxErrorFiles) {
                        msg += Platform.getLineSeparator() + "...";
                    }
                    throw new AlgoException(msg);
                }
            }
        } else {
            // Each file that IlluminaTools does not recognise as FASTQ is reported by its path.
            if (areFilesAccessible) {
                List<File> filesWithErrors = IlluminaTools.checkIlluminaAssignments(files);
                if (!filesWithErrors.isEmpty()) {
                    String msg =
                            "The selected sequences are not valid files:"
                                    + Platform.getLineSeparator()
                                    + filesWithErrors.stream().limit(maxErrorFiles).map(File::toString)
                                            .collect(Collectors.joining(Platform.getLineSeparator()));
                    if (filesWithErrors.size() > maxErrorFiles) {
                        msg += Platform.getLineSeparator() + "...";
                    }
                    throw new AlgoException(msg);
                }
            }

        }
    }
    
    
    /**
     * Read group for the Illumina platform with only a sample name and no orientation or distance
     * range.
     */
    protected ReadGroup aReadGroup(String sample) {
        return aReadGroup(ReadGroupPlatform.ILLUMINA, sample);
    }

    /**
     * Read group for the Illumina platform carrying pair orientation and the minimum and maximum
     * pair distance.
     */
    protected ReadGroup aReadGroup(String sample, ReadOrientation readOrientation, int minDistance, int maxDistance) {
        return aReadGroup(ReadGroupPlatform.ILLUMINA, sample, readOrientation, minDistance, maxDistance);
    }

    /**
     * Convenience function that creates a new SequenceListByReadGroupBuilder, considering maxSequenceListLength
     */
    public SequenceListBuilderByReadGroup newSequenceListByReadGroupBuilder() {
        // The returned builder is really an OverflowSequenceListByReadGroupBuilder, and
        // finishSequenceLists depends on that when it casts.
        return OverflowSequenceListFactory.getInstance()
                .beginSequenceListByReadGroupBuilder()
                .maxSequenceListLength(maxSequenceListLength)
                .finish();
    }

    /**
     * Finishes all sequence lists created from the {@link OverflowSequenceListByReadGroupBuilder}.
     * Registers them in {@link TemporaryObjectManager} and renames them according to nameFunction, also taking the sequence list suffix into account.
     * 
     * @param builder The builder to finish
     * @param tom A TemporaryObjectManager to register the lists in.
     * @param nameFunction A function to retrieve the name of a sequence list without the sequence list suffix.
     *                     The suffix will be added automatically if needed.
     * @return A list of all sequence lists built in the builder.
     */
    public static List<? extends SequenceList> finishSequenceLists(
            SequenceListBuilderByReadGroup builder, 
            TemporaryObjectManager tom,
            Function<SequenceList, String> nameFunction) {
        // The cast fails for any builder not made by newSequenceListByReadGroupBuilder. Once
        // finished, the builder is removed from the manager's cleanup so it is not cleaned up
        // again.
        List<? extends OverflowSequenceList> overflowSequenceLists = ((OverflowSequenceListByReadGroupBuilder) builder).finishReturnAll();
        tom.deregisterCleanupable(builder);

        // Every overflow list may hold several real lists, so all of them are flattened into one
        // result and registered with the manager before they are renamed.
        List<SequenceList> allSequenceLists = new ArrayList<SequenceList>();
        for (OverflowSequenceList overflowSequenceList : overflowSequenceLists) {
            allSequenceLists.addAll(overflowSequenceList.getSequenceLists());
        }
        tom.registerClcObjects(allSequenceLists);
        
        for (OverflowSequenceList overflowSequenceList : overflowSequenceLists) {
            List<? extends SequenceList> sequenceLists = overflowSequenceList.getSequenceLists();
            // The index restarts at 0 for each overflow list, so the suffix numbering is per list.
            // Name = nameFunction result + suffix for that index.
            for (int sequenceListIndex = 0; sequenceListIndex < sequenceLists.size(); sequenceListIndex++) {
                SequenceList sequenceList = sequenceLists.get(sequenceListIndex);
                String baseName = nameFunction.apply(sequenceList);
                String nameSuffix = OverflowSequenceList.getSequenceListNameSuffix(sequenceListIndex);
                String name = baseName + nameSuffix;
                
                // The rename is wrapped in a no-undo block, as is the history change in
                // addHistory.
                sequenceList.startNoUndoBlock();
                sequenceList.setName(name);
                sequenceList.endNoUndoBlock();
            }
        }
        return allSequenceLists;
    }

    @Override
    public ImportSimpleIterateStrategy getSimpleIterateStrategy() {
        // The strategy keeps no per-call state, so one shared instance serves every call.
        return IlluminaImportSimpleIterateStrategy.INSTANCE;
    }
    
    /**
     * Maps a sample name plus the name of a read to the read group that read should go into.
     */
    interface IlluminaReadGroupFactory {        
        ReadGroup createReadGroup(String name, String readName);
    }
    
    private static class IlluminaImportSimpleIterateStrategy implements ImportSimpleIterateStrategy {
        
        public static final ImportSimpleIterateStrategy INSTANCE = new IlluminaImportSimpleIterateStrategy();
        private final ImportSimpleIterateStrategy defaultStrategy = DefaultImportSimpleIterateStrategy.DEFAULT_INSTANCE;
        
        /**
         * Called when the paired grouping drops a pair; both files are reported as ungrouped with
         * the same reason, so neither file disappears silently.
         */
        private class IlluminaImportSimpleIterateStrategySkippedHandler<F extends FileToImport> implements PairedReadsIlluminaImporter.PairSkippedHandler<F> {
            private final ImportIterateGroupingBuilder<F> groupingBuilder;
            
            public IlluminaImportSimpleIterateStrategySkippedHandler(ImportIterateGroupingBuilder<F> groupingBuilder) {
                this.groupingBuilder = groupingBuilder;
            }

            @Override
            public void onPairSkipped(String reason, F f1, F f2) {                
                this.groupingBuilder.ungrouped(f1, reason);
                this.groupingBuilder.ungrouped(f2, reason);
            }            
        }
        
        /**
         * Rebuilds the parameter interpreter from the input's own parameters, so grouping follows
         * the settings of the run being iterated rather than this algorithm instance.
         */
        @Override
        public <F extends FileToImport> ImportIterateGrouping<F> groupFiles(ImportSimpleIterateStrategyInput<F> input)
            throws ImportIterateStrategyException {
            AlgoParameters inputAlgoParameters = input.getInputAlgoParameters();
            IlluminaNgsImportParams interpreter = new IlluminaNgsImportParams(inputAlgoParameters);
            
            boolean paired = interpreter.pairedEndReads.get();
            boolean joinLanes = interpreter.joinLanes.get();
        
            // We only split files up in groups if they must be joined. If they don't,
            // then they should not be split up.
            if (!paired && !joinLanes) {
                return defaultStrategy.groupFiles(input);
            } else {
                ImportIterateGroupingBuilder<F> groupingBuilder = ImportIterateGrouping.begin();
                List<F> filesToImport = input.getFiles();
                // Custom reads: one group per sample, holding every file from every read map of
                // that sample. Files the helper cannot parse are marked ungrouped as invalid.
                if (interpreter.useReadsOptions.get()) {
                    
                     Map<String, List<Map<String, F>>> sampleToReadsToThings = CustomReadsIlluminaImporter.getSampleToReadsToThings(
                            filesToImport,
                            joinLanes,
                            FileToImport::getName,
                            (badFile) -> {
                                groupingBuilder.ungrouped(badFile, "Invalid illumina file");
                            }
                    );
                    
                    for (Entry<String, List<Map<String, F>>> e : sampleToReadsToThings.entrySet()) {
                        String sample = e.getKey();
                        ImportIterateGroupingBuilder<F>.GroupBuilder groupBuilder = groupingBuilder.beginGroup();
                        groupBuilder.name(sample);


                        for (Map<String, F> readsToThings : e.getValue()) {

                            for (F file : readsToThings.values()) {
                                groupBuilder.addFile(file);
                            }
                        }
                        groupBuilder.finishGroup();
                    }

                } else if (paired) {
                    // Only the count is checked here; as the comment below notes, this does not
                    // prove the files form good pairs.
                    if (!NgsImportHelper.checkPairing(filesToImport)) {
                        int count = filesToImport.size();
                        String msg = "Inputs must be pairs (a multiple of 2), got " + count;
                        //Illumina interpreter's pairing check does not check if the reads are a "good" pair
                        throw new ImportIterateStrategyException(msg);
                    }

                    // Pairs are formed from the file names, the same way the paired importer forms
                    // them.
                    List<Pair<F, F>> pairs = NgsImportHelper.getTupleList(filesToImport, FileToImport::getName);
                    
                    IlluminaImportSimpleIterateStrategySkippedHandler<F> skippedHandler = new IlluminaImportSimpleIterateStrategySkippedHandler<>(groupingBuilder);
                    
                    
                    // Pairs the helper rejects reach the skipped handler and become ungrouped
                    // files; the rest are keyed by group.
                    MapOfLists<String, Pair<F, F>> groupedFilePairs = 
                            PairedReadsIlluminaImporter.getGroupedFilePairs(pairs, interpreter, skippedHandler, FileToImport::getName);
                    
                    Map<String, List<Pair<F, F>>> groupedFilePairsMap = groupedFilePairs.asMap();
                    
                    // Several grouping keys can map to the same common name, so their pairs are
                    // merged into one group under that name.
                    MapOfLists<String, Pair<F, F>> filesGroupedByCommonName = MapOfLists.createEmpty();
                    for (Entry<String, List<Pair<F, F>>> entry : groupedFilePairsMap.entrySet()) {
                        String commonName = PairedReadsIlluminaImporter.getGroupNameFromKey(entry.getKey());
                        filesGroupedByCommonName.addAll(commonName, entry.getValue());
                    }
                    
                    Map<String, List<Pair<F, F>>> filesGroupedByCommonNameMap = filesGroupedByCommonName.asMap();
                    
                    for (Entry<String, List<Pair<F, F>>> entry : filesGroupedByCommonNameMap.entrySet()) {
                        ImportIterateGroupingBuilder<F>.GroupBuilder groupBuilder = groupingBuilder.beginGroup();
                        groupBuilder.name(entry.getKey());
    
                        List<Pair<F, F>> filePairs = entry.getValue();
    
                        for (Pair<F, F> pair : filePairs) {
                            // Both files of a pair are added together, left then right, keeping
                            // pair order inside the group.
                            groupBuilder.addFiles(pair.left(), pair.right());
                        }
                        groupBuilder.finishGroup();
                    }   
                } else {                    
                    // Single reads: each key from the importer's grouping becomes one group named
                    // by that key.
                    MapOfLists<String, F> groupedFiles = SingleReadIlluminaImporter.getGroupedFiles(filesToImport, interpreter, FileToImport::getName);
                    
                    Map<String, List<F>> groupedFilesMap = groupedFiles.asMap();

                    for (Entry<String, List<F>> entry : groupedFilesMap.entrySet()) {
                        ImportIterateGroupingBuilder<F>.GroupBuilder groupBuilder = groupingBuilder.beginGroup();
                        String name = entry.getKey();
                        groupBuilder.name(name);
    
                        List<F> files = entry.getValue();
                        groupBuilder.addFiles(files);
                        groupBuilder.finishGroup();
                    }   
                }
                
                ImportIterateGrouping<F> grouping = groupingBuilder.finish();

                return grouping;
            }
        }
        
    }
    
    /**
     * Caches one read group per name in a HashMap, so repeated calls with the same name return the
     * same instance. A null orientation gives groups without orientation or distances.
     */
    static class AbstractIlluminaReadGroupFactory {
        private final ReadOrientation readOrientation;
        private final int minDistance, maxDistance;
        private final Map<String, ReadGroup> readGroups = new HashMap<>();
        private final IlluminaNgsImportAlgo algo;
        
        public AbstractIlluminaReadGroupFactory(IlluminaNgsImportAlgo algo, ReadOrientation readOrientation, int minDistance, int maxDistance) {
            this.algo = algo;
            this.readOrientation = readOrientation;
            this.minDistance = minDistance;
            this.maxDistance = maxDistance;
        }
        
        public ReadGroup createReadGroup(String name) {
            return readGroups.computeIfAbsent(name, (k) -> readOrientation == null ? algo.aReadGroup(k) : algo.aReadGroup(k, readOrientation, minDistance, maxDistance));
        }
    }
    
    /**
     * Demultiplexes by the last colon-separated field of the read name. For sample "S1" and read
     * name "A:B:ACGT" the group is "S1_ACGT".
     */
    static class DemultiplexReadGroupFactory extends AbstractIlluminaReadGroupFactory implements IlluminaReadGroupFactory {
        public DemultiplexReadGroupFactory(IlluminaNgsImportAlgo algo, ReadOrientation readOrientation, int minDistance, int maxDistance) {
            super(algo, readOrientation, minDistance, maxDistance);
        }

        @Override
        public ReadGroup createReadGroup(String name, String readName) {
            // A null read name yields no read group instead of a group built from the sample name
            // alone.
            if (readName == null) {
                return null;
            }
            String[] components = readName.split(":");
            // split drops trailing empty strings, so this happens for a read name made only of
            // colons, such as ":".
            if (components.length == 0) {
                return null;
            }

            return super.createReadGroup(name + "_" + components[components.length - 1]);
        }
    }
    
    /**
     * Ignores the read name, so every read of a sample shares the one cached group for that sample
     * name.
     */
    static class ConstantReadGroupFactory extends AbstractIlluminaReadGroupFactory implements IlluminaReadGroupFactory {
        public ConstantReadGroupFactory(IlluminaNgsImportAlgo algo, ReadOrientation readOrientation, int minDistance, int maxDistance) {
            super(algo, readOrientation, minDistance, maxDistance);
        }
        
        @Override
        public ReadGroup createReadGroup(String name, String readName) {
            return super.createReadGroup(name);
        }
    }
    
	@Override
	public String getClassKey() {
		return ID;
	}

    @Override
    public double getVersion() {
        return VERSION;
    }

}
