/*
 * Turns a stream of SAM header entries and alignment records into a read mapping, sorting each
 * record into unmapped, unmatched, single mapped, proper pair or broken pair. Header callbacks
 * fill the program list, the read group dictionary and referenceInfos; the first read then starts
 * the subclass consumers, and mapped alignments go to the MatchConsumer whose index is the
 * reference number. Paired records wait in matePairs, keyed by read name, until their mate
 * arrives. The unmapped and unmatched counts, the warnings, the bisulfite flag and the orientation
 * calculator are shared across all paths. finish must come last: it flushes orphaned mates,
 * updates read orientations and asks the subclass for the result.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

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

import org.slf4j.Logger;

/**
 * Keeps track of read groups in headers etc. Calls out to child classes after that.
 *
 * Supports reads, paired reads and broken pairs (with one read unmapped).
 *
 */
public abstract class AbstractSamReadMapBuilder<T extends ClcObject> implements SamBuilder, Cleanupable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AbstractSamReadMapBuilder");
    private final List<SAMProgramRecord> programs = new ArrayList<SAMProgramRecord>();
    /**
     * Maps SAM read group ids to converted ReadGroup objects; readGroupIndex resolves a record's
     * group through this dictionary.
     */
    private final SamReadGroupDictionary samReadGroupDictionary = new SamReadGroupDictionary();
    /**
     * Sentinel from referenceInfos.getReferenceNumber for a read that is not on a reference; like
     * UNMATCHED it is negative, so the ref1 >= 0 test in addPairedRead excludes both.
     */
    static final int UNMAPPED = -1;
    /**
     * Sentinel for a read whose reference cannot be matched; such reads are counted per reference
     * name in unmatched instead of being stored.
     */
    static final int UNMATCHED = -2;
    /** Singular proper pairs with an alignment start difference larger than this will be imported as broken pairs, so the distance to each
     * mate is still correctly annotated. */
    public static final int MAX_DISTANCE_PAIRS = 25000;

    private final boolean debug;
    /**
     * Null when unmapped reads are not saved; saveUnmapped() tests exactly this, and every use of
     * the builder is guarded by it.
     */
    private SamSequenceListBuilder unmapped;
    /**
     * Counted whether or not unmapped reads are saved, so the result reports the number even when
     * the list is empty.
     */
    private long unmappedReads;
    // after first read, we expect each new reference to present - so we can start the consumers at this point.
    private boolean isConsumingReads = false;
    /**
     * Sticky flag: every update is guarded by !isBisulfite, so once one mapped read tests as
     * bisulfite it stays true.
     */
    protected boolean isBisulfite = false;
    // Paired reads are written here until the second read is found
    private Map<String, SAMRecord> matePairs;
    // Used to adjust the direction of two paired reads in a read group.
    private ReadOrientationCalculator readOrientationCalculator = new ReadOrientationCalculator();

    /**
     * Initial capacity of matePairs.
     */
    private static final int INITIAL_SIZE = 100000;
    /**
     * Holds the unmapped builder so that cleanup can dispose it until getUnmapped takes it over.
     */
    private final TemporaryObjectManager objectManager;
    /**
     * An EnumSet, so each kind of warning is reported once, in enum declaration order, however
     * often it occurs.
     */
    private EnumSet<SamWarning> warnings = EnumSet.noneOf(SamWarning.class);

    // use a map and combine all our info about the references together.

    // we might even have some padded sequences, even though we don't support them.
    protected final ReferenceInfos referenceInfos = new ReferenceInfos();

    /**
     * Declared after referenceInfos, so the inner class's lookup is built over an already
     * initialised field.
     */
    protected final SamContext samContext = new SamContextImpl();

    /**
     * Counts reads whose reference could not be matched, keyed by the reference name in the
     * record.
     */
    private MapOfCounts<String> unmatched = MapOfCounts.createEmpty();

    /**
     * Create a new read mapping builder.
     * 
     * @param saveUnmappedReads - if true keeps track of and returns unmapped reads. IF false, they are ignored.
     *
     */
    public AbstractSamReadMapBuilder(String baseName, boolean saveUnmappedReads) {
        
        if (ApplicationContext.DEBUGMODE){
            
        }
        
        this.debug = false;
        // Created before the unmapped builder so that the builder can be registered for cleanup.
        objectManager = new TemporaryObjectManager();
        
        if (saveUnmappedReads) {
            // The builder gets the same orientation calculator instance as the proper-pair path,
            // and registration lets cleanup dispose it if finish is never reached.
            unmapped = new SamSequenceListBuilder(baseName, readOrientationCalculator);
            objectManager.registerCleanupable(unmapped);
         } else {
             unmapped = null;
        }
        
            
        // One waiting record per read name; entries leave when the mate arrives or when
        // finishConsuming flushes them.
        matePairs = new HashMap<String, SAMRecord>(AbstractSamReadMapBuilder.INITIAL_SIZE);
        
    }

    @Override
    public void cleanup() {
        // Once getUnmapped has deregistered the unmapped builder, this no longer disposes it.
        objectManager.disposeAll();
    }

    @Override
    public void addProgram(SAMProgramRecord program) {
        programs.add(program);
    }

    @Override
    public void addReadGroup(SAMReadGroupRecord samReadGroup) {
        // The converted group is stored under its SAM id and also forwarded to the unmapped
        // builder, so unmapped reads can keep their group.
        ReadGroup readGroup = SamTools.convertReadGroup(samReadGroup);
        samReadGroupDictionary.addReadGroup(samReadGroup.getId(), readGroup);
        if (saveUnmapped()) {
            unmapped.addReadGroup(samReadGroup);
        }
    }

    @Override
    public void addReference(SAMSequenceRecord reference) {
        referenceInfos.add(reference);
    }

    @Override
    public void addReferenceSequence(SymbolSource seq, String refName) {
        // Warns when the header's circular flag disagrees with the sequence; e.g. circular in the
        // header and non-linear gives true != true, so no warning, while circular and linear gives
        // true != false and a warning.
        if (referenceInfos.isCircular(refName)!=!seq.isLinear()){
            warnings.add(SamWarning.INCONSISTENT_CIRCULARITY_OF_REFERENCE);
        }
        referenceInfos.add(seq, refName);
    }

    @Override
    public void addPaddedReference(BasicSequence seq, int[] gaps) {
        // Padded references carry a gap array that later feeds getReferenceGaps when alignments
        // are created.
        referenceInfos.add(seq, gaps);
    }

    @Override
    public BasicSequence addRead(SAMRecord read) {
        // The first read of any kind starts the consumers, so getMatchConsumer is never reached
        // before startConsuming.
        checkStartConsuming();
        Triple<BasicSequence, Integer, Boolean> unalignedSeqAndRefNr = handleUnaligned(read);
        boolean isUnaligned = unalignedSeqAndRefNr.right();
        if (isUnaligned) {
            // Null for reads without residues, for unmatched reads and when unmapped reads are not
            // saved; otherwise the sequence stored in the unmapped list.
            return unalignedSeqAndRefNr.left();
        } else {
            // The reference number picks the subclass consumer, and the alignment is built with
            // that consumer's read group indexer so the stored group index is valid there.
            int i = unalignedSeqAndRefNr.middle();
            MatchConsumer mc = getMatchConsumer(i);
            ReadGroupIndexer readGroupIndexer = mc.getReadGroupIndexer();
            ScatteredLocalAlignment localAlignment = createLocalAlignment(readGroupIndexer, read);
            return mc.addCloneOf(localAlignment, getReadGroup(mc, localAlignment)).getBasicSequence();
        }
    }

    /**
     * Runs startConsuming exactly once, on the first read, after all header callbacks; both
     * addRead and addPairedRead call it.
     */
    protected void checkStartConsuming() {
        if (!isConsumingReads) {
            isConsumingReads = true;
            startConsuming();
        }
    }

    /**
     * Determines if the read is unmapped and if so and relevant, adds it to the unmapped list or
     * increments the number of unmatched reads. If the read is unmapped or unmatched, the last value of
     * the returned triple is true. If the read is mapped, it returns (null,index,false) where index is the
     * index in the referenceInfos that the read matched to.
     */
    protected Triple<BasicSequence, Integer, Boolean> handleUnaligned(SAMRecord read) {
        // The residue test comes before the reference lookup, so a read whose CIGAR has no M, I, X
        // or = operations is treated as unmapped even when it is flagged as mapped.
        if (!hasAlignedResidues(read)) {
            addUnmappedRead(read);
            return Triple.of(null, null, true);
        }
        // UNMAPPED and UNMATCHED are negative; any other value indexes referenceInfos and the
        // consumers.
        int i = referenceInfos.getReferenceNumber(read);
        if (i == UNMAPPED) {
            return Triple.of(addUnmappedRead(read), i, true);
        } else if (i == UNMATCHED) {
            incrementUnmatched(read);
            return Triple.of(null, i, true);
        } else {
            // Only reads that reach a reference take part in the bisulfite test.
            if (!isBisulfite) {
                isBisulfite = SamTools.isBisulfite(read);
            }
            return Triple.of(null, i, false);
        }
    }

    private MapOfCounts<String> incrementUnmatched(SAMRecord read) {
        return unmatched.add(read.getReferenceName(), 1);
    }

    @Override
    public void addReadOfPair(SAMRecord read) throws ParseException {
        final String readName = read.getReadName();
        if (isReadUnmapped(read) && !read.getMateUnmappedFlag()) {
            addUnmappedRead(read);
        } else if (!isReadUnmapped(read) && read.getMateUnmappedFlag()) {
            addRead(read);
        } else {
            // Remove-then-put keeps at most one waiting record per name, so the second record with
            // a name completes the pair and a third starts a new wait.
            SAMRecord mate = matePairs.remove(readName);
            if (mate == null) {
                matePairs.put(readName, read);
            } else {
                // Whichever record has only the first-of-pair flag goes in as read1, regardless of
                // arrival order.
                if (isFirstAndLastOfPair(mate, read)) {
                    addPairedRead(mate, read);
                } else if (isFirstAndLastOfPair(read, mate)) {
                    addPairedRead(read, mate);
                } else {
                    // Offset 0, because the error is about a pair of records and not a position in
                    // the text.
                    throw new ParseException("Found two reads with name " + readName + " where neither or both are marked as being the first in a pair.\n"
                            + "Possible causes:\n"
                            + "- The reads originate from different files, but have the same name. Try prefixing the read names with the lane number before merging the files.\n"
                            + "- The reads come from a tool that outputs multiple lines for the primary alignment of a read in a pair. Such extra lines must be filtered away before importing the file. "
                            + "The tool may have an option to not report these reads.\n"
                            + "- The information about which read is the first in a pair is missing. Such reads must be filtered away before importing the file.\n"
                            + "- The read may not be defined as being either the first or last read. Such reads cannot be imported and must be filtered away.", 0);
                }
            }
        }
    }

    private boolean isFirstAndLastOfPair(SAMRecord first, SAMRecord last) {
        // Requires exactly one flag on each record; e.g. both flags set on the first record makes
        // this false.
        return first.getFirstOfPairFlag() && !first.getSecondOfPairFlag() && !last.getFirstOfPairFlag() && last.getSecondOfPairFlag();
    }

    @Override
    public void addSecondaryAlignment(SAMRecord record) {
        // Secondary records are dropped; only the warning records that they existed.
        warnings.add(SamWarning.SECONDARY_ALIGNMENTS_ARE_NOT_IMPORTED);
    }

    @Override
    public void addSupplementaryAlignment(SAMRecord record) {
        warnings.add(SamWarning.SUPPLEMENTARY_ALIGNMENTS_ARE_NOT_IMPORTED);
    }
   
    protected final ScatteredLocalAlignment createLocalAlignment(ReadGroupIndexer indexer, SAMRecord read) {
        // Builds the read sequence from the record and then delegates to the three-argument
        // overload.
        return createLocalAlignment(indexer, read, SamTools.createBasicSequence(read));
    }

    /**
     * @see #createLocalAlignment(com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer, htsjdk.samtools.SAMRecord)
     */
    protected ScatteredLocalAlignment createLocalAlignment(ReadGroupIndexer indexer, SAMRecord read, BasicSequence seq) {
        // The reference number is looked up again from the record so that its gaps can be passed;
        // for a padded reference these are the gaps given to addPaddedReference.
        int readGroupIndex = readGroupIndex(indexer, read);
        int referenceNumber = referenceInfos.getReferenceNumber(read);
        int[] referenceGaps = getReferenceGaps(referenceNumber);
        return SamTools.createLocalAlignment(read, seq, readGroupIndex, referenceGaps, samContext);
    }

    private int[] getReferenceGaps(int referenceNumber) {

        return referenceInfos.getReferenceGaps(referenceNumber);
    }

    /**
     * Creates a paired read for input into a MatchConsumer. an IllegalArgumentException is thrown if read1 and read2 does not have the same read group. This condition should be checked in other places.
     * @see #createLocalAlignment(com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer, htsjdk.samtools.SAMRecord)
     *
     * @throws IllegalArgumentException if read1 and read2 does not have the same read group.
     */
    private PairedEndLocalAlignment createPairedEndLocalAlignment(ReadGroupIndexer indexer, SAMRecord read1, SAMRecord read2) {

        // Both reads must resolve to the same group index in this indexer, because the paired
        // alignment stores a single index.
        int readGroupIndex1 = readGroupIndex(indexer, read1);
        int readGroupIndex2 = readGroupIndex(indexer, read2);
        if (readGroupIndex1 != readGroupIndex2) {
            throw new IllegalArgumentException(
                    "Attempted to add a proper pair with two reads with different read groups. Read1: '" + read1 + "', "
                    + "Read2: '" + read2 + "', readGroupIndex1: '" + readGroupIndex1 + "', "
                    + "readGroupIndex2: '" + readGroupIndex2 + "'");
        }
        // Reference and gaps are taken from read1 alone; addPairedRead only calls this path when
        // both reads have the same reference number.
        int referenceNumber = referenceInfos.getReferenceNumber(read1);
        int[] gaps = getReferenceGaps(referenceNumber);
        return SamTools.createPairedLocalAlignment(read1, read2, readGroupIndex1, gaps, samContext);
    }

    private int readGroupIndex(ReadGroupIndexer readGroupIndexer, SAMRecord read) {
        SAMReadGroupRecord samReadGroup = read.getReadGroup();
        // A record without a read group gets index 0.
        if(samReadGroup == null)
            return 0;
        ReadGroup readGroup = samReadGroupDictionary.getReadGroup(samReadGroup.getId());
        // this can be used as the read group index as we only lookup in the same indexer
        // at this point.
        int index = readGroupIndexer.indexOf(readGroup);
        if (index == 0) {
            throw new IllegalStateException("Expected to find readgroup: '" + samReadGroup + "' "
                    + "with id: '" + samReadGroup.getId() + "' - corresponding to CLC bio read group: '" + readGroup + "' in indexer : '" + readGroupIndexer + "'");
        }
        return index;
    }

    // helpers
    private final boolean saveUnmapped() {
        return unmapped != null;
    }

    private boolean isReadUnmapped(SAMRecord read) {
        // The residue test is done first, so a flagged-mapped read with no residues still counts
        // as unmapped here.
        if (!hasAlignedResidues(read)) {
            return true;
        } else {
            return read.getReadUnmappedFlag();
        }
    }
    
    /**
     * True as soon as one M, I, X or = operation is found; D, N, S, H and P alone do not count, so
     * 10S5H gives false and 5S20M gives true. Every false result adds the no-residues warning.
     */
    private boolean hasAlignedResidues(SAMRecord read) {
        boolean hasConsumeOperators = false;
        for (CigarElement ce : read.getCigar().getCigarElements()) {
            if (ce.getOperator() == CigarOperator.M || ce.getOperator() == CigarOperator.I || ce.getOperator() == CigarOperator.X || ce.getOperator() == CigarOperator.EQ) {
                hasConsumeOperators = true;
                break;
            }
        }
        if (!hasConsumeOperators) {
            warnings.add(SamWarning.MAPPED_ALIGNMENT_NO_RESIDUES);
        }
        return hasConsumeOperators;
    }

    /**
     * Places each mate on its own, since the two reads were not accepted as a proper pair; mates
     * on different references or far apart end up here.
     */
    private void addBrokenPair(SAMRecord read1, SAMRecord read2) {

        int ref1 = referenceInfos.getReferenceNumber(read1);
        int ref2 = referenceInfos.getReferenceNumber(read2);

        // Unmatched mates are checked first: the unmatched one is only counted and its mate goes
        // through addRead as a single read, which also counts it if it is unmatched too.
        if (ref1 == UNMATCHED) {
            incrementUnmatched(read1);
            addRead(read2);
            return;
        } else if (ref2 == UNMATCHED) {
            incrementUnmatched(read2);
            addRead(read1);
            return;
        }

        List<? extends SymbolSource> referenceSequences = referenceInfos.getReferenceSequences();
        List<String> referenceNames = referenceInfos.getReferenceNames();

        // Both unmapped: counted as two and kept together as a pair in the unmapped list.
        if (ref1 == UNMAPPED) {
            if (ref2 == UNMAPPED) {
                unmappedReads += 2;
                if (saveUnmapped()) {
                    unmapped.addPairedRead(read1, read2);
                }
            } else {
                // read2 is mapped and read1 is unmapped: read1 is stored unmapped and mate
                // annotations are written onto read2's sequence before its alignment is handed to
                // the consumer.
                MatchConsumer mc = getMatchConsumer(ref2);
                ScatteredLocalAlignment la2 = createLocalAlignment(mc.getReadGroupIndexer(), read2);
                BasicSequence bs2 = la2.getBasicSequence();
                if (!isBisulfite) {
                    isBisulfite = SamTools.isBisulfite(read2);
                }
                unmappedReads += 1;
                if (saveUnmapped()) {
                    BasicSequence bs1 = unmapped.addRead(read1);
                    SamTools.addPairedEndAnnotations(read2, bs2, ref2, read1, bs1, ref1, referenceSequences, referenceNames);
                }
                mc.addCloneOf(la2, getReadGroup(mc, la2));
            }
        } else if (ref2 == UNMAPPED) {
            // Mirror of the case above, with read1 mapped and read2 unmapped.
            MatchConsumer mc = getMatchConsumer(ref1);
            ScatteredLocalAlignment la1 = createLocalAlignment(mc.getReadGroupIndexer(), read1);
            BasicSequence bs1 = la1.getBasicSequence();
            if (!isBisulfite) {
                isBisulfite = SamTools.isBisulfite(read1);
            }
            unmappedReads += 1;
            if (saveUnmapped()) {
                BasicSequence bs2 = unmapped.addRead(read2);
                SamTools.addPairedEndAnnotations(read1, bs1, ref1, read2, bs2, ref2, referenceSequences, referenceNames);
            }
            mc.addCloneOf(la1, getReadGroup(mc, la1));
        } else {
            // Both mapped, possibly to different references: each read gets its own consumer, the
            // two sequences are annotated as mates, and then each alignment is added separately.
            MatchConsumer mc1 = getMatchConsumer(ref1);
            MatchConsumer mc2 = getMatchConsumer(ref2);

            // both on a reference.
            ScatteredLocalAlignment la1 = createLocalAlignment(mc1.getReadGroupIndexer(), read1);
            BasicSequence bs1 = la1.getBasicSequence();
            if (!isBisulfite) {
                isBisulfite = SamTools.isBisulfite(read1);
            }
            ScatteredLocalAlignment la2 = createLocalAlignment(mc2.getReadGroupIndexer(), read2);
            BasicSequence bs2 = la2.getBasicSequence();
            if (!isBisulfite) {
                isBisulfite = SamTools.isBisulfite(read2);
            }
            SamTools.addPairedEndAnnotations(read1, bs1, ref1, read2, bs2, ref2, referenceSequences, referenceNames);
            mc1.addCloneOf(la1, getReadGroup(mc1, la1));
            mc2.addCloneOf(la2, getReadGroup(mc2, la2));
        }

    }

    /**
     * Increments the count even when nothing is stored, and returns null when unmapped reads are
     * not saved.
     */
    private BasicSequence addUnmappedRead(SAMRecord read) {
        unmappedReads += 1;
        if (saveUnmapped()) {
            return unmapped.addRead(read);
        } else {
            return null;
        }
    }

    /**
     * A pair becomes a proper pair only if both records have the proper pair flag, share a
     * non-negative reference number and start less than MAX_DISTANCE_PAIRS apart; every other
     * combination goes to addBrokenPair.
     */
    private void addPairedRead(SAMRecord read1, SAMRecord read2) {
        checkStartConsuming();
        // we need to know if they both belong to the reference or only one
        // or none, and add them to the unmapped if we save unmapped.
        if (read1.getProperPairFlag() != read2.getProperPairFlag()) { // reads don't agree.
            if (debug) {
                LOGGER.debug("Illegal combination of read pairs, they don't agree that they are a pair (" + read1.getReadName() + ")");
            }
            addBrokenPair(read1, read2);
        } else if (!read1.getProperPairFlag()) { // neither is marked as a proper pair.
            addBrokenPair(read1, read2);
        } else {
            int ref1 = referenceInfos.getReferenceNumber(read1);
            int ref2 = referenceInfos.getReferenceNumber(read2);
            // Example: starts 1000 and 30000 give 29000, which is not below 25000, so the pair is
            // imported broken and the distance warning is added.
            int distance = Math.abs(read1.getAlignmentStart() - read2.getAlignmentStart());
            boolean distanceLessThanMax = distance < AbstractSamReadMapBuilder.MAX_DISTANCE_PAIRS;
            // The ref1 >= 0 test excludes UNMAPPED and UNMATCHED; different references also break
            // the pair, but without a warning.
            if (ref1 == ref2 && ref1 >= 0 && distanceLessThanMax) {
                addProperPair(read1, read2);
                if (!isBisulfite) {
                    isBisulfite = SamTools.isBisulfite(read1);
                }
                if (!isBisulfite) {
                    isBisulfite = SamTools.isBisulfite(read2);
                }
            } else {
                // Only the distance case adds a warning; a pair broken for differing references
                // does not.
                if (!distanceLessThanMax) {
                    warnings.add(SamWarning.PAIRED_DISTANCE_ABOVE_MAX);
                }
                addBrokenPair(read1, read2);
            }
        }
    }

    private void addProperPair(SAMRecord read1, SAMRecord read2) {
        // read1's reference is used for both mates, which addPairedRead has already checked are
        // equal.
        int i = referenceInfos.getReferenceNumber(read1);
        MatchConsumer mc = getMatchConsumer(i);
        PairedEndLocalAlignment pairedEndLocalAlignment = createPairedEndLocalAlignment(mc.getReadGroupIndexer(), read1, read2);
        ReadGroup readGroup = getReadGroup(mc, pairedEndLocalAlignment);
        mc.addCloneOf(pairedEndLocalAlignment, readGroup);
        // Only pairs with a resolved read group feed the orientation calculator, keyed by that
        // group's id.
        if (readGroup != null) {
            readOrientationCalculator.add(readGroup.getId(), read1, read2);
        }
    }

    protected ReadGroup getReadGroup(MatchConsumer mc, ScatteredLocalAlignment scatteredLocalAlignment) {
        // Turns the group index stored in the alignment back into a ReadGroup through the same
        // consumer's indexer that produced it.
        return mc.getReadGroupIndexer().getReadGroup(scatteredLocalAlignment.getReadGroupIndex());
    }

    protected int getReferenceNumber(SAMRecord record) {
        return referenceInfos.getReferenceNumber(record);
    }

    protected List<? extends SymbolSource> getReferenceSequences() {
        return referenceInfos.getReferenceSequences();
    }
    
    protected Set<String> getMissingReferences() {
        return referenceInfos.getMissingReferences();
    }

    /**
     * Gathers the read groups of every consumer into one flattened iterator so the calculator can
     * update them from the pairs recorded in addProperPair.
     */
    private void updateReadOrientations() {
        Iterator<MatchConsumer> matchConsumers = getMatchConsumerIterator();
        Iterator<Iterator<ReadGroup>> readGroupss = IteratorTools.getMappedIterator(matchConsumers, new Mapper<MatchConsumer, Iterator<ReadGroup>>() {
            @Override
            public Iterator<ReadGroup> getMappingOf(MatchConsumer source) {
                return source.getReadGroupIndexer().iterator();
            }
        });
        readOrientationCalculator.updateReadOrientations(Comprehension.flattenIteratorOfIterators(readGroupss));
    }

    private Iterator<MatchConsumer> getMatchConsumerIterator() {

        // A lazy view over consumer indices 0 to getMatchConsumerCount() - 1; the count is read
        // again on each hasNext call.
        return new Iterator<MatchConsumer>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < getMatchConsumerCount();
            }

            @Override
            public MatchConsumer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return getMatchConsumer(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns the reference sequence with the given index.
     */
    protected SymbolSource getMainSequence(int index) {
        return referenceInfos.getReferenceSequence(index);
    }
    
    protected String getRefName(int index) {
        return referenceInfos.getReferenceNames().get(index);
    }
    
    protected void finishConsuming() throws InterruptedException {
        // Mates still waiting at the end are imported as single reads; because addRead starts
        // consuming, a file holding only such orphans still counts as having reads.
        if (!matePairs.isEmpty()) {
            if (debug) {
                LOGGER.debug("ended with " + matePairs.size() + " broken pairs");
            }
            warnings.add(SamWarning.PAIR_WHERE_MATE_IS_MISSING_IMPORTED_AS_SINGLE_READ);
            for (SAMRecord read : matePairs.values()) {
                addRead(read);
            }
            matePairs.clear();
            // After a non-empty flush the map is gone, so no pair records may be added once this
            // has run.
            matePairs = null;
        }

        if (!isConsumingReads) {
            // Disposes the unmapped builder before reporting that the file held no reads.
            cleanup();
            throw new SAMFormatException("No reads imported from file");
        }
        
        // Runs after the orphans are flushed, so every consumer already exists when its read
        // groups are iterated.
        updateReadOrientations();

        if (debug) {
            if (referenceInfos.extendsMain>0) {
                LOGGER.debug(referenceInfos.extendsMain + " reads were ignored because they map outside the main sequence.");
            }
        }
    }

    /**
     * Subclasses return the consumer for a reference number; indices run from 0 to
     * getMatchConsumerCount() - 1 and match those of referenceInfos.
     */
    protected abstract MatchConsumer getMatchConsumer(int index);

    protected abstract void startConsuming();

    protected abstract int getMatchConsumerCount();

    protected List<? extends NucleotideSequenceList> getUnmapped() {
         // Deregisters the builder before finishing it, so a later cleanup does not dispose the
         // returned lists; without saving, an empty list is returned.
         List<? extends NucleotideSequenceList> mapped;
        if (saveUnmapped()) {
            objectManager.deregisterCleanupable(unmapped);
            mapped = unmapped.finish();
        } else {
            mapped = new ArrayList<NucleotideSequenceList>();
        }
        return mapped;
    }

    /**
     * 
     * Returns the resulting object. Use the returned result class for further information.
     *
     * @throws InterruptedException
     *
     */
    public BuildResult<T> finish(Activity pm) throws InterruptedException {
        // Orphaned mates are flushed first, because they can still add unmapped reads and mapped
        // alignments before the counts and lists are collected.
        finishConsuming();
        List<String> missingReferences = new ArrayList<String>(getMissingReferences());
        List<NucleotideSequenceList> unmapped = new ArrayList<NucleotideSequenceList>(getUnmapped());

        // The right value of the pair becomes the mapped read count in the result.
        Pair<T, Long> readMappingResult = finishReadMapping(pm);

        return new BuildResult<T>(readMappingResult.left(), missingReferences, readMappingResult.right(), unmapped, unmappedReads, unmatched);
    }

    /**
     * Returns the resulting object. Use the returned result class for further information.
     *
     * @throws InterruptedException
     *
     */
    protected abstract Pair<T, Long> finishReadMapping(Activity pm) throws InterruptedException;

    @Override
    public final List<String> getWarnings() {
        // Converts the warning set into its messages, keeping the EnumSet's declaration order.
        return IteratorTools.getList(IteratorTools.getMappedIterator(warnings.iterator(), new Mapper<SamWarning, String>() {
            @Override
            public String getMappingOf(SamWarning source) {
                return source.getMessage();
            }
        }));
    }

    /**
     * Each constant carries the user-facing text returned by getWarnings.
     */
    private static enum SamWarning {
        PAIRED_DISTANCE_ABOVE_MAX("Paired reads with distances longer than " + AbstractSamReadMapBuilder.MAX_DISTANCE_PAIRS + " were imported as broken pairs"),
        PAIR_WHERE_MATE_IS_MISSING_IMPORTED_AS_SINGLE_READ("Pairs where only one mate was found were imported as single reads"),
        SECONDARY_ALIGNMENTS_ARE_NOT_IMPORTED("Note that secondary alignments were not imported"),
        SUPPLEMENTARY_ALIGNMENTS_ARE_NOT_IMPORTED("Note that supplementary alignments were not imported"),
        MAPPED_ALIGNMENT_NO_RESIDUES("A mapped alignment has no residues"),
        INCONSISTENT_CIRCULARITY_OF_REFERENCE("Sam file and supplied reference disagree on circularity");

        private String message;

        private SamWarning(String message) {
            this.message = message;
        }

        String getMessage() {
            return message;
        }
    }

    /**
     * Holds the outcome of finish; the lists and counts are exposed through unmodifiable wrappers.
     */
    public static class BuildResult<RT extends ClcObject> {

        public final RT readMapping;

        public final List<String> missingReferences;
        public final long readsMapped;
        public final List<NucleotideSequenceList> unmapped;
        public final MapOfCounts<String> unmatched;
        public final long unmappedReads;

        public BuildResult(RT readMapping, List<String> missingReferences, long mappedCount, List<NucleotideSequenceList> unmapped, long unmappedReads, MapOfCounts<String> unmatched) {
            this.readMapping = readMapping;
            // finish passes freshly copied lists, so these wrappers are not backed by the
            // builder's own collections.
            this.missingReferences = Collections.unmodifiableList(missingReferences);
            this.readsMapped = mappedCount;
            this.unmappedReads = unmappedReads;
            this.unmapped = Collections.unmodifiableList(unmapped);
            // The unmatched counts are wrapped, not copied, so this view reflects the builder's
            // map.
            this.unmatched = MapOfCounts.createUnmodifiableWrapping(unmatched);
        }
    }

    /**
     * Gives SamTools a reference lookup over this builder's referenceInfos through the samContext
     * passed to each alignment call.
     */
    private class SamContextImpl implements SamContext {

        private final SamReferenceLookup referenceLookup = new ReferenceInfosAsSamReferenceLookup(referenceInfos);

        @Override
        public SamReferenceLookup getReferenceLookup() {
            return referenceLookup;
        }
    }
}
