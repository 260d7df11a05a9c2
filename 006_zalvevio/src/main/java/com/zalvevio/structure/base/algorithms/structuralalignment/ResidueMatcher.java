package com.zalvevio.structure.base.algorithms.structuralalignment;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.Blosum62Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.KabschAlignment;
import com.zalvevio.base.algo.alignment.pairwise.GlobalAligner;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.nice.CheapEndAffineGapAligner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 *
 * Matches the residues of two chains by sequence, secondary structure and iterative structural alignment.
 *
 */

public final class ResidueMatcher {
    /**
     * The three fields are read together: newFromResidues.get(k) is matched with
     * newToResidues.get(k). Both lists always have the same length, and sequenceAlignment is the
     * alignment they were derived from.
     */
    private List<Residue> newFromResidues = new ArrayList<Residue>();
    private List<Residue> newToResidues = new ArrayList<Residue>();
    private Alignment sequenceAlignment;

    public List<Residue> getNewFromResidues() {
        return newFromResidues;
    }

    public List<Residue> getNewToResidues() {
        return newToResidues;
    }

    public Alignment getSequenceAlignment() {
        return sequenceAlignment;
    }

    /**
     *
     * @param res
     * @param focusRegion
     * @return
     *
     * Returns a new residue matcher containing only those residues that are found in the focus region.
     *
     *
     */

    public static ResidueMatcher getSelectedMatcher(ResidueMatcher res, Set<Residue> focusRegion) {
        // The index i walks both source lists in step, so the input matcher's two lists must be
        // the same length. A pair is kept only when its to-residue is in the focus set. The
        // returned matcher shares the full sequence alignment, not a filtered one.
        List<Residue> selectedMatchedFromPositions = new ArrayList<Residue>();
        List<Residue> selectedMatchedToPositions = new ArrayList<Residue>();
        for (int i = 0; i < res.getNewFromResidues().size(); i++) {
            Residue currentResidue = res.getNewToResidues().get(i);
            if (focusRegion.contains(currentResidue)) {
                selectedMatchedToPositions.add(currentResidue);
                selectedMatchedFromPositions.add(res.getNewFromResidues().get(i));
            }
        }
        return new ResidueMatcher(selectedMatchedFromPositions, selectedMatchedToPositions, res.getSequenceAlignment());
    }

    /**
     *
     * @param alignFromResidues - a list of Residues from one of the chains to structurally align
     * @param alignToResidues - a list of Residues from the other chain to structurally align
     *
     * Takes the Residue lists returned by the sequence alignment and only saves those Residue pairs where both
     * residues have Carbon-alpha atoms to avoid problems in subsequent calculations.
     *
     */

    private void populateMatchStates(List<Residue> alignFromResidues, List<Residue> alignToResidues) {
        // This reads the current sequenceAlignment field, so it must run after every reassignment
        // of that field. Otherwise the residue lists describe an older alignment.
        newFromResidues = new ArrayList<Residue>();
        newToResidues = new ArrayList<Residue>();

        // Row 0 of the alignment is the from chain and row 1 is the to chain, matching how both
        // sequences are passed to the aligners.
        MovableBooleanIterator fromIterator = sequenceAlignment.getIsResidueIterator(0);
        MovableBooleanIterator toIterator = sequenceAlignment.getIsResidueIterator(1);

        // The counters i and j index the residue lists. They advance only on columns where that
        // row holds a residue, so gap columns never consume a residue.
        int i = 0;
        int j = 0;
        while (fromIterator.hasNext() && toIterator.hasNext()) {
            boolean keepFromAtom = fromIterator.next();
            boolean keepToAtom = toIterator.next();
            if (keepFromAtom && keepToAtom) {
                // A column where both rows hold a residue is still dropped unless both residues
                // have a CA atom. The result can therefore be shorter than the number of aligned
                // columns.
                if (alignFromResidues.get(i).getBackboneCA() != null &&
                    alignToResidues.get(j).getBackboneCA() != null) {

                    newFromResidues.add(alignFromResidues.get(i));
                    newToResidues.add(alignToResidues.get(j));
                }
            }
            if (keepFromAtom) i++;
            if (keepToAtom) j++;
        }
    }


    /**
     *
     * @param resList a list of Residue objects
     * @return a String consisting of the one-letter residue names
     *
     */

    private static String getStringFromResidues(List<Residue> resList) {
        StringBuilder residues = new StringBuilder();
        for (Residue r: resList) residues.append(r.oneLetterSymbol());
        return residues.toString();
    }

    /**
     * @param c the chain to find the focus region in
     * @param focusRegion a set of focus residue
     * @return a list containing one flag per residue of the chain: true when in focus region, false when not.
     */

    private List<Boolean> getFocusRegion(Chain c, Set<Residue> focusRegion) {
        // Returns one flag per residue, in chain order. Later code indexes it by to-chain
        // position, as in isSelected.get(j-1), so it must be built from the to chain.
        List<Boolean> weightList = new ArrayList<Boolean>();
        for (Residue r : c.getResidues()) {
            if (focusRegion.contains(r)) weightList.add(true);
            else weightList.add(false);
        }
        return weightList;
    }

    public ResidueMatcher(List<Residue> newFromResidues, List<Residue> newToResidues, Alignment alignment) {
        this.newFromResidues = newFromResidues;
        this.newToResidues = newToResidues;
        this.sequenceAlignment = alignment;
    }

    /**
     *
     * @param from - first chain
     * @param to - second chain
     * @param focusRegion - represents the focused area of the alignment
     * Finds the closest linear sequence alignment and adjusts if necessary by matching secondary structure
     * before use in final alignment.
     *
     */

    public ResidueMatcher(Chain from, Chain to, Set<Residue> focusRegion) {
        // assemble the residues in the focus region
        List<Boolean> isSelected = getFocusRegion(to, focusRegion);

        // get the residues of both chains
        List<Residue> fromResidues = from.getResidues();
        List<Residue> toResidues = to.getResidues();
        // These strings have one letter per residue, in list order. Alignment column positions
        // therefore map straight back to indices in fromResidues and toResidues.
        String fromResiduesString = getStringFromResidues(fromResidues);
        String toResiduesString = getStringFromResidues(toResidues);
        sequenceAlignment = getAlignment(fromResiduesString, toResiduesString, isSelected);

        // Identity is measured against the shorter chain. For example, with 120 and 150 residues,
        // at least 60 identities are needed to skip the secondary-structure path.
        double numResidues = Math.min(fromResiduesString.length(),toResiduesString.length());

        // the linear alignment is no good... find other alignment if sequence match is less than 50%
        if (((double)AlignmentTools.numIdentities(sequenceAlignment, 0, 1))/numResidues < 0.5) {

            // match secondary structure  once
            sequenceAlignment = getSecondaryStructureAlignment(fromResiduesString,from,toResiduesString,to,isSelected,-10,-1);
            // The matched lists must be refreshed before superposing, because the Kabsch step and
            // the TM-score read the pairs of the alignment just computed.
            populateMatchStates(fromResidues, toResidues);
            MutableMatrix4 rotationAndTranslation = ProteinStructureAligner.kabschAlignResidueLists(newFromResidues,newToResidues);
            double tempTMScore = ProteinStructureAligner.calculateTMScore(rotationAndTranslation,this,toResidues.size());

            // match secondary structure for second time with different alignment penalty
            Alignment oldAlignment = sequenceAlignment;
            // The first attempt's alignment and pairs are kept so they can be restored if the
            // second attempt scores lower.
            List<Residue> oldFromResidues = newFromResidues;
            List<Residue> oldToResidues = newToResidues;
            // On the second attempt, gap opening and extension both score 0 instead of -10 and -1.
            sequenceAlignment = getSecondaryStructureAlignment(fromResiduesString,from,toResiduesString,to,isSelected,0,0);
            populateMatchStates(fromResidues, toResidues);
            // If the second TM-score is strictly lower, the first attempt is restored. A tie keeps
            // the second attempt.
            rotationAndTranslation = ProteinStructureAligner.kabschAlignResidueLists(newFromResidues,newToResidues);

            // keep the best alignment (judged by TM-score)
            if (ProteinStructureAligner.calculateTMScore(rotationAndTranslation,this,toResidues.size())<tempTMScore){
                sequenceAlignment = oldAlignment;
                newFromResidues = oldFromResidues;
                newToResidues = oldToResidues;
            }

        }

        // now update the matched lists of CA positions...
        populateMatchStates(fromResidues, toResidues);
        // The CA lists cover all residues of each chain, so their indices match the residue
        // strings passed to startIterating.
        List<Vector3> alignFromAtoms = StructuralAlignmentUtils.getCAatomsResidue(fromResidues);
        List<Vector3> alignToAtoms = StructuralAlignmentUtils.getCAatomsResidue(toResidues);

        // align first using focus residues (if present)
        ResidueMatcher focusedResidueMatcher = getSelectedMatcher(this, focusRegion);
        MutableMatrix4 rotationAndTranslation;
        // A superposition from fewer than three point pairs does not fix a rotation. With fewer
        // than three matched focus pairs, every matched pair is used instead.
        if (focusedResidueMatcher.getNewFromResidues().size() >= 3) {
            rotationAndTranslation = KabschAlignment.alignPositions(StructuralAlignmentUtils.getCAatomsResidue(focusedResidueMatcher.getNewFromResidues()),StructuralAlignmentUtils.getCAatomsResidue(focusedResidueMatcher.getNewToResidues()));
        } else {
            rotationAndTranslation = KabschAlignment.alignPositions(StructuralAlignmentUtils.getCAatomsResidue(newFromResidues), StructuralAlignmentUtils.getCAatomsResidue(newToResidues));
        }
        // Only the from atoms are moved. The to atoms stay fixed as the reference frame for every
        // later pass.
        List<Vector3> newAlignFromAtoms = StructuralAlignmentUtils.applyKabsch(rotationAndTranslation, alignFromAtoms);

        // now start structural alignment proper
        sequenceAlignment = startIterating(fromResiduesString,newAlignFromAtoms,toResiduesString,alignToAtoms,isSelected,5);
        // The matched lists are rebuilt from the final structural alignment, replacing the pairs
        // from the sequence step.
        populateMatchStates(fromResidues, toResidues);
    }

    /**
     *
     * @param fromResidues
     * @param alignFromAtoms
     * @param toResidues
     * @param alignToAtoms
     * @param isSelected
     * @param numberOfIterations
     * @return the unweighted sequence Alignment of the two chains to be aligned
     * Attempts to find the Alignment with the highest TM-score by iteratively rotating,
     * translating, and realigning the chains n times.
     *
     */

    private static Alignment startIterating(
            String fromResidues, List<Vector3> alignFromAtoms,
            String toResidues, List<Vector3> alignToAtoms,
            List<Boolean> isSelected, int numberOfIterations)
    {

        // variables for keeping track of the size of the two structures
        double gap = -0.0;                     // assign a 0 to gaps...
        // dZero is 1.24 * cbrt(min(sizeFrom, sizeTo) - 15) - 1.8. For 100 residues this is 1.24 *
        // 4.397 - 1.8 ≈ 3.65.
        int sizeFrom = alignFromAtoms.size();  // the size of the structure to align from
        int sizeTo = alignToAtoms.size();      // the size of the template to align to

        // pre-compute Dzero TM-score factor
        double dZero = 1.24 * Math.cbrt(Math.min(sizeFrom,sizeTo) - 15.0) - 1.8;

        // making and filling structure data
        double[][] distanceMatrix = new double[sizeFrom+1][sizeTo+1];
        double[][] dynamicProgrammingMatrix = new double[sizeFrom+1][sizeTo+1];
        for (int i = 1; i <= sizeFrom; i++) {
            Vector3 currentAtomFrom = alignFromAtoms.get(i-1);
            for (int j = 1; j <= sizeTo; j++) {
                Vector3 currentAtomTo = alignToAtoms.get(j-1);
                // Each cell scores 1 / (1 + (d / dZero)^2). A distance of 0 scores 1, and a
                // distance equal to dZero scores 0.5, so every score lies in (0, 1].
                distanceMatrix[i][j] = getTMScore(currentAtomFrom,currentAtomTo,dZero);
            }
        }

        // fill Dynamic Programming matrix with:
        // T[i][j] = max(T[i-1][j-1] + score, T[i][j-1], T[i-1][j]
        for (int i = 1; i <= sizeFrom; i++) {
            for (int j = 1; j <= sizeTo; j++) {
                // Gaps score 0 and row 0 and column 0 stay 0, so a cell holds the best sum of pair
                // scores, that is, an unnormalised TM-score of the best path.
                dynamicProgrammingMatrix[i][j] = Math.max(dynamicProgrammingMatrix[i][j-1] + gap,
                        Math.max(dynamicProgrammingMatrix[i-1][j] + gap,
                        dynamicProgrammingMatrix[i-1][j-1] + distanceMatrix[i][j]));
            }
        }

        // traceback from bottom right corner to upper left to find aligned positions
        int i = sizeFrom;
        int j = sizeTo;
        // The traceback re-derives which term produced each cell and compares within 1e-12 to
        // absorb rounding. It tests the diagonal first, so ties favour a match over a gap.
        double maxTMScore = 0.0;
        // first branching possibility... trace along top of matrix (i=sizeFrom.. i>0)
        for (int x = 0; x <= sizeFrom ; x++) {
            if(dynamicProgrammingMatrix[x][j] > maxTMScore) {
                maxTMScore = dynamicProgrammingMatrix[x][j];
                i = x;
            }
        }
        // second branching possibility.. trace along right side of matrix (j=sizeTo.. j>0)
        for (int y = 0; y <= sizeTo; y++) {
            if(dynamicProgrammingMatrix[i][y] > maxTMScore) {
                maxTMScore = dynamicProgrammingMatrix[i][y];
                j = y;
                i = sizeFrom;
            }
        }

        // transformations are built from lists of aligned vectors of from and to
        List<Vector3> fromMatch = new ArrayList<Vector3>();
        List<Vector3> toMatch = new ArrayList<Vector3>();

        // position identifiers are based on alignment
        List<Boolean> isFromResPresent = new ArrayList<Boolean>();
        List<Boolean> isToResPresent = new ArrayList<Boolean>();

        // selected positions for kabsch alignments
        List<Vector3> fromMatchSelected = new ArrayList<Vector3>();
        List<Vector3> toMatchSelected = new ArrayList<Vector3>();

        // add the missing alignment positions at the beginning and end of alignment
        for (int unalignedTerminalFrom = 0; unalignedTerminalFrom < (sizeFrom - i); unalignedTerminalFrom++) {
            isFromResPresent.add(true);
            isToResPresent.add(false);
        }
        for (int unalignedTerminalTo = 0; unalignedTerminalTo < (sizeTo - j); unalignedTerminalTo++) {
            isFromResPresent.add(true);
            isToResPresent.add(false);
        }

        // actual trace back
        while (i > 0 && j > 0) {
            // are residues aligned?
            if (Math.abs(dynamicProgrammingMatrix[i][j] - (dynamicProgrammingMatrix[i - 1][j - 1] + distanceMatrix[i][j])) < 1e-12) {
                fromMatch.add(alignFromAtoms.get(i-1));
                toMatch.add(alignToAtoms.get(j-1));
                isFromResPresent.add(true);
                isToResPresent.add(true);
                // selected positions are also collected for the kabsch alignment
                if(isSelected.get(j-1)){
                    // Only pairs whose to-residue is flagged in isSelected feed the focus
                    // superposition. The index j-1 is a to-chain position.
                    fromMatchSelected.add(alignFromAtoms.get(i-1));
                    toMatchSelected.add(alignToAtoms.get(j-1));
                }
                // continue traceback
                i--;
                j--;
            } else if (Math.abs(dynamicProgrammingMatrix[i][j] - (dynamicProgrammingMatrix[i - 1][j] + gap)) < 1e-12) {
                // from position is gapped
                i--;
                isFromResPresent.add(true);
                isToResPresent.add(false);

            } else if (Math.abs(dynamicProgrammingMatrix[i][j] - (dynamicProgrammingMatrix[i][j - 1] + gap)) < 1e-12) {
                // to position is gapped
                j--;
                isFromResPresent.add(false);
                isToResPresent.add(true);
            }
            else throw new RuntimeException("Corrupted alignment matrix... perhaps due to floating point arithmetic");
        }

        // add unaligned terminal positions
        while(i > 0) {
            i--;
            isFromResPresent.add(true);
            isToResPresent.add(false);
        }
        while(j > 0) {
            j--;
            isFromResPresent.add(false);
            isToResPresent.add(true);
        }

        // extract transformation of Alignment from aligned residues using Kabsch using defined alignment or focus region...

        MutableMatrix4 rotationAndTranslation;
        // The focus pairs are used only when there are at least three of them. Otherwise all
        // matched pairs from this traceback are used.
        if (fromMatchSelected.size() >=3){
            rotationAndTranslation = KabschAlignment.alignPositions(fromMatchSelected,toMatchSelected); // kabsch
        } else{
            rotationAndTranslation = KabschAlignment.alignPositions(fromMatch,toMatch);
        }
        List<Vector3> newAlignFromAtoms = StructuralAlignmentUtils.applyKabsch(rotationAndTranslation, alignFromAtoms);

        // Here comes the recursion part..
        numberOfIterations--;
        // Each call does one DP, traceback and superposition pass, and only the call that brings
        // the counter to 0 builds the Alignment. The caller passes 5, giving five passes. The
        // counter must start at 1 or more to reach 0.
        if(numberOfIterations==0) {
            // build the final alignment from the traceback

            ProteinSequence seq1 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", fromResidues, AlphabetTools.PROTEINTYPE);
            ProteinSequence seq2 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Fireman Sam", toResidues, AlphabetTools.PROTEINTYPE);
            ProteinSequence blah[] = {seq1,seq2};
            int startIndex[] = {0,0};
            // The present-flags were collected from the end of the chains backwards and are
            // reversed before use. Column k is gapped in a row when its flag is false.
            boolean alignCols[][] = new boolean[2][isFromResPresent.size()];

            // reverse!
            Collections.reverse(isFromResPresent);
            Collections.reverse(isToResPresent);
            for (int k =0;k<isFromResPresent.size();k++){
                alignCols[0][k] = isFromResPresent.get(k);
                alignCols[1][k] = isToResPresent.get(k);
            }
            Alignment outAlignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(blah,startIndex,alignCols);
            return outAlignment;
        }
        else {
            // start a new structural alignment
            return  ResidueMatcher.startIterating(fromResidues,newAlignFromAtoms,toResidues,alignToAtoms,isSelected,numberOfIterations);
        }
    }


    /**
     * This is one term of the TM-score sum: 1 / (1 + (distance / dZero)^2).
     */
    private static double getTMScore(Vector3 a, Vector3 b, double dZero){
        return 1.0/(1+sqr(Vector3.length(a,b)/dZero));
    }



    /**
     * @param a - a real number
     * @return the square of the input number
     */
    private static double sqr(double a) {
        return(a*a);
    }

    private Alignment getSecondaryStructureAlignment(String fromResidues, Chain from, String toResidues, Chain to, List<Boolean> isSelected, int gapFirstScore, int gapExtensionScore) {

        List<SecondaryStructureItem.SecondaryStructureType> fromSecStruc = null;
        List<SecondaryStructureItem.SecondaryStructureType> toSecStruc = null;

        // get the secondary structure of each chain
        fromSecStruc = new LocalStructuralEnvironment(from).getFlatSecondaryStructure();
        toSecStruc = new LocalStructuralEnvironment(to).getFlatSecondaryStructure();

        int maxEndGap = 0;
        boolean endGapsAreExtensions= true;

        // make Sequences and SequenceAligner objects
        ProteinSequence seq1 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", fromResidues, AlphabetTools.PROTEINTYPE);
        ProteinSequence seq2 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Fireman Sam", toResidues, AlphabetTools.PROTEINTYPE);
        // The matcher scores secondary-structure types, not residue letters. The letter sequences
        // only supply the lengths and the alignment rows.
        Matcher matcher = new SecondaryStructureMatcher(fromSecStruc, toSecStruc, isSelected);
        LowLevelAligner lowLevelAligner = new CheapEndAffineGapAligner(matcher, gapFirstScore, gapExtensionScore, maxEndGap, endGapsAreExtensions);
        GlobalAligner aligner = new GlobalAligner(lowLevelAligner);
        aligner.setSequenceOne(seq1);
        aligner.setSequenceTwo(seq2);

        return (Alignment) aligner.getAlignment();
    }



    /**
     *
     * @param from - the String to align to the template
     * @param to - the template String
     * @param isSelected - a list of booleans; true indicates that residue to be loaded into list should be in focus,
     * false means it should not
     * @return an Alignment object holding two SequenceAlignments, one for from, and one for to
     *
     * Accepts two Strings and returns the application's best Alignment
     *
     */

    private Alignment getAlignment(String from, String to, List<Boolean> isSelected) {

        // These penalties are on the same scale as the BLOSUM62 scores multiplied by 10 below.
        // Opening a gap (-100) costs about as much as ten mismatches scoring -1.
        int gapFirstScore = -100;
        int gapExtensionScore = -10;
        int maxEndGap = 0;
        boolean endGapsAreExtensions= true;

        Matrix m = Blosum62Matrix.getMatrix();
        // Only rows and columns 0 to 19 are filled, so index 20 scores 0 against everything.
        int[][] scoreMatrix = new int[21][21];

        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                // Scaling by 10 before casting to int keeps the matrix integral. For example, an
                // entry of 4 becomes 40 and -1 becomes -10.
                scoreMatrix[i][j] = (int) (10 *m.getEntry(i, j));
            }
        }

        // make Sequences and SequenceAligner objects
        ProteinSequence seq1 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", from, AlphabetTools.PROTEINTYPE);
        ProteinSequence seq2 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Fireman Sam", to, AlphabetTools.PROTEINTYPE);
        // isSelected holds one flag per to-chain residue, taken from the focus region.
        Matcher matcher = new WeightedSequenceMatcher(scoreMatrix, isSelected);
        LowLevelAligner lowLevelAligner = new CheapEndAffineGapAligner(matcher, gapFirstScore, gapExtensionScore, maxEndGap, endGapsAreExtensions);
        GlobalAligner aligner = new GlobalAligner(lowLevelAligner);
        aligner.setSequenceOne(seq1);
        aligner.setSequenceTwo(seq2);


        return (Alignment) aligner.getAlignment();
    }

}
