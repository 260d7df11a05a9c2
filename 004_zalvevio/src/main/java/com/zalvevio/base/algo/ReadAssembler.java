/*
 * Maps sequencing reads onto one or more reference sequences and packages each reference with its
 * mapped reads as an assembly cluster. For every read and every reference, alignRead tries both
 * the read and its reverse complement against the reference. It seeds paths with the SeedChainer,
 * then refines them into a full path inside a band around those paths. The reference with the
 * highest aligner score gets the read, through that reference's match consumer in the build
 * manager. Consumers are registered once per reference before consuming starts, and the builders
 * are turned into sorted clusters at the end in the same order.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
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
import com.zalvevio.base.algo.alignment.Aligner;
import com.zalvevio.base.algo.alignment.BoundedAligner;
import com.zalvevio.base.algo.alignment.DirectAligner;
import com.zalvevio.base.algo.alignment.MatrixScoring;
import com.zalvevio.base.algo.alignment.SeedChainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadAssembler extends AbstractProgressMeasurable {

    
    private static final SequenceClusterFactory clusterFactory =
        FactoryManager.getInstance().getSequenceClusterFactory();
    /**
     * Produces the seed paths that alignRead extends and hands to the band-limited aligner; shared
     * across all reads and references.
     */
    private SeedChainer aligner;
    
    
    public ReadAssembler(SeedChainer aligner) {
        this.aligner = aligner;
    }

    


    /** Map reads to a single reference. Works just like mapReads(). */
    public AssemblySequenceCluster mapRead(Sequence reference,
    List<Sequence> reads,
    int gapSafetyLevel,
    int minimumScore,
    boolean skipNs,
    ApplicationContext context)
    throws InterruptedException {
        
        // Wraps the single reference in a list so the multi-reference path does all the work;
        // returns the first cluster or null when nothing mapped.
        List<Sequence> inputSequences = new ArrayList<Sequence>();
        inputSequences.add(reference);
        List<AssemblySequenceCluster> clusters = mapReads(inputSequences, reads, gapSafetyLevel, minimumScore, skipNs, context);
        if (clusters == null || clusters.size() == 0) {
            return null;
        }
        else {
            return clusters.get(0);
        } 
    }
    
    public static final String LOCAL_ALIGNMENT_SCORE_KEY = "LOCAL_ALIGNMENT_SCORE";
    
    /**
    Main algorithm: maps each read to the reference sequence it aligns best to.
    @param reference  One or more reference sequences to map the reads to.
    @param readList  The reads to map.
    @param gapSafetyLevel  Selects the score matrix and the band width of the alignment.
    @param minimumScore  Reads whose aligned path is shorter than minimumScore are ignored.
    @param skipNs  When true, reads are trimmed to their good region before aligning.
    Returns null when stopped or when no read could be mapped.
    */
    public List<AssemblySequenceCluster> mapReads(List<Sequence> reference,
    List<Sequence> readList,
    int gapSafetyLevel,
    int minimumScore,
    boolean skipNs,
    ApplicationContext context)
    throws InterruptedException {
        
        setCurrentActivity("Mapping reads");
        int[][] scoreMatrix = ClusterAlignmentOps.createScoreMatrix(gapSafetyLevel);
        MatrixScoring scoring = new MatrixScoring(scoreMatrix);
        // Both the score matrix and the band width derive from gapSafetyLevel, so raising it
        // changes scoring and search width together.
        int bandWidth = ClusterAlignmentOps.getBandWidthForLevel(gapSafetyLevel);
        BoundedAligner middleAdaptor = new BoundedAligner(scoring, -bandWidth, -bandWidth + 1);
        Aligner directAligner = new DirectAligner(middleAdaptor);
        SequenceClusterBuildManager buildManager = clusterFactory.createBuildManager();
        for (Sequence ref: reference) {
            // Consumers are registered in reference order, so consumer i and builder i both belong
            // to reference i; the index chosen below relies on this.
            buildManager.addMatchConsumer(ref.getLength(), !ref.isLinear());
        }
        int totalReadCount = readList.size();
        buildManager.startConsuming();
        int scoreIndex = 0;
        for (Sequence seq: readList) {
            // Progress is reported before the counter increments, so the first read reports 0 and
            // the last reports (n-1)/n.
            setProgress(((double)scoreIndex)/totalReadCount);
            scoreIndex++;
            if (shouldStop()) {
                return null;
            }
            int bestScore = 0;
            Pair<Sequence, LocalAlignment> best = null;
            // Index of the winning reference; currentReadNumber counts references, not reads,
            // despite its name.
            int index = -1;
            int currentReadNumber = 0;
            for (Sequence ref: reference) {
                directAligner.addInput(ref);
                Pair<Sequence, LocalAlignment> candidate = alignRead(directAligner, ref, seq, skipNs, context, middleAdaptor, minimumScore);
                int score = directAligner.getScore();
                // Strictly greater, so on equal scores the earlier reference keeps the read, and a
                // score of 0 never wins.
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                    index = currentReadNumber;
                }
                currentReadNumber++;
            }
            if (best != null) {
                BasicLocalAlignment alignment = (BasicLocalAlignment)best.right();
                Sequence readMatch = reference.get(index);
                // a circular reference may need the alignment shifted by one sequence length
                if (!readMatch.isLinear() && alignment.getMainStartPosition() - alignment.getMatchStartPosition() < 0) {
                    alignment = clusterFactory.createMovedBasicLocalAlignment(alignment, alignment.getMainStartPosition() + readMatch.getLength(), alignment.getMatchStartPosition());
                }
                buildManager.getMatchConsumer(index).addMatch((BasicSequence)best.left(), 1, alignment);
            }
        }
        // Builders come back in consumer order, so builders.get(nr) lines up with
        // reference.get(nr) in the loop below.
        List<SequenceClusterBuilder> builders = buildManager.finishConsuming();
        long nrMappedReads = 0;
        for (SequenceClusterBuilder builder: builders) {
            nrMappedReads += builder.getMatchCount();
        }
        // If no read mapped to any reference, null is returned instead of a list of empty
        // clusters.
        if (nrMappedReads == 0) {
            return null;
        }
        List<AssemblySequenceCluster> clusterList = new ArrayList<AssemblySequenceCluster>();
        int nr = 0;
        for (SequenceClusterBuilder builder: builders) {
            Sequence mainSequence = (Sequence)reference.get(nr).createObject();
            builder.setMainSequence(mainSequence);
            AssemblySequenceCluster cluster = builder.createSortedCluster(mainSequence.getName(), null);
            clusterList.add(cluster);
            nr++;
        }
        return clusterList;
    }
    
    /**
     * mapReads passes the reference as the parameter named read and the read as the parameter
     * named reference. alignedWith is therefore indexed by read position and holds reference
     * positions.
     */
    private Pair<Sequence, LocalAlignment> alignRead(Aligner directAligner, Sequence read, Sequence reference, boolean skipNs, ApplicationContext context, BoundedAligner middleAdaptor, int minimumScore) {
        // Clears any orientation marker left on the read so reverseComplement below marks the
        // flipped copy freshly.
        reference.removeAnnotation("assembly_reverse");
        Sequence readAgainst = reference;
        Region trimmedAway = null;
        if (skipNs) {
            trimmedAway = TrimTools.getGoodRegion(readAgainst);
            // Trimming happens only when the good region loses bases at either end. Otherwise
            // trimmedAway is reset to null so the offset stays 0.
            if (trimmedAway.getFirstPos().getMin() > 0 ||
                trimmedAway.getLastPos().getMax() < readAgainst.getLength()) {
                // Copies the read's bases into an unnamed sequence before taking the subsequence,
                // so trimming never touches the read itself.
                Sequence trimmed = FactoryManager.getInstance().getSequenceFactory().createSequence("", readAgainst.getString(), readAgainst.getAlphabetType());
                readAgainst = trimmed.getSubsequence(trimmedAway);
            } else {
                trimmedAway = null;
            }
        }
        List possiblePaths = aligner.align(read, readAgainst);
        Sequence reverseComplemented = FactoryManager.getInstance().getSequenceFactory().createSequence("", readAgainst.getString(), readAgainst.getAlphabetType());
        reverseComplemented = reverseComplement(reverseComplemented, context);
        List reversePaths = aligner.align(read, reverseComplemented);
        boolean reverse = false;
        // Orientation is chosen by how many seed paths each strand yields; on a tie the forward
        // strand is kept. The read itself is also flipped, so the returned sequence matches the
        // aligned orientation.
        if (reversePaths.size() > possiblePaths.size()) {
            reverse = true;
            readAgainst = reverseComplemented;
            possiblePaths = reversePaths;
            reference = reverseComplement(reference, context);
        }
        directAligner.removeInput(readAgainst);
        ClusterAlignmentOps.extendAlignmentEnds(possiblePaths, read, readAgainst, 10);
        middleAdaptor.setPaths(possiblePaths);
        int[][] pairs = directAligner.computePathMatrix();
        // Rejects the read if the path has fewer pairs than minimumScore, or if it spans fewer
        // than minimumScore read positions.
        if (pairs.length < minimumScore) {
            return null;
        }
        if (pairs[pairs.length - 1][1] - pairs[0][1] + 1 < minimumScore) {
            return null;
        }
        // Shifts trimmed-read coordinates back to full-read coordinates. In reverse, the offset is
        // measured from the other end; a 500-long read whose good region ends at 480 gives 20.
        int deltaO = 0;
        if (trimmedAway != null) {
            if (reverse == false) {
                deltaO = trimmedAway.getFirstPos().getMin();
            } else {
                deltaO = reference.getLength() - trimmedAway.getLastPos().getMax();
            }
        }
        int[] alignedWith = new int[reference.getLength()];
        // Read positions before the first aligned pair get -(first reference position)-1.
        // Positions after the last pair get -(last reference position)-2. Negative values thus
        // encode the nearest aligned neighbour.
        Arrays.fill(alignedWith, 0, pairs[0][1] + deltaO, - pairs[0][0] - 1);
        Arrays.fill(alignedWith, pairs[pairs.length-1][1] + deltaO, alignedWith.length, - pairs[pairs.length-1][0] - 2);
        int lastSub = -1;
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i][1] >= 0) {
                if (pairs[i][0] >= 0) {
                    alignedWith[pairs[i][1] + deltaO] = pairs[i][0];
                    lastSub = pairs[i][0];
                } else {
                    // gap in the match: point behind the last aligned position
                    alignedWith[pairs[i][1] + deltaO] = - lastSub - 2;
                }
            }
        }
        LocalAlignment local = clusterFactory.createLocalAlignment(reference, alignedWith);
        Pair<Sequence, LocalAlignment> result = Pair.of(reference, local);
        return result;
    }
    
    /**
     * Returns a reverse-complemented sequence and toggles the assembly_reverse annotation, so
     * reversing twice leaves it unmarked. The annotation and history entry are added inside a
     * no-undo block.
     */
    private Sequence reverseComplement(Sequence s, ApplicationContext context) {
        Sequence reversed = SequenceTools.getReverseComplement(s);
        reversed.startNoUndoBlock();
        if (s.hasAnnotation("assembly_reverse") == false) {
            reversed.addAnnotation("assembly_reverse", null);
        } else {
            reversed.removeAnnotation("assembly_reverse");
        }
        reversed.addHistory(new HistoryEntry("Reversed during assembly", context));
        reversed.endNoUndoBlock();
        return reversed;
    }
}
