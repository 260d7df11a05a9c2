/*
 * Maps each read onto whichever of one or more reference sequences gives it the highest local
 * alignment score, and collects the mapped reads into one assembly cluster per reference. The
 * public assemble methods drive the loop. alignSequences picks the read's strand by counting
 * word-match fix points, aligns it with a fix-point-guided affine gap aligner and turns the result
 * into a per-read-position index table. getReverseComplement flips a read and toggles its
 * orientation annotation. Circular references are aligned against a doubled copy, and positions
 * are brought back into the original length. The TemporaryObjectManager tracks reads, builders and
 * clusters so they are cleaned up if the run ends early, and each object is released from it once
 * it is handed on.
 */
package com.zalvevio.base.algo.assemblesequences.tools;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.alignment.pairwise.Aligner;
import com.zalvevio.base.algo.alignment.pairwise.LocalAligner;
import com.zalvevio.base.algo.alignment.pairwise.local.FastFixPointLocalAffineGapAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.SequenceMatcher;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ReferenceAssembler extends AbstractProgressMeasurable {

    /**
     * Shared factory for the build manager, alignments and moved alignments; it is fetched once,
     * when the class loads.
     */
    private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();

    /**
     * Supplies the fix points, the word hits between reference and read, that steer the aligner;
     * it is used on both strands of every read.
     */
    private WordMatcher wordMatcher;
    public static final String SCORE_KEY = "LOCAL_ALIGNMENT_SCORE";

    public ReferenceAssembler(WordMatcher wordMatcher) {
        this.wordMatcher = wordMatcher;
    }

    /**
     * Single-reference form: wraps the reference in a list, runs the multi-reference assembly and
     * returns its first cluster, or null when that run was stopped or mapped no read.
     */
    public AssemblySequenceCluster assemble(
            Sequence reference,
            List<Sequence> sequenceList,
            int stringency,
            int minimumLength,
            boolean useTrim,
            ApplicationContext context,
            TemporaryObjectManager tom)
            throws InterruptedException {
        List<Sequence> seqList = new ArrayList<Sequence>();
        seqList.add(reference);
        List<AssemblySequenceCluster> result =  assemble(seqList, sequenceList,
                stringency, minimumLength, useTrim, context, tom);
        if(result == null || result.size() == 0) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Returns one cluster per reference, in reference order, or null when stopped or when no read
     * mapped anywhere. Reads that map end up in the returned clusters; reads that map nowhere are
     * disposed through tom.
     */
    public List<AssemblySequenceCluster> assemble(
            List<Sequence> references,
            List<Sequence> sequenceList,
            int stringency,
            int minimumLength,
            boolean useTrim,
            ApplicationContext context,
            TemporaryObjectManager tom)
            throws InterruptedException {
        // Reads are registered first so that any read still held by tom is cleaned up if the
        // method leaves early; each read is later deregistered or disposed as it is placed.
        tom.registerClcObjects(sequenceList);
        setCurrentActivity("Mapping reads");
        int scores[][] = AssemblyTools.getScoreMatrix(stringency);
        Matcher matcher = new SequenceMatcher(scores);
        int cost = AssemblyTools.getGapCost(stringency);
        // Both gap penalties come from the same stringency as -cost and -cost+1, so a cost of 3
        // gives -3 and -2.
        FastFixPointLocalAffineGapAligner lowLevelAligner = new FastFixPointLocalAffineGapAligner(matcher, -cost, -cost + 1);
        Aligner aligner = new LocalAligner(lowLevelAligner);

        SequenceClusterBuildManager manager = SEQ_CLUSTER_FACTORY.createBuildManager();
        // One match consumer per reference, added in the order of references, so a consumer index
        // equals a reference index; the flag marks circular references.
        for(Sequence ref : references) {
            manager.addMatchConsumer(ref.getLength(), !ref.isLinear());
        }
        manager.startConsuming();
        tom.registerCleanupable(manager);
        List<Sequence> newReferences = new ArrayList<Sequence>();
        // Each circular reference is replaced by a copy with doubled symbols, so a read spanning
        // the origin finds one contiguous stretch to align to; newReferences keeps the order of
        // references.
        for (Sequence reference : references) {
            if(reference.isLinear()) {
                newReferences.add(reference);
            } else {
                Sequence newReference = (Sequence) reference.createObject();
                SequenceTools.doubleSymbols(newReference);
                newReferences.add(newReference);
            }
        }
        int processedCount = 0;
        int sequenceCount = sequenceList.size();
        for (Iterator<Sequence> sequenceIterator = sequenceList.iterator();sequenceIterator.hasNext(); ){
            setProgress(processedCount / (double) sequenceCount);
            if (shouldStop()) {
                return null;
            }
            Sequence original = sequenceIterator.next();
            // maxScore starts at 0, so only a strictly positive score counts, and on equal scores
            // the earlier reference wins.
            int maxScore = 0;
            Pair<Sequence, LocalAlignment> bestAlignment = null;
            int bestReferenceIdx = -1;
            int referenceIdx = 0;
            for (Sequence ref : newReferences) {
                aligner.setSequenceOne(ref);
                // The undoubled length is passed so that fix points found only in the second half
                // of a doubled copy can be shifted back.
                int originalReferenceLength = references.get(referenceIdx).getLength();
                Pair<Sequence, LocalAlignment> pair = alignSequences(aligner, ref, original, useTrim, context, lowLevelAligner, minimumLength, originalReferenceLength);
                // The score is read after alignSequences, which has just run the alignment against
                // this reference.
                int score = aligner.getScore();
                if (score > maxScore) {
                    maxScore = score;
                    bestAlignment = pair;
                    bestReferenceIdx = referenceIdx;
                }
                ++referenceIdx;
            }
            if (bestAlignment != null) {
                BasicLocalAlignment alignment = (BasicLocalAlignment) bestAlignment.right();
                Sequence bestReference = references.get(bestReferenceIdx);
                // On a circular reference a negative difference between main start and match start
                // means the read overhangs the origin: main start 2 and match start 6 on a
                // 1000-long reference give -4, so main start is moved to 1002.
                if (!bestReference.isLinear() && (alignment.getMainStartPosition() - alignment.getMatchStartPosition() < 0 )){
                    alignment = SEQ_CLUSTER_FACTORY.createMovedBasicLocalAlignment(alignment, alignment.getMainStartPosition() + bestReference.getLength(), alignment.getMatchStartPosition());
                }
                // The read, possibly reverse-complemented, goes to the consumer of its best
                // reference; from then on the cluster build holds it, so tom lets go of the
                // original.
                manager.getMatchConsumer(bestReferenceIdx).addMatch((BasicSequence) bestAlignment.left(), 1, alignment);
                tom.deregisterClcObject(original);
            } else {
                // Reads that map to no reference are disposed right away.
                tom.disposeClcObject(original);
            }
            processedCount++;
        }
        // finishConsuming returns one builder per consumer in the order they were added; each is
        // registered so tom can clean it up until it has produced its cluster.
        List<SequenceClusterBuilder> builders = manager.finishConsuming();
        tom.deregisterCleanupable(manager);
        long totalMatchCount = 0;
        for (SequenceClusterBuilder builder : builders) {
            totalMatchCount += builder.getMatchCount();
            tom.registerCleanupable(builder);
        }
        // If not a single read mapped, every builder is disposed and the run yields null rather
        // than empty clusters.
        if (totalMatchCount == 0) {
            tom.disposeCleanupables(builders);
            return null;
        }
        ArrayList<AssemblySequenceCluster> resultList = new ArrayList<AssemblySequenceCluster>();
        int index = 0;
        for(SequenceClusterBuilder clusterBuilder : builders) {
            // Builders line up with references, so index picks the original, undoubled reference;
            // a copy of it becomes the cluster's main sequence.
            Sequence main = references.get(index);
            Sequence copy = (Sequence) main.createObject();
            clusterBuilder.setMainSequence(copy);
            AssemblySequenceCluster cluster = clusterBuilder.createSortedCluster(copy.getName(), null);
            // Each cluster is held by tom until the whole list exists, while its builder is
            // released; once all are built the list is handed to the caller untracked.
            tom.registerClcObject(cluster);
            tom.deregisterCleanupable(clusterBuilder);
            resultList.add(cluster);
            index++;
        }
        tom.deregisterClcObjects(resultList);
        return resultList;
    }
    
    /**
     * Aligns one read against one reference, possibly doubled, that is already set as sequence one
     * of aligner. Returns the read in the orientation used together with its alignment, or null
     * when the aligned part is shorter than minimumLength. The alignment is expressed on the
     * untrimmed read even when only its good region took part.
     */
    private Pair<Sequence, LocalAlignment> alignSequences(
            Aligner aligner,
            Sequence reference,
            Sequence original,
            boolean useTrim,
            ApplicationContext context,
            FastFixPointLocalAffineGapAligner lowLevelAligner,
            int minimumLength, int originalReferenceLength) {
        List<ClcObject> temporaryClcObjects = new ArrayList<ClcObject>();
        try {
            // Clears any orientation flag left on the input read, so the toggle in
            // getReverseComplement marks exactly the reads reversed here.
            original.removeAnnotation("assembly_reverse");
            Sequence sequence = original;
            Region trimmed = null;
            boolean isReversed = false;
            if (useTrim) {
                trimmed = TrimTools.getGoodRegion(sequence);
                // A good region that already covers the whole read means nothing to trim, so
                // trimmed stays null and no offset applies later.
                if (trimmed.getFirstPos().getMin() <= 0
                        && trimmed.getLastPos().getMax() >= sequence.getLength()) {
                    trimmed = null;
                } else {
                    // The good region is cut from a fresh copy; both the copy and the subsequence
                    // are temporary and are handled in the finally block.
                    sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("", sequence.getString(), sequence.getAlphabetType());
                    temporaryClcObjects.add(sequence);
                    sequence = sequence.getSubsequence(trimmed);
                    temporaryClcObjects.add(sequence);
                }
            }
            List<FixPoint> fixPoints = wordMatcher.getFixPoints(reference, sequence);
            Sequence reverse = FactoryManager.getInstance().getSequenceFactory().createSequence("", sequence.getString(), sequence.getAlphabetType());
            temporaryClcObjects.add(reverse);
            reverse = getReverseComplement(reverse, context);
            temporaryClcObjects.add(reverse);
            List<FixPoint> reverseFixPoints = wordMatcher.getFixPoints(reference, reverse);
            // The strand with strictly more fix points wins; on a tie the read stays forward.
            if (reverseFixPoints.size() > fixPoints.size()) {
                isReversed = true;
                sequence = reverse;
                fixPoints = reverseFixPoints;
                // original is flipped too, so the returned read and its index table share the
                // chosen strand.
                original = getReverseComplement(original, context);
            }
            aligner.setSequenceTwo(sequence);
            if (!reference.isLinear()) {
                // On a doubled circular reference, if every fix point lies in the second copy, all
                // are moved back by one reference length; with length 1000, a hit at 1200 becomes
                // 200.
                boolean hasAlignmentToNonDuplicatedPart = fixPoints.stream().anyMatch(fixPoint -> fixPoint.minPosition1 < originalReferenceLength);
                if (!hasAlignmentToNonDuplicatedPart) {
                    List<FixPoint> unwrappedFixPoints = new ArrayList<FixPoint>();
                    for (FixPoint fixPoint : fixPoints) {
                        unwrappedFixPoints.add(new FixPoint(
                                fixPoint.minPosition1 - originalReferenceLength,
                                fixPoint.maxPosition1 - originalReferenceLength,
                                fixPoint.minPosition2, fixPoint.maxPosition2));
                    }
                    fixPoints = unwrappedFixPoints;
                }
            }
            AssemblyTools.addEndFixPoints(fixPoints, reference, sequence, 10);
            lowLevelAligner.setFixPoints(fixPoints);
            // Each row pairs a reference index with a read index; the loop below treats a negative
            // entry as a gap on that side.
            int[][] alignmentIndices = aligner.getAlignmentIndices();

            // discard uninteresting sequences:
            if (alignmentIndices.length < minimumLength) {
                return null;
            }
            // Also rejects alignments whose read span is too short: first read index 5 and last 54
            // give a span of 50.
            if (alignmentIndices[alignmentIndices.length - 1][1] - alignmentIndices[0][1] + 1 < minimumLength) {
                return null;
            }

            // transform indices into simple table format:
            int offset = 0;
            // The offset maps trimmed-read positions back onto the full read. For a reversed read,
            // the trimmed region's end is measured from the other end, so a 100-long read trimmed
            // to end at 90 gets offset 10.
            if (trimmed != null) {
                if (!isReversed) {
                    offset = trimmed.getFirstPos().getMin();
                } else {
                    offset = original.getLength() - trimmed.getLastPos().getMax();
                }
            }
            // In the table, a value of 0 or more is the reference position of that read base. A
            // value -k-2 places the base after reference position k, and -1 places it before
            // position 0.
            int[] indices = new int[original.getLength()];
            // Read bases before the aligned part are placed just before the first aligned
            // reference position: a first reference index of 3 gives -4, meaning after position 2.
            Arrays.fill(indices, 0, alignmentIndices[0][1] + offset, -alignmentIndices[0][0] - 1);
            // Bases from the last aligned read base onward are placed after the last aligned
            // reference position, for example -12 after position 10; the loop then overwrites the
            // bases that did align.
            Arrays.fill(indices, alignmentIndices[alignmentIndices.length - 1][1] + offset, indices.length, -alignmentIndices[alignmentIndices.length - 1][0] - 2);

            int lastIndex = -1;
            for (int row = 0; row < alignmentIndices.length; ++row) {
                // Rows with a gap in the read carry no read base and are skipped.
                if (alignmentIndices[row][1] >= 0) {
                    int referenceIndex = alignmentIndices[row][0];
                    if (referenceIndex >= 0) {
                        indices[alignmentIndices[row][1] + offset] = referenceIndex;
                        lastIndex = alignmentIndices[row][0];
                    } else {
                        // A read base facing a gap in the reference is placed after the last
                        // matched reference position, for example -7 after position 5, or -1 if
                        // nothing has matched yet.
                        indices[alignmentIndices[row][1] + offset] = -lastIndex - 2;
                    }
                }
            }

            return Pair.of(original, SEQ_CLUSTER_FACTORY.createLocalAlignment(original, indices));
        } finally {
            // Runs on every exit, including the early null returns, and pairs increaseUsage with
            // decreaseUsage on each temporary copy made above.
            for (ClcObject clcObject : temporaryClcObjects) {
                clcObject.increaseUsage();
                clcObject.decreaseUsage();
            }
        }
    }

    /**
     * Reverse-complements a sequence and toggles the assembly_reverse flag, so reversing twice
     * leaves it unflagged. The flag change and a history entry are made inside a no-undo block.
     */
    private Sequence getReverseComplement(Sequence sequence, ApplicationContext context) {
        Sequence rev = SequenceTools.getReverseComplement(sequence);
        rev.startNoUndoBlock();
        if(!sequence.hasAnnotation("assembly_reverse")) {
            rev.addAnnotation("assembly_reverse", null);
        } else {
            rev.removeAnnotation("assembly_reverse");
        }
        HistoryEntry entry = new HistoryEntry("Reversed during assembly", context);
        rev.addHistory(entry);
        rev.endNoUndoBlock();
        return rev;
    }
}
