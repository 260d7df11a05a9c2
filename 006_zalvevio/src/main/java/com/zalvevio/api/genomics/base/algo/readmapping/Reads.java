/*
 * Turns sequence-list objects into temporary FASTA dumps that a command-line read mapper can
 * consume, and builds that mapper's argument list. The static prepare methods write one ReadDump
 * per input object, either in full, in sampled form, or in batches drawn from a shared sequence
 * iterator, and wrap the dumps in a Reads. Ownership of the temporary files passes from the
 * TemporaryObjectManager to each ReadDump and then to the Reads, whose cleanup releases them all.
 * A Reads can then estimate paired distances through the estimation alglet, emit mapper command
 * lines, and feed its dumps, in order, to a CAS builder. SplitReadsIterator cuts a large input
 * into batches so that each mapping run sees a bounded number of reads.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputDataHandlers;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.pairdist.EstimateReadPairedDistanceAlgletFacade;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds the ordered list of dumps and their total read count; the order of readDumps is the order
 * in which dumps appear on the command line and are handed out by asReadsProvider.
 */
public final class Reads implements Cleanupable {
    /**
     * Upper bound on reads kept per object when sampling.
     */
    public static final int SAMPLE_SIZE = 200_000;
    public static final int MAX_TARGET_SAMPLE_SITES = 1_000;
    public static final int MIN_TARGET_SAMPLE_SITES = 100;
    /**
     * One sample site per this many reads, before clamping to the min and max site counts.
     */
    public static final long TARGET_SAMPLE_SITES_DIV_FACTOR = 25_000L;
    public static final long MAX_READS_PER_SPLIT = 10_000_000;
    /**
     * Owned by this instance once registered with the manager; cleanup cascades to every dump.
     */
    private final List<ReadDump> readDumps;
    /**
     * Computed once in the constructor, so later changes to the list are not reflected.
     */
    private final long readCount;

    public static Reads prepareReads(Iterable<? extends ClcObject> readObjects, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        return prepareReads(readObjects, null, tom, activity);
    }

    public static Reads prepareReads(Iterable<? extends ClcObject> readObjects, Target<BasicSequence> readVisitor, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        return prepareReads(readObjects, readVisitor, tom, Collections.emptyMap(), activity);
    }

    /**
     * Each object gets a share of the activity equal to its fraction of all regular sequences,
     * e.g. 2M of 8M reads gets a quarter of the progress. A precomputed paired distance is
     * attached only when its interval is present.
     */
    public static Reads prepareReads(Iterable<? extends ClcObject> readObjects, Target<BasicSequence> readVisitor, TemporaryObjectManager tom, Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances, Activity activity) throws AlgoException, InterruptedException {
        long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, readObjects);
        List<ReadDump> readDumps = new ArrayList<ReadDump>();

        for (ClcObject o : readObjects) {
            // Every object must be a nucleotide sequence accessible, or this cast throws
            // ClassCastException.
            NucleotideBasicSequenceAccessible bsa = (NucleotideBasicSequenceAccessible) o;
            BasicSequenceAccessor acc = bsa.getBasicSequenceAccessor();
            long sequenceCount = acc.getBasicSequenceCount(SequenceType.REGULAR);
            ReadsFastaDumper dumper = new ReadsFastaDumper(tom);
            FileUtil.TemporaryFileManager fasta = dumper.dumpReads(bsa, readVisitor, sequenceCount, activity.getChildActivity((double) sequenceCount / totalSequenceCount));
            ReadDump dump = new ReadDump(bsa, dumper.getDumpCount(), dumper.getMaxReadLength(), fasta);
            // Add paired distance:
            PairDistResult pairDistResult = estimatedPairedDistances.get(o);
            if (pairDistResult != null && pairDistResult.getInterval() != null) {
                dump.setPairedDistance(pairDistResult.getInterval().n1, pairDistResult.getInterval().n2);
            }
            // Hands ownership of the FASTA file to the dump: the dump is registered first and the
            // file is then deregistered, so the file is cleaned up exactly once, through the dump.
            tom.registerCleanupable(dump);
            tom.deregisterCleanupable(fasta);
            readDumps.add(dump);
        }

        // Same handover one level up: the manager now tracks the Reads, and the Reads cleans up
        // the dumps. If an exception is thrown earlier in the loop, the dumps already made stay
        // registered on their own.
        Reads reads = new Reads(readDumps);
        tom.registerCleanupables(reads);
        tom.deregisterCleanupables(readDumps);
        return reads;
    }

    /**
     * Convenience overload that reports no progress.
     */
    public static Reads prepareReadsWithSplitting(ClcObject readObject, Iterator<BasicSequence> basicSequenceIterator, TemporaryObjectManager tom, Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances, long batchSize) throws InterruptedException, AlgoException {
        return prepareReadsWithSplitting(readObject, basicSequenceIterator, tom, NullActivity.INSTANCE, estimatedPairedDistances, batchSize);
    }

    /**
     * Dumps at most batchSize reads from the given iterator, which is shared across calls, so each
     * call continues where the previous one stopped. Whether the dumper treats reads as paired
     * depends on the object carrying the trim feature type, and the paired distance is looked up
     * by the whole object.
     */
    public static Reads prepareReadsWithSplitting(ClcObject readObject, Iterator<BasicSequence> basicSequenceIterator, TemporaryObjectManager tom, Activity activity, Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances, long batchSize) throws InterruptedException, AlgoException {
        NucleotideBasicSequenceAccessible bsa = (NucleotideBasicSequenceAccessible) readObject;
        ReadsFastaDumper dumper = new ReadsFastaDumper(tom);
        PairDistResult pairDistResult = estimatedPairedDistances.get(readObject);
        List<ReadDump> readDumps = new ArrayList<ReadDump>();
        FileUtil.TemporaryFileManager fasta = dumper.dumpReads(basicSequenceIterator, null, batchSize, SequenceTools.getFeatureTypes(SequenceType.REGULAR, readObject).contains(TrimTools.TRIM_FEATURE_TYPE), activity);
        ReadDump dump = new ReadDump(bsa, dumper.getDumpCount(), dumper.getMaxReadLength(), fasta);
        // Add paired distance:
        if (pairDistResult != null && pairDistResult.getInterval() != null) {
            dump.setPairedDistance(pairDistResult.getInterval().n1, pairDistResult.getInterval().n2);
        }
        tom.registerCleanupable(dump);
        tom.deregisterCleanupable(fasta);
        readDumps.add(dump);

        Reads reads = new Reads(readDumps);
        tom.registerCleanupables(reads);
        tom.deregisterCleanupables(readDumps);

        return reads;
    }

    /**
     * readCount is the sum of the dumps' read counts, e.g. dumps of 3,000 and 5,000 reads give
     * 8,000.
     */
    public Reads(List<ReadDump> readDumps) {
        this.readDumps = readDumps;
        this.readCount = readDumps.stream().collect(Collectors.summingLong(ReadDump::getReadCount));
    }

    public List<ReadDump> getReadDumps() {
        return readDumps;
    }

    /**
     * True only if auto-detection is enabled and at least one dump reports that it can be used for
     * estimation.
     */
    public boolean canEstimatePairedDistances(ReadMappingParameters p) {
        if (!p.autoDetectPairedDistances.get()) {
            return false;
        }
        for (ReadDump group : readDumps) {
            if (group.canEstimatePairedDistances()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty map, with the progress still completed, when no dump qualifies, so the
     * alglet is never started without paired input.
     */
    public Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatePairedDistances(ReadMappingParameters p, References references, ApplicationContext context, Activity activity, ReadMappingAlgoExecutableVariant variant) throws AlgoException, InterruptedException {
        Map<NucleotideBasicSequenceAccessible, PairDistResult> result = new HashMap<NucleotideBasicSequenceAccessible, PairDistResult>();
        if (readDumps.stream().anyMatch(ReadDump::canEstimatePairedDistances)) {
            // at least one read dump contains paired reads, so we can estimate which distance they should have
            estimatePairedDistances(p, references, context, result, activity, variant);
        }
        activity.setProgress(1.0);
        return result;
    }

    /**
     * Sends the reference files and one FASTA description per paired dump to the estimation
     * alglet, collects its results, and stores each successful interval on the matching dump.
     * Every result, including failed ones, is put into results under the dump's source object.
     */
    public void estimatePairedDistances(ReadMappingParameters p, References references, ApplicationContext context, Map<NucleotideBasicSequenceAccessible, PairDistResult> results, Activity activity, ReadMappingAlgoExecutableVariant variant) throws AlgoException, InterruptedException {
        EstimateReadPairedDistanceAlgletFacade alglet = EstimateReadPairedDistanceAlgletFacade.createInstance(context, createCommandLine(p, variant), variant);
        InputChannels.putCollection(alglet.getIndexFileInputChannel(), references.getReferenceFiles());
        // A LinkedHashMap keeps insertion order, which the result loop below depends on.
        Map<FastaReadFileDescription, ReadDump> fastaDescriptions = new LinkedHashMap<FastaReadFileDescription, ReadDump>();
        long totalReadCount = 0;
        for (ReadDump readDump : readDumps) {
            if (readDump.isPaired()) {
                fastaDescriptions.put(readDump.asFastaReadFileDescription(), readDump);
                totalReadCount += readDump.getReadCount();
            }
        }
        // Each description gets a child activity weighted by its share of paired reads; the
        // provider below looks descriptions up in this map by identity of the key object.
        final Map<FastaReadFileDescription, Activity> activityMap = new LinkedHashMap<FastaReadFileDescription, Activity>(fastaDescriptions.size());
        for (FastaReadFileDescription fastaDescription : fastaDescriptions.keySet()) {
            activityMap.put(fastaDescription, activity.getChildActivity((double) fastaDescription.getReadCount() / totalReadCount));
        }
        InputChannels.putCollection(alglet.getReadFastaInputChannel(), fastaDescriptions.keySet());
        CollectingOutputDataHandler<PairDistResult, List<PairDistResult>> collector = OutputDataHandlers.createListCollector();
        alglet.getPairDistanceOutputChannel().addHandler(collector);
        // A fresh manager and empty parameters are used here, so any temporaries the alglet
        // registers are not tied to the caller's manager.
        alglet.calculate(new AlgoParameters(), new TemporaryObjectManager(), new ActivityProvider() {
            @Override
            public Activity getActivityFor(Object o) throws InterruptedException {
                return activityMap.get(o);
            }
        });
        // Results are matched to dumps by position, so the collector must yield exactly one result
        // per description, in the order the descriptions were put in.
        Iterator<ReadDump> readDumpIt = fastaDescriptions.values().iterator();
        for (PairDistResult result : collector.getCollected()) {
            ReadDump readDump = readDumpIt.next();
            if (result.getInterval() != null) {
                // estimation succeeded
                readDump.setPairedDistance(result.getInterval().n1, result.getInterval().n2);
            }
            results.put(readDump.getSource(), result);
        }
        activity.setProgress(1.0);
    }

    /**
     * Uses the variant's own command line when it supplies one, otherwise a default one. Only the
     * cost settings of the selected indel mode are copied. The execution mode is set only for
     * SENSITIVE and otherwise left at the command line's default.
     */
    public static ReadMapperCommandLine createCommandLine(ReadMappingParameters p, ReadMappingAlgoExecutableVariant variant) {
        ReadMapperCommandLine variantCmd = variant.createReadMapperCommandLine();
        ReadMapperCommandLine cmd = variantCmd != null ? variantCmd : new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
        cmd.setMatchScore(p.matchScore.get());
        cmd.setMismatchCost(p.mismatchCost.get());
        if (p.indelMode.get() == ReadMappingParameters.IndelMode.LINEAR) {
            cmd.setIndelMode(ReadMapperCommandLine.IndelMode.LINEAR);
            cmd.setInsertionCost(p.insertionCost.get());
            cmd.setDeletionCost(p.deletionCost.get());
        } else { // affine indel mode
            cmd.setIndelMode(ReadMapperCommandLine.IndelMode.AFFINE);
            cmd.setInsertionOpenCost(p.insertionOpenCost.get());
            cmd.setInsertionExtendCost(p.insertionExtendCost.get());
            cmd.setDeletionOpenCost(p.deletionOpenCost.get());
            cmd.setDeletionExtendCost(p.deletionExtendCost.get());
        }
        cmd.setLengthFraction(p.lengthFraction.get());
        cmd.setSimilarityFraction(p.similarityFraction.get());
        cmd.setAlignMode(p.globalAlignment.get() ? ReadMapperCommandLine.AlignMode.GLOBAL : ReadMapperCommandLine.AlignMode.LOCAL);
        cmd.setRepeatMode(p.nonSpecificMatchHandling.get() == ReadMappingParameters.RepeatMode.IGNORE ? ReadMapperCommandLine.RepeatMode.IGNORE : ReadMapperCommandLine.RepeatMode.RANDOM);
        if (p.executionMode.get() == ReadMappingParameters.ExecutionMode.SENSITIVE) {
            cmd.setExecutionMode(ReadMapperCommandLine.ExecutionMode.SENSITIVE);
        }
        cmd.setMinSeedLength(p.minSeedLength.get());
        // Runs last, so the variant sees every setting made above, and nothing here overwrites
        // what it sets.
        variant.setCustomCommandLineParameters(cmd, p.getAlgoParameters());
        return cmd;
    }

    /**
     * Like prepareReads, but each object contributes at most SAMPLE_SIZE reads, taken from evenly
     * spaced sites. No paired distances are attached.
     */
    public static Reads prepareSampledReads(List<ClcObject> readObjects, TemporaryObjectManager tom, Activity activity) throws InterruptedException, AlgoException {
        long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, readObjects);
        List<ReadDump> readDumps = new ArrayList<ReadDump>(readObjects.size());

        for (ClcObject o : readObjects) {
            NucleotideBasicSequenceAccessible bsa = (NucleotideBasicSequenceAccessible) o;
            BasicSequenceAccessor acc = bsa.getBasicSequenceAccessor();
            long sequenceCount = acc.getBasicSequenceCount(SequenceType.REGULAR);
            ReadsFastaDumper dumper = new ReadsFastaDumper(tom);
            // One sample site per 25K reads, but at least 100 and at most 1000 sites
            int targetSampleSites = Math.min(MAX_TARGET_SAMPLE_SITES, Math.max(MIN_TARGET_SAMPLE_SITES, (int) (sequenceCount / TARGET_SAMPLE_SITES_DIV_FACTOR)));
            // Take up to SAMPLE_SIZE reads, spread over evenly spaced sites of the list
            Iterator<BasicSequence> sampleIterator = null;
            // Temporary in-memory copy of the sample, registered with the manager and disposed
            // right after the dump is written.
            IoList<BasicSequence> res = null;
            if (o instanceof NucleotideSequenceList) {
                NucleotideSequenceList seqList = (NucleotideSequenceList) o;
                IoList<BasicSequence> containedSeqs = seqList.asIoListofBasicSequences();
                res = new DefaultIoList<BasicSequence>();
                tom.registerCleanupables(res);
                // For lists shorter than SAMPLE_SIZE plus a margin of 20,000, the first
                // SAMPLE_SIZE reads are taken in order instead of sampling sites.
                if (containedSeqs.size() < SAMPLE_SIZE + 20_000) {
                    for (BasicSequence obj : containedSeqs) {
                        res.add(obj);
                        if (res.size() == SAMPLE_SIZE) {
                            break;
                        }
                    }
                } else {
                    // Example with 200 sites on 5,000,000 reads: readsPerSite = ceil(200,000 /
                    // 200) = 1,000, which is already even; jumpDistance = 5,000,000 / 201 =
                    // 24,875, which is odd and becomes 24,874. Both values are kept even, so every
                    // site starts at an even index and covers whole groups of two adjacent reads.
                    int readsPerSite = divCeiling(SAMPLE_SIZE, targetSampleSites);
                    if (readsPerSite % 2 != 0) {
                        readsPerSite++;
                    }
                    long jumpDistance = containedSeqs.size() / (targetSampleSites + 1);
                    if (jumpDistance % 2L != 0) {
                        jumpDistance--;
                    }
                    MovableObjectIterator<BasicSequence> movIte = containedSeqs.movableIterator(0);
                    // i is the start index of the current site; it advances by jumpDistance each
                    // round, and the loop ends once i passes the list size or the sample is full.
                    for (int i = 0; i < containedSeqs.size(); ) {
                        if (res.size() < SAMPLE_SIZE) {
                            movIte.moveTo(i);
                        } else {
                            break;
                        }
                        for (int k = 0; k < readsPerSite; k++) {
                            if (i < containedSeqs.size()) {
                                if (res.size() < SAMPLE_SIZE) {
                                    res.add(movIte.next());
                                } else {
                                    break;
                                }
                            }
                        }
                        i += jumpDistance;
                    }
                }
                sampleIterator = res.iterator();
            } else {
                // Sources other than sequence lists cannot be repositioned, so they are sampled
                // with a skip filter on a forward iterator.
                sampleIterator = getSampleIteratorFromIterator(bsa, targetSampleSites);
            }
            boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(bsa);
            // The progress weight uses the full sequence count, not the sample size.
            FileUtil.TemporaryFileManager fasta = dumper.dumpReads(sampleIterator, null, sequenceCount, isPaired, activity.getChildActivity((double) sequenceCount / totalSequenceCount));
            if (res != null) {
                tom.disposeCleanupable(res);
            }
            ReadDump dump = new ReadDump(bsa, dumper.getDumpCount(), dumper.getMaxReadLength(), fasta);
            tom.registerCleanupable(dump);
            tom.deregisterCleanupable(fasta);
            readDumps.add(dump);
        }

        Reads reads = new Reads(readDumps);
        tom.registerCleanupables(reads);
        tom.deregisterCleanupables(readDumps);
        return reads;
    }

    /**
     * Integer division rounded up for positive values, e.g. divCeiling(200,000, 300) = 667.
     */
    private static int divCeiling(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * Decides from the raw objects, before any dump exists: true only if auto-detection is enabled
     * and at least one object is a valid paired list with at least one regular sequence.
     */
    public static boolean canEstimatePairedDistances(List<? extends ClcObject> readObjects, ReadMappingParameters p) {
        if (!p.autoDetectPairedDistances.get()) {
            return false;
        }

        for (ClcObject o : readObjects) {
            boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(o);
            NucleotideBasicSequenceAccessible bsa = (NucleotideBasicSequenceAccessible) o;
            BasicSequenceAccessor acc = bsa.getBasicSequenceAccessor();
            long sequenceCount = acc.getBasicSequenceCount(SequenceType.REGULAR);
            if (isPaired && sequenceCount > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Passes readsPerSite reads, then drops skipDistance reads, and repeats until SAMPLE_SIZE
     * reads have passed. Example with 5,000,000 reads and 200 sites: 5,000,000 / 201 - 1,000 =
     * 23,875, which is odd and becomes 23,874, so each cycle spans 24,874 reads.
     */
    private static Iterator<BasicSequence> getSampleIteratorFromIterator(NucleotideBasicSequenceAccessible sequenceAccessible, final int targetSampleSites) {
        BasicSequenceAccessor readAccessor = sequenceAccessible.getBasicSequenceAccessor();
        long sequenceCount = readAccessor.getBasicSequenceCount(SequenceType.REGULAR);
        int readsPerSite = divCeiling(SAMPLE_SIZE, targetSampleSites);
        if (readsPerSite % 2 != 0) {
            readsPerSite++;
        }
        // This is negative or zero for small inputs, e.g. 150,000 reads with 100 sites give 1,485
        // - 2,000; the filter then passes every read and does not apply the SAMPLE_SIZE cap.
        long skipDistance = sequenceCount / (targetSampleSites + 1) - readsPerSite;
        if (skipDistance % 2L != 0) {
            skipDistance--;
        }

        final long skipDistanceFinal = skipDistance;
        final int readsPerSiteFinal = readsPerSite;

        // The filter holds mutable state, so the returned iterator must be consumed once, in
        // order, from a single thread.
        Iterator<BasicSequence> filteredIterator = IteratorTools.getFilteredIterator(readAccessor.getBasicSequenceIterator(SequenceType.REGULAR), new Filter<BasicSequence>() {
            int totalEmitted = 0;
            int skipped = 0;
            boolean doSkip = false;
            int emit = 0;

            public boolean doesInclude(BasicSequence read) {
                if (skipDistanceFinal <= 0) {
                    return true;
                }
                if (totalEmitted == SAMPLE_SIZE) {
                    return false;
                }
                if (doSkip) {
                    skipped++;
                    if (skipped >= skipDistanceFinal) {
                        doSkip = false;
                        emit = 0;
                    }
                    return false;
                } else {
                    // The read that ends a site is itself dropped and counted as the first skipped
                    // one, so exactly skipDistance reads are dropped between sites.
                    if (emit >= readsPerSiteFinal) {
                        doSkip = true;
                        skipped = 1;
                        return false;
                    }
                    emit++;
                    totalEmitted++;
                    return true;
                }
            }
        });

        return filteredIterator;
    }

    /**
     * Uses the variant's executable only when the variant is present and available in this
     * context, otherwise a named default mapper. Arguments are added in a fixed order: parameters,
     * then references, then each dump in list order, then the CAS output file.
     */
    public String[] getCommandLine(ReadMappingParameters p, References references, FileUtil.TemporaryFileManager casFile, ApplicationContext context, ReadMappingAlgoExecutableVariant variant) {
        File exec;
        if (variant != null && variant.isAvailable(context)) {
            exec = variant.getExecutable(context);
        } else {
            exec = CommandLineCall.getExecutableFile(context, "clc_mapper_ilo");
        }
        ReadMapperCommandLine cmd = createCommandLine(p, variant);
        references.appendTo(cmd);
        for (ReadDump readDump : readDumps) {
            readDump.appendToCommandLine(cmd);
        }
        cmd.setOutputFile(casFile.file);
        return cmd.getCommands(exec);
    }

    public long getReadCount() {
        return readCount;
    }

    /**
     * Each call to getIteratorFor returns the next dump's descriptors and ignores fileInfo, so the
     * builder must ask once per dump, in the same order the dumps were put on the command line.
     */
    public MatchCasBuilder.ReadsProvider asReadsProvider() {
        return new MatchCasBuilder.ReadsProvider() {
            private final Iterator<ReadDump> dumpIterator = Reads.this.readDumps.iterator();

            @Override
            public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
                return dumpIterator.next().iterator();
            }
        };
    }

    @Override
    public void cleanup() {
        readDumps.forEach(ReadDump::cleanup);
    }

    public String getSizeDescription() {
        return StringTools.getCountString(readCount, "read", "%,d");
    }

    /**
     * Wraps the list iterator, so the returned Iterable yields the dumps only once.
     */
    public Iterable<ReadDump> foreachReadDump() {
        return IteratorTools.foreach(readDumps.iterator());
    }

    /**
     * Yields one inner iterator per batch of input objects. A batch that is a single object with
     * more than maxReadsPerSplit reads yields several Reads lazily, one per chunk; any other batch
     * yields a single Reads.
     */
    public static class SplitReadsIterator implements Iterator<Iterator<Reads>> {

        /**
         * Inner, non-static class: it takes the manager, the paired distances and the chunk size
         * from the enclosing iterator.
         */
        public class SplitReadsClcObjectIterator implements Iterator<Reads> {
            private final BasicSequenceAccessible basicSequenceAccessible;
            private final long totalReads;
            private final Activity activity;
            /**
             * Shared across next() calls, so each chunk resumes where the previous one stopped.
             */
            private final Iterator<BasicSequence> basicSequenceIterator;

            public SplitReadsClcObjectIterator(ClcObject clcObject, long totalReads, Activity activity) {
                this.basicSequenceAccessible = (BasicSequenceAccessible) clcObject;
                this.totalReads = totalReads;
                this.basicSequenceIterator = basicSequenceAccessible.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR);
                this.activity = activity;
            }

            @Override
            public boolean hasNext() {
                return basicSequenceIterator.hasNext();
            }

            @Override
            public Reads next() {
                try {
                    // Each chunk is weighted as a full chunk of maxReadsPerSplit reads, including
                    // the last, shorter one.
                    Activity childActivity = activity.getChildActivity((double) maxReadsPerSplit / totalReads);
                    return prepareReadsWithSplitting(basicSequenceAccessible, basicSequenceIterator, tom, childActivity, estimatedPairedDistances, maxReadsPerSplit);
                } catch (InterruptedException | AlgoException e) {
                    // Iterator.next cannot throw checked exceptions, so they are rethrown
                    // unchecked with the cause kept.
                    throw new IllegalStateException(e);
                }
            }
        }

        private final Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances;
        private final TemporaryObjectManager tom;
        private final Activity activity;
        private final long maxReadsPerSplit;
        private final Iterator<List<ClcObject>> readsObjectsIterator;
        private final long totalReads;

        /**
         * The even limit keeps the two reads of a pair in the same chunk when an object is cut
         * into chunks. The batches are computed eagerly here, and the total regular read count
         * sets the progress weights.
         */
        public SplitReadsIterator(List<? extends ClcObject> readsObjects, Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances, TemporaryObjectManager tom, Activity activity, long maxReadsPerSplit) {
            if (maxReadsPerSplit % 2 != 0) {
                throw new IllegalArgumentException("splitLimit must be even to include paired reads");
            }
            this.estimatedPairedDistances = estimatedPairedDistances;
            this.tom = tom;
            this.activity = activity;
            this.maxReadsPerSplit = maxReadsPerSplit;
            this.totalReads = SequenceTools.getSequenceCount(SequenceType.REGULAR, readsObjects);
            this.readsObjectsIterator = splitInput(readsObjects, maxReadsPerSplit).iterator();
        }

        @Override
        public boolean hasNext() {
            return readsObjectsIterator.hasNext();
        }

        @Override
        public Iterator<Reads> next() {
            List<ClcObject> readObjects = readsObjectsIterator.next();
            long batchReadCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, readObjects);
            Activity childActivity = activity.getChildActivity((double) batchReadCount / totalReads);
            // Only a lone object above the limit is chunked; a batch of several objects is dumped
            // as one Reads through prepareReads.
            if (readObjects.size() < 2 && batchReadCount > maxReadsPerSplit) {
                return new SplitReadsClcObjectIterator(readObjects.get(0), batchReadCount, childActivity);
            } else {
                try {
                    return List.of(Reads.prepareReads(readObjects, null, tom, estimatedPairedDistances, childActivity)).iterator();
                } catch (AlgoException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /**
         * Groups inputs into batches. An object whose total sequence count reaches the limit
         * closes the current batch and gets a batch of its own. Other objects are appended, but a
         * new batch is started first once the current one holds MIN_TARGET_SAMPLE_SITES objects or
         * its count has reached the limit. Objects that are not nucleotide sequence accessibles
         * are dropped. Example with a limit of 10M and counts 4M, 7M, 12M, 3M: the batches are
         * [4M, 7M], [12M] and [3M].
         */
        private static List<List<ClcObject>> splitInput(List<? extends ClcObject> inputs, long maxReadsPerSplit) {
            List<List<ClcObject>> res = new ArrayList<>();
            List<ClcObject> curr = new ArrayList<>();
            long cnt = 0;
            for (ClcObject next : inputs) {
                if (next instanceof NucleotideBasicSequenceAccessible) {
                    NucleotideBasicSequenceAccessible bsa = (NucleotideBasicSequenceAccessible) next;
                    long basicSequenceCount = bsa.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL);
                    if (basicSequenceCount >= maxReadsPerSplit) {
                        if (!curr.isEmpty()) {
                            res.add(curr);
                            curr = new ArrayList<>();
                            cnt = 0;
                        }
                        List<ClcObject> inner = new ArrayList<>();
                        inner.add(bsa);
                        res.add(inner);
                    } else {
                        // The count is checked before the object is added, so a batch can exceed
                        // the limit by up to one object's count.
                        if (curr.size() >= MIN_TARGET_SAMPLE_SITES || cnt >= maxReadsPerSplit) {
                            res.add(curr);
                            curr = new ArrayList<>();
                            cnt = 0;
                        }
                        cnt += basicSequenceCount;
                        curr.add(bsa);
                    }
                }
            }

            if (!curr.isEmpty()) {
                res.add(curr);
            }
            return res;
        }
    }
}
