/*
 * Turns the callbacks of a CAS file reader into sequence clusters, one per reference. File
 * descriptions, counts and matches are recorded here and forwarded to an inner MatchCasBuilder,
 * which reads the sequences and calls back single, pair, brokenPair or noMatch on this object as
 * reads are resolved. Those callbacks route annotated reads to the per-reference match consumers
 * held by ClusterManager, to the optional report calculator and, for unmatched reads, to the
 * sequence list builders. setReferenceCount must come before the addReference calls, which follow
 * the order of sequences in the reference files. Once all matches are in, createObjects drops
 * references below a minimum match count, returns their reads as unmatched and hands clusters or
 * bare reference sequences to a target.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.ngsimport.SequenceIteratorFactory;
import com.zalvevio.api.genomics.base.algo.assembly.report.AssemblyReportCalculator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * An AssemblySequenceClusterCasBuilder implementation that builds sequence clusters from a CAS file.
 *
 */
public final class DefaultClusterCasBuilder implements AssemblySequenceClusterCasBuilder, MatchCasBuilder.MatchHandler {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "DefaultClusterCasBuilder");
    /**
     * Read once per instance from ApplicationContext.DEBUGMODE; when false, addMatch and
     * addNoMatch skip the counting and logging but still forward to the inner builder.
     */
    private final boolean debug = ApplicationContext.DEBUGMODE;
    /**
     * Shared factory for the cluster build manager and the paired-end annotation builders.
     */
    private static final SequenceClusterFactory SCF = FactoryManager.getInstance().getSequenceClusterFactory();

    /**
     * Filled by addReferenceFile; the constructor hands this same list object to referenceCursor,
     * so files added after construction land in the list the cursor was built on.
     */
    private final List<CasMetaDataBuilder.FileInfo> referenceFileInfos;
    private final MatchCasBuilder.FileListCursor<BasicSequence> referenceCursor;
    private final List<CasMetaDataBuilder.FileInfo> readFileInfos;
    /**
     * These defaults appear in the history entry when the CAS reader never calls the matching
     * setter.
     */
    private String programName = "Unknown";
    private String programVersion = "Unknown";
    private String programParameters = "Unknown";
    /**
     * Count of reads left unmatched; it may be the caller's own SingleInt, so the caller sees the
     * total. Raised by noMatch, brokenPair and again when weeded references hand their reads back.
     */
    private final SingleInt numberNotMatched;
    private final ClusterManager clusterManager;
    private final AssemblyReportCalculator reportCalculator;
    private final TemporaryObjectManager tmpObjectManager;
    /**
     * Parses reads and resolves matches into the MatchHandler callbacks on this object; registered
     * with tmpObjectManager and disposed at the start of createObjects.
     */
    private final MatchCasBuilder inner;
    /**
     * Destination for unmatched reads; when it declines a read in noMatch or brokenPair, the clone
     * is cleaned up here instead.
     */
    private final SequenceListBuilderByReadGroup sequenceListBuilders;

    /**
     * Reads reference and read sequences from the files the CAS file names, resolved against the
     * CAS file through FileInfo.resolveFile; no counter is passed, so unmatched reads are counted
     * in a private SingleInt.
     */
    public DefaultClusterCasBuilder(File casFile, SequenceListBuilderByReadGroup sequenceListBuilders, AssemblyReportCalculator reportCalculator, TemporaryObjectManager tmpObjectManager, final ApplicationContext ctx) {
        this(getReferencesProviderFor(casFile, ctx), getReadsProviderFor(casFile), sequenceListBuilders, null, reportCalculator, tmpObjectManager);
    }

    /**
     * Each reference read from a file is rebuilt as a Sequence by the factory and, when it carries
     * no history yet, gets one entry naming the file's first file name, added inside a no-undo
     * block.
     */
    private static ReferencesProvider getReferencesProviderFor(final File casFile, final ApplicationContext ctx) {
        return new ReferencesProvider() {

            // Created once per provider and reused for every reference file it opens.
            final CasIteratorProvider<BasicSequence> inner = getSequencesProviderFor(casFile);
            final SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();

            @Override
            public Iterator<BasicSequence> getIteratorFor(final CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {

                return IteratorTools.getMappedIterator(inner.getIteratorFor(fileInfo), new Mapper<BasicSequence, BasicSequence>() {

                    @Override
                    public BasicSequence getMappingOf(BasicSequence source) {
                        Sequence s = factory.createSequence(source);
                        // Sequences that already carry a history keep it unchanged.
                        if (s.getHistory().isEmpty()) {
                            s.startNoUndoBlock();
                            HistoryEntry entry = new HistoryEntry("Imported from " + fileInfo.getFileName1(), ctx);
                            s.addHistory(entry);
                            s.endNoUndoBlock();
                        }
                        return s;
                    }
                });
            }
        };
    }

    /**
     * Reads are wrapped as ReadDescriptor values, using the paired mapper for files flagged as
     * paired and the single mapper otherwise.
     */
    private static MatchCasBuilder.ReadsProvider getReadsProviderFor(final File casFile) {
        final CasIteratorProvider<BasicSequence> inner = getSequencesProviderFor(casFile);
        return new MatchCasBuilder.ReadsProvider() {

            @Override
            public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
                return IteratorTools.getMappedIterator(inner.getIteratorFor(fileInfo), fileInfo.isPaired() ? MatchCasBuilder.ReadDescriptor.PAIRED_MAPPER : MatchCasBuilder.ReadDescriptor.SINGLE_MAPPER);
            }
        };
    }

    /**
     * Opens one iterator per file description; with the TWO_FILES flag the second file is opened
     * too and both are merged by IteratorTools.getInterleavedIterator, otherwise only the first
     * file name is used.
     */
    private static CasIteratorProvider<BasicSequence> getSequencesProviderFor(final File casFile) {
        return new CasIteratorProvider<BasicSequence>() {

            @Override
            public Iterator<BasicSequence> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
                File file1 = CasMetaDataBuilder.FileInfo.resolveFile(casFile, fileInfo.getFileName1());
                if (fileInfo.getFlags().contains(CasMetaDataBuilder.FileFlags.TWO_FILES)) {
                    File file2 = CasMetaDataBuilder.FileInfo.resolveFile(casFile, fileInfo.getFileName2());
                    return IteratorTools.getInterleavedIterator(SequenceIteratorFactory.getIterator(file1), SequenceIteratorFactory.getIterator(file2));
                } else {
                    return SequenceIteratorFactory.getIterator(file1);
                }
            }
        };
    }

    /**
     * Full constructor; the two providers supply sequences for the file descriptions later passed
     * to addReferenceFile and addReadFile. A null tmpObjectManager or numberNotMatched is replaced
     * by a fresh one, and a null reportCalculator turns report updates off in every handler.
     */
    public DefaultClusterCasBuilder(ReferencesProvider referencesProvider, MatchCasBuilder.ReadsProvider readsProvider, SequenceListBuilderByReadGroup sequenceListBuilders, SingleInt numberNotMatched, AssemblyReportCalculator reportCalculator, TemporaryObjectManager tmpObjectManager) {
        if (sequenceListBuilders == null) {
            throw new IllegalArgumentException("sequenceListBuilders cannot be null");
        }
        this.sequenceListBuilders = sequenceListBuilders;
        this.referenceFileInfos = new ArrayList<CasMetaDataBuilder.FileInfo>();
        this.readFileInfos = new ArrayList<CasMetaDataBuilder.FileInfo>();
        this.referenceCursor = new MatchCasBuilder.FileListCursor<BasicSequence>(referenceFileInfos, referencesProvider);
        this.tmpObjectManager = tmpObjectManager == null ? new TemporaryObjectManager() : tmpObjectManager;
        // Passing this object makes it the inner builder's MatchHandler, so single, pair,
        // brokenPair and noMatch are called back here.
        this.inner = MatchCasBuilder.forReadMapping(readsProvider, this);
        // Registered with the manager through which dispose and createObjects later dispose it.
        this.tmpObjectManager.registerCleanupable(inner);
        // Must come after tmpObjectManager is set, because the cluster manager registers its build
        // manager and sequence list builder with it.
        this.clusterManager = new ClusterManager(this.tmpObjectManager);
        this.reportCalculator = reportCalculator;
        this.numberNotMatched = numberNotMatched == null ? new SingleInt(0) : numberNotMatched;
    }

    /**
     * Releases the cluster manager's builders and main sequences and the inner builder, all
     * through tmpObjectManager.
     */
    public void dispose() {
        this.clusterManager.dispose();
        this.tmpObjectManager.disposeCleanupable(inner);
    }

    /**
     * Each of the three setters keeps its value for createHistoryEntry and also forwards it to the
     * inner builder.
     */
    @Override
    public void setProgramName(String programName) {
        this.programName = programName;
        inner.setProgramName(programName);
    }

    @Override
    public void setProgramParameters(String programParameters) {
        this.programParameters = programParameters;
        inner.setProgramParameters(programParameters);
    }

    @Override
    public void setProgramVersion(String programVersion) {
        this.programVersion = programVersion;
        inner.setProgramVersion(programVersion);
    }

    /**
     * Records the creator name, version and parameters given to the setters, or Unknown where a
     * setter was never called.
     */
    public HistoryEntry createHistoryEntry(ApplicationContext applicationContext) {
        HistoryEntry historyEntry = new HistoryEntry("CAS file import", applicationContext);
        historyEntry.addParameterEntry("CAS creator", programName);
        historyEntry.addParameterEntry("CAS creator version", programVersion);
        historyEntry.addParameterEntry("CAS creator parameters", programParameters);
        return historyEntry;
    }

    /**
     * addReference takes sequences from these files through referenceCursor, in the order the
     * files were added here.
     */
    @Override
    public void addReferenceFile(CasMetaDataBuilder.FileInfo referenceFileInfo) throws IOException {
        this.referenceFileInfos.add(referenceFileInfo);
        inner.addReferenceFile(referenceFileInfo);
    }

    @Override
    public void addReadFile(CasMetaDataBuilder.FileInfo readFileInfo) throws IOException {
        this.readFileInfos.add(readFileInfo);
        inner.addReadFile(readFileInfo);
    }

    @Override
    public void setScoringScheme(CasMetaDataBuilder.ScoringSchemeInfo ssInfo) {
        inner.setScoringScheme(ssInfo);
    }

    @Override
    public void setMatchCount(long matchCount) {
        inner.setMatchCount(matchCount);
    }

    /**
     * Must precede addReference: the cluster manager counts references down from this value and
     * finishes its main sequence list at zero, so a count of zero finishes it at once.
     */
    @Override
    public void setReferenceCount(int referenceCount) {
        this.clusterManager.setReferenceCount(referenceCount);
        inner.setReferenceCount(referenceCount);
    }

    /**
     * Pairs each CAS reference record with the next sequence from the reference files. Example: a
     * record of length 5000 against a next sequence of 4999 residues throws, so records and files
     * must list references in the same order.
     */
    @Override
    public void addReference(CasBuilder.ReferenceInfo referenceInfo) throws IOException, PersistenceException {
        BasicSequence bs = referenceCursor.next();
        if (bs.getLength() != referenceInfo.getReferenceLength()) {
            throw new IOException("cas/fasta file inconsistency: reference length mismatch");
        }
        clusterManager.addReference(bs, referenceInfo);
        inner.addReference(referenceInfo);
    }

    /**
     * Advances the same cursor as addReference without registering a reference, so the next
     * addReference is checked against the sequence after the one returned here.
     */
    public BasicSequence hijackNextReference() throws IOException, PersistenceException {
        return referenceCursor.next();
    }

    public MatchCasBuilder.ReadDescriptor hijackNextRead() throws IOException, PersistenceException, InterruptedException {
        return inner.hijackNextRead();
    }

    public MatchCasBuilder.ReadDescriptor getCurrentRead() {
        return inner.getCurrentRead();
    }

    // import helper fields
    private long matchCount = 0;

    @Override
    public void addMatch(CasBuilder.MatchInfo matchInfo) throws IOException, PersistenceException, InterruptedException {
        if (debug) {
            matchCount++;
            // The counter includes no-matches as well. Since && binds tighter than ||, progress is
            // logged every 1,000,000 below 10,000,000 and every 10,000,000 from there: 3,000,000
            // logs, 15,000,000 does not, 20,000,000 does.
            if (matchCount < 10000000 && matchCount % 1000000 == 0 || matchCount % 10000000 == 0) {
                LOGGER.debug(System.currentTimeMillis() + "ms: " + matchCount + " matches imported");
            }
        }
        inner.addMatch(matchInfo);
    }

    @Override
    public void addNoMatch() throws IOException, PersistenceException, InterruptedException {
        // Shares the counter with addMatch, so the logged number of matches also counts reads
        // without a match.
        if (debug) {
            matchCount++;
            if (matchCount < 10000000 && matchCount % 1000000 == 0 || matchCount % 10000000 == 0) {
                LOGGER.debug(System.currentTimeMillis() + "ms: " + matchCount + " matches imported");
            }
        }
        inner.addNoMatch();
    }

    /**
     * Called back for a read matched on its own; it is tagged with its read group and handed to
     * the consumer of its reference number.
     */
    @Override
    public void single(com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo, BasicSequence annotatedReadClone) {
        int ref = matchInfo.getReferenceNumber();
        clusterManager.getMatchConsumer(ref).addMatch(annotateReadGroup(readSource, annotatedReadClone), matchInfo);
        if (reportCalculator != null) {
            reportCalculator.addMatch(ref, annotatedReadClone);
        }
    }

    /**
     * A read with no match counts once as unmatched, and a null readSource gives a null read
     * group; if the sequence list builders do not take the clone, it is cleaned up here.
     */
    @Override
    public void noMatch(MatchCasBuilder.ReadSource readSource, BasicSequence readClone) {
        numberNotMatched.n++;
        if (reportCalculator != null) {
            reportCalculator.addNoMatch(readClone);
        }
        if (!sequenceListBuilders.addSingle(readSource == null ? null : readSource.group, readClone)) {
            cleanUp(readClone);
        }
    }

    /**
     * Handles a pair whose mates did not map as a proper pair, by which mates matched: neither,
     * both, only the second, or only the first, which swaps the mates and recurses into the
     * only-second case.
     */
    @Override
    public void brokenPair(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo1, BasicSequence annotatedReadClone1, CasBuilder.MatchInfo matchInfo2, BasicSequence annotatedReadClone2) {
        ReadGroup group = readSource == null ? null : readSource.group;
        // Neither mate matched: both count as unmatched and are offered to the list builders still
        // as a pair.
        if (matchInfo1 == null && matchInfo2 == null) {
            numberNotMatched.n += 2;
            if (reportCalculator != null) {
                reportCalculator.addNoMatch(annotatedReadClone1);
                reportCalculator.addNoMatch(annotatedReadClone2);
            }
            if (!sequenceListBuilders.addPair(group, annotatedReadClone1, annotatedReadClone2)) {
                cleanUp(annotatedReadClone1);
                cleanUp(annotatedReadClone2);
            }
        } else if (matchInfo1 != null && matchInfo2 != null) {
            int ref1 = matchInfo1.getReferenceNumber();
            int ref2 = matchInfo2.getReferenceNumber();
            PairedEndAnnotationBuilder builder = SCF.createPairedEndAnnotationBuilder();
            addBrokenPairAnnotation(annotatedReadClone1, getBrokenPairAnnotation(builder, matchInfo1.getReferenceNumber(), true, matchInfo2, annotatedReadClone2));
            addBrokenPairAnnotation(annotatedReadClone2, getBrokenPairAnnotation(builder, matchInfo2.getReferenceNumber(), false, matchInfo1, annotatedReadClone1));
            clusterManager.getMatchConsumer(ref1).addMatch(annotateReadGroup(readSource, annotatedReadClone1), matchInfo1);
            clusterManager.getMatchConsumer(ref2).addMatch(annotateReadGroup(readSource, annotatedReadClone2), matchInfo2);
            if (reportCalculator != null) {
                reportCalculator.addBrokenPairMatch(ref1, annotatedReadClone1);
                reportCalculator.addBrokenPairMatch(ref2, annotatedReadClone2);
            }
        } else if (matchInfo1 == null) {
            numberNotMatched.n += 1;
            if (reportCalculator != null) {
                reportCalculator.addNoMatch(annotatedReadClone1);
            }
            if (!sequenceListBuilders.addSingle(group, annotatedReadClone1)) {
                cleanUp(annotatedReadClone1);
            }
            int ref2 = matchInfo2.getReferenceNumber();
            addBrokenPairAnnotation(annotatedReadClone2, null);
            clusterManager.getMatchConsumer(ref2).addMatch(annotateReadGroup(readSource, annotatedReadClone2), matchInfo2);
            if (reportCalculator != null) {
                reportCalculator.addBrokenPairMatch(ref2, annotatedReadClone2);
            }
        } else {
            // Only the first matched: the call repeats with the mates swapped, which lands in the
            // previous branch with their roles exchanged.
            brokenPair(readSource, matchInfo2, annotatedReadClone2, matchInfo1, annotatedReadClone1);
        }
    }

    /**
     * A proper pair goes as one paired match to the consumer of the first mate's reference only.
     */
    @Override
    public void pair(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo1, BasicSequence annotatedReadClone1, CasBuilder.MatchInfo matchInfo2, BasicSequence annotatedReadClone2) {
        int ref = matchInfo1.getReferenceNumber();
        clusterManager.getMatchConsumer(ref).addPairedMatch(annotateReadGroup(readSource, annotatedReadClone1), matchInfo1, annotateReadGroup(readSource, annotatedReadClone2), matchInfo2);
        if (reportCalculator != null) {
            int mainStart1 = matchInfo1.getReferencePosition();
            int mainStart2 = matchInfo2.getReferencePosition();
            int mainEnd1 = matchInfo1.getReferencePosition() + CasTools.getMainResidueCount(matchInfo1.getMatchData());
            int mainEnd2 = matchInfo2.getReferencePosition() + CasTools.getMainResidueCount(matchInfo2.getMatchData());
            // The span runs from the leftmost start to the rightmost end of the two mates' main
            // residues. Example: mate 1 at 100 with 50 main residues ends at 150, mate 2 at 300
            // with 40 ends at 340, so the span is 340 - 100 = 240.
            reportCalculator.addPairedMatch(ref, annotatedReadClone1, annotatedReadClone2, Math.max(mainEnd1, mainEnd2) - Math.min(mainStart1, mainStart2));
        }
        cleanUp(annotatedReadClone1);
        cleanUp(annotatedReadClone2);
    }

    /**
     * Tags the read with its read group under the _RGO_ key, inside a no-undo block when the read
     * is a ClcObject; reads without a source or group pass through untouched, and the same object
     * is returned.
     */
    private BasicSequence annotateReadGroup(MatchCasBuilder.ReadSource source, BasicSequence seq) {
        if (source != null && source.group != null) {
            if (seq instanceof ClcObject) {
                ((ClcObject) seq).startNoUndoBlock();
            }
            seq.addAnnotation("_RGO_", source.group);
            if (seq instanceof ClcObject) {
                ((ClcObject) seq).endNoUndoBlock();
            }
        }
        return seq;
    }

    /**
     * Collects every cluster and every bare reference sequence into one list, in the order the
     * target receives them; the index and count given to the target are not used.
     */
    public List<ClcObject> createObjects(int minimumMatchCount, SingleInt weedCount) throws PersistenceException, InterruptedException {
        final List<ClcObject> result = new ArrayList<ClcObject>();
        AssemblySequenceClusterTarget target = new AbstractAssemblySequenceClusterTarget() {

            @Override
            protected void putInner(AssemblySequenceCluster t, int index, int count) {
                result.add(t);
            }

            @Override
            protected void putEmptyInner(Sequence sequence, int index, int count) throws InterruptedException {
                result.add(sequence);
            }
        };
        createObjects(minimumMatchCount, weedCount, target);

        return result;
    }

    /**
     * Must be called after all matches are in: it disposes the inner builder first and then takes
     * ownership of the per-reference builders from the cluster manager.
     */
    @Override
    public void createObjects(int minimumMatchCount, SingleInt weedCount, AssemblySequenceClusterTarget target) throws PersistenceException, InterruptedException {
        tmpObjectManager.disposeCleanupable(inner);


        List<SequenceClusterBuilder> builders = clusterManager.getBuilders();
        SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();

        // Remove builders below the minimum match count and hand their reads
        // back as unmatched reads.
        int validCount = emptyBuildersBelowMinimumMatchCount(minimumMatchCount, builders, factory);
        // Weeded builders were set to null in the list, so the difference is the number of
        // references dropped. Example: 5 builders with 2 weeded give validCount 3 and weedCount 2.
        if (weedCount != null) {
            weedCount.n = builders.size() - validCount;
        }

        // Copy main sequences from the main sequence list into sequence clusters
        target.start(validCount);
        // builderIndex walks the full list and skips null slots, so validCount rounds reach
        // exactly the kept builders; with slots 1 and 3 weeded out of 5 it visits 0, 2 and 4.
        int builderIndex = 0;
        for (int i = 0; i < validCount; i++) {
            while (builders.get(builderIndex) == null) {
                builderIndex++;
            }
            SequenceClusterBuilder clusterBuilder = builders.get(builderIndex);
            builders.set(builderIndex, null);
            // Info is still set for kept indices, since invalidateReference was applied only to
            // weeded ones.
            CasBuilder.ReferenceInfo referenceInfo = clusterManager.getReferenceInfo(builderIndex);
            BasicSequence original = clusterManager.getMainSequence(builderIndex);
            // clusterManager.finish disposes the stored list only after this loop, once every main
            // sequence has been built from it.
            Sequence mainSequence = factory.createSequence(original);
            mainSequence.startNoUndoBlock();
            mainSequence.addAnnotation("referenceNumber", referenceInfo.getReferenceNumber());
            // A CIRCULAR flag in the CAS record overrides the stored sequence's own setting.
            mainSequence.setLinear(referenceIsLinear(original, referenceInfo));
            mainSequence.endNoUndoBlock();
            // A kept builder can hold no matches only when minimumMatchCount is 0 or below; its
            // reference then goes to the target as a plain sequence.
            if (clusterBuilder.getMatchCount() == 0) {
                target.putEmpty(mainSequence);
                clusterBuilder.cleanup();
            } else {
                clusterBuilder.setMainSequence(mainSequence);
                // The cluster is named after its reference plus " mapping", so a reference ref1
                // gives ref1 mapping.
                target.put(clusterBuilder.createUnsortedCluster(mainSequence.getName() + " mapping"));
            }
            builderIndex++;
        }
        // Throws if the reference count was never reached, because the main sequence list was then
        // never finished.
        clusterManager.finish();
        target.end();
    }

    /** Remove builders below the minimum match count and hand their reads
     * back to the sequence list builders as unmatched reads.
     * 
     * @param minimumMatchCount
     * @param builders
     * @param factory
     * @return Valid references
     */
    private int emptyBuildersBelowMinimumMatchCount(int minimumMatchCount, List<SequenceClusterBuilder> builders, SequenceFactory factory) {
        int validCount = 0;
        // A builder is weeded when it holds fewer matches than minimumMatchCount; with a minimum
        // of 10, a builder holding 3 matches is emptied and its slot set to null.
        for (int i = 0, n = builders.size(); i < n; i++) {
            SequenceClusterBuilder clusterBuilder = builders.get(i);
            if (clusterBuilder.getMatchCount() < minimumMatchCount) {
                final ReadGroupIndexer readGroupIndexer = clusterBuilder.getReadGroupIndexer();
                // From here getReferenceInfo returns null for this index, while its name stays
                // available.
                clusterManager.invalidateReference(i);
                for (ScatteredLocalAlignment la : clusterBuilder.getMatches()) {
                    if (la instanceof PairedEndLocalAlignment) {
                        final PairedEndLocalAlignment pla = (PairedEndLocalAlignment) la;
                        // Reads are fetched only when something still needs them: the report
                        // calculator to undo its counts or list builders that consume reads. The
                        // unmatched count rises either way, by two per pair.
                        if (sequenceListBuilders.consumesReads() || reportCalculator != null) {
                            BasicSequence bs1 = pla.getLeftSequence(), bs2 = pla.getRightSequence();
                            if (reportCalculator != null) {
                                reportCalculator.removePairedMatch(i, bs1, bs2, pla.getMainSpanSize());
                            }
                            if (sequenceListBuilders.consumesReads()) {
                                // Before reads go back as unmatched, reverseWhenNeeded strips the
                                // mapping annotations and turns reads stored reversed back.
                                sequenceListBuilders.addPair(readGroupIndexer.getReadGroup(la.getReadGroupIndex()),
                                        reverseWhenNeeded(bs1, factory), reverseWhenNeeded(bs2, factory));
                            } else {
                                cleanUp(bs1);
                                cleanUp(bs2);
                            }
                        }
                        numberNotMatched.n += 2;
                    } else {
                        if (sequenceListBuilders.consumesReads() || reportCalculator != null) {
                            BasicSequence bs = la.getBasicSequence();
                            if (reportCalculator != null) {
                                // brokenPair attaches this annotation to each mate it places, even
                                // with a null value, so its presence tells a broken-pair mate from
                                // a single read for the report.
                                if (la.getBasicSequence().hasAnnotation("assembly_paired_end_info")) {
                                    reportCalculator.removeBrokenPairMatch(i, bs);
                                } else {
                                    reportCalculator.removeMatch(i, bs);
                                }
                            }
                            if (sequenceListBuilders.consumesReads()) {
                                sequenceListBuilders.addSingle(readGroupIndexer.getReadGroup(la.getReadGroupIndex()),
                                        reverseWhenNeeded(bs, factory));
                            } else {
                                cleanUp(bs);
                            }
                        }
                        numberNotMatched.n++;
                    }
                }
                clusterBuilder.cleanup();
                builders.set(i, null);
            } else {
                validCount++;
            }
        }
        return validCount;
    }

    /**
     * A CIRCULAR flag forces circular; otherwise the reference keeps its own linear setting, so a
     * sequence already circular stays circular.
     */
    private boolean referenceIsLinear(BasicSequence original, CasBuilder.ReferenceInfo referenceInfo) {
        if (referenceInfo.getFlags().contains(CasBuilder.ReferenceFlags.CIRCULAR)) {
            return false;
        }
        return original.isLinear();
    }

    /**
     * Calls the usage increase and then decrease on read clones this class is done with; other
     * sequence types are left alone.
     */
    private static void cleanUp(BasicSequence seq) {
        if (seq instanceof ClcObject) {
            ((ClcObject) seq).increaseUsage();
            ((ClcObject) seq).decreaseUsage();
        }
    }

    /**
     * Both mapping annotations are removed from the read itself before a new sequence is made; a
     * read marked assembly_reverse comes back as its reverse complement, any other through
     * createBasicSequence.
     */
    private static final BasicSequence reverseWhenNeeded(BasicSequence bs, SequenceFactory factory) {
        if (bs.hasAnnotation("assembly_paired_end_info")) {
            bs.removeAnnotation("assembly_paired_end_info");
        }
        if (bs.hasAnnotation("assembly_reverse")) {
            bs.removeAnnotation("assembly_reverse");
            return factory.createReverseComplement(bs);
        }
        return factory.createBasicSequence(bs);
    }

    /**
     * Supplies the reference sequences for each reference file description.
     */
    public static interface ReferencesProvider extends CasIteratorProvider<BasicSequence> {
    }

    /** Contains all SequenceClusterBuilders, their BasicSequence main sequences
     * and their reference data */
    public static final class ClusterManager {

        private final SequenceClusterBuildManager buildManager;
        /**
         * Null until the expected number of references has been added; getMainSequence and finish
         * throw until then.
         */
        private SequenceList mainSequences;
        private final SequenceListBuilder mainSequenceBuilder;
        // Reference info per reference, in order of addition
        private final List<CasBuilder.ReferenceInfo> referenceInfos;
        // Reference names, in order of addition
        private List<String> referenceNames;
        private final TemporaryObjectManager tmpObjectManager;
        /**
         * Counts down with each addReference; the main sequence list is finished when it reaches
         * zero.
         */
        private int expectedReferenceCount;

        public ClusterManager(TemporaryObjectManager tmpObjectManager) {
            this.tmpObjectManager = tmpObjectManager;
            this.buildManager = SCF.createBuildManager();
            tmpObjectManager.registerCleanupable(buildManager);
            this.mainSequenceBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            tmpObjectManager.registerCleanupable(mainSequenceBuilder);
            this.referenceInfos = new ArrayList<CasBuilder.ReferenceInfo>();
            this.referenceNames = new ArrayList<String>();
        }

        /**
         * Releases both builders and the main sequence list through the temporary object manager.
         */
        public void dispose() {
            tmpObjectManager.disposeCleanupable(mainSequenceBuilder);
            tmpObjectManager.disposeCleanupable(buildManager);
            tmpObjectManager.disposeClcObject(mainSequences);
        }

        /**
         * A match wraps when its main residues run past the reference end. Example: reference
         * length 1000, match at 980 with 40 main residues gives 1020 > 1000, which wraps; on a
         * reference without the CIRCULAR flag this throws.
         */
        public boolean matchWraps(CasBuilder.MatchInfo matchInfo) {
            CasBuilder.ReferenceInfo referenceInfo = getReferenceInfo(matchInfo.getReferenceNumber());
            final boolean wraps = mainPositionsInMatchData(matchInfo.getMatchData()) + matchInfo.getReferencePosition() > referenceInfo.getReferenceLength();
            if (wraps && referenceIsLinear(referenceInfo)) {
                throw new IllegalArgumentException("The cas file contains a wrapped match on a linear reference");
            }
            return wraps;
        }

        private boolean referenceIsLinear(CasBuilder.ReferenceInfo referenceInfo) {
            return !referenceInfo.getFlags().contains(CasBuilder.ReferenceFlags.CIRCULAR);
        }

        /**
         * Returns null for references invalidated by the weeding step.
         */
        public CasBuilder.ReferenceInfo getReferenceInfo(int i) {
            return referenceInfos.get(i);
        }

        public BasicSequence getMainSequence(int i) {
            if (mainSequences == null) {
                throw new IllegalStateException("Not finished building yet");
            }
            return (BasicSequence) mainSequences.asIoListofBasicSequences().get(i);
        }

        /**
         * Names stay available for invalidated references, since invalidateReference clears only
         * the info list.
         */
        public String getMainSequenceName(int i) {
            return referenceNames.get(i);
        }

        /**
         * Length as recorded in the CAS reference record; addReference has already checked it
         * against the sequence's own length.
         */
        public int getMainSequenceLength(int i) {
            return referenceInfos.get(i).getReferenceLength();
        }

        /** Invalidate data for references with low match count */
        public void invalidateReference(int i) {
            referenceInfos.set(i, null);
        }

        public MatchConsumer getMatchConsumer(int referenceNumber) {
            return buildManager.getMatchConsumer(referenceNumber);
        }

        /**
         * Deregisters the build manager before finishing it, so from here the caller owns the
         * builders and cleans each one up, as createObjects does.
         */
        public List<SequenceClusterBuilder> getBuilders() {
            tmpObjectManager.deregisterCleanupable(buildManager);
            return buildManager.finishConsuming();
        }

        /**
         * Once the last expected reference arrives, the main sequence list is finished, its
         * registration moves from the builder to the list, and match consumption starts. Example:
         * after setReferenceCount(3), the third call does this.
         */
        public void addReference(BasicSequence bs, CasBuilder.ReferenceInfo referenceInfo) {
            mainSequenceBuilder.addSequence(bs);
            referenceInfos.add(referenceInfo);
            referenceNames.add(bs.getName());
            buildManager.addMatchConsumer(referenceInfo.getReferenceLength(), referenceInfo.isCircular());
            --expectedReferenceCount;
            if (expectedReferenceCount == 0) {
                mainSequences = mainSequenceBuilder.finish();
                tmpObjectManager.deregisterCleanupable(mainSequenceBuilder);
                tmpObjectManager.registerClcObject(mainSequences);
                buildManager.startConsuming();
            }
        }

        /**
         * Must be called before addReference; with a count of zero there are no references to wait
         * for, so finishing and starting happen at once.
         */
        public void setReferenceCount(int referenceCount) {
            expectedReferenceCount = referenceCount;
            if (expectedReferenceCount == 0) {
                mainSequences = mainSequenceBuilder.finish();
                tmpObjectManager.deregisterCleanupable(mainSequenceBuilder);
                tmpObjectManager.registerClcObject(mainSequences);
                buildManager.startConsuming();
            }
        }

        /**
         * Disposes only the main sequence list; callers must have built their main sequences from
         * it first.
         */
        public void finish() {
            if (mainSequences == null) {
                throw new IllegalStateException("Not finished building yet");
            }
            tmpObjectManager.disposeClcObject(mainSequences);
        }

        private int mainPositionsInMatchData(byte[] matchData) {
            return CasTools.getMainResidueCount(matchData);
        }
    }

    /**
     * Sets the broken-pair annotation, null allowed, inside a no-undo block when the read is a
     * ClcObject.
     */
    public static void addBrokenPairAnnotation(BasicSequence bs, PairedEndAnnotation annotation) {
        if (bs instanceof ClcObject) {
            ((ClcObject) bs).startNoUndoBlock();
        }
        bs.addAnnotation("assembly_paired_end_info", annotation);
        if (bs instanceof ClcObject) {
            ((ClcObject) bs).endNoUndoBlock();
        }
    }

    /**
     * Describes the mate of a broken pair: its span, multi-match count, side and orientation. A
     * mate on the same reference gets reference number -1, no name and length 0; otherwise its
     * reference number, name and length are filled in.
     */
    private PairedEndAnnotation getBrokenPairAnnotation(PairedEndAnnotationBuilder builder, int targetRef, boolean targetIsLeft, CasBuilder.MatchInfo mateInfo, BasicSequence mateSequence) {
        final int mateRef = mateInfo.getReferenceNumber();
        String referenceName;
        int referenceLength;
        final int referenceNumber;
        if (targetRef == mateRef) {
            referenceName = null;
            referenceLength = 0;
            referenceNumber = -1;
        } else {
            referenceName = clusterManager.getMainSequenceName(mateRef);
            referenceLength = clusterManager.getMainSequenceLength(mateRef);
            referenceNumber = mateRef;
        }
        // The flag passed is the negation of targetIsLeft, so it describes the mate's side; the
        // mate's end is its start plus its main residue count, so 200 with 35 main residues ends
        // at 235.
        return builder.createPairedEndAnnotation(mateInfo.getReferencePosition(), mateInfo.getReferencePosition() + CasTools.getMainResidueCount(mateInfo.getMatchData()), mateInfo.getMultiMatchCount(), !targetIsLeft, mateInfo.isReversed(), referenceNumber, referenceName, referenceLength);
    }
}
