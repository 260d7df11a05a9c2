/*
 * Turns a stream of SAM records into alignments held by per-reference MatchConsumers that
 * subclasses supply, and can also copy reads that have no reference placement into read lists.
 * Header callbacks (program, read group, sequence, source, gaps) fill the dictionaries before any
 * records arrive. processRecord holds each paired record in pendingMates until its partner
 * arrives, then adds the two either as one paired alignment or as two linked mates. The first
 * handled record or pair calls the subclass initialize() exactly once. build() must come last: it
 * flushes unmatched mates as single reads, registers read groups, and bundles the subclass result
 * with the reference names, read lists, counts and notes that getNames() reports.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMProgramRecord;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.slf4j.Logger;

/**
 * Common functionality for sam and bam importers
 */
public abstract class AbstractSamReadMapBuilder<T extends ClcObject> implements SamRecordHandler, Cleanupable {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "AbstractSamReadMapBuilder");
    private final List<SAMProgramRecord> programRecords = new ArrayList<SAMProgramRecord>();
    private final ReadGroupDictionary readGroups = new ReadGroupDictionary();
    /**
     * Proper pairs whose alignment starts differ by this much or more are imported as two linked
     * mates; for example, starts of 100 and 25100 give a distance of 25000, which is not below the
     * limit.
     */
    public static final int MAX_PAIR_DISTANCE = 25000;
    // debug logging is switched off
    private final boolean debugLogging = ApplicationContext.DEBUGMODE && false;
    /**
     * Null when the constructor was told not to copy reads, and every use checks hasReader()
     * first.
     */
    private ReadListBuilder reader;
    /**
     * Counts only reads that do not end up on a reference consumer: single reads passed to
     * addSingleRead and mates whose reference index is -1. It is counted whether or not a reader
     * stores them.
     */
    private long importedCount;
    /**
     * Stays false if no record reached handleRecord or addPair, and finish() then fails the
     * import.
     */
    private boolean initialized = false;
    /**
     * Keyed by read name and holds a paired record that is waiting for its mate. finish() releases
     * it once it has flushed any leftovers.
     */
    private Map<String, SAMRecord> pendingMates;
    /**
     * Shared with the reader, it receives proper pairs for each read group and, at finish, every
     * consumer's read groups.
     */
    private ReadOrientationCounter pairCollector = new ReadOrientationCounter();
    /**
     * Owns the reader until takeSequenceLists hands the reader's lists to the caller.
     */
    private TemporaryObjectManager cleanupManager;
    /**
     * An EnumSet, so each note is kept once and reported in declaration order however often it is
     * raised.
     */
    private EnumSet<ImportNote> importNotes = EnumSet.noneOf(ImportNote.class);
    ReferenceDictionary consumerIndex = new ReferenceDictionary();
    /**
     * Number of records per reference name that were dropped because their reference has index -2.
     */
    private MapOfCounts<String> referenceCounts = MapOfCounts.<String>createEmpty();

    public AbstractSamReadMapBuilder(String file, boolean shouldCopyToReads) {
        cleanupManager = new TemporaryObjectManager();
        // Only a copying builder gets a reader, and the cleanup manager disposes it unless it is
        // deregistered first.
        if (shouldCopyToReads){
            this.reader = new ReadListBuilder(file, pairCollector);
            cleanupManager.registerCleanupable(reader);
        } else {
            this.reader = null;
        }
        pendingMates = new HashMap<String, SAMRecord>(100000);
    }

    @Override
    public void cleanup() {
        cleanupManager.disposeAll();
    }

    @Override
    public void handleProgram(SAMProgramRecord programRecord){
        programRecords.add(programRecord);
    }

    @Override
    public void handleReadGroup(SAMReadGroupRecord samReadGroupRecord) {
        // The converted group is stored under its SAM id, so getReadGroupIndex can later find it
        // from any record's read group.
        ReadGroup rg = SamRecordConverter.toReadGroup(samReadGroupRecord);
        readGroups.addReadGroup(samReadGroupRecord.getId(), rg);
        if (hasReader())
            reader.addReadGroup(samReadGroupRecord);
    }

    @Override
    public void handleSequence(SAMSequenceRecord samSequenceRecord) {
        consumerIndex.addSequenceRecord(samSequenceRecord);
    }

    @Override
    public void handleSource(SymbolSource rs, String name) {
        consumerIndex.addSource(rs, name);
    }

    @Override
    public void handleSequenceGaps(BasicSequence seq, int[] gapPositions) {
        consumerIndex.addSequence(seq, gapPositions);
    }

    @Override
    public BasicSequence handleRecord(SAMRecord samRecord) {
        // Pairs can reach addPair without passing through here, so both entry points repeat this
        // one-time guard.
        if (!initialized){
            initialized = true;
            initialize();
        }

        // A record without aligned residues is stored as a plain read, but null is returned even
        // when the reader kept a copy.
        if (!hasAlignedResidues(samRecord)){
            addSingleRead(samRecord);
            return null;
        }

        // -1: unmapped, -2: reference that is not imported
        int ix = consumerIndex.getReferenceIndex(samRecord);
        if (ix == -1){
            return addSingleRead(samRecord);
        } else if (ix == -2){
            countReference(samRecord);
            return null;
        }
        // Here ix is a real consumer index (0 or more). The alignment is converted with that
        // consumer's read-group numbering, and the consumer stores a clone under the matching read
        // group.
        MatchConsumer consumer = getConsumer(ix);
        ScatteredLocalAlignment m = createAlignment(consumer.getReadGroupIndexer(), samRecord);
        return consumer.addCloneOf(m, getReadGroupOf(consumer, m)).getBasicSequence();
    }

    /**
     * The returned map is not used by callers; only the increment matters.
     */
    private MapOfCounts<String> countReference(SAMRecord samRecord) {
        return referenceCounts.add(samRecord.getReferenceName(), 1);
    }

    @Override
    public void processRecord(SAMRecord samRecord) throws ParseException {
        // Mates are matched by read name alone, so two unrelated reads that share a name are
        // treated as one pair.
        String key = samRecord.getReadName();
        // An unmapped read with a mapped mate is stored at once, and a mapped read with an
        // unmapped mate is placed alone. Pairs where both mates are mapped, or both unmapped, wait
        // for their partner.
        if (isUnmappedRead(samRecord) && !samRecord.getMateUnmappedFlag()){
            addSingleRead(samRecord);
        } else if (!isUnmappedRead(samRecord) && samRecord.getMateUnmappedFlag()){
            handleRecord(samRecord);
        } else {
            // Removing before any put keeps only unmatched records in the map. A third record with
            // the same name therefore starts a new wait instead of meeting an earlier pair.
            SAMRecord lastMate = pendingMates.remove(key);
            if (lastMate == null)
                pendingMates.put(key, samRecord);
            else if (isFirstMateOf(lastMate, samRecord))
                addPair(lastMate, samRecord);
            else if (isFirstMateOf(samRecord, lastMate))
                addPair(samRecord, lastMate);
            else
                throw new ParseException("Found two reads with name "+key+" where neither or both are marked as being the first in a pair.\nPossible causes:\n- The reads originate from different files, but have the same name. Try prefixing the read names with the lane number before merging the files.\n- The reads come from a tool that outputs multiple lines for the primary alignment of a read in a pair. Such extra lines must be filtered away before importing the file. The tool may have an option to not report these reads.\n- The information about which read is the first in a pair is missing. Such reads must be filtered away before importing the file.\n- The read may not be defined as being either the first or last read. Such reads cannot be imported and must be filtered away.", 0);
        }
    }

    /**
     * True only when first has just the first-of-pair flag and second has just the second-of-pair
     * flag. A record carrying both flags, or neither, never qualifies.
     */
    private boolean isFirstMateOf(SAMRecord first, SAMRecord second) {
        if (!first.getFirstOfPairFlag()) return false;
        if (first.getSecondOfPairFlag()) return false;
        if(second.getFirstOfPairFlag()) return false;
        if(!second.getSecondOfPairFlag()) return false;
        return true;
    }

    @Override
    public void addRecord(SAMRecord samRecord) {
        // The record itself is not imported here; the only effect is the note.
        importNotes.add(ImportNote.SECONDARY_ALIGNMENTS_ARE_NOT_IMPORTED);
    }

    @Override
    public void finishRecord(SAMRecord samRecord){
        // As with addRecord, the record is dropped and only the note is set.
        importNotes.add(ImportNote.SUPPLEMENTARY_ALIGNMENTS_ARE_NOT_IMPORTED);
    }

    protected final ScatteredLocalAlignment createAlignment(ReadGroupIndexer rgIndexer, SAMRecord samRecord) {
        // Gap positions come from the record's own reference, so the converter can place the read
        // on that reference's coordinates.
        return SamRecordConverter.toAlignment(samRecord, getReadGroupIndex(rgIndexer, samRecord), getPositionsOf(consumerIndex.getReferenceIndex(samRecord)));
    }

    private int[] getPositionsOf(int ix) {
        return consumerIndex.getGaps(ix);
    }

    /**
     * Both mates must resolve to the same read-group index. Gaps are taken from the first mate's
     * reference, which addPair has checked to be the same reference as the second's.
     */
    private PairedEndLocalAlignment createPairedAlignment(ReadGroupIndexer rgIndexer, SAMRecord first, SAMRecord second) {
        final int readGroupIndex1 = getReadGroupIndex(rgIndexer, first);
        final int readGroupIndex2 = getReadGroupIndex(rgIndexer, second);
        if (readGroupIndex1 != readGroupIndex2)
            throw new IllegalArgumentException("Attempted to add a proper pair with two reads with different read groups. " +
                    "Read1: '"+first +"', Read2: '"+second+"', readGroupIndex1: '"+readGroupIndex1+"', readGroupIndex2: '"+readGroupIndex2+"'");

        return SamRecordConverter.toPairedAlignment(first, second, readGroupIndex1, getPositionsOf(consumerIndex.getReferenceIndex(first)));
    }

    private int getReadGroupIndex(ReadGroupIndexer readGroupIndexer, SAMRecord samRecord) {
        SAMReadGroupRecord samReadGroupRecord = samRecord.getReadGroup();
        // A record with no read group gets index 0. If a named group resolves to 0 in the indexer,
        // the group is treated as missing and this is an error.
        if (samReadGroupRecord == null){
            return 0;
        }

        ReadGroup zalveVioReadGroup = readGroups.getReadGroup(samReadGroupRecord.getId());
        int readGroupIndex = readGroupIndexer.indexOf(zalveVioReadGroup);
        if (readGroupIndex == 0){
            throw new IllegalStateException("Expected to find readgroup: '"+ samReadGroupRecord +"' with id: '"+samReadGroupRecord.getId() + "' - " +
                    "corresponding to CLC bio read group: '" + zalveVioReadGroup +"' in indexer : '" + readGroupIndexer + "'");
        }
        return readGroupIndex;
    }

    private final boolean hasReader() {
        return reader != null;
    }


    /**
     * Records without aligned residues count as unmapped whatever their unmapped flag says.
     */
    private boolean isUnmappedRead(SAMRecord samRecord) {
        if (!hasAlignedResidues(samRecord))
            return true;
        return samRecord.getReadUnmappedFlag();

    }

    private boolean hasAlignedResidues(SAMRecord samRecord) {
        boolean hasResidue = false;
        // Only M, I, X and = count as aligned residues. A CIGAR such as 10S40N, or an empty one,
        // yields false.
        for(CigarElement cigarElement : samRecord.getCigar().getCigarElements()){
            if (cigarElement.getOperator() == CigarOperator.M){
                hasResidue = true;
                break;
            } else if(cigarElement.getOperator() == CigarOperator.I) {
                hasResidue = true;
                break;
            } else if(cigarElement.getOperator() == CigarOperator.X) {
                hasResidue = true;
                break;
            } else if(cigarElement.getOperator() == CigarOperator.EQ) {
                hasResidue = true;
                break;
            }
        }
        // A side effect on every check: any record without residues leaves this note, including
        // records that processRecord only tested.
        if (!hasResidue){
            importNotes.add(ImportNote.MAPPED_ALIGNMENT_NO_RESIDUES);
        }
        return hasResidue;
    }

    /**
     * Places each mate on its own. If either mate's reference is not imported (-2), that mate is
     * counted and the other goes through handleRecord. With both at -2, handleRecord counts the
     * second one as well.
     */
    private void addMatePair(SAMRecord first, SAMRecord second) {
        int ix1 = consumerIndex.getReferenceIndex(first);
        int ix2 = consumerIndex.getReferenceIndex(second);
        if (ix1 == -2) {
            countReference(first);
            handleRecord(second);
            return;
        }
        if (ix2 == -2) {
            countReference(second);
            handleRecord(first);
            return;
        }
        // Reference sources and names are passed to linkMates so each mate can refer to its
        // partner's reference.
        final List<SymbolSource> sources = consumerIndex.getSources();
        final List<String> sequenceNames = consumerIndex.getSequenceNames();
        if (ix1 == -1){
            if (ix2 == -1){
                // With both mates unmapped, they are counted as two reads even when there is no
                // reader to store them.
                importedCount += 2;
                if (this.hasReader())
                    reader.addPair(first, second);
            } else {
                // Only the mapped second mate gets an alignment. With a reader, it is linked to
                // the stored copy of the unmapped first mate, and only that unmapped mate is
                // counted.
                MatchConsumer consumer = getConsumer(ix2);
                ScatteredLocalAlignment alignment = createAlignment(consumer.getReadGroupIndexer(), second);
                BasicSequence seq2 = alignment.getBasicSequence();
                importedCount += 1;
                if (this.hasReader())
                    SamRecordConverter.linkMates(second, seq2, ix2,
                            first, reader.addRead(first), ix1, sources, sequenceNames);
                consumer.addCloneOf(alignment, getReadGroupOf(consumer, alignment));
            }
        } else {
            if (ix2 == -1){
                // This mirrors the branch above, with the first mate mapped and the second
                // unmapped.
                MatchConsumer consumer = getConsumer(ix1);
                ScatteredLocalAlignment alignment = createAlignment(consumer.getReadGroupIndexer(), first);
                BasicSequence seq1 = alignment.getBasicSequence();
                importedCount += 1;
                if (this.hasReader())
                    SamRecordConverter.linkMates(first, seq1, ix1,
                            second, reader.addRead(second), ix2, sources, sequenceNames);
                consumer.addCloneOf(alignment, getReadGroupOf(consumer, alignment));
            } else {
                // The mates may lie on different references and consumers. They are linked before
                // addCloneOf, so the copies given to each consumer are made from the linked
                // sequences.
                MatchConsumer consumer1 = getConsumer(ix1);
                MatchConsumer consumer2 = getConsumer(ix2);
                ScatteredLocalAlignment alignment = createAlignment(consumer1.getReadGroupIndexer(), first);
                BasicSequence seq1 = alignment.getBasicSequence();
                ScatteredLocalAlignment alignment2 = createAlignment(consumer2.getReadGroupIndexer(), second);
                BasicSequence seq2 = alignment2.getBasicSequence();
                SamRecordConverter.linkMates(first, seq1, ix1,
                        second, seq2, ix2,
                        sources, sequenceNames);
                consumer1.addCloneOf(alignment, getReadGroupOf(consumer1, alignment));
                consumer2.addCloneOf(alignment2, getReadGroupOf(consumer2, alignment2));
            }
        }

    }

    private BasicSequence addSingleRead(SAMRecord r) {
        // Counts the read even when no reader exists, and returns the stored sequence or null.
        importedCount += 1;
        if (this.hasReader())
            return reader.addRead(r);
        else
            return null;
    }

    private void addPair(SAMRecord first, SAMRecord second) {
        if (!initialized){
            initialized = true;
            initialize();
        }

        // If the mates disagree about being a proper pair, both are imported as separate linked
        // mates.
        if (first.getProperPairFlag() != second.getProperPairFlag()){
            if (debugLogging)
                logger.debug("Illegal combination of read pairs, they don't agree that they are a pair ("+first.getReadName()+")");
            addMatePair(first, second);
            return;
        }
        if (first.getProperPairFlag()) {
            int ix1 = consumerIndex.getReferenceIndex(first);
            int ix2 = consumerIndex.getReferenceIndex(second);

            // distance between the alignment starts of the two mates
            int distance = Math.abs(first.getAlignmentStart()-second.getAlignmentStart());
            boolean withinDistance = distance < MAX_PAIR_DISTANCE;
            if (ix1 == ix2 && ix1 >=0 && withinDistance){
                addProperPair(first, second);
            } else {
                // The note is raised whenever the distance limit is exceeded, even if the pair
                // also failed the reference check.
                if (!withinDistance)
                    importNotes.add(ImportNote.PAIRED_DISTANCE_ABOVE_MAX);
                addMatePair(first, second);
            }
        } else {
            addMatePair(first, second);
        }
    }

    private void addProperPair(SAMRecord first, SAMRecord second) {
        MatchConsumer consumer = getConsumer(consumerIndex.getReferenceIndex(first));
        PairedEndLocalAlignment alignment = createPairedAlignment(consumer.getReadGroupIndexer(), first, second);
        ReadGroup rg = getReadGroupOf(consumer, alignment);
        consumer.addCloneOf(alignment, rg);
        // Orientation is recorded only when the pair's read-group index resolves to a group in the
        // consumer.
        if (rg != null) {
            pairCollector.addPair(rg.getId(), first, second);
        }
    }

    private ReadGroup getReadGroupOf(MatchConsumer consumer, ScatteredLocalAlignment alignment) {
        // Turns the alignment's read-group index back into the consumer's ReadGroup.
        return consumer.getReadGroupIndexer().getReadGroup(alignment.getReadGroupIndex());
    }

    protected Set<String> getReferenceNames() {
        return consumerIndex.getNames();

    }

    /**
     * Walks the consumers in index order and lazily flattens each one's read-group iterator into a
     * single stream for the orientation counter.
     */
    private void registerReadGroups() {
        Iterator<Iterator<ReadGroup>> groupIterators = IteratorTools.getMappedIterator(consumerIterator(), new Mapper<MatchConsumer, Iterator<ReadGroup>>() {
            @Override
            public Iterator<ReadGroup> getMappingOf(MatchConsumer matchConsumer) {
                return matchConsumer.getReadGroupIndexer().iterator();
            }
        });

        Iterator<ReadGroup> readGroup = Comprehension.flattenIteratorOfIterators(groupIterators);
        pairCollector.addReadGroups(readGroup);
    }

    private Iterator<MatchConsumer> consumerIterator() {
        return new Iterator<MatchConsumer>(){
            // hasNext reads getConsumerCount on every call, so it follows the subclass's current
            // count.
            int index = 0;
            @Override
            public boolean hasNext() {
                return index < getConsumerCount();
            }

            @Override
            public MatchConsumer next() {
                if (!hasNext()) throw new NoSuchElementException();
                return getConsumer(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        
    }

    protected SymbolSource getSymbolSource(int ix) {
        return consumerIndex.getSource(ix);
    }

    protected String getReferenceName(int referenceIndex) {
        // referenceIndex must be a valid position in the dictionary's name list; -1 and -2 are
        // not.
        return consumerIndex.getSequenceNames().get(referenceIndex);
    }

    protected void finish() throws InterruptedException {
        // Records still waiting for a mate are imported one by one through handleRecord, by their
        // own mapping. When that happens pendingMates is released, so no record may be processed
        // after finish.
        if (!pendingMates.isEmpty()){
            if (debugLogging)
                logger.debug("ended with "+pendingMates.size()+" broken pairs");
            importNotes.add(ImportNote.PAIR_WHERE_MATE_IS_MISSING_IMPORTED_AS_SINGLE_READ);
            for(SAMRecord singleRead : pendingMates.values())
                handleRecord(singleRead);
            pendingMates.clear();
            pendingMates = null;            
        }
        // This is checked after the flush because flushed records can trigger initialization. If
        // nothing was initialized, resources are released before the failure.
        if (!initialized){
            cleanup();
            throw new SAMFormatException("No reads imported from file");
        }
        registerReadGroups();
        if (debugLogging && consumerIndex.filteredCount > 0)
            logger.debug(consumerIndex.filteredCount + " reads were ignored because they map outside the main sequence.");
    }

    /**
     * Indices run from 0 to getConsumerCount() - 1, as consumerIterator relies on.
     */
    protected abstract MatchConsumer getConsumer(int i);
    protected abstract void initialize();

    protected abstract int getConsumerCount();

    protected List<SequenceList> takeSequenceLists() {
        if (hasReader()){
            // Deregistering first means cleanup() will no longer dispose the lists that are now
            // owned by the caller.
            cleanupManager.deregisterCleanupable(reader);
            return reader.takeSequenceLists();
        }
        else return new ArrayList<SequenceList>();
    }

    /**
     * finish() must run first so leftover mates reach the consumers and read groups are registered
     * before the subclass builds its result.
     */
    public ImportResult<T> build(Activity activity) throws InterruptedException {
        finish();
        List<String> referenceNames = new ArrayList<String>(getReferenceNames());
        List<SequenceList> sequences = new ArrayList<SequenceList>(takeSequenceLists());
        Pair<T,Long> r = createResult(activity);
        return new ImportResult<T>(r.left(), referenceNames, r.right(), sequences, this.importedCount, referenceCounts);
    }

    /**
     * The left value becomes the result and the right becomes ImportResult.length.
     */
    protected abstract Pair<T, Long> createResult(Activity activity) throws InterruptedException;

    /**
     * @return a list of messages that should be shown to the user
     */
    @Override
    public final List<String> getNames() {
        // One user-facing description per note raised, in enum order. The list is empty when the
        // import raised no notes.
        return IteratorTools.getList(
                IteratorTools.getMappedIterator(importNotes.iterator(), new Mapper<ImportNote, String>() {
                    @Override
                    public String getMappingOf(ImportNote importNote) {
                        return importNote.getDescription();
                    }
                })
        );

    }

    /**
     * Each constant carries the message getNames() reports, and the distance text includes
     * MAX_PAIR_DISTANCE.
     */
    private enum ImportNote{
        PAIRED_DISTANCE_ABOVE_MAX    ("Paired reads with distances longer than "+ AbstractSamReadMapBuilder.MAX_PAIR_DISTANCE+" were imported as broken pairs"),
        PAIR_WHERE_MATE_IS_MISSING_IMPORTED_AS_SINGLE_READ ("Pairs where only one mate was found were imported as single reads"),
        SECONDARY_ALIGNMENTS_ARE_NOT_IMPORTED ("Note that secondary alignments were not imported"),
        SUPPLEMENTARY_ALIGNMENTS_ARE_NOT_IMPORTED ("Note that supplementary alignments were not imported"),
        MAPPED_ALIGNMENT_NO_RESIDUES("A mapped alignment has no residues");

        private String description;

        private ImportNote(String description) {
            this.description = description;
        }

        String getDescription(){
            return description;
        }
    }

    /**
     * Holds the outcome of build(): the subclass result, the reference names, the imported read
     * lists, the count of unplaced reads and the counts of dropped records per reference.
     */
    public static class ImportResult<RT extends ClcObject>{
        public final RT result;
        public final List<String> referenceNames;
        public final long length;
        public final List<SequenceList> sequences;
        public final MapOfCounts<String> referenceCounts;

        public final long importedCount;

        public ImportResult(RT result, List<String> referenceNames, long length, List<SequenceList> sequences, long importedCount, MapOfCounts<String> referenceCounts) {
            this.result = result;
            // These are unmodifiable views; build() passes in fresh copies of the lists, so later
            // builder changes do not show through them.
            this.referenceNames = Collections.unmodifiableList(referenceNames);
            this.length = length;
            this.importedCount = importedCount;
            this.sequences = Collections.unmodifiableList(sequences);
            this.referenceCounts = MapOfCounts.createUnmodifiableWrapping(referenceCounts);
        }
    }
}
