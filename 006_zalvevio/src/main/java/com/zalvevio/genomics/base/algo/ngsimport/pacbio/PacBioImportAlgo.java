/*
 * Imports PacBio reads from .bas.h5 files (with their .bax.h5 parts), FASTQ, FASTA, SAM and BAM
 * files into nucleotide sequence lists. Selected .bax.h5 files are split off first and mapped by
 * file name, so each .bas.h5 reader can find its parts. The selected parts are then compared with
 * the parts the readers refer to, and stray selections are rejected. Each remaining file is read
 * inside its own TemporaryObjectManager, and its lists get a PacBio-family platform, history and
 * object info. The lists are grouped by names from NgsGroupNameProvider and posted to both the
 * handler and the output channel. A static precondition check repeats the same classification up
 * front and opens H5 files only when they are accessible.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.PacBioNgsImportParams;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.LookAheadLineReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImport;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImportSettings;
import com.zalvevio.genomics.base.io.ngsexport.sam.SamBamImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PacBioImportAlgo extends NgsImportAlgo {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PacBioImportAlgo");
    private static final String ID = "ngs_import_pacbio";
    private static final double VERSION = 0.8;
    /**
     * Each FASTA line adds its length plus this separator length to the byte count used for
     * progress, so the count assumes the file's lines end with the platform separator; with a
     * two-character separator, a 60-character line adds 62.
     */
    private static final int EOF_LENGTH = Platform.getLineSeparator().length();
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    public static long algoVersionUID = 8702494362479452130L;
    
    /**
     * Attached to every posted list through ClcObjectTools.addObjectInfo in importPacBioReads.
     */
    public static final String OBJECT_INFO = "PacBio";
    
    /**
     * Null until calculate runs; calculate replaces it on every run, so group names from one run
     * never carry over into the next.
     */
    private NgsGroupNameProvider groupNameProvider;
    
    /**
     * OUTPUT_CHANNEL is a static field initialised at class load, so it is ready here;
     * importPacBioReads later fetches the same channel with getOutputChannel.
     */
    public PacBioImportAlgo(ApplicationContext context) {
        super(context);
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }
    
    @Override
    protected NgsImportParamsInterpreter getNgsInterpreter() {
        return new PacBioNgsImportParams(getParameters());
    }
    
    @Override
    protected String getInterpretterClassKey() {
        return "PacBioNgsImportParams";
    }
    
    /**
     * Unlike getNgsInterpreter, this wraps the parameters passed in rather than the algorithm's
     * current parameters.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new PacBioNgsImportParams(parameters);
    }
    
    @Override
    public String getName() {
        return "PacBio High-Throughput Sequencing Import";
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
     * Runs the checks without importing anything; when areFilesAccessible is false, H5 files are
     * accepted by name alone and the stray-part check at the end is skipped.
     */
    public static void inputFilesPreConditionCheck(List<File> files, boolean areFilesAccessible) throws AlgoException {
        if (files == null || files.isEmpty()) {
            throw new AlgoException("Please select at least one file.");
        }
        
        // Parts are keyed by file name so PacBioH5Reader can resolve the part names listed inside
        // a .bas.h5; if two selected parts share a name, the later one wins in the map but both
        // stay in the set.
        Set<File> baxFiles = new HashSet<>();
        Map<String, File> baxMap = new HashMap<>();
        List<File> mainFiles = new ArrayList<>();
        for (File f : files) {
            if (f.getName().endsWith(".bax.h5")) {
                baxFiles.add(f);
                baxMap.put(f.getName(), f);
            } else {
                mainFiles.add(f);
            }
        }
        ClcFileFilter fastaFilter = FileFilters.createPacBioFastaFileFilter();
        ClcFileFilter fastqFilter = FileFilters.createPacBioFastqFileFilter();
        ClcFileFilter samOrBamFilter = FileFilters.createSamBamFileFilter();
        
        Set<File> referredBaxFiles = new HashSet<>();
        
        for (File f : mainFiles) {
            // Any .h5 name other than .bax.h5 lands here, because .bax.h5 files were removed from
            // mainFiles above.
            if (f.getName().endsWith(".h5")) {
                if (areFilesAccessible) {
                    try {
                        PacBioH5Reader r = new PacBioH5Reader(f, baxMap);
                        if (r.isMultipart()) {
                            for (File baxf : r.getBaxFiles()) {
                                // Existence is checked before selection, so a part missing from
                                // disk reports its own name rather than the generic selection
                                // message.
                                if (!baxf.exists()) {
                                    throw new AlgoException("Could not find Bax part file: " + baxf.getName());
                                }
                                referredBaxFiles.add(baxf);
                                if (!baxFiles.contains(baxf)) {
                                    throw new AlgoException("Please select all .bax.h5 files corresponding to selected .bas.h5 files");
                                }
                            }
                        }
                        // A file is valid only if it holds ordinary or consensus basecalls; HQ
                        // regions alone do not count.
                        if (!r.hasReadType(PacBioH5Reader.ReadType.BASECALLS) && !r.hasReadType(PacBioH5Reader.ReadType.CONSENSUS_BASECALLS)) {
                            throw new AlgoException("The file " + f.getName() + " does not contain any read");
                        }
                        r.finish();
                    } catch (AlgoException e) {
                        throw e;
                    } catch (FileNotFoundException | RuntimeException ex) {
                        throw new AlgoException("The file " + f.getName() + " is corrupt\n" + ex.getMessage());
                    }
                }
            } else if (fastaFilter.accept(f) || fastqFilter.accept(f) || samOrBamFilter.accept(f)) {
                // OK
            } else {
                // Unsupported file types raise the warning exception type rather than a plain
                // AlgoException.
                throw new AlgoWarningException("Only H5, BAM, SAM, FASTA and FASTQ files are accepted");
            }
            
        }
        
        // Every selected part must belong to some multipart .bas.h5; selecting a.bas.h5 (parts a.1
        // and a.2) together with b.1.bax.h5 fails here because b.1 is never referred to.
        if (areFilesAccessible && !referredBaxFiles.containsAll(baxFiles)) {
            throw new AlgoException("Please select only .bax.h5 files corresponding to selected .bas.h5 files");
        }
    }
    /**
     * Perform the algorithm calculation.
     * 
     * @param handler the handler to use for output from the algorithm.
     * @param objectModificationExecutor the executor to use when modifying objects in the main thread.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        groupNameProvider = new NgsGroupNameProvider();
        PacBioNgsImportParams params = new PacBioNgsImportParams(super.getParameters());
        // All later posting goes through this wrapper, built with the metadata row chosen in the
        // parameters.
        handler = new MetadataOutputHandler(handler, (MetadataRowReference) params.metadataAssociationRow.get());
        List<File> inputFiles = getInputFiles();
        if (!inputFiles.isEmpty()) {
            importPacBioReads(inputFiles, handler, params);
        } else {
            // An empty list raises an Error rather than an AlgoException.
            throw new Error("Empty file list!");
        }
    }
    
    /**
     * Imports each main file in turn. A file that fails with an IO or parse error is reported and
     * counted as bad, and the loop moves on; any other exception ends the whole run.
     */
    private void importPacBioReads(List<File> files, OutputHandler handler, PacBioNgsImportParams params) throws AlgoException, InterruptedException {
        Activity progressMeasurerSingle = super.getActivity();
        boolean isDiscardNames = (Boolean) params.discardSequenceNames.get();
        boolean isDiscardQuals = (Boolean) params.discardQualityScores.get();
        boolean isOnlySequencingZMWs = (Boolean) params.onlySequencingZmws.get();
        boolean isReadHQregions = (Boolean) params.readHqRegions.get();
        boolean isHifiReads = (Boolean) params.hifiReads.get();
        
        // The share is based on all selected files, .bax.h5 parts included, but child activities
        // are created only for main files; one .bas.h5 with three parts gives 0.25.
        double frac = 1.0 / files.size();
        OutputChannel<NucleotideSequenceList> channel = getOutputChannel(OUTPUT_CHANNEL);
        // Paired with endPosting after the loop, which is reached only if the stray-part check
        // passes.
        channel.startPosting();
        
        // Same split as in inputFilesPreConditionCheck, so both apply one rule for what counts as
        // a part file.
        Set<File> baxFiles = new HashSet<>();
        Map<String, File> baxMap = new HashMap<>();
        List<File> mainFiles = new ArrayList<>();
        for (File f : files) {
            if (f.getName().endsWith(".bax.h5")) {
                baxFiles.add(f);
                baxMap.put(f.getName(), f);
            } else {
                mainFiles.add(f);
            }
        }
        ClcFileFilter fastaFilter = FileFilters.createPacBioFastaFileFilter();
        ClcFileFilter fastqFilter = FileFilters.createPacBioFastqFileFilter();
        ClcFileFilter samOrBamFilter = FileFilters.createSamBamFileFilter();
        
        Set<File> referredBaxFiles = new HashSet<>();
        
        int goodFiles = 0;
        int badFiles = 0;
        for (File inputFile: mainFiles) {
            Activity curProgMe = progressMeasurerSingle.getChildActivity(frac);
            progressMeasurerSingle.setCurrentActivity("Importing and processing sequence data...");
            // A new manager per file: anything still registered is disposed in the finally block,
            // so only lists deregistered after posting survive a file, and partial results of a
            // failed file are cleaned up.
            TemporaryObjectManager tom = new TemporaryObjectManager();
            try {
                List<? extends NucleotideSequenceList> sequenceLists;
                String objectName = NgsImportHelper.getObjectName(inputFile);
                MapOfCounts<ReadGroup> filtered = MapOfCounts.createEmpty();
                if (inputFile.getName().endsWith(".bas.h5")) {
                    PacBioH5Reader r = new PacBioH5Reader(inputFile, baxMap);
                    r.setDiscardNames(isDiscardNames);
                    r.setDiscardQuals(isDiscardQuals);
                    r.setOnlySequencingZMWs(isOnlySequencingZMWs);
                    r.setReadHQRegions(isReadHQregions);
                    // Missing parts raise a ParseException here, so this file is counted as bad
                    // and the other files still import; the precondition check fails the whole
                    // selection instead.
                    if (!baxFiles.containsAll(Arrays.asList(r.getBaxFiles()))) {
                        throw new ParseException("Please select all .bax.h5 files corresponding to input file " + inputFile.getName(), 0);
                    }
                    referredBaxFiles.addAll(Arrays.asList(r.getBaxFiles()));
                    List<NucleotideSequenceList> theSequenceLists = new ArrayList<>();
                    // Each read type's child activity gets its own fraction divided by this total,
                    // so the shares of the types read add up to the file's progress.
                    double ftot = r.getTotalActivityFrac();
                    if (r.hasReadType(PacBioH5Reader.ReadType.BASECALLS)) {
                        // The builder is registered while reading so a failure disposes it, then
                        // swapped for the finished list: ownership passes from builder to list.
                        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                        tom.registerCleanupable(builder);
                        // Each read type gets its own sample name (movie, movie-ccs, movie-hq), so
                        // each lands in a separate output group.
                        builder.setReadGroup(aReadGroup(r.getMovieName()));
                        r.setActivity(curProgMe.getChildActivity(PacBioH5Reader.ReadType.BASECALLS.getActivityFrac() / ftot));
                        r.read(builder, PacBioH5Reader.ReadType.BASECALLS);
                        tom.deregisterCleanupable(builder);
                        SequenceList sequenceList = builder.finish();
                        tom.registerClcObject(sequenceList);
                        theSequenceLists.add((NucleotideSequenceList) sequenceList);
                    }
                    if (r.hasReadType(PacBioH5Reader.ReadType.CONSENSUS_BASECALLS)) {
                        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                        tom.registerCleanupable(builder);
                        builder.setReadGroup(aReadGroup(r.getMovieName() + "-ccs"));
                        r.setActivity(curProgMe.getChildActivity(PacBioH5Reader.ReadType.CONSENSUS_BASECALLS.getActivityFrac() / ftot));
                        r.read(builder, PacBioH5Reader.ReadType.CONSENSUS_BASECALLS);
                        tom.deregisterCleanupable(builder);
                        SequenceList sequenceList = builder.finish();
                        tom.registerClcObject(sequenceList);
                        theSequenceLists.add((NucleotideSequenceList) sequenceList);
                    }
                    
                    // HQ regions are read only when requested, in addition to the flag already
                    // passed to the reader.
                    if ((Boolean) params.readHqRegions.get() && r.hasReadType(PacBioH5Reader.ReadType.HQ_REGIONS)) {
                        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                        tom.registerCleanupable(builder);
                        builder.setReadGroup(aReadGroup(r.getMovieName() + "-hq"));
                        r.setActivity(curProgMe.getChildActivity(PacBioH5Reader.ReadType.HQ_REGIONS.getActivityFrac() / ftot));
                        r.read(builder, PacBioH5Reader.ReadType.HQ_REGIONS);
                        tom.deregisterCleanupable(builder);
                        SequenceList sequenceList = builder.finish();
                        tom.registerClcObject(sequenceList);
                        theSequenceLists.add((NucleotideSequenceList) sequenceList);
                    }
                    
                    sequenceLists = theSequenceLists;
                    progressMeasurerSingle.checkStop();
                    r.finish();
                    
                } else if (fastqFilter.accept(inputFile)) {
                    // Filters are tried in order and the first match wins: FASTQ, then FASTA, then
                    // SAM/BAM. Only the FASTQ path fills the filtered counts.
                    sequenceLists = importPacBioFastqFile(inputFile, isDiscardNames, isDiscardQuals, objectName, filtered, curProgMe, handler, tom);
                    tom.registerClcObjects(sequenceLists);
                    progressMeasurerSingle.checkStop();
                } else if (fastaFilter.accept(inputFile)) {
                    sequenceLists = importPacBioFastaFile(inputFile, isDiscardNames, objectName, curProgMe, handler, tom);
                    tom.registerClcObjects(sequenceLists);
                    progressMeasurerSingle.checkStop();
                } else if (samOrBamFilter.accept(inputFile)) {
                    // SAM/BAM input never touches the filtered counts, so its history carries no
                    // filter comment.
                    sequenceLists = SamBamImporter.importSamBamAsSequenceList(inputFile, isDiscardQuals, isDiscardNames, curProgMe);
                    tom.registerClcObjects(sequenceLists);
                    progressMeasurerSingle.checkStop();
                } else {
                    // Thrown as a ParseException so it is handled like other bad files rather than
                    // ending the run.
                    throw new ParseException("Unrecognized file: " + inputFile.getName(), 0);
                }
                
                // Lists whose group names coincide share one output group and are posted together.
                MapOfLists<String, NucleotideSequenceList> output = MapOfLists.createEmpty();
                for (NucleotideSequenceList list : sequenceLists) {
                    // A list without a read group gets a new PacBio group with no sample, which
                    // then produces the "[no readgroup]" name below.
                    ReadGroup readGroup = list.getReadGroup() == null ? aReadGroup(null) : list.getReadGroup();
                    String sample = Null.isEmpty(readGroup.getSample()) ? objectName + " [no readgroup]" : readGroup.getSample();
                    String groupName = groupNameProvider.getGroupName(inputFile, sample);
                    // The read group, history and object info changes are made outside undo
                    // tracking.
                    list.startNoUndoBlock();
                    // HiFi reads override the read group platform; PACBIO is used when none is set
                    ReadGroupPlatform readGroupPlatform = isHifiReads ? ReadGroupPlatform.PACBIO_HIFI : readGroup.getPlatform();
                    if (readGroupPlatform == null) {
                        readGroupPlatform = ReadGroupPlatform.PACBIO;
                    }
                    list.setReadGroup(ReadGroupTools.copyOfReadGroupOnPlatform(readGroup, readGroupPlatform));
                    
                    HistoryEntry entry = createHistoryEntry(inputFile, null);
                    // Looked up with the original read group, before the platform copy, because
                    // that is the key the FASTQ import used when counting filtered reads.
                    if (filtered.get(readGroup) > 0) {
                        entry.setComment(StringTools.getCountString(filtered.get(readGroup), "read", intFormat) + " did not pass filter.");
                    }
                    entry.addParameterEntry("Mark as HiFi reads", booleanToYesNoString(isHifiReads));
                    list.addHistory(entry);
                    ClcObjectTools.addObjectInfo(OBJECT_INFO, list);
                    list.endNoUndoBlock();
                    
                    progressMeasurerSingle.setCurrentActivity("saving sequence list");
                    output.add(groupName, list);
                }
                // Each group goes to the handler under its name; every list is then also posted to
                // the channel and deregistered, so the disposeAll in finally leaves posted lists
                // alone.
                for (Iterator iterator = output.iterator(); iterator.hasNext();) {
                    Map.Entry<String, List<NucleotideSequenceList>> group = (Map.Entry<String, List<NucleotideSequenceList>>) iterator.next();
                    handler.postOutputObjects(group.getValue(), this, new OutputInfo(group.getKey()));
                    for (NucleotideSequenceList sequenceList : group.getValue()) {
                        channel.postOutputObject(sequenceList);
                        tom.deregisterClcObject(sequenceList);
                    }
                }
                
                goodFiles += 1;
            } catch (IOException | ParseException e) {
                handleIOAndParseExceptions(e, inputFile.getName(), handler, curProgMe);
                badFiles++;
            } finally {
                tom.disposeAll();
            }
        }
        
        // Checked only after every file, as a warning exception, so any files imported before it
        // have already been posted.
        if (!referredBaxFiles.containsAll(baxFiles)) {
            throw new AlgoWarningException("Please select only .bax.h5 files corresponding to selected .bas.h5 files");
        }
        
        channel.endPosting();
        // The counts include files that failed with IO or parse errors; files never reached are
        // not counted.
        ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurerSingle);
    }
    
    
    /**
     * Turns the HiFi flag into the text recorded in each list's history.
     */
    private static String booleanToYesNoString(boolean flag) {
        return flag ? "Yes" : "No";
    }
    
    /**
     * Reads one FASTQ file into lists, one per read group. Interruption stops reading but still
     * returns the reads gathered so far.
     */
    private List<? extends NucleotideSequenceList> importPacBioFastqFile(File inputFile, boolean isDiscardNames, boolean isDiscardQuals, 
            String objectName, MapOfCounts<ReadGroup> filtered, Activity activity, OutputHandler handler, TemporaryObjectManager tom) throws IOException, ParseException {
        // A null orientation gives unpaired read groups; the constant factory ignores the read
        // name, so every read in the file shares one cached group named after the object.
        PacBioImportAlgo.PacBioReadGroupFactory readGroupFactory =  new PacBioImportAlgo.ConstantPacBioReadGroupFactory(null, 0, 0);
        SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(objectName);
        tom.registerCleanupable(builder);
        
        // The uncompressed length is the denominator, so the progress fraction also works for
        // compressed input whose byte count grows by decompressed bytes.
        double sizeFiles = FileUtil.getUncompressedLength(inputFile);
        SingleLong byteCount = new SingleLong(0L);
        double byteCountDividedBysizeFiles = 0;
        long seqCount = 0;
        long sequences = 0;
        // UMI handling is decided once, from the first read's header, for the whole file.
        boolean addUMIs = FastQImport.firstReadHeaderContainsUMI(inputFile);
        FastQImportSettings settings = FastQImportSettings.begin().discardNames(isDiscardNames).discardQuals(isDiscardQuals).addUMIs(addUMIs).finish();
        try (ThreadedLookAheadFileReader lineReader = ThreadedLookAheadFileReader.getInstance(inputFile)) {
            long t = System.currentTimeMillis();
            while (lineReader.getLookAheadLine() != null) {
                SingleReference<String> readName = SingleReference.withNull();
                // A null result means the read was filtered out; readName is still filled through
                // the reference so the read can be counted under its group.
                BasicSequence bs = FastQImport.getSingleSequence(lineReader, inputFile.getName(), byteCount, readName, settings);
                ReadGroup readGroup = readGroupFactory.createReadGroup(objectName, readName.r);
                if (bs != null) {
                    builder.addSingle(readGroup, bs);
                    sequences++;
                    // Only accepted reads count toward this limit; exceeding it throws a
                    // ParseException, and the file is counted as bad.
                    if (sequences > Integer.MAX_VALUE) {
                        throw new ParseException("Cannot import files containing more than " + Integer.MAX_VALUE + " reads.", 0);
                    }
                } else {
                    filtered.add(readGroup, 1);
                }
                seqCount++;
                // Progress uses both accepted and filtered reads and runs once per 1024 records;
                // with 50 MB read of a 200 MB file it reports 0.25.
                if ((seqCount & 0x3FF) == 0) { //every 1024 reads
                    byteCountDividedBysizeFiles = (double) (byteCount.n) / (double) (sizeFiles);
                    activity.setProgress(byteCountDividedBysizeFiles); //update progress monitor
                    activity.checkStop();
                }
           }
            LOGGER.info("Total import time (ms): " + (System.currentTimeMillis() - t));
            handler.postStatus(inputFile.getName() + " imported " + sequences + " sequences.", this);
        } catch (InterruptedException e) {
            // We dont stop
        }
        // The builder is deregistered before finishing because its lists are registered by the
        // caller instead.
        tom.deregisterCleanupable(builder);
        return finishAsNucleotideSequenceLists(builder);
    }

    /**
     * Works like the FASTQ import but counts no filtered reads and applies no read limit; null
     * results here are blank or comment lines, not rejected reads.
     */
    private List<? extends NucleotideSequenceList> importPacBioFastaFile(File inputFile, boolean isDiscardNames, 
            String objectName, Activity activity, OutputHandler handler, TemporaryObjectManager tom) throws IOException, ParseException {
        PacBioImportAlgo.PacBioReadGroupFactory readGroupFactory =  new PacBioImportAlgo.ConstantPacBioReadGroupFactory(null, 0, 0);
        SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(objectName);
        tom.registerCleanupable(builder);
        double sizeFiles = FileUtil.getUncompressedLength(inputFile);
        SingleLong byteCount = new SingleLong(0L);
        double byteCountDividedBysizeFiles = 0;
        long seqCount = 0;
        long sequences = 0;
        try (ThreadedLookAheadFileReader lineReader = ThreadedLookAheadFileReader.getInstance(inputFile)) {
            long t = System.currentTimeMillis();
            // One sequence builder serves every record; each call to getSingleFastaSequence
            // finishes a record with finishBasic.
            SequenceBuilder sequenceBuilder = FACTORY.createBuilder();
            while (lineReader.getLookAheadLine() != null) {
                BasicSequence bs = getSingleFastaSequence(lineReader, isDiscardNames, byteCount, sequenceBuilder);
                if (bs != null) {
                    // The read group is looked up only for real records, so skipped lines leave no
                    // trace.
                    ReadGroup readGroup = readGroupFactory.createReadGroup(objectName, bs.getName());
                    builder.addSingle(readGroup, bs);
                    sequences++;
                }
                seqCount++;
                if ((seqCount & 0x3FF) == 0) { //every 1024 reads
                    byteCountDividedBysizeFiles = (double) (byteCount.n) / (double) (sizeFiles);
                    activity.setProgress(byteCountDividedBysizeFiles); //update progress monitor
                    activity.checkStop();
                }
           }
            LOGGER.info("Total import time (ms): " + (System.currentTimeMillis() - t));
            handler.postStatus(inputFile.getName() + " imported " + sequences + " sequences.", this);
        } catch (InterruptedException e) {
            // We dont stop
        }
        tom.deregisterCleanupable(builder);
        return finishAsNucleotideSequenceLists(builder);
    }
    
    /**
     * builder.finish yields one list per read group; each is cast to a nucleotide list, so a list
     * of another kind would raise ClassCastException.
     */
    private static List<NucleotideSequenceList> finishAsNucleotideSequenceLists(SequenceListBuilderByReadGroup builder) {
        List<SequenceList> sequenceLists = builder.finish();
        List<NucleotideSequenceList> result = new ArrayList<NucleotideSequenceList>(sequenceLists.size());
        for (SequenceList sequenceList : sequenceLists) {
            result.add((NucleotideSequenceList)sequenceList);
        }
        return result;
    }
    
    /**
     * Reads one record: a '>' header, then sequence lines up to the next header, found by
     * look-ahead so that header stays unread for the next call. Returns null at end of input or
     * for a blank or comment line, which callers skip. Such skipped lines are not added to
     * bytesRead, and a ParseException reports bytesRead as its position.
     */
    public static BasicSequence getSingleFastaSequence(LookAheadLineReader reader, boolean discardName, SingleLong bytesRead, SequenceBuilder builder) throws IOException, ParseException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        if (line.isEmpty()) {
            return null;
        }
        char c = line.charAt(0);
        if (isFastaIgnoreOrComment(c)) {
            return null;
        }
        if (c != '>') {
            throw new ParseException("Unexpected character: " + c, (int) bytesRead.n);
        }
        // Counted only after the header passes validation.
        bytesRead.n += line.length() + EOF_LENGTH;
        if (!discardName) {
            builder.setName(NgsImportHelper.parseFastaName(line));
        }
        for (;;) {
            line = reader.getLookAheadLine();
            // Peeking rather than reading leaves the next record's header in the reader.
            if (line == null || line.startsWith(">")) {
                break;
            } else {
                line = reader.readLine();
            }
            // The length is taken before trimming, so surrounding whitespace is included in the
            // byte count.
            bytesRead.n += line.length() + EOF_LENGTH;
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            char c0 = line.charAt(0);
            if (isFastaIgnoreOrComment(c0)) {
                continue;
            }
            // Gap characters become N; "AC.-G" is stored as "ACNNG".
            line = line.replace('.', 'N');
            line = line.replace('-', 'N');
            builder.addSequenceData(line);
        }
        return builder.finishBasic();
    }
    
    /**
     * Lines starting with '!', '#' or ',' are skipped both as headers and inside sequence data.
     */
    private static boolean isFastaIgnoreOrComment(char ch) {
        return ch == '!'
                || ch == '#'
                || ch == ',';
    }
    
    
    
    
    
    /**
     * Defines the output channel of this algorithm.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_CHANNEL = new ChannelDescription<>(
            // Channel name.
            "Imported reads",
            // Channel description.
            "Imported PacBio reads",
            IMPORT_TYPE,
            "output_sequence_source"
    );
    
    /**
     * Implementations choose a read group from the object name and read name; the only one shown
     * ignores the read name.
     */
    private interface PacBioReadGroupFactory {
        ReadGroup createReadGroup(String objectName, String readName);
    }
    
    /**
     * Caches one ReadGroup per base name, so every read in a file shares the same instance; the
     * builder and the filtered counts both use it as a key. Being an inner class, it can reach the
     * outer class's aReadGroup helpers.
     */
    private class AbstractPacBioReadGroupFactory {
        private final PairedSequenceListTools.ReadOrientation readOrientation;
        private final int minDistance;
        private final int maxDistance;
        private final Map<String, ReadGroup> readGroups = new HashMap<>();
        
        private AbstractPacBioReadGroupFactory(PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
            this.readOrientation = readOrientation;
            this.minDistance = minDistance;
            this.maxDistance = maxDistance;
        }
        
        /**
         * The first call for "run1" creates and stores a group; later calls for "run1" return that
         * same object. A null orientation selects the unpaired form.
         */
        private ReadGroup createReadGroup(String baseName) {
            ReadGroup readGroup = readGroups.get(baseName);
            if (readGroup == null) {
                if (readOrientation == null) {
                    readGroup = aReadGroup(baseName);
                } else {
                    readGroup = aReadGroup(baseName, readOrientation, minDistance, maxDistance);
                }
                readGroups.put(baseName, readGroup);
            }
            return readGroup;
        }
    }
    
    /**
     * Ignores readName and delegates to the cache keyed by object name only.
     */
    private class ConstantPacBioReadGroupFactory extends AbstractPacBioReadGroupFactory implements PacBioReadGroupFactory {    
        private ConstantPacBioReadGroupFactory(PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
            super(readOrientation, minDistance, maxDistance);
        }
        
        @Override
        public ReadGroup createReadGroup(String name, String readName) {
            return super.createReadGroup(name);
        }
    }
    
    
    /**
     * Always built on the PACBIO platform; importPacBioReads may later copy it onto PACBIO_HIFI.
     */
    private ReadGroup aReadGroup(String sample) {
        return super.aReadGroup(ReadGroupPlatform.PACBIO, sample);
    }
    
    private ReadGroup aReadGroup(String sample, PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance) {
        return super.aReadGroup(ReadGroupPlatform.PACBIO, sample, readOrientation, minDistance, maxDistance);    
    }
    
}
