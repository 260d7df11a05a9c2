package com.zalvevio.structure.base.algorithms.structuralalignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.utils.KabschAlignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class performs structural alignment algorithms
 *
 */
public final class ProteinStructureAligner {

    private ResidueMatcher residueMatcher;
    private MutableMatrix4 rotationAndTranslation;
    private double rmsd;
    private double tmscore;
    private List<Alignment> chainAlignments = new ArrayList<Alignment>();

    /**
     * Constructor for StructureAligner
     */
    private ProteinStructureAligner() {
    }

    /**
     * Constructor for StructureAligner
     *
     * @param residueMatcher: matching residues
     * @param rotationAndTranslation: The rotation and translation matrix
     * @param rmsd: The RMSD for this alignment
     * @param tmscore: The TMscore for this alignment
     */
    private ProteinStructureAligner(ResidueMatcher residueMatcher, MutableMatrix4 rotationAndTranslation, double rmsd,
            double tmscore) {
        this.residueMatcher = residueMatcher;
        this.rotationAndTranslation = rotationAndTranslation;
        this.rmsd = rmsd;
        this.tmscore = tmscore;
    }

    /**
     *
     * @param from - from chains
     * @param to - to chains
     * @param selectedResidues - residues selected for focused alignment
     * @return final ProteinStructureAligner object at main level
     *
     * The chains in from are aligned pairwise to the chains in to. Pairs with
     * a too low TM score are not allowed to be matched. Pairs whose rotations
     * are consistent with each other are collected. Then the possible
     * orderings of the chains are traversed and the matched positions of each
     * route are superimposed using the kabsch algorithm. The TM score is
     * accumulated for all chains on that branch and is used for controlling
     * the depth of the search. The best alignment found is kept.
     */
    static public ProteinStructureAligner alignOrder(List<Chain> from, List<Chain> to, Set<Residue> selectedResidues) {

        int sizeFrom = from.size();
        int sizeTo = to.size();

        ProteinStructureAligner[][] pairwiseStructureAlignments = new ProteinStructureAligner[sizeFrom][sizeTo];
        Map<Integer, HashSet<Integer>> allowedPairings = new HashMap<Integer, HashSet<Integer>>();
        List<ChainPair> goodChainPairs = new ArrayList<ChainPair>();
        // Calculate all pairwise alignments

        for (int i = 0; i < sizeFrom; i++) {
            for (int j = 0; j < sizeTo; j++) {
                pairwiseStructureAlignments[i][j] = align(from.get(i), to.get(j), selectedResidues);
                // Only pairs with a TM score strictly above 0.4 may be matched in the search. If
                // none qualify, the single best pair is used instead.
                if (pairwiseStructureAlignments[i][j].getTMScore() > 0.4) {
                    HashSet<Integer> allowedChain = allowedPairings.get(i);
                    if (allowedChain == null) {
                        allowedPairings.put(i, allowedChain = new HashSet<Integer>());
                    }
                    allowedChain.add(j);
                    goodChainPairs.add(new ChainPair(i, j));
                }
            }
        }

        // Build datastructure with all "consistent" alignments as a map
        List<Integer> fromInts = new ArrayList<Integer>();
        List<Integer> toInts = new ArrayList<Integer>();

        for (int i = 0; i < sizeFrom; i++) {
            fromInts.add(i);
        }
        for (int j = 0; j < sizeTo; j++) {
            toInts.add(j);
        }
        Map<ChainPair, HashSet<ChainPair>> consistentTransformations = new HashMap<ChainPair, HashSet<ChainPair>>();
        for (ChainPair i : goodChainPairs) {
            //copy rot mat
            MutableMatrix4 fromRotMat = new MutableMatrix4(pairwiseStructureAlignments[i.getFromChainIndex()][i.getToChainIndex()]
                    .getRotationAndTranslationMatrix());
            //make it rot only
            for (int k = 0; k < 4; k++) {
                // Clearing column 3 drops the translation, so only the rotations of the two pairs
                // are compared.
                fromRotMat.setElement(k, 3, 0.0);
            }
            //now find all rotations that are close to this one
            for (ChainPair j : goodChainPairs) {
                //copy rot mat
                MutableMatrix4 toRotMat = new MutableMatrix4(pairwiseStructureAlignments[j.getFromChainIndex()][j.getToChainIndex()].
                        getRotationAndTranslationMatrix());
                //make it rot only
                for (int k = 0; k < 4; k++) {
                    toRotMat.setElement(k, 3, 0.0);
                }
                //make inverse
                MutableMatrix4 inverseToRotMat = MutableMatrix4.transpose(toRotMat);
                //multiply together
                MutableMatrix4 forwardRotIbackRotJ = fromRotMat.multiplyBy(inverseToRotMat);
                //find trace
                double total = 0;
                for (int k = 0; k < 4; k++) {
                    total += forwardRotIbackRotJ.getElement(k, k);
                }
                //is it identity matrix?
                if (total > 2.75) {
                    HashSet<ChainPair> consistentWithI = consistentTransformations.get(i);
                    if (consistentWithI == null) {
                        consistentTransformations.put(i, consistentWithI = new HashSet<ChainPair>());
                    }
                    consistentWithI.add(j);
                }
            }
        }

        ProteinStructureAligner bestAlignment = new ProteinStructureAligner();
        // Traverse all possible ordering of the chains
        if (allowedPairings.isEmpty()) {
            //find which pair was the best alignment according to TM score
            for (int i = 0; i < sizeFrom; i++) {
                for (int j = 0; j < sizeTo; j++) {
                    if (bestAlignment == null
                            || pairwiseStructureAlignments[i][j].getTMScore() > bestAlignment.getTMScore()) {
                        bestAlignment = pairwiseStructureAlignments[i][j];
                        bestAlignment.setChainAlignments(Collections.singletonList(pairwiseStructureAlignments[i][j].
                                getSequenceAlignment()));
                    }
                }
            }
        } else {
            TraverseTree tt = new TraverseTree(pairwiseStructureAlignments, allowedPairings, consistentTransformations);
            tt.traverseTree(fromInts, toInts, new HashSet<Integer>(), 0, new ArrayList<ChainPair>());
            bestAlignment = tt.getBestStructureAlignment();
        }

        //Calc rotmat for focused alignment
        if (!selectedResidues.isEmpty()) {
            ResidueMatcher focusedResidueMatcher = ResidueMatcher.getSelectedMatcher(bestAlignment.residueMatcher, selectedResidues);
            // The focused superposition is used only with at least 3 matched residues. Otherwise
            // the full alignment and its matrix are kept.
            if (focusedResidueMatcher.getNewFromResidues().size() >= 3) {
                bestAlignment.residueMatcher = focusedResidueMatcher;
                bestAlignment.rotationAndTranslation = kabschAlignResidueLists(focusedResidueMatcher.getNewFromResidues(),
                        focusedResidueMatcher.getNewToResidues());
            }
        }

        double rmsd = calculateRMSD(bestAlignment.rotationAndTranslation, bestAlignment.residueMatcher);

        //Find normalized length
        int normLen = 0;
        // With a selection, the TM score is normalized by the number of selected residues.
        // Otherwise it is normalized by the number of CA atoms over all to chains.
        if (!selectedResidues.isEmpty()) {
            normLen = selectedResidues.size();
        } else {
            //calculate only the CA atoms
            for (Chain c : to) {
                for (Residue r : c.getResidues()) {
                    Atom carbonAlpha = r.getBackboneCA();
                    if (carbonAlpha != null) {
                        normLen++;
                    }
                }
            }
        }

        double tmscore = calculateTMScore(bestAlignment.rotationAndTranslation, bestAlignment.residueMatcher, normLen);
        // Return final Structure alignment for main level
        ProteinStructureAligner finalStructureAligner = new ProteinStructureAligner(bestAlignment.residueMatcher, bestAlignment.rotationAndTranslation, rmsd,
                tmscore);

        // The RMSD and TM score are recomputed for the chosen matches, so the values stored during
        // the search do not reach the caller.
        finalStructureAligner.chainAlignments = bestAlignment.chainAlignments;

        return finalStructureAligner;
    }

    /**
     * Used as a key in maps and sets, and in removeAll, so equality and hashing depend on both
     * indices.
     */
    static class ChainPair {

        @Override
        public String toString() {
            return "(" + fromChainIndex + "," + toChainIndex + ")";
        }
        private final int fromChainIndex;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + fromChainIndex;
            result = prime * result + toChainIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ChainPair other = (ChainPair) obj;
            if (fromChainIndex != other.fromChainIndex) {
                return false;
            }
            if (toChainIndex != other.toChainIndex) {
                return false;
            }
            return true;
        }
        private final int toChainIndex;

        public ChainPair(int fromChainIndex, int toChainIndex) {
            this.fromChainIndex = fromChainIndex;
            this.toChainIndex = toChainIndex;
        }

        public int getFromChainIndex() {
            return fromChainIndex;
        }

        public int getToChainIndex() {
            return toChainIndex;
        }
    }

    static class TraverseTree {

        private final ProteinStructureAligner[][] pairwiseStructureAlignments;
        private final Map<Integer, HashSet<Integer>> allowedPairings;
        private final Map<ChainPair, HashSet<ChainPair>> consistentTransformations;
        private ProteinStructureAligner bestStructureAlignmentSeen;
        private double bestFoundLeafTMscore;
        private int bailOutCounter = 500;

        public TraverseTree(ProteinStructureAligner[][] pairwiseStructureAlignments, Map<Integer, HashSet<Integer>> allowedPairings, Map<ChainPair, HashSet<ChainPair>> consistentTransformations) {
            this.pairwiseStructureAlignments = pairwiseStructureAlignments;
            this.allowedPairings = allowedPairings;
            this.consistentTransformations = consistentTransformations;
        }

        public ProteinStructureAligner getBestStructureAlignment() {
            return bestStructureAlignmentSeen;
        }

        /**
         * Explores pairings of from chains to to chains depth first and keeps the leaf with the
         * highest superimposed TM score. A leaf is reached when either list is empty.
         */
        public void traverseTree(List<Integer> from, List<Integer> to, Set<Integer> previousTo, double accumulatedBranchTMscore,
                List<ChainPair> aligned) {
            if (bailOutCounter == 0) {
                return;
            }
            if (from.isEmpty() || to.isEmpty()) {
                // A leaf is superimposed only if its summed pairwise TM score is above 90% of the
                // best sum seen so far. For example, after a sum of 2.0, a leaf needs more than
                // 1.8. A leaf with no pairs sums to 0 and is never evaluated.
                if (accumulatedBranchTMscore > 0.9 * bestFoundLeafTMscore) {
                    // Counts evaluated leaves. After 500 of them, every further call returns at
                    // once, which caps the search.
                    bailOutCounter--;
                    List<Residue> potentialMatchedFromPositions = new ArrayList<>();
                    List<Residue> potentialMatchedToPositions = new ArrayList<>();
                    for (ChainPair alignedPair : aligned) {
                        potentialMatchedFromPositions.addAll(pairwiseStructureAlignments[alignedPair.getFromChainIndex()][alignedPair.getToChainIndex()].getMatchedFromPositions());
                        potentialMatchedToPositions.addAll(pairwiseStructureAlignments[alignedPair.getFromChainIndex()][alignedPair.getToChainIndex()].getMatchedToPositions());
                    }
                    //superimpose all found chains to see overall cost
                    MutableMatrix4 rotationAndTranslation = kabschAlignResidueLists(potentialMatchedFromPositions, potentialMatchedToPositions);
                    //Calculate overall TMscore
                    double tmscore = StructuralAlignmentUtils.calculateTMScore(rotationAndTranslation, potentialMatchedFromPositions, potentialMatchedToPositions, 1000);

                    if (bestStructureAlignmentSeen == null || tmscore > bestStructureAlignmentSeen.getTMScore()) {
                        //Now create a new structure alignment and save it

                        List<Alignment> alignmentsToConcatenate = new ArrayList<>();
                        for (ChainPair alignedPair : aligned) {
                            alignmentsToConcatenate.add(pairwiseStructureAlignments[alignedPair.getFromChainIndex()][alignedPair.getToChainIndex()].
                                    getSequenceAlignment());
                        }
                        bestStructureAlignmentSeen = new ProteinStructureAligner(new ResidueMatcher(potentialMatchedFromPositions,
                                potentialMatchedToPositions, StructuralAlignmentUtils.concatenateAlignments(alignmentsToConcatenate)),
                                rotationAndTranslation, 0, tmscore);
                        bestStructureAlignmentSeen.setChainAlignments(alignmentsToConcatenate);
                    }

                }
                if (accumulatedBranchTMscore > bestFoundLeafTMscore) {
                    bestFoundLeafTMscore = accumulatedBranchTMscore;
                }

                return;
            } else {

                List<Integer> newFrom = new ArrayList<Integer>(from);
                // The int literal selects List.remove(int), which drops the first from chain that
                // this call is deciding on.
                newFrom.remove(0);
                //consider options for pairing from chain 0
                Set<Integer> nextSteps = new HashSet<Integer>();
                HashSet<Integer> relevantAllowedPairings = allowedPairings.get(from.get(0));
                if (relevantAllowedPairings != null) {
                    nextSteps.addAll(relevantAllowedPairings);
                    // To chains already used on this branch are excluded, so no two from chains
                    // map onto the same to chain.
                    nextSteps.removeAll(previousTo);
                }

                for (Integer i : nextSteps) {
                    ChainPair currentMatch = new ChainPair(from.get(0), i);
                    Set<ChainPair> nextCompatible = new HashSet<>();
                    HashSet<ChainPair> compatibleWithCurrent = consistentTransformations.get(currentMatch);
                    if (compatibleWithCurrent != null) {
                        // Any already aligned pair whose rotation is not consistent with the
                        // current pair leaves nextCompatible non-empty, and that pairing is
                        // skipped.
                        nextCompatible.addAll(aligned);
                        nextCompatible.removeAll(compatibleWithCurrent);
                        if (nextCompatible.size() > 0) {
                            continue;
                        }
                    }

                    List<Integer> newTo = new ArrayList<Integer>(to);
                    // i is an Integer, so this is List.remove(Object) and removes the chain index
                    // value, not the element at position i.
                    newTo.remove(i);
                    Set<Integer> newPreviousTo = new HashSet<Integer>(previousTo);
                    newPreviousTo.add(i);

                    List<ChainPair> newAligned = new ArrayList<ChainPair>(aligned);
                    newAligned.add(new ChainPair(from.get(0), i));
                    double newAccumulatedBranchTMscore = accumulatedBranchTMscore + pairwiseStructureAlignments[from.get(0)][i].getTMScore();
                    traverseTree(newFrom, newTo, newPreviousTo, newAccumulatedBranchTMscore, newAligned);
                }

                //Also try to traverse branches where from chain 0 is excluded
                traverseTree(newFrom, to, previousTo, accumulatedBranchTMscore, aligned);
            }

        }
    }

    /**
     *
     * @param from
     * @param to
     * @param selectedResidues
     * @return structure alignment of the two chains
     */
    private static ProteinStructureAligner align(Chain from, Chain to, Set<Residue> selectedResidues) {
        ResidueMatcher sequenceMatched = new ResidueMatcher(from, to, selectedResidues);
        // The TM score of a chain pair is normalized by the CA atom count of the to chain.
        double normLen = StructuralAlignmentUtils.getCAatomsResidue(to.getResidues()).size();

        MutableMatrix4 rotationAndTranslation = kabschAlignResidueLists(sequenceMatched.getNewFromResidues(), sequenceMatched.getNewToResidues());// Calculate the translation
        // and the rotation matrix from first
        // chain to the second

        double tmscore = calculateTMScore(rotationAndTranslation, sequenceMatched, normLen);// Calculate the TM score
        // Sequence 0 is the from chain and sequence 1 the to chain.
        sequenceMatched.getSequenceAlignment().getSequence(0).setName(from.getSequenceName());
        sequenceMatched.getSequenceAlignment().getSequence(1).setName(to.getSequenceName());
        // The RMSD is left as NaN for pairwise results. Only the TM score and the matrix are used
        // by the search.
        return new ProteinStructureAligner(sequenceMatched, rotationAndTranslation, Double.NaN, tmscore);
    }

    /**
     * Method to calculate the RMSD between two sets of positions
     *
     * @param rotationAndTranslation: The rotation and translation matrix
     * @param residueMatcher: All residue matches
     * @return RMSD value
     */
    private static double calculateRMSD(MutableMatrix4 rotationAndTranslation, ResidueMatcher residueMatcher) {
        return StructuralAlignmentUtils.calculateRMSDResidue(rotationAndTranslation,
                residueMatcher.getNewFromResidues(), residueMatcher.getNewToResidues());
    }

    /**
     * Method to calculate the TM-score between two sets of positions
     *
     * @param rotationAndTranslation: The rotation and translation matrix
     * @param residueMatcher: All residue matches
     * @param normLen: The length used for normalization
     * @return TM-score
     */
    public static double calculateTMScore(MutableMatrix4 rotationAndTranslation, ResidueMatcher residueMatcher, double normLen) {
        return StructuralAlignmentUtils.calculateTMScore(rotationAndTranslation, residueMatcher.getNewFromResidues(), residueMatcher.getNewToResidues(), normLen);
    }

    /**
     * @param from First residues
     * @param to Second residues
     * @return The rotation and translation matrix
     *
     * This algorithm uses the Kabsch Alignment on the CA atoms of the
     * residues.
     */
    public static MutableMatrix4 kabschAlignResidueLists(List<Residue> from, List<Residue> to) {
        return KabschAlignment.alignPositions(StructuralAlignmentUtils.getCAatomsResidue(from),
                StructuralAlignmentUtils.getCAatomsResidue(to));
    }

    /**
     * @return rmsd
     */
    public double getRmsd() {
        return rmsd;
    }

    /**
     * @return tmscore
     */
    public double getTMScore() {
        return tmscore;
    }

    /**
     * @return From residues
     */
    public List<Residue> getMatchedFromPositions() {
        return residueMatcher.getNewFromResidues();
    }

    /**
     * @return To residues
     */
    public List<Residue> getMatchedToPositions() {
        return residueMatcher.getNewToResidues();
    }

    /**
     * @return Number of matched positions
     */
    public int getMatchedPositionsCount() {
        return getMatchedFromPositions().size();
    }

    /**
     *
     * @return Returns the rotation and translation matrix
     */
    public MutableMatrix4 getRotationAndTranslationMatrix() {
        return rotationAndTranslation;
    }

    /**
     *
     * @return Sequence alignment
     */
    public Alignment getSequenceAlignment() {
        return residueMatcher.getSequenceAlignment();
    }

    private void setChainAlignments(List<Alignment> chainAligns) {
        this.chainAlignments = chainAligns;
    }

    public List<Alignment> getChainAlignments() {
        return chainAlignments;
    }

    public double getPercentageIdentity() {
        double counter = 0;
        for (int i = 0; i < getMatchedPositionsCount(); i++) {
            if (residueMatcher.getNewFromResidues().get(i).getResidueType() == residueMatcher.getNewToResidues().get(i).getResidueType()) {
                counter++;
            }
        }
        // With no matched positions this divides 0 by 0 in double arithmetic and returns NaN.
        return 100 * counter / getMatchedPositionsCount();
    }
}
