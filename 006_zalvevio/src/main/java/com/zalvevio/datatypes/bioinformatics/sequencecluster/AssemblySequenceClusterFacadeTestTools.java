/*
 * Builds random reference-based and de novo assembly clusters and applies random undoable edits to
 * them, for stress-testing the assembly cluster facade. Each cluster is built from a random DNA
 * main sequence: random plain or paired-end matches are generated against it and added to a
 * builder, which produces the cluster. performRandomEdit then picks one of up to ten edits, checks
 * it with the matching facade can-method where one exists, and applies it through the shared
 * facade. The helpers draw every size from getGaussion, so each result depends only on the given
 * Random.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacadeFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NullModificationCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class AssemblySequenceClusterFacadeTestTools {
    /**
     * Sequence and cluster factories come from the FactoryManager singleton once, when the class
     * loads; all generated sequences, builders and alignments go through them.
     */
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceClusterFactory CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
    /**
     * One facade instance serves every edit, so the edits keep no state of their own between
     * calls.
     */
    private static final AssemblySequenceClusterFacade FACADE = AssemblySequenceClusterFacadeFactory.createFacade();

    /**
     * Only static helpers live here, so no instance is ever needed.
     */
    private AssemblySequenceClusterFacadeTestTools() {
    }

    /**
     * Same as the overload below, with isCircular false, so the main sequence is linear.
     */
    public static AssemblySequenceCluster createRandomClusterReference(final Random random, final int expectedReferenceLength, final int maxMatchesPerCluster, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb) throws Exception {
        return createRandomClusterReference(random, expectedReferenceLength, maxMatchesPerCluster, expectedMatchLengthFraction, insertionProb, deletionProb, false);
    }

    public static AssemblySequenceCluster createRandomClusterReference(final Random random, final int expectedReferenceLength, final int maxMatchesPerCluster, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb, final boolean isCircular) throws Exception {
        // The reference length is drawn around expectedReferenceLength with a spread of about a
        // tenth of it and floored at 1. For example, an expected length of 300 and a Gaussian draw
        // of 0.4 give 300 + 12 = 312.
        final Sequence mainSequence = AssemblySequenceClusterFacadeTestTools.createRandomSequence(random, (int)Math.max(1.0, AssemblySequenceClusterFacadeTestTools.getGaussion(random, expectedReferenceLength)), false);
        // Setting the topology inside a no-undo block keeps this setup step out of the undo
        // history that later edits build on.
        mainSequence.startNoUndoBlock();
        mainSequence.setLinear(!isCircular);
        mainSequence.endNoUndoBlock();
        final SequenceClusterBuilder builder = AssemblySequenceClusterFacadeTestTools.CLUSTER_FACTORY.createBuilder(mainSequence);
        final int mainSeqLength = mainSequence.getLength();
        // Gives between 1 and maxMatchesPerCluster matches; Random.nextInt throws if
        // maxMatchesPerCluster is not positive.
        final int matchCount = random.nextInt(maxMatchesPerCluster) + 1;
        for (int i = 0; i < matchCount; i++) {
            ScatteredLocalAlignment match;
            // A coin flip chooses a single-read match or a paired-end match, so clusters mix both
            // kinds.
            if (random.nextBoolean()) {
                match = AssemblySequenceClusterFacadeTestTools.createRandomMatch(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb, isCircular);
            } else {
                match = AssemblySequenceClusterFacadeTestTools.createRandomPairedEndMatch(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb, isCircular);
            }
            match = builder.addCloneOf(match, null);
        }
        // The cluster name carries a random int so repeated calls give different names.
        final AssemblySequenceCluster cluster = builder.createReferenceAssemblyResult("cluster" + random.nextInt(), ConflictResolutionMode.DEFAULT, true, new ProgressMeasurer());
        return cluster;
    }

    /**
     * Same as the overload below, with a linear main sequence.
     */
    public static AssemblySequenceCluster createRandomClusterDeNovo(final Random random, final int expectedReferenceLength, final int maxMatchesPerCluster, final double expectedMatchLengthFraction, final double deletionProb) throws Exception {
        return createRandomClusterDeNovo(random, expectedReferenceLength, maxMatchesPerCluster, expectedMatchLengthFraction, deletionProb, false);
    }

    public static AssemblySequenceCluster createRandomClusterDeNovo(final Random random, final int expectedReferenceLength, final int maxMatchesPerCluster, final double expectedMatchLengthFraction, final double deletionProb, final boolean isCircular) throws Exception {
        final Sequence mainSequence = AssemblySequenceClusterFacadeTestTools.createRandomSequence(random, (int)Math.max(1.0, AssemblySequenceClusterFacadeTestTools.getGaussion(random, expectedReferenceLength)), false);
        mainSequence.setLinear(!isCircular);
        final SequenceClusterBuilder builder = AssemblySequenceClusterFacadeTestTools.CLUSTER_FACTORY.createBuilder(mainSequence);
        final int mainSeqLength = mainSequence.getLength();
        final int matchCount = random.nextInt(maxMatchesPerCluster) + 1;
        for (int i = 0; i < matchCount; i++) {
            ScatteredLocalAlignment match;
            if (random.nextBoolean()) {
                // Insertion probability is forced to 0 here, so every generated alignment column
                // has a main residue and reads add no columns relative to the main sequence.
                match = AssemblySequenceClusterFacadeTestTools.createRandomMatch(random, mainSeqLength, expectedMatchLengthFraction, 0.0, deletionProb, isCircular);
            } else {
                match = AssemblySequenceClusterFacadeTestTools.createRandomPairedEndMatch(random, mainSeqLength, expectedMatchLengthFraction, 0.0, deletionProb, isCircular);
            }
            match = builder.addCloneOf(match, null);
        }
        final AssemblySequenceCluster cluster = builder.createDeNovoAssemblyResult("cluster" + random.nextInt(), ConflictResolutionMode.DEFAULT, true, new ProgressMeasurer());
        return cluster;
    }

    /**
     * Edits a cluster as one undo step, with fixed 5% insertion and deletion rates, consensus
     * edits disabled and printing on. It throws IllegalStateException on a cluster with no
     * matches.
     */
    public static void performRandomEdit(final Random random, final AssemblySequenceCluster cluster) {
        final int n = cluster.getMatchCount();
        if(n == 0) {
            throw new IllegalStateException("Cannot edit/render empty cluster");
        }
        final ScatteredLocalAlignment match = cluster.getMatch(n / 2);
        // The match length fraction is read from the middle match (index n / 2). For example, a
        // 50-residue match on a 200-residue main sequence gives 0.25, so new matches added by the
        // edit are sized like it.
        final double expectedMatchLengthFraction = (double) match.getBasicSequence().getLength() / cluster.getMainSequence().getLength();

        // Opening the undo block before the edit groups every facade change the edit makes into a
        // single undoable step.
        cluster.startUndoBlock("random edit");
        AssemblySequenceClusterFacadeTestTools.performRandomEdit(random, cluster, expectedMatchLengthFraction, 0.05, 0.05, false, true);
        cluster.endUndoBlock();
    }

    /**
     * Picks one edit at random and applies it only if the facade reports it possible. Edits that
     * find nothing to do, or are refused, leave the cluster unchanged. With print set, the cluster
     * is printed before and after the edit.
     */
    public static void performRandomEdit(final Random random, final AssemblySequenceCluster cluster, final double expectedMatchLengthFraction, double insertionProb, final double deletionProb, final boolean allowConsensusEdits, final boolean print) {

        // De novo results get no insertions, matching how createRandomClusterDeNovo generates
        // them.
        if (cluster.isDeNovoResult()) {
            insertionProb = 0;
        }
        // The consensus deletion, case 9, is only reachable when allowConsensusEdits is true;
        // otherwise edits 0 to 8 are drawn.
        final int edit = random.nextInt(allowConsensusEdits ? 10 : 9);
        if (print) {
            System.out.println("performing edit: " + edit + " on cluster:");
            AssemblySequenceClusterFacadeTestTools.printCluster(cluster);
        }
        switch (edit) {
            case 0:
                //align start edge
                {
                    final int matchCount = cluster.getMatchCount();
                    if (matchCount == 0) {
                        break;
                    }
                    final int matchIndex = random.nextInt(matchCount);
                    final ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
                    // A paired-end match has more than one child alignment, so the edit picks one
                    // child and addresses it as the part (matchIndex, childIndex).
                    final int childIndex = random.nextInt(match.getChildLocalAlignmentCount());
                    final SequencePart part = SequencePart.valueOf(matchIndex, childIndex);
                    final int oldAlignStart = cluster.getGlobalAlignment().getMatchStart(true, matchIndex, childIndex);
                    final int oldAlignEnd = cluster.getGlobalAlignment().getMatchEnd(false, matchIndex, childIndex);
                    // A span of one column leaves no position strictly inside it, so the start
                    // cannot move.
                    if (oldAlignEnd - oldAlignStart == 1) {
                        break;
                    }
                    // The new start lies strictly between the old ends, which always shortens the
                    // alignment from the left. For example, start 10 and end 15 give nextInt(4),
                    // so the new start is 11 to 14.
                    final int newAlignStart = oldAlignStart + 1 + random.nextInt(oldAlignEnd - oldAlignStart - 1);

                    final MultiIndexer indexer = new SequenceClusterIndexer(cluster, true);
                    // The move is made only after canMoveLocalAlignmentEnds approves it, so
                    // refused positions are skipped instead of raising errors.
                    if (AssemblySequenceClusterFacadeTestTools.FACADE.canMoveLocalAlignmentEnds(cluster, indexer, part.locator(), part.childIndex(), newAlignStart, oldAlignEnd)) {
                        if (print) {
                            System.out.println("Moving start local align end for matchIndex: '" + matchIndex + "', childIndex: '" + childIndex + "', newAlignStart: '" + newAlignStart + "', oldAlignEnd: '" + oldAlignEnd + "'");
                        }
                        AssemblySequenceClusterFacadeTestTools.FACADE.moveLocalAlignmentEndsUndoable(cluster, indexer, part.locator(), part.childIndex(), newAlignStart, oldAlignEnd);
                    }
                }
                break;
            case 1:
                //align end edge
                {
                    final int matchCount = cluster.getMatchCount();
                    if (matchCount == 0) {
                        break;
                    }
                    final int matchIndex = random.nextInt(matchCount);
                    final ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
                    final int childIndex = random.nextInt(match.getChildLocalAlignmentCount());
                    final SequencePart part = SequencePart.valueOf(matchIndex, childIndex);
                    final int oldAlignStart = cluster.getGlobalAlignment().getMatchStart(false, matchIndex, childIndex);
                    final int oldAlignEnd = cluster.getGlobalAlignment().getMatchEnd(true, matchIndex, childIndex);
                    // As in case 0, a one-column span cannot shrink.
                    if (oldAlignEnd - oldAlignStart == 1) {
                        break;
                    }
                    // The new end is also drawn strictly between the old ends, so the alignment
                    // shortens from the right. For example, start 10 and end 15 give a new end of
                    // 11 to 14 while the start stays 10.
                    final int newAlignEnd = oldAlignStart + 1 + random.nextInt(oldAlignEnd - oldAlignStart - 1);

                    final MultiIndexer indexer = new SequenceClusterIndexer(cluster, true);
                    if (AssemblySequenceClusterFacadeTestTools.FACADE.canMoveLocalAlignmentEnds(cluster, indexer, part.locator(), part.childIndex(), oldAlignStart, newAlignEnd)) {
                        if (print) {
                            System.out.println("Moving end local align end for matchIndex: '" + matchIndex + "', childIndex: '" + childIndex + "', oldAlignStart: '" + oldAlignStart + "', newAlignEnd: '" + newAlignEnd + "'");
                        }
                        AssemblySequenceClusterFacadeTestTools.FACADE.moveLocalAlignmentEndsUndoable(cluster, indexer, part.locator(), part.childIndex(), oldAlignStart, newAlignEnd);
                    }
                }
                break;
            case 2:
                //delete match
                {
                    // At least one match is always kept, so the cluster never becomes empty
                    // through this edit.
                    if (cluster.getMatchCount() <= 1) {
                        break;
                    }
                    final int matchIndex = random.nextInt(cluster.getMatchCount());
                    if (print) {
                        System.out.println("Deleting match index: '" + matchIndex + "'");
                    }
                    AssemblySequenceClusterFacadeTestTools.FACADE.removeMatchUndoable(cluster, IndexSequenceLocator.valueOf(matchIndex));
                }
                break;
            case 3:
                //Add matches
                {
                    final int sequenceMatchCount = cluster.getMatchCount();
                    // An empty main sequence gives no room for new matches. All matches are
                    // dropped, and a new main sequence of about 10 residues is installed, keeping
                    // the cluster circular if it was.
                    if (cluster.getMainSequence().getLength() == 0) {
                        // Removing from the highest index down keeps the lower indices still to be
                        // removed valid after each removal.
                        for (int i = sequenceMatchCount - 1; i >= 0; i--) {
                            AssemblySequenceClusterFacadeTestTools.FACADE.removeMatchUndoable(cluster, IndexSequenceLocator.valueOf(i));
                        }
                        final Sequence mainSequence = AssemblySequenceClusterFacadeTestTools.createRandomSequence(random, (int)Math.max(1.0, AssemblySequenceClusterFacadeTestTools.getGaussion(random, 10)), false);
                        if (cluster.isCircular()) {
                            mainSequence.startNoUndoBlock();
                            mainSequence.setLinear(false);
                            mainSequence.endNoUndoBlock();
                        }
                        cluster.setMainSequence(mainSequence);
                    }
                    // Adds 1 to 3 single-read matches, never paired-end ones, in one facade call.
                    final int matchCount = random.nextInt(3) + 1;
                    final List<ScatteredLocalAlignment> matches = new ArrayList<>(matchCount);
                    for (int i = 0; i < matchCount; i++) {
                        // The main length is read again inside the loop because the block above
                        // may have just replaced the main sequence.
                        final LocalAlignment randomMatch = AssemblySequenceClusterFacadeTestTools.createRandomMatch(random, cluster.getMainSequence().getLength(), expectedMatchLengthFraction, insertionProb, deletionProb, cluster.isCircular());
                        if (print) {
                            System.out.println("Adding random match: '" + randomMatch + "' for index: '" + (sequenceMatchCount + i) + "'");
                        }
                        matches.add(randomMatch);
                    }
                    AssemblySequenceClusterFacadeTestTools.FACADE.addMatchesUndoable(cluster, matches, false);
                }
                break;
            case 4:
                //Delete selection in match
                {
                    final int matchCount = cluster.getMatchCount();
                    if (matchCount == 0) {
                        break;
                    }
                    final int matchIndex = random.nextInt(matchCount);
                    final ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
                    final Sequence s = match.getSequence();
                    // The region holds 1 to 3 random intervals within the read's own sequence; the
                    // selection is set before canDeleteSelection is asked, since the check works
                    // on current selections.
                    final Region region = AssemblySequenceClusterFacadeTestTools.createRandomRegion(random, s.getLength());
                    s.getSelection().setRegion(region);
                    if (!AssemblySequenceClusterFacadeTestTools.FACADE.canDeleteSelection(cluster, null)) {
                        break;
                    }
                    if (print) {
                        System.out.println("Deleting match selection: '" + region + "' for match index: '" + matchIndex + "'");
                    }
                    AssemblySequenceClusterFacadeTestTools.FACADE.deleteSelectionUndoable(cluster, NullModificationCallback.INSTANCE);
                }
                break;
            case 5:
                //Replace symbols
                {
                    final int matchCount = cluster.getMatchCount();
                    if (matchCount == 0) {
                        break;
                    }
                    final int matchIndex = random.nextInt(matchCount);
                    final ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
                    // The indexer flag is drawn at random so replacements are tried under both
                    // indexer settings.
                    final MultiIndexer indexer = new SequenceClusterIndexer(cluster, random.nextBoolean());
                    final SequenceLocator locator = IndexSequenceLocator.valueOf(matchIndex);
                    final int childIndex = random.nextInt(match.getChildLocalAlignmentCount());
                    // Separators childIndex and childIndex + 1 bound the chosen child inside the
                    // read's sequence. The random interval is drawn over the child's length and
                    // then shifted by childStart, so it always lies within that child.
                    final int childStart = match.getChildLocalAlignmentSeparator(childIndex);
                    final int childEnd = match.getChildLocalAlignmentSeparator(childIndex + 1);
                    Interval interval = AssemblySequenceClusterFacadeTestTools.createRandomInterval(random, childEnd - childStart);
                    interval = new SimpleInterval(childStart + interval.getFirstPos().getMin(), childStart + interval.getLastPos().getMax());
                    // Replacement is addressed in alignment coordinates, so the read interval is
                    // mapped through an indexer scoped to this read and child.
                    final Interval alignmentInterval = RegionTools.convertToAlignmentCoordinates(interval, new DefaultBasicIndexer(indexer, locator, childIndex));

                    // Up to 9 symbols, possibly none, with values from -1 to 3. The replacement
                    // may be shorter, longer or empty compared with the replaced span.
                    final int symbolCount = random.nextInt(10);
                    final byte[] symbols = new byte[symbolCount];
                    for (int i = 0; i < symbols.length; i++) {
                        symbols[i] = (byte) (random.nextInt(5) - 1);
                    }
                    if (!AssemblySequenceClusterFacadeTestTools.FACADE.canReplaceSymbols(cluster, locator, alignmentInterval.getFirstPos().getMin(), alignmentInterval.getLastPos().getMax(), symbols, indexer, null)) {
                        break;
                    }
                    if (print) {
                        System.out.println("Replacing " + alignmentInterval + " on child " + childIndex + " of match " + matchIndex + " with " + Arrays.toString(symbols));
                    }
                    AssemblySequenceClusterFacadeTestTools.FACADE.replaceSymbolsUndoable(cluster, locator, alignmentInterval.getFirstPos().getMin(), alignmentInterval.getLastPos().getMax(), symbols, indexer, NullModificationCallback.INSTANCE);
                }
                break;
            case 6:
                //Transfer selection
                {
                    // When a consensus exists, a coin flip chooses whether the selection starts on
                    // the consensus or on the main sequence; without a consensus the main sequence
                    // is always used.
                    final Sequence s = cluster.getConsensus() != null && !random.nextBoolean() ? cluster.getConsensus().getSequence() : cluster.getMainSequence();
                    final Region r = new Region(AssemblySequenceClusterFacadeTestTools.createRandomInterval(random, s.getLength()));
                    s.getSelection().setRegion(r);
                    if (print) {
                        System.out.println("Transferring selection: " + r + " to all reads from " + (s == cluster.getMainSequence() ? "reference" : "consensus"));
                    }
                    // This edit runs with no prior check and copies the chosen selection onto
                    // every read.
                    AssemblySequenceClusterFacadeTestTools.FACADE.transferSelectionToAllReads(cluster, NullModificationCallback.INSTANCE);
                }
                break;
            case 7:
                if (print) { System.out.println("Undo"); }
                // The guards make undo and redo no-ops when the history has nothing to undo or
                // redo.
                if(cluster.getUndoManager().canUndo())
                    cluster.getUndoManager().undo();
                break;
            case 8:
                if (print) { System.out.println("Redo"); }
                if(cluster.getUndoManager().canRedo())
                    cluster.getUndoManager().redo();
                break;
            case 9:
                //delete selection (also on consensus)
                final Sequence s;
                // De novo results delete on the main sequence; reference results delete on the
                // consensus sequence.
                if(cluster.isDeNovoResult()) {
                    s = cluster.getMainSequence();
                } else {
                    s = cluster.getConsensus().getSequence();
                }
                final Region region = AssemblySequenceClusterFacadeTestTools.createRandomRegion(random, s.getLength());
                s.getSelection().setRegion(region);
                if (!AssemblySequenceClusterFacadeTestTools.FACADE.canDeleteSelection(cluster, null)) {
                    break;
                }
                if (print) {
                    System.out.println("Deleting " + region + " on " + s.getName());
                }
                AssemblySequenceClusterFacadeTestTools.FACADE.deleteSelectionUndoable(cluster, NullModificationCallback.INSTANCE);
                break;
            default:
        }
        if (print) {
            System.out.println("edit: " + edit + " on cluster resulted in:");
            AssemblySequenceClusterFacadeTestTools.printCluster(cluster);
        }
    }

    /**
     * Prints one line per creation string, consensus included, so a failing run can be reproduced
     * from the output.
     */
    private static void printCluster(final AssemblySequenceCluster cluster) {
        for (final String s : SequenceClusterConsensusTools.getCreationStringsWithConsensus(cluster)) {
            System.out.println(s);
        }
    }

    //Support for creating test sequences
    private static BasicLocalAlignment createRandomLocalAlignment(final Random random, final int mainSeqLength, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb, final boolean isCircular) {
        // Match length is drawn around mainSeqLength times the fraction and floored at 1. For
        // example, 200 * 0.25 = 50, so lengths near 45 to 55 are usual.
        final int matchLength = (int) Math.max(1, AssemblySequenceClusterFacadeTestTools.getGaussion(random, mainSeqLength * expectedMatchLengthFraction));
        // The leading unaligned part of the read doubles as matchStart, so the aligned region
        // starts that far into the read sequence.
        final int matchStart = AssemblySequenceClusterFacadeTestTools.getRandomUnalignedEndLength(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb);
        final int mainStart;
        if (isCircular) {
            // On a circular main sequence the start is drawn from 0 to mainSeqLength - 2 and
            // offset by matchStart, so the alignment may run past the origin.
            mainStart = random.nextInt(Math.max(1, mainSeqLength - 1)) + matchStart;
        } else {
            // On a linear main sequence the start is drawn below mainSeqLength - matchLength, so
            // an alignment without gaps ends inside the sequence. When the match is as long as the
            // main sequence or longer, the bound is 1 and the start is 0.
            mainStart = random.nextInt(Math.max(1, mainSeqLength - matchLength));
        }
        //Generate alignment
        final BooleanList mainRes = BooleanCollections.mutableListOf(true);
        final BooleanList matchRes = BooleanCollections.mutableListOf(true);
        if (1 < matchLength) {
            int mainPos = mainStart + 1;
            int matchPos = matchStart + 1;
            // The loop adds read residues until matchLength - 1 are used, leaving one for the
            // closing column. For example, matchLength 4 gives 1 + 2 + 1 = 4 read residues. It
            // also stops early once the main position reaches the last usable main residue.
            while (matchPos - matchStart < matchLength - 1 && mainPos < (isCircular ? mainSeqLength - 1 + mainStart : mainSeqLength - 1)) {
                // A main residue is missing with probability insertionProb, giving an insertion in
                // the read; a read residue is missing with probability deletionProb, giving a
                // deletion.
                final boolean mainResidue = insertionProb < random.nextDouble();
                final boolean matchResidue = deletionProb < random.nextDouble();
                // A column with neither residue is not a valid alignment column, so it is thrown
                // away and drawn again without moving either position.
                if (!mainResidue && !matchResidue) {
                    continue;
                }
                mainRes.add(mainResidue);
                matchRes.add(matchResidue);
                if (mainResidue) {
                    mainPos++;
                }
                if (matchResidue) {
                    matchPos++;
                }
            }
            mainRes.add(true);
            matchRes.add(true);
        }
        return AssemblySequenceClusterFacadeTestTools.CLUSTER_FACTORY.createBasicLocalAlignment(mainStart, mainRes.toArray(), matchStart, matchRes.toArray());
    }

    private static Pair<Sequence, BasicLocalAlignment> createRandomMatchPair(final Random random, final int mainSeqLength, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb, final boolean isCircular) {
        final BasicLocalAlignment bla = AssemblySequenceClusterFacadeTestTools.createRandomLocalAlignment(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb, isCircular);
        // The read sequence is the leading unaligned part (matchStart), plus the read residues
        // that are aligned (true entries), plus a new random trailing unaligned part. For example,
        // 10 + 48 + 7 gives a 65-residue read.
        final int seqLength = bla.getMatchStartPosition() + ArrayTools.countOccurrences(bla.getMatchResidues(0, bla.getMatchLength()), true) + AssemblySequenceClusterFacadeTestTools.getRandomUnalignedEndLength(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb);
        final Sequence matchSequence = AssemblySequenceClusterFacadeTestTools.createRandomSequence(random, seqLength, true);
        return Pair.of(matchSequence, bla);
    }

    private static int getRandomUnalignedEndLength(final Random random, final int mainSeqLength, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb) {
        // The unaligned end is drawn around twice the expected match length times the larger of
        // the two indel rates. For example, 200 * 0.25 * 2 * 0.05 = 5; with both rates at 0 the
        // mean, and so the result, is 0.
        return (int) AssemblySequenceClusterFacadeTestTools.getGaussion(random, mainSeqLength * expectedMatchLengthFraction * 2 * Math.max(insertionProb, deletionProb));
    }

    private static LocalAlignment createRandomMatch(final Random random, final int mainSeqLength, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb, final boolean isCircular) {
        LocalAlignment sla;
        DoubleInt mainRange;
        // Generation repeats until the read, counting its unaligned ends, covers no more of the
        // main sequence than its length, so a match never spans more than the whole reference.
        do {
            final Pair<Sequence, BasicLocalAlignment> pair = AssemblySequenceClusterFacadeTestTools.createRandomMatchPair(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb, isCircular);
            sla = AssemblySequenceClusterFacadeTestTools.CLUSTER_FACTORY.createLocalAlignment(pair.left(), pair.right());
            mainRange = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(sla);
        } while (mainRange.n2 - mainRange.n1 > mainSeqLength);
        return sla;
    }

    private static PairedEndLocalAlignment createRandomPairedEndMatch(final Random random, final int mainSeqLength, final double expectedMatchLengthFraction, final double insertionProb, final double deletionProb, final boolean isCircular) {
        PairedEndLocalAlignment pla;
        DoubleInt mainRange;
        do {
            // The two mates are generated independently and can land anywhere on the main
            // sequence, including overlapping each other.
            final Pair<Sequence, BasicLocalAlignment> m1 = AssemblySequenceClusterFacadeTestTools.createRandomMatchPair(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb, isCircular);
            final Pair<Sequence, BasicLocalAlignment> m2 = AssemblySequenceClusterFacadeTestTools.createRandomMatchPair(random, mainSeqLength, expectedMatchLengthFraction, insertionProb, deletionProb, isCircular);
            pla = AssemblySequenceClusterFacadeTestTools.CLUSTER_FACTORY.createPairedEndLocalAlignment(m1.left(), m1.right(), m2.left(), m2.right(), false);
            mainRange = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(pla);

        } while (mainRange.n2 - mainRange.n1 > mainSeqLength);
        return pla;
    }

    private static double getGaussion(final Random r, final double mean) {
        // The deviation is a tenth of a normal draw times the mean, cut to an int, so it rounds
        // toward zero. For example, mean 100 and draw 0.57 give 5.7, so 105.0; draws below about 1
        // / (0.1 * mean) in size add nothing.
        return mean + (int) (r.nextGaussian() / 10 * mean);
    }

    private static Sequence createRandomSequence(final Random random, final int length, final boolean includeQualitScores) {
        final byte[] symbols = new byte[length];
        for (int i = 0; i < symbols.length; i++) {
            // Symbols are drawn from 0 to 3, so only the four codes below 4 of the DNA alphabet
            // appear and no gaps are produced.
            symbols[i] = (byte) (random.nextInt(4));
        }
        final Sequence result = AssemblySequenceClusterFacadeTestTools.SEQUENCE_FACTORY.createSequence("test" + random.nextInt(), symbols, AlphabetTools.DNATYPE);
        if (includeQualitScores) {
            // Quality scores are attached inside a no-undo block, so creating a read leaves no
            // undo history, and the score array has the same length as the sequence.
            result.startNoUndoBlock();
            TraceDataTools.addQualityScores(result, new QualityScores(ArrayTools.createStepFilled(length, (byte) 0, (byte) 1)));
            result.endNoUndoBlock();
        }
        return result;
    }

    private static Region createRandomRegion(final Random random, final int sequenceLength) {
        // A region gets 1 to 3 independent intervals, which may overlap or repeat.
        final int intervalCount = random.nextInt(3) + 1;
        final List<Interval> intervals = new ArrayList<>();
        for (int i = 0; i < intervalCount; i++) {
            intervals.add(AssemblySequenceClusterFacadeTestTools.createRandomInterval(random, sequenceLength));
        }
        return new Region(intervals);
    }

    private static Interval createRandomInterval(final Random random, final int sequenceLength) {
        final int length;
        final int start;
        // An empty sequence gives an empty interval at 0, so selections on empty sequences still
        // have a valid position.
        if (sequenceLength == 0) {
            length = 0;
            start = 0;
        } else if (sequenceLength < 5) {
            length = random.nextInt(sequenceLength);
            start = random.nextInt(sequenceLength - length);
        } else {
            // Longer sequences keep intervals under half their length. For example, length 20
            // gives lengths 0 to 9 and a start chosen so that start + length stays at most 19.
            length = random.nextInt(sequenceLength / 2);
            start = random.nextInt(sequenceLength - length);
        }
        // A zero length becomes a BetweenInterval, a position between residues, instead of an
        // empty SimpleInterval.
        return length == 0 ? new BetweenInterval(start, start) : new SimpleInterval(start, start + length);
    }
}
