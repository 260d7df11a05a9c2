/*
 * Builds random DNA assembly clusters and changes them with random edits. randomReferenceCluster
 * and randomDeNovoCluster make a random main sequence, then add one to maxMatches reads. Each read
 * is single or paired-end with equal odds. Reads come from randomBoundedAlignment or
 * randomPairedEndAlignment, which call randomSequenceAndAlignment and randomLocalAlignment and
 * retry until the read's coverage fits the main length. applyRandomEdit draws one edit kind and
 * sends it through the shared static facade, usually after a can-check on the same arguments.
 * Every random choice comes from the caller's Random.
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

/*
 * Creates randomized sequence clusters and applies random edits to them.
 */
public final class RandomClusterTools
{
    /**
     * Shared by every method and obtained once from the FactoryManager singleton at class load, so
     * the session must be set up before this class is first used.
     */
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceClusterFactory sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
    /**
     * The one facade through which each cluster edit in applyRandomEdit is checked and performed.
     */
    private static final AssemblySequenceClusterFacade clusterFacade = AssemblySequenceClusterFacadeFactory.createFacade();

    /**
     * Private so the class is used only through its static methods.
     */
    private RandomClusterTools() {
    }
    
    /**
     * Creates a reference sequence cluster on a random main sequence 
     * of roughly length {@code len} with at most {@code maxMatches} matches.
     */
    public static AssemblySequenceCluster randomReferenceCluster(
            Random rand, 
            int len, 
            int maxMatches, 
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi)
                throws Exception {
        // Delegates with isCircular false, which gives a linear main sequence.
        return randomReferenceCluster(rand,len,maxMatches,pStandAloneRatio,pTrimFns,pTrimNi,false);
    }
    
    /**
     * Creates a reference sequence cluster on a random main sequence 
     * of roughly length {@code len} with at most {@code maxMatches} matches.
     */
    public static AssemblySequenceCluster randomReferenceCluster(
            Random rand, 
            int len, 
            int maxMatches, 
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi,
            boolean isCircular)
                throws Exception {
        // perturbLength adds Gaussian noise of about 10% of len, and Math.max keeps the length at
        // least 1, so len 0 still yields a one-residue sequence.
        final Sequence mainSeq = randomSequence(rand, (int) Math.max(1,perturbLength(rand,len)),false);
        // The topology change sits inside a no-undo block, so it is not recorded as an edit of the
        // new sequence.
        mainSeq.startNoUndoBlock();
        mainSeq.setLinear(!isCircular);
        mainSeq.endNoUndoBlock();
        
        final SequenceClusterBuilder builder = sequenceClusterFactory.createBuilder(mainSeq);
        final int mainLen = mainSeq.getLength();
        // rand.nextInt(maxMatches) + 1 gives a count from 1 to maxMatches, so maxMatches must be
        // at least 1 or nextInt throws IllegalArgumentException.
        for (int i = 0, count = rand.nextInt(maxMatches) + 1; i < count; ++i) {
            final ScatteredLocalAlignment alignment;
            if (rand.nextBoolean()) {
                alignment = randomBoundedAlignment(rand, mainLen, pStandAloneRatio,pTrimFns,pTrimNi,isCircular);
            } else {
                alignment = randomPairedEndAlignment(rand, mainLen, pStandAloneRatio,pTrimFns,pTrimNi,isCircular);
            }
            // mainLen bounds the reads, because both generators retry until the read's coverage
            // span is at most mainLen.
            builder.addCloneOf(alignment, null);
        }
        // The cluster name gets a random int suffix, so repeated calls produce distinct names.
        return builder.createReferenceAssemblyResult("cluster" + rand.nextInt(),ConflictResolutionMode.DEFAULT,true,new ProgressMeasurer());
        
    }

    /**
     * Creates a de novo sequence cluster where all matches are within the bounds of a random 
     * main sequence of roughly length {@code len} with at most {@code maxMatches} matches.
     */
    public static AssemblySequenceCluster randomDeNovoCluster(
            Random rand,
            int len, 
            int maxMatches, 
            double pStandAloneRatio,
            double pTrimNi)
                throws Exception {
        // Delegates with isCircular false; the de novo variant takes no pTrimFns, because it is
        // fixed at 0 below.
        return randomDeNovoCluster(rand,len,maxMatches,pStandAloneRatio,pTrimNi,false);
    }

    /**
     * Creates a de novo sequence cluster where all matches are within the bounds of a random 
     * main sequence of roughly length {@code len} with at most {@code maxMatches} matches.
     */
    public static AssemblySequenceCluster randomDeNovoCluster(
            Random rand,
            int len, 
            int maxMatches, 
            double pStandAloneRatio,
            double pTrimNi,
            boolean isCircular)
                throws Exception {
        final Sequence mainSeq = randomSequence(rand, (int) Math.max(1,perturbLength(rand,len)),false);
        // Unlike the reference variant, setLinear is called here without a no-undo block.
        mainSeq.setLinear(!isCircular);
        
        final SequenceClusterBuilder builder = sequenceClusterFactory.createBuilder(mainSeq);
        final int mainLen = mainSeq.getLength();
        for (int i = 0, count = rand.nextInt(maxMatches) + 1; i < count; ++i) {
            final ScatteredLocalAlignment alignment;
            if (rand.nextBoolean()) {
                // pTrimFns is passed as 0, so only pTrimNi drops flags from the alignment's second
                // list.
                alignment = randomBoundedAlignment(rand,mainLen,pStandAloneRatio,0,pTrimNi,isCircular);
            } else {
                alignment = randomPairedEndAlignment(rand,mainLen,pStandAloneRatio,0,pTrimNi,isCircular);
            }
            builder.addCloneOf(alignment,null);
        }
        return builder.createDeNovoAssemblyResult("cluster"+rand.nextInt(),ConflictResolutionMode.DEFAULT,true,new ProgressMeasurer());
        
    }

    /**
     * Edits a cluster that has at least one match with fixed settings and verbose output, and
     * groups all changes of the edit into one undo block.
     */
    public static void applyRandomEdit(final Random rand, AssemblySequenceCluster cluster) {
        if (cluster.getMatchCount() == 0) {
            throw new IllegalStateException("Cannot edit/render empty cluster");
        }
        // The middle match, at index count/2, serves as a length sample: with 3 matches it is
        // index 1.
        final ScatteredLocalAlignment aligned = cluster.getMatch(cluster.getMatchCount()/2);
        // Read length over main length, used as the length ratio for any reads added by edit 3;
        // for example, 50/500 gives 0.1.
        final double pStandAloneRatio = (double)aligned.getBasicSequence().getLength()/cluster.getMainSequence().getLength();
        final double pTrimFns = 0.05;
        final double pTrimNi = 0.05;
        final boolean includeConsensusEdit = false;
        final boolean verbose = true;
        // startUndoBlock and endUndoBlock bracket the call, so all changes of one random edit form
        // one undo unit.
        cluster.startUndoBlock("random edit");
        applyRandomEdit(
                rand,
                cluster,
                pStandAloneRatio,
                pTrimFns,
                pTrimNi,
                includeConsensusEdit,
                verbose);
        cluster.endUndoBlock();
    }

    /**
     * Draws an edit kind, performs it only if the cluster allows it, and with verbose prints the
     * cluster before and after.
     */
    public static void applyRandomEdit(
            final Random rand, 
            AssemblySequenceCluster cluster,
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi,
            boolean includeConsensusEdit,
            boolean verbose) {
        // De novo clusters never trim the first list, which matches how randomDeNovoCluster builds
        // its reads.
        if (cluster.isDeNovoResult()) {
            pTrimFns = 0;
        }
        // edit 9 (deleting on the reference/consensus) is only drawn when includeConsensusEdit is set
        final int edit = rand.nextInt(includeConsensusEdit ? 10 : 9);
        // printCluster shows the state before the edit, so a failing edit can be traced from the
        // log.
        if (verbose) {
            System.out.println("performing edit: " + edit + " on cluster:");
            printCluster(cluster);
        }
        switch (edit) {
            
            case 0: {
                if (cluster.getMatchCount() == 0) {
                    break;
                }
                // A random match and one of its child alignments are picked, since paired-end
                // matches have more than one child.
                final int matchIndex = rand.nextInt(cluster.getMatchCount());
                final int childIndex = rand.nextInt(cluster.getMatch(matchIndex).getChildLocalAlignmentCount());
                final SequencePart part = SequencePart.valueOf(matchIndex, childIndex);
                // The true/false flags passed to getMatchStart and getMatchEnd differ between edit
                // 0 and edit 1, and each edit keeps the bound it does not move.
                final int oldStart = cluster.getGlobalAlignment().getMatchStart(true, matchIndex, childIndex);
                final int oldEnd = cluster.getGlobalAlignment().getMatchEnd(false, matchIndex, childIndex);
                // A span of 1 leaves no inner position to move to, and nextInt(0) would throw.
                if (oldEnd - oldStart == 1) {
                    break;
                }
                // newStart lies strictly inside the old span: with oldStart 10 and oldEnd 15,
                // nextInt(4) gives 0 to 3, so newStart is 11 to 14.
                final int newStart = oldStart + 1 + rand.nextInt(oldEnd - oldStart - 1);
                final SequenceClusterIndexer indexer = new SequenceClusterIndexer(cluster, true);
                // The move is skipped when the facade rejects it, so the edit can do nothing.
                if (clusterFacade.canMoveLocalAlignmentEnds(cluster, indexer, part.locator(), part.childIndex(), newStart, oldEnd)) {
                    if (verbose) {
                        System.out.println("Moving start local align end for matchIndex: '" + matchIndex + "', childIndex: '" + childIndex + "', newAlignStart: '" + newStart + "', oldAlignEnd: '" + oldEnd + "'");
                    }
                    clusterFacade.moveLocalAlignmentEndsUndoable(cluster, indexer, part.locator(), part.childIndex(), newStart, oldEnd);
                }
                break;
            }
        
            case 1: {
                if (cluster.getMatchCount() == 0) {
                    break;
                }
                final int matchIndex = rand.nextInt(cluster.getMatchCount());
                final int childIndex = rand.nextInt(cluster.getMatch(matchIndex).getChildLocalAlignmentCount());
                final SequencePart part = SequencePart.valueOf(matchIndex, childIndex);
                final int oldStart = cluster.getGlobalAlignment().getMatchStart(false, matchIndex, childIndex);
                final int oldEnd = cluster.getGlobalAlignment().getMatchEnd(true, matchIndex, childIndex);
                if (oldEnd - oldStart == 1) {
                    break;
                }
                // Mirrors edit 0 for the end: with oldStart 10 and oldEnd 15, newEnd is 11 to 14
                // and the start stays fixed.
                final int newEnd = oldStart + 1 + rand.nextInt(oldEnd - oldStart - 1);
                final SequenceClusterIndexer indexer = new SequenceClusterIndexer(cluster, true);
                if (clusterFacade.canMoveLocalAlignmentEnds(cluster, indexer, part.locator(), part.childIndex(), oldStart, newEnd)) {
                    if (verbose) {
                        System.out.println("Moving end local align end for matchIndex: '" + matchIndex + "', childIndex: '" + childIndex + "', oldAlignStart: '" + oldStart + "', newAlignEnd: '" + newEnd + "'");
                    }
                    clusterFacade.moveLocalAlignmentEndsUndoable(cluster, indexer, part.locator(), part.childIndex(), oldStart, newEnd);
                }
                break;
            }
        
            case 2: {
                // Deletion needs at least two matches, so this edit never empties the cluster.
                if (cluster.getMatchCount() <= 1) {
                    break;
                }
                final int matchIndex = rand.nextInt(cluster.getMatchCount());
                if (verbose) {
                    System.out.println("Deleting match index: '" + matchIndex + "'");
                }
                clusterFacade.removeMatchUndoable(cluster, IndexSequenceLocator.valueOf(matchIndex));
                break;
            }
        
            case 3: {
                final int matchCount = cluster.getMatchCount();
                // An empty main sequence cannot place new reads, so all matches are cleared and a
                // new main sequence of about 10 residues takes its place.
                if (cluster.getMainSequence().getLength() == 0) {
                    // Removal runs from the highest index down, so each index still refers to the
                    // same match when it is removed.
                    for (int i = matchCount - 1; 0 <= i; --i) {
                        clusterFacade.removeMatchUndoable(cluster,IndexSequenceLocator.valueOf(i));
                    }
                    final Sequence seq = randomSequence(rand, (int) Math.max(1,perturbLength(rand,10)),false);
                    // The new main sequence copies the cluster's circular topology.
                    if (cluster.isCircular()) {
                        seq.startNoUndoBlock();
                        seq.setLinear(false);
                        seq.endNoUndoBlock();
                    }
                    cluster.setMainSequence(seq);
                }
            
                // From one to three bounded reads are added in a single undoable call.
                final int num = rand.nextInt(3)+1;
                final List<ScatteredLocalAlignment> newMatches = new ArrayList<ScatteredLocalAlignment>(num);
                for (int i = 0, n = num; i < n; ++i) {
                    final ScatteredLocalAlignment m = randomBoundedAlignment(rand,cluster.getMainSequence().getLength(),pStandAloneRatio,pTrimFns,pTrimNi,cluster.isCircular());
                    if (verbose) {
                        // The printed index is matchCount + i, which assumes the new matches are
                        // appended after the existing ones.
                        System.out.println("Adding random match: '"+m+"' for index: '"+(matchCount+i)+"'");
                    }
                    newMatches.add(m);
                }
                clusterFacade.addMatchesUndoable(cluster, newMatches, false);
                break;
            }
        
            case 4: {
                if (cluster.getMatchCount() == 0) {
                    break;
                }
                final int matchIndex = rand.nextInt(cluster.getMatchCount());
                final Sequence seq = cluster.getMatch(matchIndex).getSequence();
                // The region holds one to three random intervals within the read, set as the
                // read's selection, and the facade then deletes the current selection.
                final Region region = randomRegion(rand, seq.getLength());
                seq.getSelection().setRegion(region);
                if (clusterFacade.canDeleteSelection(cluster,null)) {
                    if (verbose) {
                        System.out.println("Deleting match selection: '"+region+"' for match index: '"+matchIndex+"'");
                    }
                    clusterFacade.deleteSelectionUndoable(cluster, NullModificationCallback.INSTANCE);
                }
                break;
            }

            case 5: {
                if (cluster.getMatchCount() == 0) {
                    break;
                }
                final int matchIndex = rand.nextInt(cluster.getMatchCount());
                final ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
                // The indexer's second argument is random, so both of its modes are exercised.
                final SequenceClusterIndexer indexer = new SequenceClusterIndexer(cluster,rand.nextBoolean());
                final IndexSequenceLocator locator = IndexSequenceLocator.valueOf(matchIndex);
                final int childIndex = rand.nextInt(match.getChildLocalAlignmentCount());
                // Separators mark where each child starts, so the difference between consecutive
                // separators is the child's length.
                final int start = match.getChildLocalAlignmentSeparator(childIndex);
                final int childLen = 
                        match.getChildLocalAlignmentSeparator(childIndex + 1) - start;
                final Interval interval = randomInterval(rand,childLen);
                // The random interval is offset by the child's start, then mapped through the
                // indexer into alignment coordinates, which are what canReplaceSymbols and
                // replaceSymbolsUndoable take.
                final Interval replaced = RegionTools.convertToAlignmentCoordinates(
                            new SimpleInterval(start+interval.getFirstPos().getMin(), start+interval.getLastPos().getMax()), 
                            new DefaultBasicIndexer(indexer, locator, childIndex));
                // The replacement holds 0 to 9 codes, each from -1 to 3; an empty array makes the
                // replacement a pure deletion of the interval.
                final byte[] seq = new byte[rand.nextInt(10)];
                for (int i = 0; i < seq.length; ++i) {
                    seq[i] = (byte)(rand.nextInt(5) - 1);
                }
                if (clusterFacade.canReplaceSymbols(
                        cluster, 
                        locator, 
                        replaced.getFirstPos().getMin(),
                        replaced.getLastPos().getMax(),
                        seq,indexer,null)) {
                    if (verbose) {
                        System.out.println("Replacing "+replaced+" on child "+childIndex+" of match "+matchIndex+" with "+Arrays.toString(seq)); 
                    }
                    clusterFacade.replaceSymbolsUndoable(
                            cluster, 
                            locator, 
                            replaced.getFirstPos().getMin(),
                            replaced.getLastPos().getMax(),
                            seq,indexer, NullModificationCallback.INSTANCE);
                }
                break;
            }            

            case 6: {
                final Sequence seq;
                // The consensus is used only when it exists and the coin flip is false; otherwise
                // the main sequence is used.
                if (cluster.getConsensus() == null || rand.nextBoolean()) {
                    seq = cluster.getMainSequence();
                } else {
                    seq = cluster.getConsensus().getSequence();
                }
                final Region region = new Region(randomInterval(rand,seq.getLength()));
                seq.getSelection().setRegion(region);
                if (verbose) {
                    System.out.println("Transferring selection: "+region+" to all reads from "+(seq==cluster.getMainSequence()?"reference":"consensus"));
                }
                // Unlike the other edits, this runs without a can-check, and its result does not
                // depend on the drawn kind of sequence beyond the selection set above.
                clusterFacade.transferSelectionToAllReads(cluster, NullModificationCallback.INSTANCE);
                break;
            }
        
            case 7: {
                if (verbose) {
                    System.out.println("Undo");
                }
                // The canUndo and canRedo checks turn these draws into no-ops when the history has
                // nothing to undo or redo.
                if (cluster.getUndoManager().canUndo()) {
                    cluster.getUndoManager().undo();
                }
                break;
            }
        
            case 8: {
                if (verbose) {
                    System.out.println("Redo");
                }
                if (cluster.getUndoManager().canRedo()) {
                    cluster.getUndoManager().redo();
                }
                break;
            }
            
            case 9: {
                final Sequence seq;
                // Reference results delete on the consensus, which cluster.getConsensus() must
                // then supply, while de novo results delete on the main sequence.
                if (cluster.isDeNovoResult()) {
                    seq = cluster.getMainSequence();
                } else {
                    seq = cluster.getConsensus().getSequence();
                }
                final Region region = randomRegion(rand,seq.getLength());
                seq.getSelection().setRegion(region);
                if (clusterFacade.canDeleteSelection(cluster,null)) {
                    if (verbose) {
                        System.out.println("Deleting "+region+" on "+seq.getName());
                    }
                    clusterFacade.deleteSelectionUndoable(cluster, NullModificationCallback.INSTANCE);
                }
                break;
            }

            default:
                break;
        }
        
        // The second printCluster shows the result, even when the edit changed nothing.
        if (verbose) {
            System.out.println("edit: " + edit + " on cluster resulted in:");
            printCluster(cluster);
        }
    }

    /**
     * Prints each creation string, with the consensus, on its own line.
     */
    private static void printCluster(AssemblySequenceCluster cluster) {
        final String[] strs = SequenceClusterConsensusTools.getCreationStringsWithConsensus(cluster);
        for (String str : strs) {
            System.out.println(str);
        }
    }

    /**
     * Builds one gapped alignment as two parallel keep-flag lists, starting at matchBegin and at
     * maxTrim, with the first and last flags of each list always true.
     */
    private static BasicLocalAlignment randomLocalAlignment(
            Random rand, 
            int len,
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi,
            boolean isCircular) {
        // Target read length is the ratio times the main length, perturbed and at least 1: ratio
        // 0.1 and len 500 give about 50.
        final int matchLen = (int) Math.max(1,perturbLength(rand,pStandAloneRatio*len));
        // maxTrim is the start offset of the second list and also lengthens circular starts.
        final int maxTrim = randomSpan(rand, len, pStandAloneRatio, pTrimFns, pTrimNi);
        final int matchBegin;
        if (isCircular) {
            // In the circular case the start can run past the main sequence's end by up to
            // maxTrim, which wraps around.
            matchBegin = rand.nextInt(Math.max(1,len-1))+maxTrim;
        } else {
            // In the linear case the start is below len - matchLen, so a read with few dropped
            // flags fits before the end; Math.max guards against a nonpositive bound.
            matchBegin = rand.nextInt(Math.max(1,len-matchLen));
        }
        // Both lists open with a kept flag, so the alignment begins on a column that both sides
        // keep.
        final BooleanList keepBegin = BooleanCollections.mutableListOf(true);
        final BooleanList keepEnd = BooleanCollections.mutableListOf(true);
        // The loop stops when j - maxTrim reaches matchLen - 1 or i reaches its limit. Each step
        // keeps the first flag with probability 1 - pTrimFns and the second with 1 - pTrimNi. A
        // draw where both flags are false is discarded, so each column keeps at least one side.
        if (1 < matchLen) {
            // i and j only advance when the corresponding residue is kept
            for (int i = matchBegin+1, j = maxTrim+1; j-maxTrim < matchLen - 1 && i < (isCircular ? len-1+matchBegin : len - 1); ) {
                final boolean b = pTrimFns < rand.nextDouble();
                final boolean e = pTrimNi < rand.nextDouble();
                if (! (b || e)) {
                    continue;
                }
                keepBegin.add(b);
                keepEnd.add(e);
                if (b) ++i;
                if (e) ++j;
            }
            // The closing kept flags end each list on a column both sides keep.
            keepBegin.add(true);
            keepEnd.add(true);
        }
        return sequenceClusterFactory.createBasicLocalAlignment(
                matchBegin, 
                (boolean[])keepBegin.toArray(), 
                maxTrim, 
                (boolean[])keepEnd.toArray());
    }

    private static Pair<Sequence,BasicLocalAlignment> randomSequenceAndAlignment(
            Random rand, 
            int len,
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi,
            boolean isCircular) {
        final BasicLocalAlignment basicMatch = randomLocalAlignment(rand,len,pStandAloneRatio,pTrimFns,pTrimNi,isCircular);
        // The read is just long enough for the alignment's start offset plus every kept residue,
        // with a random unaligned tail from randomSpan on top.
        final int genomeLength = 
                basicMatch.getMatchStartPosition()
                + ArrayTools.countOccurrences(basicMatch.getMatchResidues(0,basicMatch.getMatchLength()), true)
                + randomSpan(rand,len,pStandAloneRatio,pTrimFns,pTrimNi);
        return Pair.of(randomSequence(rand,genomeLength,true), basicMatch);
    }
    
    private static int randomSpan(Random rand, int len, double pStandAloneRatio,
            double pTrimFns, double pTrimNi) {
        // Extra length grows with the larger trim rate: len 1000, ratio 0.1 and rate 0.05 give
        // 1000 × 0.1 × 2 × 0.05 = 10, before noise.
        return (int)perturbLength(rand,len * pStandAloneRatio * 2 * Math.max(pTrimFns,pTrimNi));
    }
    
    private static ScatteredLocalAlignment randomBoundedAlignment(
            Random rand, 
            int len,
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi,
            boolean isCircular) {
        // Candidates are rejected and redrawn until the main coverage, with unaligned ends
        // included, spans at most len.
        while (true) {
            final Pair<Sequence,BasicLocalAlignment> p = 
                    randomSequenceAndAlignment(rand,len,pStandAloneRatio,pTrimFns,pTrimNi,isCircular);
            final ScatteredLocalAlignment res = sequenceClusterFactory.createLocalAlignment(
                    p.left(), 
                    p.right());
            final DoubleInt coverage = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(res);
            if (coverage.n2 - coverage.n1 <= len) {
                return res;
            }
        }
    }
    
    private static PairedEndLocalAlignment randomPairedEndAlignment(
            Random rand,
            int len,
            double pStandAloneRatio,
            double pTrimFns,
            double pTrimNi,
            boolean isCircular) {
        while (true) {
            final Pair<Sequence,BasicLocalAlignment> p1 = 
                    randomSequenceAndAlignment(rand,len,pStandAloneRatio,pTrimFns,pTrimNi,isCircular);
            final Pair<Sequence,BasicLocalAlignment> p2 = 
                    randomSequenceAndAlignment(rand,len,pStandAloneRatio,pTrimFns,pTrimNi,isCircular);
            // Each mate comes from its own random read and alignment, and the pair is accepted
            // only if the combined coverage fits within len.
            final PairedEndLocalAlignment res = sequenceClusterFactory.createPairedEndLocalAlignment(
                    p1.left(), 
                    p1.right(), 
                    p2.left(),
                    p2.right(),false);
            final DoubleInt coverage = BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(res);
            if (coverage.n2 - coverage.n1 <= len) {
                return res;
            }
        }
    }

    private static double perturbLength(Random rand, double d) {
        // The noise is truncated to an int, so d keeps its fraction: d 100 with Gaussian 0.57
        // gives 100 + (int)5.7 = 105.
        return d + (int)(rand.nextGaussian()/10*d);
    }
    
    private static Sequence randomSequence(Random rand, int len, boolean quality) {
        final byte[] seq = new byte[len];
        for (int i = 0; i < seq.length; ++i) {
            // Each residue is a random code from 0 to 3 in the DNA alphabet.
            seq[i] = (byte)rand.nextInt(4);
        }
        final Sequence res = sequenceFactory.createSequence("test" + rand.nextInt(),seq,AlphabetTools.DNATYPE);
        // Quality scores are attached inside a no-undo block, so the new sequence starts with no
        // recorded edits.
        res.startNoUndoBlock();
        TraceDataTools.addQualityScores(res,
                new QualityScores(ArrayTools.createStepFilled(seq.length, (byte)0,(byte)1)));
        res.endNoUndoBlock();
        return res;
    }
    
    private static Region randomRegion(Random rand, int length) {
        // The region has 1 to 3 intervals, drawn independently, so they may overlap.
        final int n = rand.nextInt(3)+1;
        final List<Interval> intervals = new ArrayList<Interval>();
        for (int i = 0; i < n; ++i) {
            intervals.add(randomInterval(rand,length));
        }
        return new Region(intervals);
    }

    private static Interval randomInterval(Random rand, final int length) {
        final int sz;
        final int begin;
        // A zero length gives an empty BetweenInterval at 0, since nextInt(0) would throw.
        if (length == 0) {
            sz = 0;
            begin = 0;
        } else if (length < 5) {
            // For short lengths sz is below length and begin is below length - sz, so begin + sz
            // is at most length - 1; length 1 always gives sz 0.
            sz = rand.nextInt(length);
            begin = rand.nextInt(length - sz);
        } else {
            // Longer lengths cap sz below length/2: length 10 gives sz 0 to 4, and with sz 3 begin
            // is 0 to 6.
            sz = rand.nextInt(length / 2);
            begin = rand.nextInt(length - sz);
        }
        // A zero size becomes an empty BetweenInterval at begin rather than a one-position
        // SimpleInterval.
        return sz == 0 ? new BetweenInterval(begin, begin) : new SimpleInterval(begin, begin+sz);
    }
}
