package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.math.misc.DoubleByte;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexerTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.LocalAlignmentMainIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.LocalAlignmentMatchIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingBooleanArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingIntArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingBooleanArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingIntArray;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Access to consensus handling in sequence clusters.
 */
public final class SequenceClusterConsensusTools {

    /**
     * The logger.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SequenceClusterConsensusTools.class);

    /**
     * Empty symbol array used for deletions.
     */
    private static final byte[] NO_SYMBOLS = new byte[0];

    /**
     * The factory used for creating the consensus local alignment.
     */
    private static final SequenceClusterFactory FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();

    /**
     * Whether extra internal consistency checks are enabled.
     */
    private static final boolean USE_EXTRA_INTERNAL_ASSERTIONS = false;

    /**
     * Private constructor.
     */
    private SequenceClusterConsensusTools() {
        // prevent instantiation
    }

    /**
     * Gets the consensus sequence as a normal string. If <b>cluster</b> is circular, the string is one character longer than the alignment
     * and the last character is a ~.
     * @param cluster the cluster
     * @return the consensus sequence as a normal string. null is the cluster has no consensus.
     */
    public static String getConsensusString(SequenceCluster cluster) {
        // consensus from cluster
        SequenceClusterConsensus consensus = cluster.getConsensus();
        // return null if no consensus
        if (consensus == null) {
            // With no consensus the result is null, which getCreationStringsWithConsensus uses to
            // fall back to the plain creation strings.
            return null;
        }
        // global alignment
        GlobalAlignment ga = cluster.getGlobalAlignment();
        // circular cluster?
        boolean isCircular = cluster.isCircular();
        // consensus used size
        char[] consensusChars = new char[ga.getLength(true) + (isCircular ? 1 : 0)];
        // A circular cluster gets one extra character. For example, alignment length 10 gives 11
        // characters, with '-' for uncovered columns and '~' at index 10. A linear cluster pads
        // uncovered columns with spaces.
        if (isCircular) {
            // fill in with -, and a final ~
            Arrays.fill(consensusChars, '-');
            // mark last position
            consensusChars[consensusChars.length - 1] = '~';
        } else {
            // fill in with spaces
            Arrays.fill(consensusChars, ' ');
        }

        // paste in consensus sequence
        if (0 < consensus.getSequence().getLength()) {
            // alphabet, assumed equal to cluster alphabet
            Alphabet alphabet = cluster.getMainSequence().getAlphabet();
            // cursor into local alignment
            LocalCursor cursor = BasicLocalAlignmentTools.createLocalCursor(cluster.getMainSequence(), consensus.getLocalAlignment(), 0, UnalignedEnds.EXCLUDE);
            // global start position
            int alignPos = BasicLocalAlignmentTools.getGlobalStartPosition(ga, consensus.getLocalAlignment());
            // go
            do {
                // get next char
                char ch = alphabet.getSymbol(cursor.matchSymbol()).getCharName();
                // insert
                consensusChars[alignPos++] = ch;
            } while (cursor.next());
        }

        // convert, return
        return new String(consensusChars);
    }

    /**
     * Gets the creation strings for a cluster. These are equal to {@link SequenceClusterFactory#getCreationStrings(SequenceCluster)}, except that there is
     * a second element (0-based) which is the consensus string.
     * @param cluster the cluster to get creation strings for
     * @return creation strings as described above
     * @see SequenceClusterFactory#getCreationStrings(SequenceCluster)
     */
    public static String[] getCreationStringsWithConsensus(SequenceCluster cluster) {
        // creation strings from cluster
        String[] creationStrings = FactoryManager.getInstance().getSequenceClusterFactory().getCreationStrings(cluster);
        // consensus string
        String consensus = getConsensusString(cluster);
        // return creation strings with no consensus?
        if (consensus == null) {
            // Without a consensus the factory strings come back unchanged. Index 1 holds the
            // consensus only when the array has one more element than the factory's.
            return creationStrings;
        }
        // allocate space for all strings
        String[] all = new String[creationStrings.length + 1];
        // paste in main sequence creation string
        all[0] = creationStrings[0];
        // paste in consensus creation string
        all[1] = consensus;
        // paste in rest of strings
        System.arraycopy(creationStrings, 1, all, 2, creationStrings.length - 1);
        // return
        return all;
    }

    // CONFLICT RESOLUTION MODES

    /**
     * The key for storing the conflict resolution mode in an annotation in the cluster.
     */
    private static final String CONFLICT_RESOLUTION_MODE_KEY = "consensus tools conflict resolution mode key";

    /**
     * Gets the conflict resolution mode for which the consensus in <b>cluster</b> has been assembled. If no mode has been stored in the cluster,
     * {@link ConflictResolutionMode#DEFAULT} is returned.
     * @param cluster the cluster
     * @return the conflict resolution mode
     */
    public static ConflictResolutionMode getConflictResolutionMode(SequenceCluster cluster) {
        // get from cluster
        Object annotation = cluster.getAnnotation(CONFLICT_RESOLUTION_MODE_KEY);

        // categorize
        if (annotation instanceof Integer) {
            // return from annotation
            return ConflictResolutionMode.VALUES.get((Integer) annotation);
        } else {
            // return default
            return ConflictResolutionMode.DEFAULT;
        }
    }

    /**
     * Installs that <b>mode</b> is the conflict resolution mode used for assembling the consensus of <b>cluster</b>.
     * @param cluster the cluster
     * @param mode the conflict resolution mode
     */
    private static void installConflictResolutionMode(SequenceCluster cluster, ConflictResolutionMode mode) {
        // install as annotation
        cluster.addAnnotation(CONFLICT_RESOLUTION_MODE_KEY, mode.intValue());
    }

    // CONFLICT ANNOTATION MODE

    /**
     * The key for storing whether conflicts are annotated in an annotation in the cluster.
     */
    private static final String ANNOTATE_CONFLICTS_KEY = "consensus tools annotate conflicts key";

    /**
     * Gets whether conflicts are annotated in the consensus of <b>cluster</b>.
     * @param cluster the cluster
     * @return whether conflicts are annotated
     */
    public static boolean shouldAnnotateConflicts(SequenceCluster cluster) {
        // get from cluster
        return cluster.hasAnnotation(ANNOTATE_CONFLICTS_KEY);
    }

    /**
     * Installs that <b>annotateConflicts</b> is the conflict mode used for assembling the consensus of <b>cluster</b>.
     * @param cluster the cluster
     * @param annotateConflicts whether conflicts are annotated
     */
    private static void installShouldAnnotateConflicts(SequenceCluster cluster, boolean annotateConflicts) {
        // add or remove annotation
        if (annotateConflicts) {
            // shouldAnnotateConflicts reads only whether the key is present, so the value is null.
            cluster.addAnnotation(ANNOTATE_CONFLICTS_KEY, null);
        } else {
            // Removing the key is what makes shouldAnnotateConflicts return false.
            cluster.removeAnnotation(ANNOTATE_CONFLICTS_KEY);
        }
    }

    // REPLACE CONSENSUS SYMBOLS

    /**
     * Replaces the consensus sequence symbols in a range, using {@link NullModificationCallback#INSTANCE} as modification callback.
     * @param cluster the cluster to change
     * @param alignStart the start of the edited range in the global alignment
     * @param alignEnd the end of the edited range in the global alignment
     * @param symbols the replaced symbols
     */
    public static void replaceConsensusSymbols(SequenceCluster cluster, int alignStart, int alignEnd, byte[] symbols) {
        replaceConsensusSymbols(cluster, alignStart, alignEnd, symbols, NullModificationCallback.INSTANCE);
    }

    /**
     * Replaces the consensus sequence symbols in a range. The <b>modificationCallback</b> is informed of the consensus sequence change if the cluster
     * should record undo information. Conflict annotations are updated if the cluster annotates conflicts.
     * @param cluster the cluster to change
     * @param alignStart the start of the edited range in the global alignment
     * @param alignEnd the end of the edited range in the global alignment
     * @param symbols the replaced symbols
     * @param modificationCallback the modification callback
     */
    public static void replaceConsensusSymbols(SequenceCluster cluster, int alignStart, int alignEnd, byte[] symbols, ModificationCallback modificationCallback) {
        // global alignment length
        int alignmentLength = cluster.getGlobalAlignment().getLength(false);
        // test right point
        if (alignEnd < alignStart) {
            throw new IllegalArgumentException("alignEnd (" + alignEnd + ") cannot be smaller than alignStart (" + alignStart + ")");
        }

        // test left point
        if (alignStart < 0 || alignmentLength < alignStart) {
            // alignStart may equal the alignment length, so an empty range at the very end passes
            // this check.
            throw new IndexOutOfBoundsException("alignStart (" + alignStart + ") is out of bounds [0.." + alignmentLength + "]");
        }

        // test right point
        if (alignEnd < 0 || alignmentLength < alignEnd) {
            throw new IndexOutOfBoundsException("alignEnd (" + alignEnd + ") is out of bounds [0.." + alignmentLength + "]");
        }

        // test length
        if (symbols.length > alignEnd - alignStart) {
            // symbols may be shorter than the range, in which case the remaining columns become
            // consensus gaps. It may not be longer, because extra symbols would need new alignment
            // columns.
            throw new IllegalArgumentException("Cannot insert symbols in consensus sequence, breaking up the global alignment");
        }

        // create main indexer
        ConsensusIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);

        // test range
        if (alignStart < multiIndexer.getSequenceStart(ClusterSpecialLocator.CONSENSUS)) {
            // The edited range must lie within the columns the consensus spans.
            throw new IllegalArgumentException("Cannot change consensus symbols before start of consensus");
        }

        // test range
        if (multiIndexer.getSequenceEnd(ClusterSpecialLocator.CONSENSUS) < alignEnd) {
            throw new IllegalArgumentException("Cannot change consensus symbols after end of consensus");
        }

        // add undo block
        cluster.startUndoAndEventBlock("replace consensus symbols");
        // replace consensus symbols
        replaceMatchSymbols(cluster, alignStart, alignEnd, symbols, multiIndexer, modificationCallback);
        // update conflict annotations?
        if (cluster.getConsensus() != null && shouldAnnotateConflicts(cluster)) {
            // renew indexer
            multiIndexer = new SequenceClusterIndexer(cluster, false);
            // compute secure start and end
            int adjustedAlignStart = Math.max(alignStart, multiIndexer.getSequenceStart(ClusterSpecialLocator.CONSENSUS));
            // The indexer is rebuilt because the replacement changed the consensus, and the range
            // is clamped to the consensus span as it is now. The edited symbols then go in as
            // forced consensus with MANUAL mode, so the annotations describe the manual choice
            // rather than recomputed votes.
            int adjustedAlignEnd = Math.min(alignEnd, multiIndexer.getSequenceEnd(ClusterSpecialLocator.CONSENSUS));
            // anything left?
            if (adjustedAlignStart < adjustedAlignEnd) {
                // indexer for consensus
                BasicIndexer indexer = multiIndexer.getConsensusIndexer();
                // iterator over consensus
                MovableByteIterator it = cluster.getConsensus().getSequence().getResidueIterator();
                // get modified consensus symbols
                byte[] adjustedSymbols = IndexerTools.getAlignedSymbols(adjustedAlignStart, adjustedAlignEnd, it, indexer);
                // update conflict annotations
                updateConflictAnnotations(cluster, adjustedAlignStart, adjustedAlignEnd, adjustedSymbols, ConflictResolutionMode.MANUAL);
            }
        }
        // end undo block
        cluster.endUndoAndEventBlock();

    }

    /**
     * Replaces symbols within the matched part of the consensus indexed by <b>indexer</b>, and updates the local alignment of the consensus.<br/>
     * Non-negative values in <b>symbols</b> will be put into the consensus sequence, negative values mark gaps.
     * @param cluster the cluster to change
     * @param start the start in the global alignment
     * @param end the end in the global alignment
     * @param symbols the new symbols for the range, with positions directly aligning to the alignment positions from <b>start</b>
     * @param indexer the indexer used for computing the result
     * @param modificationCallback the modification callback informed of the sequence change if the cluster should record undo information
     */
    public static void replaceMatchSymbols(SequenceCluster cluster, int start, int end, byte[] symbols, ConsensusIndexer indexer, ModificationCallback modificationCallback) {
        // consensus
        SequenceClusterConsensus consensus = cluster.getConsensus();
        // cache local alignment
        LocalAlignment match = consensus.getLocalAlignment();
        // basic indexer over consensus sequence
        BasicIndexer basicIndexer = indexer.getConsensusIndexer();
        // first sequence position
        int startSeqPos = RegionTools.convertFromAlignmentCoordinates(start, basicIndexer);
        // last sequence + 1 position
        int endSeqPos = RegionTools.convertFromAlignmentCoordinates(end, basicIndexer);
        // new symbol count
        int symbolCount = 0;
        // Negative entries are gaps and yield no symbol. For example, symbols {5, -1, 7} give the
        // two new symbols {5, 7}.
        for (int i = 0; i < symbols.length; i++) {
            if (0 <= symbols[i]) {
                symbolCount++;
            }
        }
        // the new symbols
        byte[] newSymbols = new byte[symbolCount];
        // next index
        int newIndex = 0;
        // create new symbols
        for (int i = 0; i < symbols.length; i++) {
            if (0 <= symbols[i]) {
                newSymbols[newIndex] = symbols[i];
                newIndex++;
            }
        }
        // replace the symbols
        Sequence sequence = basicIndexer.getSequence();
        // old symbols
        byte[] oldSymbols = sequence.getSymbols(startSeqPos, endSeqPos);
        // replace
        sequence.replaceSymbols(newSymbols, startSeqPos, endSeqPos);
        // create modification event, maybe
        if (cluster.shouldUndo()) {
            // oldSymbols was read before replaceSymbols, so the modification carries the content
            // needed to undo. It is reported only when the cluster records undo information.
            modificationCallback.sequenceModified(sequence, new SequenceModification(startSeqPos, endSeqPos, oldSymbols, newSymbols));
        }
        // check if there is any match at all
        if (startSeqPos > match.getMatchEndPosition()) {
            // just check change, no undo
            consensus.changeLocalAlignment(0, 0, new boolean[0], new boolean[0]);
            // The edited sequence range starts after the matched part ends, so no alignment
            // columns change. Only a change with an empty range and no residues is passed on.
            return;
        }
        // check if match is entirely to the left
        if (endSeqPos < match.getMatchStartPosition()) {
            // new start position
            consensus.setLocalAlignmentMatchStartPosition(match.getMatchStartPosition() - endSeqPos + startSeqPos + newSymbols.length);
            // just check change, no undo
            consensus.changeLocalAlignment(0, 0, new boolean[0], new boolean[0]);
            // The edit lies wholly before the matched part, so only the match start moves, by the
            // net size change. For example, start 50 with positions 10..20 replaced by 4 symbols
            // gives 50 - 20 + 10 + 4 = 44.
            return;
        }

        // cache main indexer
        BasicIndexer mainIndexer = indexer.getMainIndexer();
        // first position in main sequence
        int startMainSeqPos = RegionTools.convertFromAlignmentCoordinates(start, mainIndexer);
        // last position in main sequence
        int endMainSeqPos = RegionTools.convertFromAlignmentCoordinates(end, mainIndexer);

        // indexers over the local alignment
        BasicIndexer matchMainIndexer = new LocalAlignmentMainIndexer(match, 0, cluster.getMainSequence());
        BasicIndexer matchMatchIndexer = new LocalAlignmentMatchIndexer(match, 0);

        // start position in local alignment coordinates
        int startMatchPos = Math.min(RegionTools.convertFirstPosition(startMainSeqPos, matchMainIndexer), RegionTools.convertFirstPosition(startSeqPos, matchMatchIndexer));
        // end position in local alignment coordinates
        int endMatchPos = Math.max(RegionTools.convertLastPosition(endMainSeqPos, matchMainIndexer), RegionTools.convertLastPosition(endSeqPos, matchMatchIndexer));
        // check end position
        if (endMatchPos < startMatchPos) {
            // The main and match conversions can give an end before the start. Swapping keeps
            // startMatchPos <= endMatchPos for changeLocalAlignment.
            int tmp = startMatchPos;
            startMatchPos = endMatchPos;
            endMatchPos = tmp;
        }

        // build main residue list
        BooleanList newMainResidueList = BooleanCollections.mutableListOf();
        // build match residue list
        BooleanList newMatchResidueList = BooleanCollections.mutableListOf();
        // check for leading residues
        for (int i = 0; i < startMainSeqPos - match.getMainEndPosition(); i++) {
            // If the edit starts past the match's main end, the main residues in between are added
            // as main-only columns. The count is startMainSeqPos - main end, and zero or less adds
            // none.
            newMainResidueList.add(true);
            newMatchResidueList.add(false);
        }
        // add residues in range
        for (int i = start; i < end; i++) {
            // position in main sequence
            int mainIndex = mainIndexer.getSequencePosition(i);
            // main residue?
            boolean hasMainRes = 0 <= mainIndex;
            // match residue?
            boolean hasMatchRes;
            // Columns beyond the end of symbols become match gaps.
            if ((i - start) < symbols.length) {
                hasMatchRes = 0 <= symbols[i - start];
            } else {
                hasMatchRes = false;
            }
            // add to both lists
            newMainResidueList.add(hasMainRes);
            // Both lists get one entry per column, so they stay equal in length.
            newMatchResidueList.add(hasMatchRes);
        }
        // add inserted residues
        for (int i = end - start; i < symbols.length; i++) {
            // Symbols beyond the column range become insertion columns with no main residue; gap
            // entries among them add no column.
            if (0 <= symbols[i]) {
                newMainResidueList.add(false);
                newMatchResidueList.add(true);
            }
        }
        // check for trailing residues
        for (int i = 0; i < match.getMainStartPosition() - endMainSeqPos; i++) {
            // If the edit ends before the match's main start, the main residues up to that start
            // are added as main-only columns.
            newMainResidueList.add(true);
            newMatchResidueList.add(false);
        }
        // change start fields
        if (match.getMainStartPosition() > startMainSeqPos) {
            // The start fields only move backwards, so an edit starting before the match widens
            // it.
            consensus.setLocalAlignmentMainStartPosition(startMainSeqPos);
        }
        // change start field
        if (match.getMatchStartPosition() > startSeqPos) {
            consensus.setLocalAlignmentMatchStartPosition(startSeqPos);
        }
        // new main residues array
        boolean[] newMainResidues = newMainResidueList.toArray();
        // new match residues array
        boolean[] newMatchResidues = newMatchResidueList.toArray();
        // update the match
        consensus.changeLocalAlignment(startMatchPos, endMatchPos, newMainResidues, newMatchResidues);
    }

    /**
     * Updates the consensus sequence for a change from <b>alignStart</b> to <b>alignEnd</b>. A history entry is added to the consensus sequence.
     * Updated conflict annotations are generated if {@link #ANNOTATE_CONFLICTS_KEY} has been set.
     * @param cluster the cluster to change
     * @param alignStart the start coordinate of the changed range in gapped alignment coordinates, where the first position has index 0
     * @param alignEnd the end coordinate of the changed range in gapped alignment coordinates, where the first position has index 0
     */
    public static void updateConsensus(SequenceCluster cluster, int alignStart, int alignEnd) {
        // indexer
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        // consensus
        SequenceClusterConsensus consensus = cluster.getConsensus();
        // local alignment
        LocalAlignment consensusMatch = consensus.getLocalAlignment();
        // match left offset
        int oldConsensusMatchOffset = consensusMatch.getMatchStartOffset();
        // offset for main and match coordinates
        int localAlignmentOffset = (oldConsensusMatchOffset == 0) ? 0 : oldConsensusMatchOffset - 1;
        // consensus sequence
        Sequence consensusSeq = consensus.getSequence();
        // get consensus start
        int oldConsensusMatchStart = multiIndexer.getSequenceStart(ClusterSpecialLocator.CONSENSUS);
        // in gaps?
        if (oldConsensusMatchStart < 0) {
            // gap start
            oldConsensusMatchStart = oldConsensusMatchStart ^ 0xffffffff;
        }
        // cap alignments
        if ((oldConsensusMatchStart + consensusMatch.getMatchLength()) < alignStart) {
            // A negative consensus start is first decoded from its gap form ~p; XOR with
            // 0xffffffff is the same as ~. The range is then clamped so it touches the old
            // consensus. A start past the old end (start + match length) is pulled back to that
            // end, so start 100 and length 50 turn alignStart 170 into 150. An end before the old
            // start is pulled up to that start.
            alignStart = oldConsensusMatchStart + consensusMatch.getMatchLength();
        }
        if (alignEnd < oldConsensusMatchStart) {
            alignEnd = oldConsensusMatchStart;
        }
        // consensus info
        ConsensusInfo consensusInfo = null;
        // get consensus
        try {
            // The recomputation runs under NullActivity, so an interruption is not expected and is
            // turned into an AssertionError.
            consensusInfo = createLocalConsensusInfo(cluster, alignStart, alignEnd, getConflictResolutionMode(cluster), null, null, null, null, false, false,
                    NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // new consensus residues
        byte[] consensusResidues = consensusInfo.getConsensusResiduesArray();
        // new consensus quality score
        byte[] consensusQuality = consensusInfo.getQualityScoresArray();
        // consensus residue array
        boolean[] consensusIsResidueAt = consensusInfo.getConsensusIsResidueAtArray();
        // main residue array
        boolean[] mainIsResidueAt = consensusInfo.getMainIsResidueAtArray();
        // The four arrays are copied out first, because dispose cleans up the IoArrays behind the
        // info.
        consensusInfo.dispose();

        // calculate relative in and dels in the update range
        int alignPos = alignStart;
        // localAlignPos is the old local alignment column for alignStart: alignStart - old
        // consensus start + localAlignmentOffset. The offset is the match start offset minus one,
        // or 0. For example, start column 100, alignStart 105 and offset 0 give 5. The value is
        // negative when the range begins before the consensus.
        int localAlignPos = alignStart - oldConsensusMatchStart + localAlignmentOffset;
        // relative insertions and deletions
        int alignmentColumnBalance = 0;
        // outside update range?
        boolean first = true;
        // loop
        while (alignPos < alignEnd) {
            // non-aligned residue of consensus match
            if (localAlignPos < 0 || consensusMatch.getMatchLength() <= localAlignPos) {
                // Columns before or after the old match carry no old column data, so both cursors
                // advance together without touching the balance.
                localAlignPos++;
                alignPos++;
                continue;
            }
            // first outside loop completed
            if (first && alignPos < oldConsensusMatchStart) {
                first = false;
            }

            // old consensus match main position
            int oldMainPos = consensusMatch.getMainIndex(localAlignPos);
            // new consensus main position
            int newMainPos = multiIndexer.getSequencePosition(ClusterSpecialLocator.MAIN, 0, alignPos);
            // old and new main positions must agree up to a gap
            if (oldMainPos != newMainPos && ~oldMainPos != newMainPos) {
                // The old local alignment and the current global alignment must name the same main
                // position at each column, or its gap form ~p. Any other pair means the two cannot
                // be walked in step, and the update stops.
                throw new AssertionError("Old main pos: " + oldMainPos + ", new main pos: " + newMainPos + ", oldConsensusStart: " + oldConsensusMatchStart
                        + ", old match length: " + consensusMatch.getMatchLength() + ", main length: " + cluster.getMainSequence().getLength());
            }
            // column insertion while there was a residue in consensus before?
            boolean alignColumnInserted = 0 <= oldMainPos && newMainPos == ~oldMainPos;
            // column deletion while there was a residue in consensus before?
            boolean alignColumnDeleted = 0 <= newMainPos && oldMainPos == ~newMainPos;
            // A column inserted into the global alignment exists only in the new layout, so only
            // alignPos moves and the balance grows. A deleted column exists only in the old local
            // alignment, so only localAlignPos moves and the balance shrinks. For example, one
            // inserted and two deleted columns give a balance of -1.
            if (alignColumnInserted) {
                alignmentColumnBalance++;
            } else {
                localAlignPos++; // only increment when not skipped!
            }
            if (alignColumnDeleted) {
                alignmentColumnBalance--;
            } else {
                alignPos++; // only increment when not skipped!
            }
        }
        // add whatever relative growth past alignEnd there was
        if (alignEnd == multiIndexer.getLength()) {
            // When the range runs to the alignment end, old local columns that were never reached
            // count as deleted. For example, match length 50 with localAlignPos stopping at 47
            // lowers the balance by 3.
            alignmentColumnBalance -= consensusMatch.getMatchLength() - localAlignPos;
        }

        // relative start position in updated consensus sequence
        int consensusStart;
        // A range starting before the old consensus makes the edit begin at consensus position 0.
        // Otherwise the position at alignStart is used, decoded from ~p when alignStart falls in a
        // consensus gap.
        if (alignStart < oldConsensusMatchStart) {
            consensusStart = 0;
        } else {
            // get new start position
            consensusStart = multiIndexer.getSequencePosition(ClusterSpecialLocator.CONSENSUS, 0, alignStart);
            // in gaps?
            if (consensusStart < 0) {
                // gap start
                consensusStart = consensusStart ^ 0xffffffff;
            }
        }
        // relative end position in updated consensus sequence
        int consensusEnd = multiIndexer.getSequencePosition(ClusterSpecialLocator.CONSENSUS, 0, alignEnd + Math.abs(alignmentColumnBalance));
        // The end lookup is shifted right by the absolute column balance, so alignEnd 120 with
        // balance -2 looks up column 122. A gap result ~p is decoded to p.
        if (consensusEnd < 0) {
            // gap end
            consensusEnd = consensusEnd ^ 0xffffffff;
        }
        // cut to end?
        boolean cutToEnd = false;
        // At the alignment end, consensus symbols past consensusEnd have no column left and are
        // deleted at once. cutToEnd then makes the local alignment change run to the old match
        // length.
        if (alignEnd == multiIndexer.getLength()) {
            // to consensus end
            int consensusLength = consensusSeq.getLength();
            // deletion? then cut to end
            if (consensusEnd < consensusLength) {
                // delete end
                consensusSeq.deleteSymbols(consensusEnd, consensusLength);
                // mark cut
                cutToEnd = true;
            }
        }
        // at a deletion?
        if (alignmentColumnBalance < 0) {
            // With net column deletions the end is widened by one symbol, then capped at the
            // sequence length below.
            consensusEnd++;
        }
        // crop consensus end
        consensusEnd = Math.min(consensusSeq.getLength(), consensusEnd);
        // no edit?
        if (consensusStart == consensusEnd && consensusResidues.length == 0) {
            // Nothing to replace and nothing to insert: the method returns before the undo block
            // is opened, so no empty undo step and no history entry is created.
            return;
        }

        // replace within consensus
        cluster.startUndoAndEventBlock("update consensus");
        // cache old symbols
        String oldSymbolsString = null;
        String newSymbolsString = null;
        // Old and new symbols are kept for the history comment only when both spans are under 20
        // symbols; otherwise they stay null and are left out.
        if (consensusEnd - consensusStart < 20 && consensusResidues.length < 20) {
            oldSymbolsString = AlphabetTools.convertToString(consensusSeq.getSymbols(consensusStart, consensusEnd), consensusSeq.getAlphabet());
            newSymbolsString = AlphabetTools.convertToString(consensusResidues, consensusSeq.getAlphabet());
        }

        // calculate consensus position mapping
        // - index 0 maps to the start of the changed region in the consensus sequence
        // - index i maps from the i-th position to the mapped position, where a negative position p means a deleted position at ~p
        int[] consensusMap = new int[consensusEnd - consensusStart + 1];
        // The second pass walks the same columns as the counting pass above, from the same start
        // positions.
        alignPos = alignStart;
        localAlignPos = alignStart - oldConsensusMatchStart + localAlignmentOffset;
        // current new position
        int newConsensusPos = 0;
        // current old position
        int oldConsensusPos = 0;
        while (alignPos < alignEnd) {
            // non-aligned residue of consensus match
            if (localAlignPos < 0 || consensusMatch.getMatchLength() <= localAlignPos) {
                // advance if new is residue
                if (consensusIsResidueAt[(alignPos - alignStart)]) {
                    // Columns outside the old local alignment have no old consensus residue to
                    // map, so only a new residue there advances the new position.
                    newConsensusPos++;
                }
                localAlignPos++;
                alignPos++;
                continue;
            }
            // old consensus match main position
            int oldMainPos = consensusMatch.getMainIndex(localAlignPos);
            // new consensus main position
            int newMainPos = multiIndexer.getSequencePosition(ClusterSpecialLocator.MAIN, 0, alignPos);
            // old and new main positions must agree up to a gap
            if (oldMainPos != newMainPos && ~oldMainPos != newMainPos) {
                // The undo block opened above is closed before the error is thrown, so the cluster
                // is not left inside an open block.
                cluster.endUndoAndEventBlock();
                AssertionError assertionError = new AssertionError("oldMainPos != newMainPos && ~oldMainPos != newMainPos, " + oldMainPos + ", " + newMainPos + ", " + (~oldMainPos) + ", "
                        + newMainPos);
                LOGGER.error("", assertionError);
                throw assertionError;
            }
            // column insertion while there was a residue in consensus before?
            boolean alignColumnInserted = 0 <= oldMainPos && newMainPos == ~oldMainPos;
            // column deletion while there was a residue in consensus before?
            boolean alignColumnDeleted = 0 <= newMainPos && oldMainPos == ~newMainPos;
            // residue in new and old consensus?
            boolean newResidue = !alignColumnDeleted && consensusIsResidueAt[(alignPos - alignStart)];
            // A column inserted since the old alignment has no old residue, and a deleted column
            // has no new one. This is why the inserted and deleted flags mask the two residue
            // tests.
            boolean oldResidue = !alignColumnInserted && 0 <= consensusMatch.getMatchIndex(localAlignPos);
            // both residues?
            if (oldResidue && newResidue) {
                // map to new
                consensusMap[oldConsensusPos++] = newConsensusPos++;
            } else if (oldResidue && !newResidue) {
                // map to dead
                consensusMap[oldConsensusPos++] = ~newConsensusPos;
            } else if (!oldResidue && newResidue) {
                // new insertion
                newConsensusPos++;
            }
            if (!alignColumnInserted) {
                localAlignPos++; // only increment when not skipped!
            }
            if (!alignColumnDeleted) {
                alignPos++; // only increment when not skipped!
            }
        }
        // at end? then lose old symbols
        if (multiIndexer.getLength() == alignEnd) {
            // map all remaining occupied to dead
            while (oldConsensusPos < consensusMap.length - 1) {
                // When the range reaches the alignment end, old positions that no column matched
                // are lost with it. They map to ~newConsensusPos, and the final slot maps to the
                // new end.
                consensusMap[oldConsensusPos++] = ~newConsensusPos;
            }
            // last position maps to end
            consensusMap[oldConsensusPos] = newConsensusPos;
        } else {
            // map all beyond shared end as shared
            while (oldConsensusPos < consensusMap.length) {
                // Otherwise the positions after the range are unchanged and shift one-to-one,
                // including the final end slot.
                consensusMap[oldConsensusPos++] = newConsensusPos++;
            }
        }

        // delete dead positions
        int deletionEnd = -1;
        // Runs of negative map entries are deleted from the sequence. The scan goes from the end,
        // so deleting one run never shifts the indices of runs still to be deleted. Entry i is old
        // position consensusStart + i. For example, map [0, ~1, ~1, 1] deletes consensusStart + 1
        // up to consensusStart + 3.
        for (int i = consensusMap.length - 1; 0 <= i; i--) {
            if (deletionEnd < 0 && consensusMap[i] < 0) {
                // end of deletion
                deletionEnd = i + 1;
            } else if (0 <= deletionEnd && 0 <= consensusMap[i]) {
                // deletion over
                consensusSeq.replaceSymbols(NO_SYMBOLS, consensusStart + i + 1, consensusStart + deletionEnd);
                deletionEnd = -1;
            }
        }
        // A run still open after the loop reaches index 0, so it starts at consensusStart itself.
        if (0 <= deletionEnd) {
            // deletion at start
            consensusSeq.replaceSymbols(NO_SYMBOLS, consensusStart, consensusStart + deletionEnd);
        }

        // add live positions
        // consensus positions inserted
        int inserted = 0;
        // consensus positions deleted
        int deleted = 0;
        // run insertions
        int n = consensusMap.length;
        // Room for new consensus symbols is made with placeholder symbols. After the deletions,
        // old entry i sits at relative position i + inserted - deleted. Whenever its mapped
        // position lies further right, the difference is inserted in front of it. For example, map
        // [0, 3] with nothing deleted inserts two symbols before entry 1. The paste of
        // consensusResidues starting at consensusStart then writes over this region.
        for (int i = 0; i < n; i++) {
            if (consensusMap[i] > (i + inserted) - deleted) {
                // insertion count
                int insert = consensusMap[i] - i - inserted + deleted;
                // dummy symbols for insertion
                byte[] dummySymbols = new byte[insert];
                consensusSeq.replaceSymbols(dummySymbols, i + inserted - deleted + consensusStart, i + inserted - deleted + consensusStart);
                inserted += insert;
            } else if (consensusMap[i] < 0) {
                // A deleted entry no longer occupies a position, so each one moves the following
                // entries one step to the left.
                deleted++;
            }
        }
        // paste in new consensus symbols
        consensusSeq.replaceSymbols(consensusResidues, consensusStart, Math.min(consensusStart + consensusResidues.length, consensusSeq.getLength()));
        // Quality scores are written after the symbol edits, so a newly created zero array has the
        // edited sequence length. The new scores are copied in starting at consensusStart.
        if (consensusQuality != null) {
            // get or create quality sequence
            QualityScores existingQuality = TraceDataTools.getQualityScores(consensusSeq);
            // fill data
            byte[] existingArray;
            if (existingQuality == null) {
                existingArray = new byte[consensusSeq.getLength()];
            } else {
                existingArray = TraceDataTools.getAllQualityScores(consensusSeq);
            }
            System.arraycopy(consensusQuality, 0, existingArray, consensusStart, consensusQuality.length);
            // install array
            if (existingQuality == null) {
                existingQuality = new QualityScores(existingArray);
            } else {
                existingQuality.setConfidence(existingArray);
            }
            TraceDataTools.addQualityScores(consensusSeq, existingQuality);
        }

        // change start fields
        if (alignStart < oldConsensusMatchStart) {
            // find alignment position there
            int mainPosition = cluster.getGlobalAlignment().getMainPosition(false, alignStart);
            // in gaps?
            if (mainPosition < 0) {
                // gap start
                mainPosition = mainPosition ^ 0xffffffff;
            }
            // set new position there
            consensus.setLocalAlignmentMainStartPosition(mainPosition);
        }
        // change end fields
        int endCut;
        if (cutToEnd) {
            endCut = consensusMatch.getMatchLength();
        } else {
            // Without a tail cut, the changed local columns end at alignEnd in old local
            // coordinates, corrected by the column balance and capped at the old match length. For
            // example, old start 100, alignEnd 130, balance 2 and offset 0 give 28.
            endCut = Math.min(consensusMatch.getMatchLength(), alignEnd - oldConsensusMatchStart - alignmentColumnBalance + localAlignmentOffset);
        }
        // The change starts at alignStart in old local coordinates, floored at 0 for ranges that
        // start before the consensus, and installs the recomputed residue flags for the range.
        consensus.changeLocalAlignment(Math.max(0, alignStart - oldConsensusMatchStart + localAlignmentOffset), endCut, mainIsResidueAt, consensusIsResidueAt);
        // finally add a history entry
        HistoryEntry entry = new HistoryEntry("Consensus auto-updated", null);
        entry.addParameterEntry("Alignment columns", new Region(alignStart, alignEnd).toUserString());
        // history comment
        StringBuffer sb = new StringBuffer();
        sb.append("Consensus symbols at position ").append(new Region(consensusStart, consensusEnd).toUserString()).append(
                " replaced by " + consensusResidues.length + " new symbols");

        // if short consensus, add before and after residues
        if (oldSymbolsString != null) {
            sb.append("\nOld symbols: " + oldSymbolsString);
            sb.append("\nNew symbols: " + newSymbolsString);
        }
        entry.setComment(sb.toString());
        cluster.startNoChildHistoriesBlock();
        consensusSeq.addHistory(entry);
        cluster.endNoChildHistoriesBlock();
        // update conflict annotations
        if (shouldAnnotateConflicts(cluster)) {
            // Conflicts are refreshed last, after the sequence and local alignment changes,
            // because the recomputation reads the consensus as it is now to place its positions.
            updateConflictAnnotations(cluster, alignStart, alignEnd, null, null);
        }
        // done
        cluster.endUndoAndEventBlock();
    }

    /**
     * Checks that the consensus of the cluster is consistent.
     * @param cluster the cluster
     * @throws AssertionError if it was not assembled correctly
     */
    private static void extraInternalAssertions(SequenceCluster cluster) throws AssertionError {
        // multi indexer over full cluster
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        // the consensus must not extend outside the main sequence
        if (SequenceClusterTools.sequenceClippedAtLeftEdgeOfMultiIndexer(multiIndexer, ClusterSpecialLocator.CONSENSUS)) {
            SequenceClusterTools.printCluster(cluster);
            throw new IllegalStateException("Consensus extends past the start of the main sequence");
        }
        if (SequenceClusterTools.sequenceClippedAtRightEdgeOfMultiIndexer(multiIndexer, ClusterSpecialLocator.CONSENSUS)) {
            SequenceClusterTools.printCluster(cluster);
            throw new IllegalStateException("Consensus extends past the end of the main sequence");
        }
        // cache new consensus
        SequenceClusterConsensus newConsensus = cluster.getConsensus();
        // cache new local alignment
        LocalAlignment newConsensusLocalAlignment = newConsensus.getLocalAlignment();
        // too long alignment?
        if (newConsensusLocalAlignment.getMatchResidueCount() > newConsensus.getSequence().getLength()) {
            throw new AssertionError("Consensus' alignments match residue count is higher than "
                    + "the consensus sequence's length: " + newConsensusLocalAlignment.getMatchResidueCount() + ">" + newConsensus.getSequence().getLength());
        }
        // get main residues
        boolean[] mainResidues = newConsensusLocalAlignment.getMainResidues(0, newConsensusLocalAlignment.getMatchLength());
        // get match residues
        boolean[] matchResidues = newConsensusLocalAlignment.getMatchResidues(0, newConsensusLocalAlignment.getMatchLength());
        // we are in a gap?
        boolean insideGap = false;
        // go
        for (int i = 0; i < mainResidues.length; i++) {
            // main residue
            boolean mainResidue = mainResidues[i];
            // match residue
            boolean matchResidue = matchResidues[i];
            // main residue after a gap column
            if (mainResidue && insideGap) {
                AssertionError assertionError = new AssertionError("Invalid data" + newConsensusLocalAlignment);
                LOGGER.error("", assertionError);
                throw assertionError;
            }
            // first residue?
            if (matchResidue || mainResidue) {
                break;
            } else {
                insideGap = !mainResidue && !matchResidue;
            }
        }
    }

    /**
     * Updates the conflict annotations of the consensus in a range of the global alignment.
     * @param cluster the cluster to change
     * @param alignStart the start alignment position in the global alignment
     * @param alignEnd the end alignment position in the global alignment
     * @param overrideConsensusSymbols if non-null, the consensus symbols to use in the range instead of the computed ones
     * @param overrideMode if non-null, this mode will override the conflict resolution mode to be used instead of the actual conflict resolution mode
     * of the cluster. This can be useful to add conflicts even though the conflict resolution mode is currently set to {@link ConflictResolutionMode#MANUAL}
     */
    private static void updateConflictAnnotations(SequenceCluster cluster, int alignStart, int alignEnd, byte[] overrideConsensusSymbols, ConflictResolutionMode overrideMode) {
        // recalculate that part, get all info
        ConsensusInfo info;
        try {
            // Annotations and conflict positions are both requested, because the factory below
            // hands out annotations by position. overrideConsensusSymbols replaces the computed
            // residues when given.
            info = createLocalConsensusInfo(cluster, alignStart, alignEnd, getConflictResolutionMode(cluster), null, null, null, overrideConsensusSymbols, true, true,
                    NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            // null activity should not throw interruption
            throw new AssertionError();
        }
        final ConsensusInfo finalInfo = info;

        // we have a multi indexer
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, true);
        // basic indexer for consensus
        BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, ClusterSpecialLocator.CONSENSUS, 0);
        // update conflict annotations
        SequenceClusterConflictTools.updateExistingConflictAnnotations(indexer, alignStart, alignEnd, info.conflictPositions,
                overrideMode == null ? getConflictResolutionMode(cluster) : overrideMode, new SequenceClusterConflictTools.ConflictAnnotationFactory() {

                    /**
                     * Current index in conflict annotations.
                     */
                    private int index = 0;

                    // Each call takes the next precomputed annotation. The requested position must
                    // equal that annotation's position; otherwise an AssertionError is raised.
                    @Override
                    public Feature createConflictAnnotation(Integer conflictPosition, ConflictResolutionMode conflictResolutionMode) {
                        // get next conflict annotation
                        Feature f = finalInfo.conflictAnnotations.get(index++);
                        // must be at the requested position
                        if (!SequenceClusterConflictTools.getConflictPosition(f).equals(conflictPosition)) {
                            throw new AssertionError();
                        }
                        return f;
                    }
                });
        // dispose clears the annotation list, so it runs only after all annotations have been
        // handed out.
        info.dispose();
    }

    /**
     * Creates an instance of {@link ConsensusCollector} for the arguments.
     * @param crm the conflict resolution mode
     * @param slidingCollectionPossible whether sliding collection is possible
     * @param annotateConflicts whether conflicts should be annotated
     * @param allHasQualityScore whether all matches are known to have a quality score trace
     * @return the created collector
     */
    public static ConsensusCollector createConsensusCollector(ConflictResolutionMode crm, boolean slidingCollectionPossible, boolean annotateConflicts, boolean allHasQualityScore) {
        // sliding collector
        if (slidingCollectionPossible && !annotateConflicts) {
            // The sliding collector produces no conflict annotations and resolves columns as it
            // goes. It is chosen only when the caller allows sliding and no annotations are
            // wanted.
            return new SlidingConsensusCollector(crm, allHasQualityScore);
        } else {
            return new IoArrayConsensusCollector(crm, annotateConflicts, allHasQualityScore);
        }
    }

    /**
     * The implementation of {@link ConsensusCollector} based on {@link SlidingIntArray}s. Collected columns are resolved and dropped as matches
     * move forward, so only a window of the alignment needs to be kept in memory. Conflicts are not annotated.
     * @invisible
     */
    private static final class SlidingConsensusCollector implements ConsensusCollector {

        /**
         * How far a new match may start beyond the current position before the pending columns are resolved and dropped.
         */
        private static final int CHUNK_SIZE = 1024;

        /**
         * The conflict resolution mode to be used.
         */
        private final ConflictResolutionMode crm;

        /**
         * The alphabet used for assembly.
         */
        private Alphabet alphabet;

        /**
         * The alignment length of the cluster.
         */
        private int alignmentLength;

        /**
         * The global alignment, set by {@link #init(Sequence, GlobalAlignment)}.
         */
        private GlobalAlignment globalAlignment;

        /**
         * The main residue iterator for the consensus, initialized by {@link #init(Sequence, GlobalAlignment)} to the start of the main sequence.
         */
        private MovableByteIterator mainResidueIterator;

        /**
         * The values dropped from each slot of {@link #matchResidueCounts}.
         */
        private int[][] droppedCounts;

        /**
         * The values dropped from each slot of {@link #matchQualityScoreSums}.
         */
        private int[][] droppedSums;

        /**
         * Buffer for the residue counts of one column.
         */
        private int[] columnCounts;

        /**
         * Buffer for the quality score sums of one column.
         */
        private int[] columnSums;

        /**
         * The summed read weights that have a given residue at a given alignment position, for each residue. Slot 0 corresponds to
         * residue -1, i.e. gaps.
         */
        private SlidingIntArray[] matchResidueCounts;

        /**
         * The array of total quality score values accumulated inside matching match segments.
         */
        private SlidingIntArray[] matchQualityScoreSums;

        /**
         * True if there is match coverage at a given position.
         */
        private SlidingBooleanArray matchCoverage;

        /**
         * Internal loop control variable going up to {@link #alignmentLength}.
         */
        private int alignPos;

        /**
         * True if the consensus residues are non-gaps.
         */
        private IoArray.Session.Boolean consensusIsResidueAt;

        /**
         * True if the main residues are non-gaps.
         */
        private IoArray.Session.Boolean mainIsResidueAt;

        /**
         * Total number of consensus positions created so far.
         */
        private int consensusResidueIndex;

        /**
         * Consensus residues up to the first free position tracked by {@link #consensusResidueIndex}.
         */
        private IoArray.Session.Byte consensusResidues;

        /**
         * Consensus qualities up to the first free position tracked by {@link #consensusResidueIndex}.
         */
        private IoArray.Session.Byte qualityScores;

        /**
         * True if all matches are known to have quality scores.
         */
        private boolean allHasQualityScore;

        /**
         * Creates an instance of class {@link SlidingConsensusCollector}.
         * @param crm the conflict resolution mode to be used
         * @param allHasQualityScore whether all matches are known to have quality scores
         */
        public SlidingConsensusCollector(final ConflictResolutionMode crm, boolean allHasQualityScore) {
            // internal fields
            this.crm = crm;
            // all has quality scores?
            this.allHasQualityScore = allHasQualityScore;
        }

        /**
         * The flags start the opposite way from the IoArray collector. Consensus flags start all
         * false and are set per residue column; main flags start all true and are cleared per main
         * gap. Count slots are indexed residue + 1, with slot 0 for gaps.
         */
        @Override
        public void init(Sequence mainSequence, GlobalAlignment globalAlignment) {
            // alphabet
            alphabet = mainSequence.getAlphabet();
            mainResidueIterator = mainSequence.getResidueIterator();
            // cluster
            this.globalAlignment = globalAlignment;
            // cache
            this.alignmentLength = globalAlignment.getLength(false);
            // session for consensus residue flags
            consensusIsResidueAt = IoArrayFactory.createBooleanArray(alignmentLength).createSession();
            // session for main residue flags
            mainIsResidueAt = IoArrayFactory.createFilled(alignmentLength, true).createSession();
            // session for consensus residues
            consensusResidues = IoArrayFactory.createByteArray(alignmentLength).createSession();
            // quality scores?
            if (usesQualityScores()) {
                qualityScores = IoArrayFactory.createByteArray(alignmentLength).createSession();
            }
            // sliding coverage
            matchCoverage = new DefaultSlidingBooleanArray();
            // allocate sessions for sliding
            matchResidueCounts = new SlidingIntArray[alphabet.sizeWithAmbiguous() + 1];
            // create session quality score sums?
            matchQualityScoreSums = usesQualityScores() ? new SlidingIntArray[alphabet.sizeWithAmbiguous() + 1] : null;
            // allocate
            int n = alphabet.size();
            // Slots 1..size() are created at once; gap and ambiguous slots are created when first
            // needed. Slot 1 always exists and serves as the drop reference for later slots.
            for (int i = 1; i <= n; i++) {
                matchResidueCounts[i] = new DefaultSlidingIntArray();
                if (usesQualityScores()) {
                    matchQualityScoreSums[i] = new DefaultSlidingIntArray();
                }
            }
            // allocate drop buffer
            droppedCounts = new int[matchResidueCounts.length][];
            // create column match buffer
            columnCounts = new int[matchResidueCounts.length];

            // quality score buffers
            if (usesQualityScores()) {
                droppedSums = new int[matchResidueCounts.length][];
                // create buffer
                columnSums = new int[matchResidueCounts.length];
            }
        }

        /**
         * Pending columns are resolved only when a match starts more than CHUNK_SIZE columns
         * ahead. For example, at alignPos 0 a start of 1025 resolves and drops columns 0..1024.
         */
        @Override
        public void startMatch(int start) {
            // far enough ahead to resolve pending columns?
            if (alignPos + CHUNK_SIZE < start) {
                dropOrSkipUntil(start);
            }
        }

        @Override
        public boolean usesQualityScores() {
            // Quality scores are used only if the mode needs them and the caller stated that every
            // match has them.
            return crm.usesQualityScores() && allHasQualityScore;
        }

        @Override
        public void collectChildConsensus(byte[] matchResidues, int matchChildStart, int[] sequencePositions, int weight, byte[] matchQualityScores) {
            // for all matching match positions
            for (int i = 0; i < sequencePositions.length; i++) {
                // get match position
                int matchPos = sequencePositions[i];
                // residue index
                final int countIndex;
                // get quality score
                int qualityScore = 0;
                // in match?
                if (0 <= matchPos) {
                    // get aligned residue
                    countIndex = matchResidues[matchPos] + 1;
                    // NO_QUALITY_SCORES is compared by reference. For such matches the score stays
                    // 0, while the residue count is still added.
                    if (usesQualityScores() && matchQualityScores != NO_QUALITY_SCORES) {
                        // get aligned quality score
                        qualityScore = matchQualityScores[matchPos];
                    }
                } else {
                    // is a gap
                    countIndex = 0;
                }
                // get session
                if (matchResidueCounts[countIndex] == null) {
                    // create session
                    matchResidueCounts[countIndex] = new DefaultSlidingIntArray();
                    // align with already dropped part
                    matchResidueCounts[countIndex].dropUntil(matchResidueCounts[1].dropped(), null);
                    // create session
                    if (usesQualityScores()) {
                        // Like the count slot, a new quality slot is advanced to slot 1's dropped
                        // position, so its columns line up with the existing slots.
                        matchQualityScoreSums[countIndex] = new DefaultSlidingIntArray();
                        // align with already dropped part
                        matchQualityScoreSums[countIndex].dropUntil(matchQualityScoreSums[1].dropped(), null);
                    }
                }
                // aligned coverage position
                int targetPos = matchChildStart + i;
                // incremental units
                matchResidueCounts[countIndex].add(targetPos, weight);
                // quality scores?
                if (usesQualityScores()) {
                    matchQualityScoreSums[countIndex].add(targetPos, qualityScore);
                }
                // coverage
                matchCoverage.set(targetPos, true);
            }
        }

        /**
         * The remaining pending columns are resolved before the sessions are closed and truncated
         * to the residue count.
         */
        @Override
        public void installConsensus(SequenceCluster cluster, Activity activity) throws InterruptedException {
            // default null activity
            if (activity == null) {
                activity = NullActivity.INSTANCE;
            }
            // finish update
            dropOrSkipUntil(alignmentLength);
            // close session
            consensusResidues.close();
            // close
            if (qualityScores != null) {
                qualityScores.close();
            }
            // close consensus calculations
            mainIsResidueAt.close();
            consensusIsResidueAt.close();
            // new consensus residues array of exact length
            IoArray.Session.Byte truncatedConsensusResidues = consensusResidues.getIoArray().createSession(0, consensusResidueIndex);
            // new consensus quality score array of exact length
            IoArray.Session.Byte truncatedQualityScores;
            if (qualityScores != null) {
                truncatedQualityScores = qualityScores.getIoArray().createSession(0, consensusResidueIndex);
            } else {
                truncatedQualityScores = null;
            }
            // combine info
            ConsensusInfo localInfo = new ConsensusInfo(truncatedConsensusResidues, truncatedQualityScores, -1, mainIsResidueAt, consensusIsResidueAt, null, null);
            // convert to global
            ConsensusInfo globalInfo = toGlobal(globalAlignment, localInfo);
            // install
            if (globalInfo == null) {
                return;
            }
            // install
            SequenceClusterConsensusTools.installConsensus(cluster, crm, false, globalInfo);
            // done
            activity.setProgress(1.0);
        }

        /**
         * Resolves and drops all collected columns before <b>alignEnd</b>, then skips forward to it.
         * @param alignEnd the next alignment end
         */
        private void dropOrSkipUntil(int alignEnd) {
            // necessary?
            if (alignPos == alignEnd) {
                // Already at alignEnd, so there is nothing to drop or skip.
                return;
            }
            // drop all count arrays
            for (int i = 0; i < matchResidueCounts.length; i++) {
                if (matchResidueCounts[i] != null) {
                    // Each slot yields its values for the dropped columns. Slots without data get
                    // null, so drop reads zeros rather than an array left from a previous call.
                    droppedCounts[i] = matchResidueCounts[i].dropUntil(alignEnd, null);
                    // quality score sums
                    if (usesQualityScores()) {
                        droppedSums[i] = matchQualityScoreSums[i].dropUntil(alignEnd, null);
                    }
                } else {
                    droppedCounts[i] = null;
                    if (usesQualityScores()) {
                        droppedSums[i] = null;
                    }
                }
            }
            // drop coverage too
            drop(matchCoverage.dropUntil(alignEnd, null), droppedCounts, droppedSums);
            // drop advances alignPos only over the columns in the dropped coverage; skipUntil
            // moves over the rest up to alignEnd.
            skipUntil(alignEnd);
        }

        /**
         * Advances {@link #alignPos} to <b>alignEnd</b> over columns without coverage, marking main gaps. If there is at least one
         * non-gap, {@link #mainResidueIterator} is moved to the last main position passed.
         * @param alignEnd the end of the skipping
         */
        private void skipUntil(int alignEnd) {
            int lastMainPos = -1;
            // loop forward until correct position
            while (alignPos < alignEnd) {
                // get main position
                int mainPos = globalAlignment.getMainPosition(false, alignPos);
                // main residue
                if (mainPos < 0) {
                    // mark as having no main
                    mainIsResidueAt.set(alignPos, false);
                } else {
                    lastMainPos = mainPos;
                }
                // advance
                alignPos++;
            }
            // move iterator
            if (0 <= lastMainPos) {
                mainResidueIterator.moveTo(lastMainPos);
            }
        }

        /**
         * Resolves the consensus for dropped columns, starting at {@link #alignPos} and advancing it by the number of dropped columns.
         * @param coverage the coverage to be dropped
         * @param counts the per-residue match counts to be dropped
         * @param sums the per-residue quality score sums to be dropped, or null if quality scores are not used
         */
        private void drop(boolean[] coverage, int[][] counts, int[][] sums) {
            // loop over whole range
            for (int i = 0; i < coverage.length; i++) {
                // get main position
                int mainPos = globalAlignment.getMainPosition(false, alignPos);
                // main residue
                byte mainResidue;
                if (mainPos < 0) {
                    // mark as having no main
                    mainIsResidueAt.set(alignPos, false);
                    // gap
                    mainResidue = -1;
                } else {
                    // get next residue positioned over this one. Just works for consecutive iterations
                    mainResidue = mainResidueIterator.next();
                }
                // observation count at this position
                int matchCount = 0;
                // the consensus residue
                byte consensusResidue = -1;
                // the consensus quality score
                byte consensusQualityScore = 0;
                // coverage? otherwise just set the consensus position
                if (coverage[i]) {
                    // get counts
                    for (byte b = 0; b < columnCounts.length; b++) {
                        // A slot's dropped array may be null or shorter than the coverage; missing
                        // entries count as 0.
                        columnCounts[b] = (counts[b] == null || counts[b].length <= i) ? 0 : counts[b][i];
                        // get quality score as well?
                        if (usesQualityScores()) {
                            columnSums[b] = (sums[b] == null  || sums[b].length <= i) ? 0 : sums[b][i];
                        }
                        matchCount += columnCounts[b];
                    }
                    // get conflict resolution
                    if (usesQualityScores()) {
                        // get consensus and quality score
                        DoubleByte consensusPair = crm.getConflictResolution(alphabet, mainResidue, columnCounts, matchCount, columnSums);
                        // install
                        consensusResidue = consensusPair.b1;
                        consensusQualityScore = consensusPair.b2;
                    } else {
                        // just consensus
                        consensusResidue = crm.getConflictResolution(alphabet, mainResidue, columnCounts, matchCount);
                    }
                }
                // residue?
                if (0 <= consensusResidue) {
                    consensusIsResidueAt.set(alignPos, true);
                    // quality score?
                    if (usesQualityScores()) {
                        // The score is stored at the residue index before that index is
                        // incremented on the next line, so scores stay parallel to residues.
                        // Columns residue, gap, residue fill indices 0 and 1.
                        qualityScores.set(consensusResidueIndex, consensusQualityScore);
                    }
                    consensusResidues.set(consensusResidueIndex++, consensusResidue);
                }
                alignPos++;
            }
        }
    }

    /**
     * {@link IoArray}-based {@link ConsensusCollector}.
     * @invisible
     */
    private static final class IoArrayConsensusCollector implements ConsensusCollector {

        /**
         * The conflict resolution mode used for the consensus.
         */
        private final ConflictResolutionMode crm;

        /**
         * True if conflict annotations are being generated for the consensus.
         */
        private final boolean annotateConflicts;

        /**
         * Conflict positions are not recorded by this collector.
         */
        private final boolean recordConflicts = false;

        /**
         * Alignment length of the cluster, set by {@link #init(Sequence, GlobalAlignment)}.
         */
        private int alignmentLength;

        /**
         * The global alignment. Set by {@link #init(Sequence, GlobalAlignment)}.
         */
        private GlobalAlignment globalAlignment;

        /**
         * The main sequence. Set by {@link #init(Sequence, GlobalAlignment)}.
         */
        private Sequence mainSequence;

        /**
         * True if the cluster is circular. Set by {@link #init(Sequence, GlobalAlignment)}.
         */
        private boolean isCircular;

        /**
         * True if there is match coverage at a given alignment position.
         */
        private IoArray.Session.Boolean matchCoverage;

        /**
         * The summed read weights per residue at each alignment position. Slot 0 corresponds to gaps.
         */
        private IoArray.Session.Int[] matchResidueCounts;

        /**
         * The summed quality scores per residue at each alignment position, or null if quality scores are not used.
         */
        private IoArray.Session.Int[] matchQualityScoreSums;

        /**
         * True if all matches are known to have quality scores.
         */
        private boolean allHasQualityScore;

        /**
         * Creates an instance of class {@link IoArrayConsensusCollector}.
         * @param crm {@link #crm}
         * @param annotateConflicts {@link #annotateConflicts}
         * @param allHasQualityScore {@link #allHasQualityScore}
         */
        public IoArrayConsensusCollector(ConflictResolutionMode crm, boolean annotateConflicts, boolean allHasQualityScore) {
            this.crm = crm;
            this.annotateConflicts = annotateConflicts;

            // all has quality scores?
            this.allHasQualityScore = allHasQualityScore;
        }

        @Override
        public void init(Sequence mainSequence, GlobalAlignment globalAlignment) {
            this.mainSequence = mainSequence;
            // A non-linear main sequence makes collected positions wrap at the alignment length.
            this.isCircular = !mainSequence.isLinear();
            this.globalAlignment = globalAlignment;
            this.alignmentLength = globalAlignment.getLength(false);
            // alphabet size
            Alphabet alphabet = mainSequence.getAlphabet();
            // init info, and use same session over and over
            matchCoverage = IoArrayFactory.createBooleanArray(alignmentLength).createSession();
            // Count slots are indexed residue + 1, with slot 0 holding gaps. Slots 1..size() are
            // created here; gap and ambiguous slots are created on first use.
            matchResidueCounts = new IoArray.Session.Int[alphabet.sizeWithAmbiguous() + 1];
            if (usesQualityScores()) {
                matchQualityScoreSums = new IoArray.Session.Int[alphabet.sizeWithAmbiguous() + 1];
            }
            // allocate
            int n = alphabet.size();
            for (int i = 1; i <= n; i++) {
                matchResidueCounts[i] = IoArrayFactory.createIntArray(alignmentLength).createSession();
                if (usesQualityScores()) {
                    matchQualityScoreSums[i] = IoArrayFactory.createIntArray(alignmentLength).createSession();
                }
            }
        }

        /**
         * Every column is kept for the full length, so nothing is resolved early.
         */
        @Override
        public void startMatch(int start) {
        }

        @Override
        public boolean usesQualityScores() {
            return crm.usesQualityScores() && allHasQualityScore;
        }

        @Override
        public void collectChildConsensus(byte[] matchResidues, int matchChildStart, int[] sequencePositions, int weight, byte[] matchQualityScores) {
            // int operations
            for (int i = 0; i < sequencePositions.length; i++) {
                // get match position
                int matchPos = sequencePositions[i];
                // residue index
                final int countIndex;
                if (0 <= matchPos) {
                    // get aligned residue
                    countIndex = matchResidues[matchPos] + 1;
                } else {
                    // is a gap
                    countIndex = 0;
                }
                // get session
                if (matchResidueCounts[countIndex] == null) {
                    // create session
                    matchResidueCounts[countIndex] = IoArrayFactory.createIntArray(alignmentLength).createSession();
                    // create session
                    if (usesQualityScores() && matchQualityScoreSums[countIndex] == null) {
                        matchQualityScoreSums[countIndex] = IoArrayFactory.createIntArray(alignmentLength).createSession();
                    }
                }
                // aligned coverage position
                int targetPos = matchChildStart + i;
                // circular?
                if (isCircular && alignmentLength <= targetPos) {
                    // Positions past the alignment end wrap once. For example, length 1000, child
                    // start 995 and i = 7 give 1002, which is stored at 2.
                    targetPos -= alignmentLength;
                }
                // incremental units
                matchResidueCounts[countIndex].add(targetPos, weight);
                // quality scores?
                if (usesQualityScores() && matchQualityScores != null) {
                    // Gap positions add 0 to the quality sum.
                    matchQualityScoreSums[countIndex].add(targetPos, (matchPos < 0 ? 0 : (int) matchQualityScores[matchPos]));
                }
                // coverage
                matchCoverage.set(targetPos, true);
            }
        }

        @Override
        public void installConsensus(SequenceCluster cluster, Activity activity) throws InterruptedException {
            // default null activity
            if (activity == null) {
                activity = NullActivity.INSTANCE;
            }
            // close the sessions
            matchCoverage.close();
            // The collecting sessions are closed before createConsensusInfo reads the counts and
            // coverage.
            for (IoArray.Session.Int session : matchResidueCounts) {
                if (session != null) {
                    session.close();
                }
            }
            if (usesQualityScores() && matchQualityScoreSums != null) {
                // close the sessions
                for (IoArray.Session.Int session : matchQualityScoreSums) {
                    if (session != null) {
                        session.close();
                    }
                }
            }
            // toGlobal then crops the leading and trailing columns without a consensus residue.
            ConsensusInfo info = toGlobal(globalAlignment, createConsensusInfo(cluster, activity));
            // install
            if (info == null) {
                return;
            }
            // install
            SequenceClusterConsensusTools.installConsensus(cluster, crm, annotateConflicts, info);
            // done
            activity.setProgress(1.0);
        }

        /**
         * Creates the consensus.
         * @param cluster the cluster to be consensed
         * @param activity activity
         * @return the created info
         * @throws InterruptedException on installed interruption
         */
        private ConsensusInfo createConsensusInfo(SequenceCluster cluster, Activity activity) throws InterruptedException {
            // debug
            boolean debug = ApplicationContext.DEBUGMODE;
            // alphabet
            Alphabet alphabet = AlphabetTools.getDnaAlphabet();
            // alphabet size with ambiguous
            int alphabetSizeWithAmbig = alphabet.sizeWithAmbiguous();
            // new consensus residues
            IoArray.Session.Byte consensusResidues = IoArrayFactory.createByteArray(alignmentLength).createSession();
            // new consensus quality score
            IoArray.Session.Byte consensusQualityScores = usesQualityScores() ? IoArrayFactory.createByteArray(alignmentLength).createSession() : null;
            // next index in the new consensus
            int consensusResidueIndex = 0;
            // consensus residue array
            IoArray.Session.Boolean consensusIsResidueAt = IoArrayFactory.createFilled(alignmentLength, true).createSession();
            // main residue array
            IoArray.Session.Boolean mainIsResidueAt = IoArrayFactory.createFilled(alignmentLength, true).createSession();
            // main sequence residue iterator
            MovableByteIterator mainResidueIterator = mainSequence.getResidueIterator();
            // int operations
            int[] columnMatchResidueCounts = new int[alphabetSizeWithAmbig + 1];
            // quality scores
            int[] columnMatchQualityScoreSums = new int[alphabetSizeWithAmbig + 1];
            // our conflict annotations
            List<Feature> conflictAnnotations = (annotateConflicts ? new DefaultIoList<Feature>() : null);
            // conflict positions are not recorded
            List<Integer> conflictPositions = null;

            // current deletion alignment and conflict start
            int currentDeletionAlignStart = -1;
            // current deletion conflict position
            int currentDeletionConflictPos = 0;
            // current deletion main residues
            byte currentDeletionMainResidue = -2;
            // current deletion match residue counts
            int[] currentDeletionMatchResidueCounts = null;
            for (int alignPos = 0; alignPos < alignmentLength; alignPos++) {
                // occasionally checkstop
                if ((alignPos & 255) == 0) {
                    // Checked once every 256 columns.
                    activity.checkStop();
                    activity.setProgress(alignPos / (double) alignmentLength);
                }
                // debug
                if (debug && alignPos % 1000000 == 0 && 0 < alignPos) {
                    LOGGER.debug(System.currentTimeMillis() + "ms: consensus positions " + alignPos);
                }
                // get main position
                int mainPos = globalAlignment.getMainPosition(false, alignPos);
                // main residue
                byte mainResidue;
                if (mainPos < 0) {
                    // mark as having no main
                    mainIsResidueAt.set(alignPos, false);
                    // gap
                    mainResidue = -1;
                } else {
                    // get next residue positioned over this one. Just works for consecutive iterations
                    mainResidue = mainResidueIterator.next();
                }

                // flag for having a conflict at this position
                boolean isConflict = false;
                // observation count at this position
                int matchCount = 0;
                // the consensus residue
                byte consensusResidue = -1;
                // the consensus quality score
                byte consensusQualityScore = 0;
                // coverage? otherwise just set the consensus position
                if (matchCoverage.get(alignPos)) {
                    // get counts
                    for (byte b = 0; b < columnMatchResidueCounts.length; b++) {
                        columnMatchResidueCounts[b] = (matchResidueCounts[b] == null) ? 0 : matchResidueCounts[b].get(alignPos);
                        // get quality score as well?
                        if (usesQualityScores()) {
                            columnMatchQualityScoreSums[b] = (matchQualityScoreSums[b] == null) ? 0 : matchQualityScoreSums[b].get(alignPos);
                        }
                        // Slot b holds residue b - 1, so any counted slot other than mainResidue +
                        // 1 marks a conflict. This includes read gaps in slot 0 over a main
                        // residue.
                        if (0 < columnMatchResidueCounts[b]) {
                            matchCount += columnMatchResidueCounts[b];
                            // non-main residue?
                            isConflict |= (b != mainResidue + 1);
                        }
                    }
                    // get consensus
                    if (usesQualityScores()) {
                        // get consensus and quality score
                        DoubleByte consensusPair = crm.getConflictResolution(alphabet, mainResidue, columnMatchResidueCounts, matchCount, columnMatchQualityScoreSums);
                        // install
                        consensusResidue = consensusPair.b1;
                        consensusQualityScore = consensusPair.b2;
                    } else {
                        // just consensus
                        consensusResidue = crm.getConflictResolution(alphabet, mainResidue, columnMatchResidueCounts, matchCount);
                    }
                }
                // residue?
                if (consensusResidue < 0) {
                    consensusIsResidueAt.set(alignPos, false);
                } else {
                    // quality score?
                    if (consensusQualityScores != null) {
                        consensusQualityScores.set(consensusResidueIndex, consensusQualityScore);
                    }
                    // After this increment consensusResidueIndex is the number of residues written
                    // so far. With 5 written, a residue column gets conflict position 4, its own
                    // residue, and a gap column gets -6, i.e. ~5, the deletion before residue 5.
                    consensusResidues.set(consensusResidueIndex++, consensusResidue);
                }

                // at conflict?
                isConflict |= (annotateConflicts || recordConflicts) && 0 < matchCount && mainResidue != consensusResidue;
                // consensus residue index
                int consensusPos = consensusResidueIndex;
                // conflict position in the residue before the consensus position, or if no residue, the position of the deletion
                int conflictPos = consensusResidue < 0 ? -consensusPos - 1 : consensusPos - 1;

                // check for deletion end
                if (0 <= currentDeletionAlignStart && (!isConflict || 0 <= conflictPos)) {
                    // A pending deletion ends at a conflict-free column or at a residue column. A
                    // run longer than one column gets the column-range text; a single column gets
                    // the replacement text with a gap consensus.
                    if (annotateConflicts) {
                        // get conflict region
                        Region region = SequenceClusterConflictTools.getConflictRegion(currentDeletionConflictPos);
                        // conflict annotation
                        String conflictText;
                        if (1 < alignPos - currentDeletionAlignStart) {
                            // long deletion
                            conflictText = getDeleteConflictText(cluster, currentDeletionAlignStart, alignPos, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                        } else {
                            // replacement
                            conflictText = getReplaceConflictText(alphabet, currentDeletionMainResidue, (byte) -1, currentDeletionMatchResidueCounts,
                                    CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                        }
                        // create range annotation
                        conflictAnnotations.add(SequenceClusterConflictTools.getConflictAnnotation(region, conflictText, crm));
                    }
                    // end deletion
                    currentDeletionAlignStart = -1;
                }

                // conflict at this position?
                if (isConflict) {
                    if (0 <= conflictPos) {
                        if (annotateConflicts) {
                            // get conflict region
                            Region region = SequenceClusterConflictTools.getConflictRegion(conflictPos);
                            // conflict description
                            String conflictText = getReplaceConflictText(alphabet, mainResidue, consensusResidue, columnMatchResidueCounts, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                            // add to conflict annotations
                            conflictAnnotations.add(SequenceClusterConflictTools.getConflictAnnotation(region, conflictText, crm));
                        }
                        if (recordConflicts) {
                            conflictPositions.add(conflictPos);
                        }
                    } else {
                        // new deletions are only interesting first time
                        if (currentDeletionAlignStart < 0) {
                            // start deletion
                            currentDeletionAlignStart = alignPos;
                            // Only the first column of a gap run starts the deletion; later gap
                            // columns in the same run extend it.
                            currentDeletionConflictPos = conflictPos;
                            // memorize residue
                            currentDeletionMainResidue = mainResidue;
                            // Cloned because columnMatchResidueCounts is refilled for every
                            // column.
                            currentDeletionMatchResidueCounts = columnMatchResidueCounts.clone();
                            if (recordConflicts) {
                                conflictPositions.add(conflictPos);
                            }
                        }
                    }
                }
            }
            // long deletion end, add conflict annotation
            if (0 <= currentDeletionAlignStart && annotateConflicts) {
                // only if there is a consensus
                if (cluster.getConsensus() != null) {
                    // get region
                    Region region = SequenceClusterConflictTools.getConflictRegion(currentDeletionConflictPos);
                    // get conflict annotation
                    String conflictText = getDeleteConflictText(cluster, -currentDeletionConflictPos - 1, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                    // add conflict annotation
                    conflictAnnotations.add(SequenceClusterConflictTools.getConflictAnnotation(region, conflictText, crm));
                }
            }
            // close consensus sessions
            consensusResidues.close();
            // close
            if (consensusQualityScores != null) {
                consensusQualityScores.close();
            }
            // close consensus calculations
            mainIsResidueAt.close();
            consensusIsResidueAt.close();
            // new consensus residues
            IoArray.Session.Byte truncatedConsensusResidues = consensusResidues.getIoArray().createSession(0, consensusResidueIndex);
            // new consensus quality score
            IoArray.Session.Byte truncatedConsensusQualityScores;
            if (consensusQualityScores != null) {
                truncatedConsensusQualityScores = consensusQualityScores.getIoArray().createSession(0, consensusResidueIndex);
            } else {
                truncatedConsensusQualityScores = null;
            }
            // combine info
            ConsensusInfo result = new ConsensusInfo(truncatedConsensusResidues, truncatedConsensusQualityScores, -1, mainIsResidueAt, consensusIsResidueAt, conflictPositions,
                    conflictAnnotations);
            // close matchSessions
            for (int i = 0; i <= alphabetSizeWithAmbig; i++) {
                if (matchResidueCounts[i] != null) {
                    matchResidueCounts[i].getIoArray().cleanup();
                }
                // quality scores
                if (matchQualityScoreSums != null && matchQualityScoreSums[i] != null) {
                    matchQualityScoreSums[i].getIoArray().cleanup();
                }
            }
            matchCoverage.getIoArray().cleanup();
            return result;
        }
    }

    /**
     * Installs a consensus in <b>cluster</b> from precomputed match data. An undo event block is installed and the cluster consensus is changed.
     * @param cluster the cluster to modify
     * @param conflictResolutionMode the conflict resolution mode used for assembling the consensus
     * @param matchCoverage the match coverage
     * @param matchResidueCounts the match residues
     * @param matchQualityScoreSums the match quality scores, or null if not used
     * @param annotateConflicts if true, conflict annotations will be generated
     * @param activity an activity controlling the process
     * @throws InterruptedException on interruption
     * @see #installConsensus(SequenceCluster, ConflictResolutionMode, boolean, Activity)
     */
    public static void installConsensus(SequenceCluster cluster, ConflictResolutionMode conflictResolutionMode, IoArray.Session.Boolean matchCoverage,
            IoArray.Session.Int[] matchResidueCounts, IoArray.Session.Int[] matchQualityScoreSums, boolean annotateConflicts, Activity activity) throws InterruptedException {
        // default null activity
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        // set up arrays
        ConsensusInfo info = createGlobalConsensusInfo(cluster, conflictResolutionMode, matchCoverage, matchResidueCounts, matchQualityScoreSums, annotateConflicts, false, activity);
        // install
        if (info == null) {
            return;
        }
        // install
        installConsensus(cluster, conflictResolutionMode, annotateConflicts, info);
        // done
        activity.setProgress(1.0);
    }

    /**
     * Installs a consensus in <b>cluster</b>. An undo event block is installed and the cluster consensus is changed.
     * @param cluster the cluster to modify
     * @param conflictResolutionMode the conflict resolution mode used for assembling the consensus
     * @param annotateConflicts if true, conflict annotations will be generated
     * @param activity an activity controlling the process
     * @throws InterruptedException on interruption
     */
    public static void installConsensus(SequenceCluster cluster, ConflictResolutionMode conflictResolutionMode, boolean annotateConflicts, Activity activity) throws InterruptedException {
        // default null activity
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        // set up arrays
        ConsensusInfo info = createGlobalConsensusInfo(cluster, conflictResolutionMode, null, null, null, annotateConflicts, false, activity);
        // install
        if (info == null) {
            return;
        }

        // install
        installConsensus(cluster, conflictResolutionMode, annotateConflicts, info);
        // done
        activity.setProgress(1.0);
    }

    /**
     * Installs the specified consensus in <b>cluster</b>. An undo event block is installed and the cluster consensus is changed.
     * @param cluster the cluster to modify
     * @param conflictResolutionMode the conflict resolution mode used for assembling the consensus
     * @param annotateConflicts if true, conflict annotations will be generated
     * @param info the consensus to install
     */
    private static void installConsensus(SequenceCluster cluster, ConflictResolutionMode conflictResolutionMode, boolean annotateConflicts, ConsensusInfo info) {
        // create sequence builder
        SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        // set alphabet
        sb.setAlphabet(AlphabetTools.getDnaAlphabet());
        sb.setName("Consensus");
        // linear?
        sb.setLinearity(!cluster.isCircular());
        // add residues
        for (byte[] symbols : info.consensusResidues) {
            sb.addSequenceData(symbols, 0, symbols.length);
        }
        // The consensus sequence is filled chunk by chunk from the residue session. Quality
        // scores, history and annotations are added inside its own no-undo block, before the
        // cluster's undo block opens.
        Sequence consensusSequence = sb.finish();
        // start no undo block
        consensusSequence.startNoUndoBlock();
        // add quality scores
        if (info.hasQualityScores()) {
            TraceDataTools.addQualityScores(consensusSequence, new QualityScores(info.getQualityScoresArray()));
        }
        // link to cluster
        HistoryEntry entry = new HistoryEntry("Created as consensus sequence", null);
        // parameters
        entry.addParameterEntry("Voting scheme", conflictResolutionMode.getLongName());
        entry.addParameterEntry("Annotate conflicts", annotateConflicts ? "Yes" : "No");
        entry.addReferredObject(cluster);
        // add history
        consensusSequence.addHistory(entry);
        // add all annotations
        if (annotateConflicts) {
            // All conflict annotations are added within one event block.
            consensusSequence.startEventBlock();
            consensusSequence.addFeatures(info.conflictAnnotations);
            consensusSequence.endEventBlock();
        }
        // done
        consensusSequence.endNoUndoBlock();
        // Only the annotation keys and the setConsensus change fall inside the cluster's undo
        // block.
        cluster.startUndoAndEventBlock("install consensus");
        // annotate conflicts
        installShouldAnnotateConflicts(cluster, annotateConflicts);
        // conflict resolution mode
        installConflictResolutionMode(cluster, conflictResolutionMode);
        // set up local alignment
        // an offset?
        int addedOffset;
        // main residues
        final Iterable<boolean[]> mainIsResidueAt;
        // An offset above 1 puts offset - 1 leading columns, with neither a main nor a consensus
        // residue, in front of both flag sequences. For example, offset 3 prepends two all-false
        // columns, and the local alignment length grows by the same count. The Iterables build new
        // iterators on each call, so they can be read more than once.
        final Iterable<boolean[]> consensusIsResidueAt;
        // fix offset
        if (1 < info.offset) {
            // new offset including gap
            addedOffset = info.offset - 1;
            // set up offset information
            final boolean[] offsetGaps = new boolean[addedOffset];
            // prepend offset gaps
            mainIsResidueAt = new Iterable<boolean[]>() {
                // merge the offset with the consensus data
                @Override
                public Iterator<boolean[]> iterator() {
                    // compose iterator
                    Iterator<boolean[]> offsetIterator = IteratorTools.getSingletonIterator(offsetGaps);
                    // return flattened
                    return Comprehension.flattenIterators(offsetIterator, info.mainIsResidueAt.iterator());
                }

            };
            // prepend offset gaps
            consensusIsResidueAt = new Iterable<boolean[]>() {
                // merge the offset with the consensus data
                @Override
                public Iterator<boolean[]> iterator() {
                    // compose iterator
                    Iterator<boolean[]> offsetIterator = IteratorTools.getSingletonIterator(offsetGaps);
                    // return flattened
                    return Comprehension.flattenIterators(offsetIterator, info.consensusIsResidueAt.iterator());
                }

            };
        } else {
            // just copy them through
            mainIsResidueAt = info.mainIsResidueAt;
            consensusIsResidueAt = info.consensusIsResidueAt;
            // no offset
            addedOffset = 0;
        }

        // set up match
        cluster.setConsensus(FACTORY.createLocalAlignment(info.mainIsResidueAt.length()  + addedOffset, consensusSequence, info.mainStart, mainIsResidueAt, 0, consensusIsResidueAt));
        cluster.endUndoAndEventBlock();
        // info is disposed only after createLocalAlignment, because the flag Iterables read from
        // its sessions.
        info.dispose();
    }

    /**
     * Converts <b>info</b> from local alignment coordinates to global alignment coordinates by cropping columns without consensus residues.
     * @param globalAlignment the global alignment
     * @param info the info to change
     * @return the input, or null if the input is null
     */
    @SuppressWarnings("boxing")
    private static ConsensusInfo toGlobal(GlobalAlignment globalAlignment, ConsensusInfo info) {
        // Leading and trailing columns without a consensus residue are cropped. mainStart counts
        // the main residues in the cropped leading columns. If the first kept column lies after
        // the column holding main residue mainStart, offset becomes 1 plus that distance. For
        // example, 5 cropped columns with that residue at column 4 give offset 2.
        if (info == null) {
            return null;
        }
        // alignment length
        int alignmentLength = globalAlignment.getLength(false);
        // residues cut off at start
        int residuesCutOffLow = 0;
        // consensus main start
        int mainStart = 0;
        // residues cut off at end
        int residuesCutOffHigh = alignmentLength;
        // cut off the gaps at the start
        while (residuesCutOffLow < alignmentLength && !info.consensusIsResidueAt.get(residuesCutOffLow)) {
            // is there a main position in this?
            if (0 <= globalAlignment.getMainPosition(false, residuesCutOffLow)) {
                // increment
                mainStart++;
            }
            // advance
            residuesCutOffLow++;
        }
        // set main start
        info.mainStart = mainStart;
        // alignment position of main start
        int alignmentPositionMainStart = globalAlignment.getAlignmentPositionMain(false, mainStart, false);
        // fix offset
        if (residuesCutOffLow > alignmentPositionMainStart) {
            // set offset
            info.offset = 1 + (residuesCutOffLow - alignmentPositionMainStart);
        }

        // cut off the gaps at the end
        while (residuesCutOffLow < residuesCutOffHigh && !info.consensusIsResidueAt.get(residuesCutOffHigh - 1)) {
            // The end is trimmed back but never past residuesCutOffLow, so a consensus with no
            // residue at all ends as an empty range.
            residuesCutOffHigh--;
        }
        // crop?
        if (0 < residuesCutOffLow || residuesCutOffHigh < alignmentLength) {
            // get new positions
            info.consensusIsResidueAt = info.consensusIsResidueAt.getIoArray().createSession(residuesCutOffLow, residuesCutOffHigh);
            // Both flag sessions are cropped to the same columns, so they stay parallel.
            info.mainIsResidueAt = info.mainIsResidueAt.getIoArray().createSession(residuesCutOffLow, residuesCutOffHigh);
        }
        // done
        return info;

    }

    /**
     * Creates a consensus info for the whole of <b>cluster</b> in global alignment coordinates.
     * @param cluster the cluster to get consensus data for
     * @param conflictResolutionMode the conflict resolution mode for computing the consensus
     * @param matchCoverage the match coverage over which the consensus is to be computed or null if it is to be collected from the cluster
     * @param matchResidueCounts the residue counts, which must be set iff <b>matchCoverage</b> is set
     * @param matchQualityScoreSums the quality scores, or null
     * @param annotateConflicts whether conflicts are to be annotated
     * @param recordConflicts whether conflict positions are to be recorded
     * @param activity an activity to invoke checkStop() and setProgress() on
     * @return the created consensus info
     * @throws InterruptedException on interruption
     */
    @SuppressWarnings("boxing")
    private static ConsensusInfo createGlobalConsensusInfo(SequenceCluster cluster, ConflictResolutionMode conflictResolutionMode, IoArray.Session.Boolean matchCoverage,
            IoArray.Session.Int[] matchResidueCounts, IoArray.Session.Int[] matchQualityScoreSums, boolean annotateConflicts, boolean recordConflicts, Activity activity) throws InterruptedException {
        // get global alignment
        GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
        // alignment length
        int alignmentLength = globalAlignment.getLength(false);
        // The whole alignment is computed as one range from 0 to the alignment length, then
        // cropped.
        return toGlobal(globalAlignment, createLocalConsensusInfo(cluster, 0, alignmentLength, conflictResolutionMode, matchCoverage, matchResidueCounts, matchQualityScoreSums, null,
                annotateConflicts, recordConflicts,
                activity.getChildActivity(0.9)));
    }

    /**
     * Get all consensus conflict positions in <b>cluster</b>, where the consensus differs from the reference or from a read. The algorithm may use
     * much memory and be somewhat slow.
     * @param cluster the cluster to get positions for
     * @param activity an activity to invoke checkStop() and setProgress() on, or null
     * @return a sorted set of all conflict positions, non-null
     * @throws InterruptedException on interruption
     */
    @SuppressWarnings("boxing")
    public static SortedSet<Integer> getConflictPositions(SequenceCluster cluster, Activity activity) throws InterruptedException {
        // default null activity
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        // NumberFormat
        NumberFormat nf = NumberFormat.getInstance();

        // create a dna alphabet
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();

        // global alignment
        GlobalAlignment globalAlignment = cluster.getGlobalAlignment();

        // create multi indexer
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, globalAlignment, false);

        // start and end in align
        int consensusAlignStart = multiIndexer.getSequenceStart(ClusterSpecialLocator.CONSENSUS);
        int consensusAlignEnd = multiIndexer.getSequenceEnd(ClusterSpecialLocator.CONSENSUS);
        // This is the consensus span in columns; the temporary arrays below have one entry per
        // column of it.
        int consensusAlignLength = consensusAlignEnd - consensusAlignStart;

        // get information over global consensus
        IoArray.Session.Int consensusPositions = IoArrayFactory.createIntArray(consensusAlignLength).createSession();
        IoArray.Session.Byte consensusResidues = IoArrayFactory.createByteArray(consensusAlignLength).createSession();

        // The finally block releases both arrays on every exit, including interruption.
        try {

            // get consensus
            IntegerIterator consensusPosIterator = cluster.getConsensus().getLocalAlignment().getMatchSequencePositionIterator();
            ByteIterator consensusResidueIterator = cluster.getConsensus().getSequence().getResidueIterator();
            // set up result
            SortedSet<Integer> result = new TreeSet<Integer>(SequenceClusterConflictTools.CONFLICT_POSITION_ALIGNMENT_COMPARATOR);

            activity.checkStop();
            Activity consensusScan = activity.getChildActivity(0.05);
            Activity readScan = activity.getChildActivity(0.9);
            Activity referenceScan = activity.getChildActivity(0.05);
            // collect consensus positions and residues; -2 marks a consensus gap
            for (int p = 0; p < consensusAlignLength; p++) {
                // occasionally checkstop
                if ((p & 255) == 0) {
                    consensusScan.checkStop();
                    consensusScan.setProgress(p / (double) consensusAlignLength);
                    consensusScan.setCurrentActivity("Scanning consensus sequence");
                }
                // The position iterator yields one value per column, negative at consensus gaps.
                // The residue iterator advances only at residue columns, so it stays in step. Gap
                // columns get -2, a value that neither a read residue nor a read gap (-1) equals.
                int consensusPosition = consensusPosIterator.next();
                consensusPositions.set(p, consensusPosition);
                consensusResidues.set(p, consensusPosition < 0 ? (byte) -2 : consensusResidueIterator.next());
            }

            // all matches
            MatchIntersection matches = MatchListIntersections.allMatches(MatchListSession.forCluster(cluster, globalAlignment));
            // Progress counts processed matches against the cluster's match count.
            int todo = cluster.getMatchCount();
            int done = 0;
            while (matches.findMatch(UnalignedEnds.EXCLUDE)) {
                // occasionally checkstop
                if ((done & 255) == 0) {
                    readScan.checkStop();
                    readScan.setProgress(done / (double) todo);
                    readScan.setCurrentActivity("Scanning reads. Found " + StringTools.getCountString(result.size(), "conflict", nf));
                }
                // match and match residues
                ScatteredLocalAlignment match = matches.currentMatch();
                byte[] residues = match.getBasicSequence().getSymbols();

                // synonyms?
                alphabet.resolveSynonyms(residues);

                // advance child
                while (matches.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
                    // find coverage
                    CircularRange range = matches.currentChildAlignCoverage(UnalignedEnds.EXCLUDE);

                    // wrapped?
                    if (range.isWrapped()) {
                        // found conflicts
                        findConflictsInChild(consensusAlignStart, consensusAlignEnd, consensusPositions, consensusResidues, result, matches, residues, range.start(), range.upperBound());
                        // A wrapped coverage is checked as two ranges, start to upperBound and
                        // lowerBound to end.
                        findConflictsInChild(consensusAlignStart, consensusAlignEnd, consensusPositions, consensusResidues, result, matches, residues, range.lowerBound(), range.end());
                    } else {
                        // found conflicts
                        findConflictsInChild(consensusAlignStart, consensusAlignEnd, consensusPositions, consensusResidues, result, matches, residues, range.start(), range.end());
                    }
                }
            }

            // main indexer
            BasicIndexer mainIndexer = new DefaultBasicIndexer(multiIndexer, ClusterSpecialLocator.MAIN, 0);
            // main sequence range covered by the consensus
            int mainStart = RegionTools.convertFirstPosition(consensusAlignStart, mainIndexer);
            int mainEnd = RegionTools.convertLastPosition(consensusAlignEnd, mainIndexer);
            // have anything?
            if (mainStart < mainEnd) {
                // main residue iterator
                ByteIterator mainResidueIterator = cluster.getMainSequence().getResidueIterator(mainStart, mainEnd);
                // run residues
                for (int p = 0; p < consensusAlignLength; p++) {
                    // occasionally checkstop
                    if ((p & 255) == 0) {
                        referenceScan.checkStop();
                        referenceScan.setProgress(p / (double) consensusAlignLength);
                        referenceScan.setCurrentActivity("Scanning reference sequence. Found " + StringTools.getCountString(result.size(), "conflict", nf));
                    }
                    // get main position
                    int mainPos = globalAlignment.getMainPosition(false, p + consensusAlignStart);
                    // The main iterator starts at mainStart and advances only at main residue
                    // columns, so it stays in step with p.
                    int mainResidue = (mainPos < 0) ? -1 : mainResidueIterator.next();
                    int consensusResidue = consensusResidues.get(p);
                    // Columns still at -2 were never covered by a read and are not compared with
                    // the reference.
                    if (consensusResidue != -2 && mainResidue != consensusResidue) {
                        result.add(consensusPositions.get(p));
                    }
                }
            }
            return result;
        } finally {
            // release the arrays
            consensusPositions.getIoArray().cleanup();
            consensusResidues.getIoArray().cleanup();
        }
    }

    /**
     * Finds all conflicts between the consensus and the current child of <b>intersection</b>.
     * @param consensusAlignStart the first global alignment position of the consensus
     * @param consensusAlignEnd the last global alignment position of the consensus plus 1
     * @param consensusPositions the consensus positions for each alignment position relative to <b>consensusAlignStart</b>
     * @param consensusResidues the consensus residues for each alignment position relative to <b>consensusAlignStart</b>, -2 for a consensus gap
     * not yet seen in a read
     * @param result the conflict positions found
     * @param intersection the intersection positioned at the child to examine
     * @param residues the symbols of the current match
     * @param childAlignStart the first global alignment position of the child
     * @param childAlignEnd the last global alignment position plus 1 of the child
     */
    private static void findConflictsInChild(int consensusAlignStart, int consensusAlignEnd, final IoArray.Session.Int consensusPositions, final IoArray.Session.Byte consensusResidues,
            SortedSet<Integer> result, MatchIntersection intersection, byte[] residues, int childAlignStart, int childAlignEnd) {

        // match range or array range
        int matchAlignStart = Math.max(consensusAlignStart, childAlignStart);
        // Only the overlap of the child and the consensus span is checked.
        int matchAlignEnd = Math.min(consensusAlignEnd, childAlignEnd);
        for (int alignPos = matchAlignStart; alignPos < matchAlignEnd; alignPos++) {
            int matchPos = intersection.currentChildSequencePos(UnalignedEnds.EXCLUDE, alignPos);
            int matchResidue = matchPos < 0 ? -1 : residues[matchPos];
            byte consensusResidue = consensusResidues.get(alignPos - consensusAlignStart);
            // gap?
            if (consensusResidue == -2) {
                // The first read reaching a consensus gap turns its -2 into -1 for good. Later
                // read gaps there then match, and the reference pass will compare this column.
                consensusResidue = -1;
                consensusResidues.set(alignPos - consensusAlignStart, consensusResidue);
            }
            // A read gap is -1, so it conflicts with any consensus residue.
            if (matchResidue != consensusResidue) {
                result.add(consensusPositions.get(alignPos - consensusAlignStart));
            }

        }
    }

    /**
     * Get a conflict position in the global alignment.
     * @param cluster the cluster
     * @param multiIndexer a multi indexer that remains unchanged
     * @param globalAlignment the global alignment
     * @param mainResidues a positionable iterator over the main sequence
     * @param consensusResidues a positionable iterator over the cluster's consensus sequence
     * @param alignPos the global alignment position to get the conflict position for, where 0 is the position of the first column
     * @return the conflict position at <b>alignPos</b> or null if there is no conflict
     */
    public static Integer getConflictPosition(final SequenceCluster cluster, MultiIndexer multiIndexer, GlobalAlignment globalAlignment, MovableByteIterator mainResidues,
            MovableByteIterator consensusResidues, int alignPos) {
        // before first or after last position?
        if (alignPos < multiIndexer.getSequenceStart(ClusterSpecialLocator.CONSENSUS) || multiIndexer.getSequenceEnd(ClusterSpecialLocator.CONSENSUS) <= alignPos) {
            // Columns outside the consensus span never have a conflict.
            return null;
        }

        // sequence position in consensus
        int consensusPos = multiIndexer.getSequencePosition(ClusterSpecialLocator.CONSENSUS, 0, alignPos);
        // -1 stands for a gap on both sides, so two gaps compare equal.
        byte consensusResidue = (byte) -1;
        if (0 <= consensusPos) {
            // get consensus residue
            consensusResidues.moveTo(consensusPos);
            consensusResidue = consensusResidues.next();
        }
        int mainPos = globalAlignment.getMainPosition(false, alignPos);
        byte mainResidue = (byte) -1;
        if (0 <= mainPos) {
            // get main residue
            mainResidues.moveTo(mainPos);
            mainResidue = mainResidues.next();
        }

        // differs from main residue?
        if (consensusResidue != mainResidue) {
            // At a consensus gap the returned position is negative, in the form ~p.
            return consensusPos;
        }
        // find all matches
        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster, globalAlignment), alignPos, alignPos + 1);
        // Every read covering the column is compared, gaps included, and the first difference
        // counts as a conflict.
        while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
            // get active residue, gap?
            byte matchResidue = intersection.currentChildResidue(UnalignedEnds.EXCLUDE, alignPos);
            if (consensusResidue != matchResidue) {
                return consensusPos;
            }
        }
        // no conflict
        return null;
    }

    /**
     * A container for information used for calculating or updating a consensus.
     * @invisible
     */
    private static final class ConsensusInfo {
        /**
         * The consensus residues.
         */
        IoArray.Session.Byte consensusResidues;

        /**
         * The quality scores of {@link #consensusResidues}. Can be null if not used.
         */
        IoArray.Session.Byte qualityScores;

        /**
         * The main sequence start position.
         */
        int mainStart;

        /**
         * The offset of the start.
         */
        int offset;

        /**
         * True if there is something in the main sequence at the position.
         */
        IoArray.Session.Boolean mainIsResidueAt;

        /**
         * True if there is a consensus residue at the position.
         */
        IoArray.Session.Boolean consensusIsResidueAt;

        /**
         * List of conflict positions. A conflict at a consensus gap is indicated by a negative value.
         */
        final List<Integer> conflictPositions;

        /**
         * The conflict annotations created, or null if not computed.
         */
        final List<Feature> conflictAnnotations;

        /**
         * Creates an instance of class {@link ConsensusInfo}.
         * @param consensusResidues the consensus residues
         * @param qualityScores the consensus quality scores, or null
         * @param mainStart the main position of the first residue in this, can be -1
         * @param mainIsResidueAt {@link #mainIsResidueAt}
         * @param consensusIsResidueAt {@link #consensusIsResidueAt}
         * @param conflictPositions {@link #conflictPositions}, or null if not set up
         * @param conflictAnnotations {@link #conflictAnnotations}, or null if not set up
         */
        public ConsensusInfo(IoArray.Session.Byte consensusResidues,  IoArray.Session.Byte qualityScores, int mainStart, IoArray.Session.Boolean mainIsResidueAt, IoArray.Session.Boolean consensusIsResidueAt,
                List<Integer> conflictPositions, List<Feature> conflictAnnotations) {
            this.consensusResidues = consensusResidues;
            this.qualityScores = qualityScores;
            this.mainStart = mainStart;
            this.mainIsResidueAt = mainIsResidueAt;
            this.consensusIsResidueAt = consensusIsResidueAt;
            this.conflictPositions = conflictPositions;
            this.conflictAnnotations = conflictAnnotations;
        }

        /**
         * Close associated sessions.
         */
        void dispose() {
            // dispose releases all four arrays and empties the lists. The info must not be read
            // afterwards, which is why callers copy the arrays out first.
            consensusResidues.getIoArray().cleanup();
            if (qualityScores != null) {
                qualityScores.getIoArray().cleanup();
            }
            mainIsResidueAt.getIoArray().cleanup();
            consensusIsResidueAt.getIoArray().cleanup();
            if (conflictPositions != null) {
                conflictPositions.clear();
            }
            if (conflictAnnotations != null) {
                conflictAnnotations.clear();
            }
        }

        /**
         * Returns {@link #consensusResidues} as a byte array.
         * @return {@link #consensusResidues}
         */
        byte[] getConsensusResiduesArray() {
            return consensusResidues.toArray();
        }

        /**
         * Returns {@link #qualityScores} as a byte array.
         * @return {@link #qualityScores}
         */
        byte[] getQualityScoresArray() {
            return qualityScores != null ? qualityScores.toArray() : null;
        }

        /**
         * True if {@link #qualityScores} is not null.
         * @return whether there are quality scores
         */
        boolean hasQualityScores() {
            return qualityScores != null;
        }

        /**
         * Converts and returns {@link #mainIsResidueAt} as a boolean array.
         * @return {@link #mainIsResidueAt}
         */
        boolean[] getMainIsResidueAtArray() {
            return mainIsResidueAt.toArray();
        }

        /**
         * Converts and returns {@link #consensusIsResidueAt} as a boolean array.
         * @return {@link #consensusIsResidueAt}
         */
        boolean[] getConsensusIsResidueAtArray() {
            return consensusIsResidueAt.toArray();
        }

        @Override
        public String toString() {
            return "ConsensusInfo[\n" + "  Consensus residues:     " + sessionToString(consensusResidues) + ",\n" + "  Main start:             " + mainStart + ",\n"
                    + "  Main is residue:        " + sessionToString(mainIsResidueAt) + ",\n" + "  Consensus is residue:   " + sessionToString(consensusIsResidueAt) + ",\n"
                    + "  Conflict positions:     " + conflictPositions + ",\n" + "  Conflict annotations:   " + conflictAnnotations + "\n]";
        }

        /**
         * Create string from boolean session.
         * @param session the session
         * @return the string
         */
        private String sessionToString(IoArray.Session.Boolean session) {
            return replaceTrueAndFalse(Arrays.toString(session.toArray()));
        }

        /**
         * Create string from byte session.
         * @param session the session
         * @return the string
         */
        private String sessionToString(IoArray.Session.Byte session) {
            return Arrays.toString(session.toArray());
        }

        /**
         * Replace occurrences of <i>false</i> with <i>F</i> and <i>true</i> with <i>T</i>, for debugging.
         * @param string the string to change
         * @return the changed string
         */
        private String replaceTrueAndFalse(String string) {
            return string.replaceAll("true", "T").replaceAll("false", "F");
        }

    }

    /**
     * Computes the consensus for a range of the global alignment.
     * @param cluster the cluster
     * @param alignStart the alignment position in the global alignment of the first column to include
     * @param alignEnd the alignment position in the global alignment of the last column to include + 1
     * @param conflictResolutionMode the conflict resolution mode to use
     * @param matchCoverage the match coverage relative to <b>alignStart</b>, or null if it is to be collected from the cluster, in which case
     * the residue counts and quality score sums are collected as well
     * @param matchResidueCounts the summed read weights per residue for each alignment position, slot 0 for gaps; must be null if and only if
     * <b>matchCoverage</b> is
     * @param matchQualityScoreSums the summed quality scores per residue, or null if not used
     * @param forcedConsensusResidues consensus residues to use instead of the computed ones, relative to <b>alignStart</b>, or null;
     * negative values mark gaps
     * @param createConflictAnnotations true if conflict annotations are to be added to the result
     * @param recordConflicts true if conflict positions are to be added to the result
     * @param activity an activity to call checkStop and setProgress on
     * @return the computed info
     * @throws InterruptedException on interruption
     */
    @SuppressWarnings({ "boxing" })
    private static ConsensusInfo createLocalConsensusInfo(SequenceCluster cluster, int alignStart, int alignEnd, ConflictResolutionMode conflictResolutionMode,
            IoArray.Session.Boolean matchCoverage, IoArray.Session.Int[] matchResidueCounts, IoArray.Session.Int[] matchQualityScoreSums, byte[] forcedConsensusResidues,
            boolean createConflictAnnotations, boolean recordConflicts, Activity activity) throws InterruptedException {
        // debug
        boolean debug = ApplicationContext.DEBUGMODE;

        // weighted matches?
        boolean weighted = MatchWeightAnnotation.getMatchesHaveWeights(cluster);
        // get an alphabet
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        // get global alignment
        GlobalAlignment globalAlignment = cluster.getGlobalAlignment();

        // create multiindexer
        ConsensusIndexer multiIndexer = new SequenceClusterIndexer(cluster, globalAlignment, false);
        // an offset in the consensus sequence
        int consensusOffset = 0;
        // existing consensus?
        if (cluster.getConsensus() != null) {
            // Conflict positions are shifted by the consensus position at alignStart, so a partial
            // range reports positions in the whole consensus. Without a consensus the offset is 0.
            consensusOffset = RegionTools.convertFromAlignmentCoordinates(alignStart, multiIndexer.getConsensusIndexer());
        }
        // first position in main sequence
        int mainOffset = RegionTools.convertFromAlignmentCoordinates(alignStart, multiIndexer.getMainIndexer());

        // length of the range
        int alignmentLength = (alignEnd - alignStart);
        // alphabet size
        int alphabetSizeWithAmbig = alphabet.sizeWithAmbiguous();

        // create quality scores?
        boolean useQualityScores = conflictResolutionMode.usesQualityScores() && TraceDataTools.hasOnlyTraceData(cluster);

        // collect from the cluster?
        if (matchCoverage == null) {
            // coverage etc.
            MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster, globalAlignment), alignStart, Math.min(globalAlignment.getLength(false),
                    alignEnd));
            // compute residue counts
            MatchIntersectionStatistics matchIntersectionStatistics = MatchIntersectionStatistics.forIntersection(intersection, alphabet, activity.getChildActivity(0.8), weighted,
                    useQualityScores, 0);
            // get the needed data for the consensus
            matchCoverage = matchIntersectionStatistics.getMatchCoverage();
            // Collection is capped at the alignment length, so the coverage can be shorter than
            // the range when alignEnd lies beyond it.
            matchResidueCounts = matchIntersectionStatistics.getMatchResidueCounts();
            matchQualityScoreSums = matchIntersectionStatistics.getMatchQualityScoreSums();
            // totals are not needed
            matchIntersectionStatistics.getMatchTotals().getIoArray().cleanup();
        } else {
            // With supplied data, the collection share of the progress, 0.8, is marked done at
            // once.
            activity.checkStop();
            activity.setProgress(0.8);
        }

        // new consensus residues
        IoArray.Session.Byte consensusResidues = IoArrayFactory.createByteArray(alignmentLength).createSession();
        // new consensus quality score
        IoArray.Session.Byte consensusQualityScores = useQualityScores ? IoArrayFactory.createByteArray(alignmentLength).createSession() : null;
        // next index in the new consensus
        int consensusResidueIndex = 0;
        // consensus residue array
        IoArray.Session.Boolean consensusIsResidueAt = IoArrayFactory.createFilled(alignmentLength, true).createSession();
        // main residue array
        IoArray.Session.Boolean mainIsResidueAt = IoArrayFactory.createFilled(alignmentLength, true).createSession();
        // main sequence residue iterator
        MovableByteIterator mainResidueIterator = cluster.getMainSequence().getResidueIterator();
        int mainSequenceLength = cluster.getMainSequenceLength();
        // The main iterator starts at the main position of alignStart.
        mainResidueIterator.moveTo(mainOffset);
        // int operations
        int[] columnMatchResidueCounts = new int[alphabetSizeWithAmbig + 1];
        // quality scores
        int[] columnMatchQualityScoreSums = new int[alphabetSizeWithAmbig + 1];
        // our conflict annotations
        List<Feature> conflictAnnotations = (createConflictAnnotations ? new DefaultIoList<Feature>() : null);
        // recorded conflict positions
        List<Integer> conflictPositions = (recordConflicts ? new DefaultIoList<Integer>() : null);

        // current deletion alignment and conflict start
        int currentDeletionAlignStart = -1;
        // current deletion conflict position
        int currentDeletionConflictPos = 0;
        // current deletion main residues
        byte currentDeletionMainResidue = -2;
        // current deletion match residue counts
        int[] currentDeletionMatchResidueCounts = null;

        for (int alignPos = alignStart; alignPos < alignEnd; alignPos++) {
            // occasionally checkstop
            if ((alignPos & 255) == 0) {
                activity.checkStop();
                // Collection covers progress 0 to 0.8, and this pass the remaining 0.2.
                activity.setProgress(0.8 + 0.2 * (alignPos - alignStart) / (double) (alignEnd - alignStart));
            }
            // debug
            if (debug && (alignPos - alignStart) % 1000000 == 0 && alignStart < alignPos) {
                LOGGER.debug(System.currentTimeMillis() + "ms: consensus positions " + (alignPos - alignStart));
            }
            // get main position
            int mainPos = globalAlignment.getMainPosition(false, alignPos);
            // main residue
            byte mainResidue;
            if (mainPos < 0) {
                // mark as having no main
                mainIsResidueAt.set(alignPos - alignStart, false);
                // gap
                mainResidue = -1;
            } else {
                // wrap around to the start of the main sequence
                if (mainPos % mainSequenceLength == 0) {
                    // At a main position that is a multiple of the main sequence length (0, L, 2L,
                    // ...), the iterator restarts at residue 0. Positions past L therefore read
                    // the sequence from its start again; for example, L 1000 and mainPos 1000 read
                    // residue 0.
                    mainResidueIterator.moveTo(0);
                }
                mainResidue = mainResidueIterator.next();
            }

            // flag for having a conflict at this position
            boolean isConflict = false;
            // observation count at this position
            int matchCount = 0;
            // the consensus residue
            byte consensusResidue = -1;
            // the consensus quality score
            byte consensusQualityScore = 0;
            // coverage? otherwise just set the consensus position
            // the range may be longer than the coverage
            if (matchCoverage.length() > alignPos - alignStart && matchCoverage.get(alignPos - alignStart)) {
                // get counts
                for (byte b = 0; b < columnMatchResidueCounts.length; b++) {
                    columnMatchResidueCounts[b] = (matchResidueCounts[b] == null) ? 0 : matchResidueCounts[b].get(alignPos - alignStart);
                    // get quality score as well?
                    if (useQualityScores && matchQualityScoreSums[b] != null) {
                        columnMatchQualityScoreSums[b] = matchQualityScoreSums[b].get(alignPos - alignStart);
                    }
                    if (0 < columnMatchResidueCounts[b]) {
                        matchCount += columnMatchResidueCounts[b];
                        // non-main residue?
                        isConflict |= (b != mainResidue + 1);
                    }
                }
                // get consensus
                if (useQualityScores) {
                    // get consensus and quality score
                    DoubleByte consensusPair = conflictResolutionMode.getConflictResolution(alphabet, mainResidue, columnMatchResidueCounts, matchCount, columnMatchQualityScoreSums);
                    // install
                    consensusResidue = consensusPair.b1;
                    consensusQualityScore = consensusPair.b2;
                } else {
                    // just consensus
                    consensusResidue = conflictResolutionMode.getConflictResolution(alphabet, mainResidue, columnMatchResidueCounts, matchCount);
                }
            }
            byte actualConsensusResidue;
            byte actualConsensusQuality;
            // no forced consensus?
            if (forcedConsensusResidues == null) {
                actualConsensusResidue = consensusResidue;
                actualConsensusQuality = consensusQualityScore;
            } else {
                // Forced residues are indexed relative to alignStart, so the array must cover the
                // whole range; negative entries become consensus gaps. Forced residues get the
                // fixed quality 0x40.
                actualConsensusResidue = forcedConsensusResidues[alignPos - alignStart];
                actualConsensusQuality = 0x40;
            }
            // residue?
            if (actualConsensusResidue < 0) {
                // The flag array starts all true; only gap columns are cleared.
                consensusIsResidueAt.set(alignPos - alignStart, false);
            } else {
                // quality score?
                if (consensusQualityScores != null) {
                    consensusQualityScores.set(consensusResidueIndex, actualConsensusQuality);
                }
                // After this increment consensusResidueIndex counts the residues written in the
                // range, and conflictPos derives from it plus consensusOffset. With 5 residues in
                // total, a residue column gets 4 and a gap column gets -6, i.e. ~5.
                consensusResidues.set(consensusResidueIndex++, actualConsensusResidue);
            }

            // at conflict?
            isConflict |= (createConflictAnnotations || recordConflicts) && 0 < matchCount && mainResidue != actualConsensusResidue;
            // consensus residue index
            int consensusPos = consensusOffset + consensusResidueIndex;
            // conflict position in the residue before the consensus position, or if no residue, the position of the deletion
            int conflictPos = actualConsensusResidue < 0 ? -consensusPos - 1 : consensusPos - 1;

            // check for deletion end
            if (0 <= currentDeletionAlignStart && (!isConflict || 0 <= conflictPos)) {
                // A pending deletion ends at a conflict-free column or at a residue column. A run
                // longer than one column gets the column-range text; a single column gets the
                // replacement text with a gap consensus.
                if (createConflictAnnotations) {
                    // get conflict region
                    Region region = SequenceClusterConflictTools.getConflictRegion(currentDeletionConflictPos);
                    // conflict annotation
                    String conflictText;
                    if (1 < alignPos - currentDeletionAlignStart) {
                        // long deletion
                        conflictText = getDeleteConflictText(cluster, currentDeletionAlignStart, alignPos, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                    } else {
                        // replacement
                        conflictText = getReplaceConflictText(alphabet, currentDeletionMainResidue, (byte) -1, currentDeletionMatchResidueCounts, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                    }
                    // create range annotation
                    conflictAnnotations.add(SequenceClusterConflictTools.getConflictAnnotation(region, conflictText, conflictResolutionMode));
                }
                // end deletion
                currentDeletionAlignStart = -1;
            }

            // conflict at this position?
            if (isConflict) {
                if (0 <= conflictPos) {
                    if (createConflictAnnotations) {
                        // get conflict region
                        Region region = SequenceClusterConflictTools.getConflictRegion(conflictPos);
                        // conflict description
                        String conflictText = getReplaceConflictText(alphabet, mainResidue, actualConsensusResidue, columnMatchResidueCounts, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                        // add to conflict annotations
                        conflictAnnotations.add(SequenceClusterConflictTools.getConflictAnnotation(region, conflictText, conflictResolutionMode));
                    }
                    if (recordConflicts) {
                        conflictPositions.add(conflictPos);
                    }
                } else {
                    // new deletions are only interesting first time
                    if (currentDeletionAlignStart < 0) {
                        // start deletion
                        currentDeletionAlignStart = alignPos;
                        // Only the first column of a gap run starts the deletion; later gap
                        // columns in the same run extend it.
                        currentDeletionConflictPos = conflictPos;
                        // memorize residue
                        currentDeletionMainResidue = mainResidue;
                        // Cloned because columnMatchResidueCounts is refilled for every column.
                        currentDeletionMatchResidueCounts = columnMatchResidueCounts.clone();
                        if (recordConflicts) {
                            // A deletion run is recorded once, at its first column, with its
                            // negative position.
                            conflictPositions.add(conflictPos);
                        }
                    }
                }
            }
        }
        // long deletion end, add conflict annotation
        if (0 <= currentDeletionAlignStart && createConflictAnnotations) {
            // only if there is a consensus
            if (cluster.getConsensus() != null) {
                // get region
                Region region = SequenceClusterConflictTools.getConflictRegion(currentDeletionConflictPos);
                // get conflict annotation
                String conflictText = getDeleteConflictText(cluster, -currentDeletionConflictPos - 1, CONFLICT_ANNOTATION_MESSAGE_PATTERN);
                // add conflict annotation
                conflictAnnotations.add(SequenceClusterConflictTools.getConflictAnnotation(region, conflictText, conflictResolutionMode));
            }
        }
        // close consensus sessions
        consensusResidues.close();
        // close
        if (consensusQualityScores != null) {
            consensusQualityScores.close();
        }
        // close consensus calculations
        mainIsResidueAt.close();
        consensusIsResidueAt.close();
        // new consensus residues
        IoArray.Session.Byte truncatedConsensusResidues = consensusResidues.getIoArray().createSession(0, consensusResidueIndex);
        // new consensus quality score
        IoArray.Session.Byte truncatedConsensusQualityScores;
        if (consensusQualityScores != null) {
            truncatedConsensusQualityScores = consensusQualityScores.getIoArray().createSession(0, consensusResidueIndex);
        } else {
            truncatedConsensusQualityScores = null;
        }
        ConsensusInfo result = new ConsensusInfo(truncatedConsensusResidues, truncatedConsensusQualityScores, -1, mainIsResidueAt, consensusIsResidueAt, conflictPositions, conflictAnnotations);
        // close matchSessions
        for (int i = 0; i <= alphabetSizeWithAmbig; i++) {
            if (matchResidueCounts[i] != null) {
                matchResidueCounts[i].getIoArray().cleanup();
                // quality scores
                if (matchQualityScoreSums != null && matchQualityScoreSums[i] != null) {
                    matchQualityScoreSums[i].getIoArray().cleanup();
                }
            }
        }
        matchCoverage.getIoArray().cleanup();
        return result;
    }

    /**
     * The pattern for the conflict annotation texts. {0} contains the main residue,
     * {1} the consensus residue and {2} the read residues.
     */
    private static final String CONFLICT_ANNOTATION_MESSAGE_PATTERN = "Reference: {0}. Consensus: {1}. Reads: {2}.";

    /**
     * Returns the description text for a conflict.
     * @param cluster the cluster to analyze
     * @param conflictPosition the conflict position; negative for a conflict at a consensus gap
     * @param messagePattern the message pattern
     * @return the conflict description
     */
    public static String getConflictText(SequenceCluster cluster, int conflictPosition, String messagePattern) {
        // deletion?
        if (conflictPosition < 0) {
            // A negative position is ~p of the gap position; for example, -6 means a deletion at
            // consensus position 5.
            return getDeleteConflictText(cluster, ~conflictPosition, messagePattern);
        } else {
            return getReplaceConflictText(cluster, conflictPosition, messagePattern);
        }
    }

    /**
     * Returns a conflict text for a deletion in the consensus.
     * @param cluster the cluster to be analyzed
     * @param conflictPosition the conflict position in the consensus sequence's coordinates of the gap position
     * @param messagePattern the message pattern
     * @return the deletion conflict text
     */
    private static String getDeleteConflictText(SequenceCluster cluster, int conflictPosition, String messagePattern) {
        // multi indexer over this
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        // basic indexer over consensus sequence
        BasicIndexer consensusSequenceIndexProvider = new DefaultBasicIndexer(multiIndexer, ClusterSpecialLocator.CONSENSUS, 0);
        // first alignment position
        int alignStart = RegionTools.convertLastPosition(conflictPosition, consensusSequenceIndexProvider);
        // last alignment + 1 position
        int alignEnd = RegionTools.convertFirstPosition(conflictPosition, consensusSequenceIndexProvider);
        // The two conversions bound the columns of the gap at conflictPosition; equal bounds mean
        // the gap spans no column.
        if (alignStart == alignEnd) {
            return "-";
        }
        if (10 < alignEnd - alignStart) {
            // Gaps over more than 10 columns get a short text instead of per-column strings.
            return "(Long deletion)";
        }
        // create text
        return getDeleteConflictText(cluster, alignStart, alignEnd, messagePattern);
    }

    /**
     * Returns a conflict text for a region.
     * @param cluster the cluster to be analyzed
     * @param alignStart the start of the region in the global alignment, closed
     * @param alignEnd the end of the region in the global alignment, open
     * @param messagePattern the message pattern
     * @return the conflict text
     */
    private static String getDeleteConflictText(SequenceCluster cluster, int alignStart, int alignEnd, String messagePattern) {
        // multi indexer over this
        ConsensusIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        // weighted assembly?
        boolean weighted = MatchWeightAnnotation.getMatchesHaveWeights(cluster);
        // main sequence
        Sequence mainSequence = cluster.getMainSequence();
        // alphabet
        Alphabet alphabet = mainSequence.getAlphabet();
        // string list
        String[] texts = new String[3];
        // get main residues
        char[] charBuffer = new char[alignEnd - alignStart];
        // brute-force over the sequence
        for (int alignPos = alignStart; alignPos < alignEnd; alignPos++) {
            // get position
            int mainPos = multiIndexer.getSequencePosition(ClusterSpecialLocator.MAIN, 0, alignPos);
            if (mainPos < 0) {
                charBuffer[alignPos - alignStart] = alphabet.getGapSymbol().getCharName();
            } else {
                charBuffer[alignPos - alignStart] = alphabet.getSymbol(mainSequence.getResidueIndexAt(mainPos)).getCharName();
            }
        }
        // create string
        texts[0] = new String(charBuffer);
        // Over a deletion, the consensus row is all gaps.
        Arrays.fill(charBuffer, alphabet.getGapSymbol().getCharName());
        // consensus is all gaps
        texts[1] = new String(charBuffer);
        // counter map of strings in the conflict
        SortedMap<String, SingleInt> stringToCountMap = new TreeMap<String, SingleInt>();
        // brute-force over the match segments
        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster, multiIndexer.getGlobalAlignment()), alignStart, alignEnd);
        while (intersection.findMatch(UnalignedEnds.EXCLUDE)) {
            // enter child
            if (!intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
                // Matches with no child in the range are skipped.
                continue;
            }
            // match and match residues
            ScatteredLocalAlignment match = intersection.currentMatch();
            BasicSequence sequence = match.getBasicSequence();
            int weight = weighted ? MatchWeightAnnotation.getWeight(sequence) : 1;
            do {
                // get child coverage
                CircularRange childCoverage = intersection.currentChildAlignCoverage(UnalignedEnds.EXCLUDE);
                for (int alignPos = alignStart; alignPos < alignEnd; alignPos++) {
                    // Uncovered columns show a space, so reads that cover only part of the range
                    // give their own strings.
                    char c = ' ';
                    // covering?
                    if (childCoverage.contains(alignPos)) {
                        // get match position
                        int matchPos = intersection.currentChildSequencePos(UnalignedEnds.EXCLUDE, alignPos);
                        if (0 <= matchPos) {
                            c = alphabet.getSymbol(sequence.getResidueIndexAt(matchPos)).getCharName();
                        } else {
                            c = alphabet.getGapSymbol().getCharName();
                        }
                    }
                    // set
                    charBuffer[alignPos - alignStart] = c;
                }
                // get string
                String column = new String(charBuffer);
                SingleInt count = stringToCountMap.get(column);
                if (count == null) {
                    count = new SingleInt(0);
                    stringToCountMap.put(column, count);
                    if (5 < stringToCountMap.size()) {
                        // With more than 5 distinct read strings, the text is given up early.
                        return "(Complex deletion)";
                    }
                }
                // Counts are read weights when the cluster's matches have weights, otherwise 1 per
                // read.
                count.n += weight;
            } while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE));
        }
        // make text
        StringBuffer sb = new StringBuffer();
        // list the read strings with counts
        for (Map.Entry<String, SingleInt> entry : stringToCountMap.entrySet()) {
            if (0 < sb.length()) {
                sb.append(", ");
            }
            // The TreeMap keeps the read strings in sorted order.
            sb.append(entry.getKey() + " (" + entry.getValue() + ")");
        }
        texts[2] = sb.toString();
        // create text
        return MessageFormat.format(messagePattern, texts[0], texts[1], texts[2]);
    }

    /**
     * Returns a conflict text for a consensus residue.
     * @param cluster the cluster to be analyzed
     * @param conflictPosition the conflict position in consensus sequence coordinates, which must denote a conflict
     * @param messagePattern the message pattern
     * @return the conflict text
     */
    private static String getReplaceConflictText(SequenceCluster cluster, int conflictPosition, String messagePattern) {
        // multi indexer over this
        ConsensusIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        // weighted assembly?
        boolean weighted = MatchWeightAnnotation.getMatchesHaveWeights(cluster);
        // basic indexer over consensus sequence
        BasicIndexer indexer = multiIndexer.getConsensusIndexer();
        // the consensus
        Sequence sequence = cluster.getConsensus().getSequence();
        // corresponding align position
        int alignPos = RegionTools.convertFirstPosition(conflictPosition, indexer);
        // corresponding main position
        int mainPos = multiIndexer.getSequencePosition(ClusterSpecialLocator.MAIN, 0, alignPos);
        // corresponding main residue, -1 for gap
        byte mainResidue = mainPos < 0 ? (byte) -1 : cluster.getMainSequence().getResidueIndexAt(mainPos);
        // consensus residue
        byte consensusResidue = sequence.getResidueIndexAt(conflictPosition);
        // count array, index 0 for gaps
        int[] matchResidueCounts = new int[sequence.getAlphabet().sizeWithAmbiguous() + 1];
        // match intersection at this position
        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster, multiIndexer.getGlobalAlignment()), alignPos, alignPos + 1);
        // count all matches
        while (intersection.findMatch(UnalignedEnds.EXCLUDE)) {
            if (!intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {
                continue;
            }
            // get bs
            BasicSequence bs = intersection.currentMatch().getBasicSequence();
            // weight
            int weight = weighted ? MatchWeightAnnotation.getWeight(bs) : 1;
            do {
                // residue at alignPos
                int seqPos = intersection.currentChildSequencePos(UnalignedEnds.EXCLUDE, alignPos);
                if (seqPos < 0) {
                    // Slot 0 counts read gaps; residue r goes to slot r + 1.
                    matchResidueCounts[0] += weight;
                } else {
                    matchResidueCounts[bs.getResidueIndexAt(seqPos) + 1] += weight;
                }
            } while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE));
        }
        // create conflict string
        return getReplaceConflictText(sequence.getAlphabet(), mainResidue, consensusResidue, matchResidueCounts, messagePattern);
    }

    /**
     * Returns a conflict text for a single column.
     * @param alphabet the alphabet
     * @param mainResidue the residue in the main sequence, or -1
     * @param consensusResidue the consensus residue, or -1
     * @param matchResidueCounts the residue counts, index 0 for gaps
     * @param messagePattern the message pattern
     * @return the conflict text
     */
    private static String getReplaceConflictText(Alphabet alphabet, byte mainResidue, byte consensusResidue, int[] matchResidueCounts, String messagePattern) {
        // string list
        String[] texts = new String[3];
        texts[0] = String.valueOf(alphabet.getSymbol(mainResidue).getCharName());
        texts[1] = String.valueOf(alphabet.getSymbol(consensusResidue).getCharName());
        // make text
        StringBuffer sb = new StringBuffer();
        // any residue appended yet?
        boolean matchResidueAppended = false;
        for (byte b = 0; b < matchResidueCounts.length; b++) {
            if (matchResidueCounts[b] == 0) {
                continue;
            }
            if (matchResidueAppended) {
                sb.append(", ");
            } else {
                matchResidueAppended = true;
            }
            // Slot b shows residue b - 1, so slot 0 shows the gap symbol; slots with a zero count
            // were skipped above.
            sb.append(alphabet.getSymbol((byte) (b - 1)).getCharName());
            sb.append(" (");
            sb.append(matchResidueCounts[b]);
            sb.append(")");
        }
        texts[2] = sb.toString();
        // create conflict string
        return MessageFormat.format(messagePattern, (Object[]) texts);
    }

    /**
     * Tells whether any read covers an alignment position.
     * @param cluster the cluster
     * @param ga the global alignment
     * @param alignPos position in global alignment
     * @return true if a read covers this position
     */
    private static boolean hasCoverageAt(SequenceCluster cluster, GlobalAlignment ga, int alignPos) {
        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster, ga),
                alignPos, alignPos + 1);
        // Unaligned read ends do not count as coverage.
        return intersection.findChild(UnalignedEnds.EXCLUDE);
    }

    /**
     * Extracts a copy of the consensus sequence where consensus gaps without read coverage, and uncovered ends, are filled with the most
     * ambiguous symbol.
     * @param cluster the cluster
     * @param activity activity
     * @return the extracted sequence
     * @throws InterruptedException on interruption
     */
    public static Sequence extractConsensusWithNsForZeroCoverage(AssemblySequenceCluster cluster, Activity activity) throws InterruptedException {

        GlobalAlignment ga = cluster.getGlobalAlignment();
        SequenceClusterConsensus scc = cluster.getConsensus();
        LocalAlignment la = scc.getLocalAlignment();
        Sequence consensus = scc.getSequence();
        Alphabet alphabet = consensus.getAlphabet();

        int alignStart = BasicLocalAlignmentTools.getGlobalStartPosition(ga, la);

        // list of insertions needed
        List<DoubleInt> insertions = new ArrayList<DoubleInt>();

        int seqLength = consensus.getLength();
        int seqPos = 0;
        int alignPos = alignStart;
        // The iterator alternates residue runs (positive) and gap runs (negative). A gap run is
        // checked for coverage at its first column only. If it is uncovered, -length fill symbols
        // are recorded at the current sequence position; for example, a run of -3 at seqPos 40
        // records (40, 3).
        for (IntegerIterator it = la.getMatchAlternatingResidueGapCountIterator(); it.hasNext();) {
            int length = it.next();

            // negative lengths are gap runs
            if (length < 0) {
                // check coverage
                if (!hasCoverageAt(cluster, ga, alignPos)) {
                    // fill the gap run at this sequence position
                    insertions.add(new DoubleInt(seqPos, -length));
                }
                // skip the gap run
                alignPos -= length;
            } else {
                // residue run
                seqPos += length;
                alignPos += length;
            }

            activity.setProgress((double) seqPos / seqLength);
            activity.checkStop();

        }

        // create copy of the sequence
        Sequence result = (Sequence) consensus.createObject();
        // The copy starts without history.
        result.clearHistory();

        result.startNoUndoBlock();

        // One buffer of 100000 most-ambiguous symbols serves all fills; longer fills take several
        // chunks.
        byte[] fillBuffer = ArrayTools.createFilled(100000, alphabet.getMostAmbiguousSymbolIndex());
        // do last to first insertions
        for (int i = insertions.size() - 1; 0 <= i; i--) {
            // Insertions are applied last to first, so the positions recorded against the unfilled
            // sequence stay valid.
            DoubleInt insertion = insertions.get(i);
            fill(result, insertion.n1, insertion.n2, fillBuffer);
        }

        // anything needed in the end gaps?
        if (0 < alignStart) {
            // The leading fill comes after the inner fills, which were recorded without it. It
            // adds alignStart symbols when the column before the consensus has no read.
            if (!hasCoverageAt(cluster, ga, alignStart - 1)) {
                fill(result, 0, alignStart, fillBuffer);
            }
        }
        // get end?
        if (!hasCoverageAt(cluster, ga, ga.getLength(true) - 1)) {
            // The trailing fill appends as many symbols as there are main residues past the local
            // alignment's main end, when the last alignment column has no read.
            fill(result, result.getLength(), cluster.getMainSequenceLength() - la.getMainEndPosition(), fillBuffer);
        }
        result.endNoUndoBlock();

        return result;

    }

    /**
     * Helper method for {@link #extractConsensusWithNsForZeroCoverage(AssemblySequenceCluster, Activity)}. Inserts <b>count</b> symbols from
     * <b>buffer</b> at <b>pos</b>.
     */
    private static void fill(Sequence sequence, int pos, int count, byte[] buffer) {

        // fill while possible
        for (int done = 0; done < count; ) {
            // at most one buffer at a time
            int doHere = Math.min(buffer.length, count - done);

            // A full chunk uses the buffer as it is; a shorter one uses a copy of its first doHere
            // symbols. All chunks go to the same position, and every symbol is the same, so their
            // order does not matter.
            if (doHere == buffer.length) {
                sequence.insertSymbols(buffer, pos);
            } else {
                sequence.insertSymbols(ArrayTools.getSubArray(buffer, 0, doHere), pos);
            }

            done += doHere;
        }
    }


    /**
     * Creates default quality scores for a read: 30 for unambiguous symbols, 15 for ambiguous symbols and 0 for the most ambiguous symbol.
     * @param bs the read
     * @return the quality scores
     */
    public static byte[] getDefaultQualityForRead(BasicSequence bs) {
        byte[] qualities = new byte[bs.getLength()];
        Alphabet alphabet = bs.getAlphabet();

        for (int i = 0; i < qualities.length; i++) {
            byte index = bs.getSymbolIndexAt(i);
            // 0 is given only to a symbol that is an AmbiguousSymbol and also the most ambiguous
            // one. Any other ambiguous symbol gets 15, and every other symbol 30.
            qualities[i] = (byte) ((alphabet.getSymbol(index) instanceof AmbiguousSymbol) ? ((alphabet.getMostAmbiguousSymbolIndex() == index) ? 0 : 15) : 30);
        }

        return qualities;
    }
}
