/*
 * Base for algorithms that import read data from files into nucleotide sequence lists. Subclasses
 * supply a parameter interpreter, which yields the selected input files and the key that is left
 * out of history. The history builders record each origin file through a shared cloud-downloads
 * holder, so recorded paths depend on what setCloudDownloads stored. When imports are iterated in
 * workflows, a paired strategy groups files two by two if paired-end reads is switched on, and
 * otherwise uses the default strategy. Static helpers check zip inputs and build parse-error
 * messages.
 */
package com.zalvevio.api.base.algo.ngsimport;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.GroupedOutputProducer;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsPaired;
import com.zalvevio.api.clc.base.workflow.control.importer.DefaultImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.FileToImport;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGrouping;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGroupingBuilder;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateStrategyException;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategyInput;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Super class for algorithms that import NGS data.
 */
public abstract class NgsImportAlgo extends Algo
    implements GroupedOutputProducer, NoInputAlgo, ImportAlgo,
        CloudDownloadAwareAlgo {
    /**
     * Buffer size for subclasses' readers: 1024 * 1024 = 1,048,576 bytes.
     */
    protected static final int SIZE_READ_BUFFER = 1024 * 1024; // 1MB
    /**
     * Formats with the default locale and rounds values to whole numbers.
     */
    protected final NumberFormat intFormat = NumberFormat.getIntegerInstance();
    public static final String IO_EXCEPTION_USER_FRIENDLY_MESSAGE =
        "A problem occurred during import.";
    /**
     * Start of the message thrown by the paired grouping strategy, followed by ", got " and the
     * file count.
     */
    public static final String IMPORT_ITERATE_PAIRS_NOT_PAIRED_MESSAGE_PREFIX =
        "Inputs must be pairs (a multiple of 2)";
    /**
     * The only type reported by getImportTypes.
     */
    protected static final Class<NucleotideSequenceList> IMPORT_TYPE =
        NucleotideSequenceList.class;
    /**
     * Labels written into history entries for sequence and quality origin files.
     */
    public static final String SEQUENCE_ORIGIN_DESCRIPTION = "Sequence";
    public static final String QUALITY_ORIGIN_DESCRIPTION = "Quality";
    /**
     * Created empty in the constructor and filled by setCloudDownloads. It is read each time an
     * origin path is recorded or shown.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder;

    public NgsImportAlgo(ApplicationContext context) {
        super(context);
        cloudDownloadsHolder = new CloudDownloadsHolder();
    }

    /**
     * Pairs up the interpreter's selected files using the helper's tuple logic, so the pairing
     * order follows that helper.
     */
    protected List<Pair<File, File>> getInputFilePairs() {
        return NgsImportHelper.getTupleList(getInputFiles());
    }

    protected List<File> getInputFiles() {
        NgsImportParamsInterpreter params = getNgsInterpreter();
        return params.getImportObjects();
    }

    /**
     * Supplies the file list for getInputFiles and getInputFilePairs.
     */
    protected abstract NgsImportParamsInterpreter getNgsInterpreter();

    public final HistoryEntry createHistoryEntry(File... files) {
        return createHistoryEntry(Arrays.asList(files));
    }

    /**
     * Starts from the parameter-only entry and adds each non-null file as a sequence origin. Null
     * elements are skipped, and an empty list gives an entry with parameters only.
     */
    public final HistoryEntry createHistoryEntry(List<? extends File> files) {
        HistoryEntry entry = createHistory();
        for (File file : files) {
            if (file != null) {
                addOriginHistory(entry, SEQUENCE_ORIGIN_DESCRIPTION, file);
            }
        }
        return entry;
    }

    /**
     * The three wrappers differ only in the orphans and linker flags, which choose the comment set
     * in createHistoryPaired.
     */
    public final HistoryEntry createHistoryEntryPaired(
        Pair<File, File> files, Pair<File, File> quals) {
        return createHistoryPaired(files, quals, false, false);
    }

    public final HistoryEntry createHistoryEntryOrphans(
        Pair<File, File> files, Pair<File, File> quals) {
        return createHistoryPaired(files, quals, true, false);
    }

    protected final HistoryEntry createHistoryEntryOrphansSearchedForLinker(
        Pair<File, File> files, Pair<File, File> quals) {
        return createHistoryPaired(files, quals, true, true);
    }

    /**
     * With quals null, only the files pair is passed on. Otherwise both pairs go to the list
     * overload in the order files, quals.
     */
    public final HistoryEntry createHistoryPaired(
        Pair<File, File> files, Pair<File, File> quals, boolean orphans,
        boolean searchedForLinker) {
        List<Pair<File, File>> pairs;
        if (quals == null) {
            pairs = Collections.singletonList(files);
        } else {
            pairs = Arrays.asList(files, quals);
        }
        return createHistoryPaired(pairs, orphans, searchedForLinker);
    }

    public final HistoryEntry createHistoryPaired(
        List<Pair<File, File>> pairs, boolean orphans,
        boolean searchedForLinker) {
        HistoryEntry entry = createHistory();
        // Left files are recorded without a null check; right files are recorded only when
        // non-null.
        for (Pair<File, File> pair : pairs) {
            File file = pair.left();
            addOriginHistory(entry, SEQUENCE_ORIGIN_DESCRIPTION, file);
            file = pair.right();
            if (file != null) {
                addOriginHistory(entry, QUALITY_ORIGIN_DESCRIPTION, file);
            }
        }
        // The comment marks a list as paired or as orphans. For orphans, searchedForLinker picks
        // between the linker wording and the unsequenced or low-quality wording.
        if (orphans) {
            if (searchedForLinker) {
                entry.setComment("This list consists of single reads because " +
                    "the linker was not found in these reads, or the linker " +
                    "was found but one of the reads is too short");
            } else {
                entry.setComment("This list consists of single reads because " +
                    "one read of the pair was not sequenced or had too low " +
                    "quality");
            }
        } else {
            entry.setComment("This list consists of paired reads.");
        }
        return entry;
    }

    /**
     * Builds an entry from the algorithm's parameters, dropping the selected-files key and the
     * workflow input-ranks key so file lists and ranks are not stored as parameters. Callers add
     * the origin files afterwards.
     */
    private HistoryEntry createHistory() {
        AlgoHistoryTools.CreateAlgoHistoryInput historyInput = AlgoHistoryTools.CreateAlgoHistoryInput.begin().
            parameterKeyPredicate(key -> {
                String uniqueKey = key.getUniqueKey();
                if (getFilesKey().equals(uniqueKey)) {
                    return false;
                }
                if (WorkflowInputElementRanks.PARAMETER_KEY.equals(uniqueKey)) {
                    return false;
                }
                return true;
            }).
            finish();
        HistoryEntry entry = AlgoHistoryTools.createEnrichedEntry(this,
            historyInput);
        return entry;
    }

    /**
     * The path function is fetched from the holder on each call, so a later setCloudDownloads
     * affects only entries recorded after it.
     */
    private void addOriginHistory(HistoryEntry entry, String description,
        File file) {
        ImportUtils.PathFunction pathFunction =
            cloudDownloadsHolder.getPathFunction();
        ImportUtils.addOriginHistoryEntry(entry, description, file,
            pathFunction);
    }

    protected String getCloudOrLocalPath(File file) {
        return cloudDownloadsHolder.getCloudOrLocalPath(file, true);
    }

    /**
     * Each call makes a new read group with a random UUID id, so two calls with the same sample
     * and platform still give distinct groups.
     */
    protected ReadGroup aReadGroup(ReadGroupPlatform platform, String sample) {
        ReadGroupBuilder readGroupBuilder =
            FactoryManager.getInstance().getReadGroupFactory().
                createReadGroupBuilder();
        readGroupBuilder.setId(aReadGroupId());
        readGroupBuilder.setSample(sample);
        readGroupBuilder.setPlatform(platform);
        return readGroupBuilder.finish();
    }

    /**
     * Same as above, adding the read orientation and the min and max distance. The values are
     * passed to the builder as given, without checks here.
     */
    protected ReadGroup aReadGroup(ReadGroupPlatform platform, String sample,
        PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
        ReadGroupBuilder builder =
            FactoryManager.getInstance().getReadGroupFactory().
                createReadGroupBuilder();
        builder.setId(aReadGroupId());
        builder.setSample(sample);
        builder.setPlatform(platform);
        builder.setReadOrientation(readOrientation);
        builder.setMinDistance(minDistance);
        builder.setMaxDistance(maxDistance);
        return builder.finish();
    }

    private static String aReadGroupId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Wraps another handler and tags each posted object with the given metadata row under the
     * Sample role before passing the list on. Status and message calls are forwarded unchanged.
     */
    protected static final class MetadataOutputHandler
        implements OutputHandler {
        private final OutputHandler handler;
        private final MetadataRowReference metadataRowReference;

        public MetadataOutputHandler(OutputHandler handler,
            MetadataRowReference metadataRowReference) {
            this.handler = handler;
            this.metadataRowReference = metadataRowReference;
        }

        @Override
        public void postOutputObjects(List<? extends ClcObject> list,
            Algo producer, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
            // Association runs before forwarding, so the inner handler receives objects that
            // already carry the metadata.
            associateMetadata(list);
            handler.postOutputObjects(list, producer, outputPostingInfo);
        }

        @Override
        public void postStatus(String status, Algo producer) {
            handler.postStatus(status, producer);
        }

        @Override
        public void postMessage(String message, Algo producer) {
            handler.postMessage(message, producer);
        }

        private void associateMetadata(List<? extends ClcObject> list) {
            for (ClcObject object : list) {
                associateMetadata(object);
            }
        }

        private void associateMetadata(ClcObject object) {
            // With a null row reference, nothing is associated and the handler only forwards.
            if (metadataRowReference != null) {
                MetadataBridge.instance().associate(object,
                    MetadataAssociation.newInstance(metadataRowReference,
                        MetadataRole.valueOf("Sample")));
            }
        }
    }

    /**
     * Error messages from this overload show absolute local paths.
     */
    public static String checkZipFilesSingleEntry(List<File> inputFiles) {
        return checkZipFilesSingleEntry(inputFiles, File::getAbsolutePath);
    }

    /**
     * Checks the input list for zip files and whether these zip files contain
     * only a single entry.
     * @return {@code null} if checks succeed, an error message otherwise
     */
    public static String checkZipFilesSingleEntry(
        List<File> inputFiles, Function<File, String> getCloudOrLocalPath) {
        // Only names ending in .zip, in any letter case, are opened. The first zip with more than
        // one entry stops the scan and its message is returned. For example, a.fastq followed by
        // b.ZIP holding 2 entries returns a message naming b.ZIP's path.
        for (File inputFile : inputFiles) {
            String name = inputFile.getName().toLowerCase();
            if (name.endsWith(".zip")) {
                try {
                    try (java.util.zip.ZipFile zipFile =
                             new java.util.zip.ZipFile(inputFile)) {
                        if (zipFile.size() > 1) {
                            String path = getCloudOrLocalPath.apply(inputFile);
                            String msg = "The zip file " + path + " contains " +
                                "more than one entry and this is not " +
                                "supported by the importer. Please extract the " +
                                "file before import.";
                            return msg;
                        }
                    }
                } catch (IOException fallTru) {
                    // unreadable zip files are left to the importer
                }
            }
        }
        // Reached when no readable zip had more than one entry, including for an empty list.
        return null;
    }

    /**
     * Final, so every subclass reports NucleotideSequenceList as its single import type.
     */
    @Override
    public final List<? extends Class<? extends ClcObject>> getImportTypes() {
        return Collections.singletonList(IMPORT_TYPE);
    }

    @Override
    public boolean canImportAllTypes() {
        // Subclasses may override this; by default it reports false.
        return false;
    }

    @Override
    public ImportSimpleIterateStrategy getSimpleIterateStrategy() {
        return new PairedImportSimpleIterateStrategy();
    }

    protected abstract String getInterpretterClassKey();

    /**
     * Combines the subclass's interpreter key with "selectedFiles". createHistory uses the same
     * key to keep the file list out of history parameters.
     */
    @Override
    public String getFilesKey() {
        return AlgoParametersInterpreter.getUniqueKey(
            getInterpretterClassKey(), "selectedFiles");
    }

    /**
     * Groups files into left and right pairs for workflow iteration only when the interpreter is a
     * paired one and paired-end reads is set to true. Every other case falls back to the shared
     * default strategy.
     */
    private class PairedImportSimpleIterateStrategy
        implements ImportSimpleIterateStrategy {
        private final ImportSimpleIterateStrategy defaultStrategy =
            DefaultImportSimpleIterateStrategy.DEFAULT_INSTANCE;

        @Override
        public <F extends FileToImport> ImportIterateGrouping<F> groupFiles(
            ImportSimpleIterateStrategyInput<F> input)
            throws ImportIterateStrategyException {
            AlgoParameters inputAlgoParameters = input.getInputAlgoParameters();
            AlgoParametersInterpreter interpretter = getInterpreter(
                inputAlgoParameters);
            boolean fallback = false;
            if (interpretter instanceof NgsImportParamsPaired) {
                NgsImportParamsPaired paramsPaired =
                    (NgsImportParamsPaired)interpretter;
                Boolean pairedEndReads = paramsPaired.pairedEndReads.get();
                // Boolean.TRUE.equals treats an unset, null value the same as false.
                fallback = !Boolean.TRUE.equals(pairedEndReads);
            } else {
                fallback = true;
            }
            if(fallback) {
                return defaultStrategy.groupFiles(input);
            }
            List<F> files = input.getFiles();
            // When the helper rejects the list, the message carries the file count, e.g. "Inputs
            // must be pairs (a multiple of 2), got 3".
            if(!NgsImportHelper.checkPairing(files)) {
                int count = files.size();
                String msg = IMPORT_ITERATE_PAIRS_NOT_PAIRED_MESSAGE_PREFIX +
                    ", got " + count;
                throw new ImportIterateStrategyException(msg);
            }
            // Pairs are formed by file name through the helper. Each group is named from its left
            // file's name and holds both files in left, right order.
            List<Pair<F, F>> pairs = NgsImportHelper.getTupleList(
                files, FileToImport::getName);
            ImportIterateGroupingBuilder<F> builder =
                ImportIterateGrouping.begin();
            for(Pair<F, F> pair : pairs) {
                F left = pair.left();
                String fileName = left.getName();
                String name = NgsImportHelper.getObjectName(fileName);
                F right = pair.right();
                builder.beginGroup().name(name).
                    addFiles(left, right).
                    finishGroup();
            }
            ImportIterateGrouping<F> grouping = builder.finish();
            return grouping;
        }
    }

    /**
     * Must run before history is built for the recorded origin paths to reflect these downloads,
     * since each path is resolved when it is added.
     */
    public void setCloudDownloads(CloudDownloads cloudDownloads) {
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }

    /**
     * Example: reference "r.fq" with true gives "An unexpected error occurred while parsing r.fq.
     * This may indicate corrupt data."
     */
    public static final String getUnexpectedError(String reference,
        boolean wrappedParsingException) {
        String message = "An unexpected error occurred while parsing " +
            reference + ".";
        if (wrappedParsingException) {
            message += " This may indicate corrupt data.";
        }
        return message;
    }

    // exceptions during parsing
    public void handleIOAndParseExceptions(Exception exception,
        String reference, OutputHandler output, Activity whenNull)
        throws AlgoException, InterruptedException {
        // Unlike reportSummary, this method dereferences whenNull without a check, so the activity
        // must be non-null.
        whenNull.setProgress(1.0); // halt the progress bar
        if (exception instanceof IOException ||
            exception instanceof ParseException) {
            String message = exception.getMessage();
            // A null message becomes the generic error text. A message that does not name the
            // reference gets the generic text as a prefix. A message that already names it is
            // posted as it is.
            if (message == null) {
                message = getUnexpectedError(reference, false);
            } else if (!message.contains(reference)) {
                String prefix = getUnexpectedError(reference, false);
                message = prefix + " " + message;
            }
            output.postStatus(message, this); // but still import the rest
            // After the status is posted, checkStop lets a pending stop request end the import
            // here; otherwise the method returns normally.
            whenNull.checkStop();
        } else {
            // Any other exception type is rejected as an IllegalArgumentException that names its
            // class.
            throw new IllegalArgumentException(
                "Expected an IOException or ParseException, but got " +
                    exception.getClass().getName());
        }
    }
}
