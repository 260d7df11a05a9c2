/*
 * Pairs up residues of two protein chains by alignment, then refines the pairing by structural
 * superposition. The chain constructor first aligns one-letter sequences with a scaled BLOSUM62
 * table. When fewer than half of the shorter sequence's residues are identical, it instead aligns
 * secondary-structure types with two gap settings and keeps whichever superposes better. The
 * result seeds a Kabsch fit, followed by rounds of dynamic programming over CA distances that
 * realign and refit. filterBackboneResidues turns each alignment into the paired residue lists
 * read by the getters, restrictToResidues and ChainSuperposition; second-chain residues in the
 * fixed set weight scoring and fitting throughout.
 */
package com.zalvevio.structure.base.algorithms;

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
import com.zalvevio.base.algo.alignment.PairwiseAlgorithm;
import com.zalvevio.base.algo.alignment.TableAligner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class StructureAligner {
    private Alignment alignment;
    /**
     * Together with secondResidues, forms paired lists: index k of each holds the two residues
     * aligned in one column.
     */
    private List<Residue> firstResidues = new ArrayList<Residue>();
    private List<Residue> secondResidues = new ArrayList<Residue>();

    public List<Residue> getFirstResidues() {
        return firstResidues;
    }

    public List<Residue> getSecondResidues() {
        return secondResidues;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public static StructureAligner restrictToResidues(StructureAligner aligner, Set<Residue> fixed) {
        List<Residue> firstResidues = new ArrayList<Residue>();
        List<Residue> secondResidues = new ArrayList<Residue>();

        // Walks the first list's length and reads the second at the same index, so both lists must
        // be equally long. A pair is kept only when its second-chain residue is in the fixed set.
        for (int i = 0; i < aligner.getFirstResidues().size(); ++i) {
            final Residue r2 = aligner.getSecondResidues().get(i);
            if (fixed.contains(r2)) {
                firstResidues.add(aligner.getFirstResidues().get(i));
                secondResidues.add(r2);
            }
        }
        return new StructureAligner(firstResidues, secondResidues, aligner.getAlignment());
    }

    public StructureAligner(List<Residue> firstResidues, List<Residue> secondResidues,
                            Alignment alignment) {
        this.firstResidues = firstResidues;
        this.secondResidues = secondResidues;
        this.alignment = alignment;
    }

    private void filterBackboneResidues(List<Residue> firstAllResidues, List<Residue> secondAllResidues) {
        firstResidues = new ArrayList<Residue>();
        secondResidues = new ArrayList<Residue>();

        // Row 0 is the first chain and row 1 the second; each iterator yields, per column, whether
        // that row holds a residue there.
        MovableBooleanIterator isFirstResidue = alignment.getIsResidueIterator(0);
        MovableBooleanIterator isSecondResidue = alignment.getIsResidueIterator(1);

        int residueIndex1 = 0;
        int residueIndex2 = 0;
        while (isFirstResidue.hasNext() && isSecondResidue.hasNext()) {
            boolean b1 = isFirstResidue.next();
            boolean b2 = isSecondResidue.next();

            // A pair is recorded only when both rows hold residues and both have a backbone CA, so
            // every stored pair can feed a CA superposition.
            if (b1 && b2 && firstAllResidues.get(residueIndex1).getBackboneCA() != null && secondAllResidues.get(residueIndex2).getBackboneCA() != null) {
                firstResidues.add(firstAllResidues.get(residueIndex1));
                secondResidues.add(secondAllResidues.get(residueIndex2));
            }

            // The indices advance only past real residues, so gap columns do not shift the
            // position in the residue lists.
            if (b1) ++residueIndex1;
            if (b2) ++residueIndex2;
        }
    }

    private static String oneLetterCodes(List<Residue> residues) {
        StringBuilder builder = new StringBuilder();
        for (Residue residue : residues) {
            builder.append(residue.oneLetterSymbol());
        }
        return builder.toString();
    }

    private List<Boolean> membershipFlags(Chain chain, Set<Residue> fixed) {
        List<Boolean> flags = new ArrayList<Boolean>();
        // Yields one flag per residue in chain order, so flag j lines up with column j of the
        // second sequence in the scorers.
        for(Residue r:chain.getResidues()) {
            if (fixed.contains(r)) flags.add(true);else flags.add(false);
        }
        return flags;
    }

    public StructureAligner(Chain chain1, Chain chain2, Set<Residue> fixed) {
        List<Boolean> fixedFlags = membershipFlags(chain2, fixed);
        List<Residue> allResidues1 = chain1.getResidues();
        List<Residue> allResidues2 = chain2.getResidues();

        final String string1 = oneLetterCodes(allResidues1);
        final String string2 = oneLetterCodes(allResidues2);

        alignment = alignWithBlosum62(string1, string2, fixedFlags);
        // Example: 40 identities against a shorter length of 100 gives 0.4, which is below 0.5 and
        // triggers the structure-based realignment.
        double fraction = (double)AlignmentTools.numIdentities(alignment,0,1)/Math.min(string1.length(), string2.length());
        if (fraction < 0.5) {
            //Rough alignment using secondary structure and gap cost,
            //with fixed residues taken into account:
            alignment = alignWithGapPenalties(string1, chain1, string2, chain2, fixedFlags, -10, -1);
            filterBackboneResidues(allResidues1, allResidues2);
            MutableMatrix4 superposition = ChainSuperposition.computeTransform(firstResidues, secondResidues);
            // Scores the superposition built from the gap-cost alignment, as the baseline for the
            // gap-free retry.
            double prevscore = ChainSuperposition.scoreAlignment(superposition, this, allResidues2.size());

            //Retry without gap cost:
            Alignment oldAlignment = alignment;
            List<Residue> oldFirstResidues = firstResidues;
            List<Residue> oldSecondResidues = secondResidues;

            alignment = alignWithGapPenalties(string1, chain1, string2, chain2, fixedFlags, 0, 0);
            filterBackboneResidues(allResidues1, allResidues2);
            superposition = ChainSuperposition.computeTransform(firstResidues, secondResidues);
            double newscore = ChainSuperposition.scoreAlignment(superposition, this, allResidues2.size());
            // On a tie or a higher score, the gap-free alignment and its residue lists stay.
            if (newscore < prevscore) {
                //Keep the alignment with gap cost:
                alignment = oldAlignment;
                firstResidues = oldFirstResidues;
                secondResidues = oldSecondResidues;
            }
        }

        //Extract backbone coordinates, map one onto the other:
        filterBackboneResidues(allResidues1, allResidues2);

        final List<Vector3> positions1 = StructureAlignmentUtils.getCaPositions(allResidues1);
        final List<Vector3> positions2 = StructureAlignmentUtils.getCaPositions(allResidues2);

        // If at least three aligned pairs fall on fixed residues, the initial fit uses only those
        // pairs; otherwise it uses all backbone pairs.
        final StructureAligner test = StructureAligner.restrictToResidues(this, fixed);

        MutableMatrix4 transform;
        if (test.getFirstResidues().size() >= 3) {
            transform = KabschAlignment.alignPositions(StructureAlignmentUtils.getCaPositions(test.getFirstResidues()),
                    StructureAlignmentUtils.getCaPositions(test.getSecondResidues()));
        } else {
            transform = KabschAlignment.alignPositions(StructureAlignmentUtils.getCaPositions(firstResidues),
                    StructureAlignmentUtils.getCaPositions(secondResidues));
        }
        // Five rounds of dynamic programming start from the first chain's CA positions moved by
        // this initial fit.
        alignment = alignByDynamicProgramming(string1, StructureAlignmentUtils.transformPositions(transform, positions1),
                                              string2, positions2,
                                              fixedFlags, 5);
        // Rebuilds the residue pairs from the final alignment so the getters match it.
        filterBackboneResidues(allResidues1, allResidues2);
    }

    private static Alignment alignByDynamicProgramming(String string1, List<Vector3> positions1, String string2,
                                                       List<Vector3> positions2,
                                                       List<Boolean> fixedFlags,
                                                       int num) {
        // With zero gap cost and positive pair scores, no cell of the matrix is lower than its
        // left, upper or diagonal neighbour.
        final double gapPenalty = -0.0;

        int m = positions1.size();
        int n = positions2.size();

        //Delta parameter to be used in evaluation of TM-score:
        double delta = 1.24 * Math.cbrt(Math.min(m, n) - 15.0) - 1.8;

        double[][] super_=new double[m+1][n+1];
        // Row 0 and column 0 stay zero, so alignments may start anywhere without penalty.
        double[][] matrix=new double[m+1][n+1];

        //Score all residue pairs:
        for (int i = 1; i <= m; ++i) {
            Vector3 ri = positions1.get(i-1);
            for (int j = 1; j <= n; ++j) {
                Vector3 rj = positions2.get(j-1);
                super_[i][j] = residueScore(ri, rj, delta);
            }
        }

        //Fill in the other entries in the matrix using dynamic programming:
        for (int i = 1; i <= m; ++i) {
            for (int j = 1; j <= n; ++j) {
                matrix[i][j] = Math.max(matrix[i][j-1] + gapPenalty,
                        Math.max(matrix[i-1][j] + gapPenalty,
                                matrix[i-1][j-1] + super_[i][j]));
            }
        }

        //Find maximum score within the grid:
        int iStart = m;
        int jStart = n;
        double maxScore=0.0;
        // Picks the first row with the highest value in the last column, then scans that row for a
        // strictly higher value.
        for (int i = 0; i <= m; ++i) {
            if (matrix[i][jStart] > maxScore) {
                maxScore = matrix[i][jStart];
                iStart = i;
            }
        }
        for (int j = 0; j <= n; ++j) {
            if (matrix[iStart][j] > maxScore) {
                maxScore = matrix[iStart][j];
                jStart = j;
                iStart = m;
            }
        }

        //Recover the alignment:
        List<Boolean> seqFlag1 = new ArrayList<Boolean>();
        List<Boolean> seqFlag2 = new ArrayList<Boolean>();

        List<Vector3> alignedPositions1 = new ArrayList<Vector3>();
        List<Vector3> alignedPositions2 = new ArrayList<Vector3>();
        List<Vector3> coveredPositions1 = new ArrayList<Vector3>();
        List<Vector3> coveredPositions2 = new ArrayList<Vector3>();

        int i = iStart;
        int j = jStart;
        // The flag lists are built from the end of the alignment backwards and reversed later.
        // These two loops add columns holding a residue only in the first row.
        for (int z = 0; z < m-i; z++) {
            seqFlag1.add(true);
            seqFlag2.add(false);
        }
        for (int z = 0; z < n-j; z++) {
            seqFlag1.add(true);
            seqFlag2.add(false);
        }
        while (i > 0 && j > 0) {
            // The 1e-12 tolerance absorbs rounding in the sums. Ties prefer a match, then skipping
            // a first-chain position, then a second-chain position.
            if (Math.abs(matrix[i][j] - (matrix[i-1][j-1] + super_[i][j])) < 1.0e-12) {
                //Positions are aligned
                alignedPositions1.add(positions1.get(i-1));
                alignedPositions2.add(positions2.get(j - 1));
                seqFlag1.add(true);
                seqFlag2.add(true);

                // Matched pairs whose second-chain residue is fixed are collected separately so
                // that the next fit can use only them.
                if (fixedFlags.get(j - 1)) {
                    coveredPositions1.add(positions1.get(i - 1));
                    coveredPositions2.add(positions2.get(j - 1));
                }
                --i;
                --j;
            } else {
                if (Math.abs(matrix[i][j] - (matrix[i-1][j] + gapPenalty)) < 1.0e-12) {
                    //Skip positions 1
                    --i;
                    seqFlag1.add(true);
                    seqFlag2.add(false);
                } else {
                    if (Math.abs(matrix[i][j] - (matrix[i][j-1] + gapPenalty)) < 1.0e-12) {
                        //Skip positions 2
                        --j;
                        seqFlag1.add(false);
                        seqFlag2.add(true);
                    } else {
                        throw new RuntimeException("Corrupted alignment matrix... perhaps due to floating point arithmetic");
                    }
                }
            }
        }
        // Once one sequence is exhausted, the rest of the other becomes one-sided columns.
        while (i > 0) {
            --i;
            seqFlag1.add(true);
            seqFlag2.add(false);
        }
        while (j > 0) {
            --j;
            seqFlag1.add(false);
            seqFlag2.add(true);
        }


        MutableMatrix4 matrix4;
        // As in the constructor, the fit uses fixed pairs only when there are at least three of
        // them.
        if (coveredPositions1.size() >= 3) {
            matrix4 = KabschAlignment.alignPositions(coveredPositions1, coveredPositions2);
        } else {
            matrix4 = KabschAlignment.alignPositions(alignedPositions1, alignedPositions2);
        }

        List<Vector3> transformed = StructureAlignmentUtils.transformPositions(matrix4, positions1);

        // num counts the remaining rounds; each round realigns the superposed first-chain
        // positions. The alignment is built only when the count reaches zero, so num must start at
        // 1 or more.
        num = num - 1;
        if (num == 0) {
            //Create an Alignment object:
            final ProteinSequence firstSequence = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", string1, AlphabetTools.PROTEINTYPE);
            final ProteinSequence secondSequence = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Fireman Sam", string2, AlphabetTools.PROTEINTYPE);
            final ProteinSequence[] seqs = {firstSequence, secondSequence};

            int[] offsets = {0, 0};

            final boolean[][] gaps = new boolean [2][seqFlag1.size()];
            // Reversing restores left-to-right column order. In gaps, true marks a column where
            // that row holds a residue.
            Collections.reverse(seqFlag1);
            Collections.reverse(seqFlag2);

            for (int z = 0; z < seqFlag1.size(); z++) {
                gaps[0][z] = seqFlag1.get(z);
                gaps[1][z] = seqFlag2.get(z);
            }
            Alignment alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(seqs, offsets, gaps);

            return alignment;
        } else {
            return alignByDynamicProgramming(string1, transformed, string2, positions2, fixedFlags, num);
        }
    }

    private static double residueScore(Vector3 r1, Vector3 r2, double delta) {
        // Identical positions score 1, and a distance equal to delta scores 1/(1+1) = 0.5; scores
        // fall towards 0 with distance.
        double d = Vector3.length(r1, r2)/delta;
        return 1.0/(1.0 + square(d));
    }

    private static double square(double i) { return i*i; }

    private Alignment alignWithGapPenalties(String string1, Chain chain1, String string2, Chain chain2, List<Boolean> flags, int startgap, int extension) {
        ProteinSequence seq1 = null;
        ProteinSequence seq2 = null;

        // One secondary-structure type per residue is used as the symbol compared by
        // SecondaryStructureAlignment.
        List<SecondaryStructureItem.SecondaryStructureType> structure1 = new SecondaryStructureMap(chain1).getAllStructures();
        List<SecondaryStructureItem.SecondaryStructureType> structure2 = new SecondaryStructureMap(chain2).getAllStructures();

        boolean scoreInsertions = false;
        boolean freeLeadingGaps = true;

        seq1 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", string1, AlphabetTools.PROTEINTYPE);
        seq2 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Fireman Sam", string2, AlphabetTools.PROTEINTYPE);

        //Alignment matrix setup:
        final SecondaryStructureAlignment grid = new SecondaryStructureAlignment(structure1, structure2, flags);

        //TableAligner setup:
        final PairwiseAlgorithm algorithm = new PairwiseAlgorithm(grid, startgap, extension, 0, freeLeadingGaps);
        final TableAligner aligner = new TableAligner(algorithm);

        //Perform align-operation:
        aligner.addInput(seq1);
        aligner.removeInput(seq2);
        return (Alignment) aligner.computeAlignment();
    }

    private Alignment alignWithBlosum62(String string1, String string2, List<Boolean> flags) {
        final boolean freeLeadingGaps = true;
        final int startgap = -100;
        final int extension = -10;
        final int threshold = 0;

        //Get access to Blosum 62 matrix
        final Matrix blosum62Matrix = Blosum62Matrix.getMatrix();

        // Row and column 20 remain zero, so any symbol with index 20 scores 0 against everything.
        int[][] matrix62 = new int[21][21];

        //Copy it to our matrix:
        for (int i = 0; i<20; i++) {
            for(int j=0; j<20; j++) {
                // Entries are scaled by 10 and truncated to int, so a BLOSUM value of -1 becomes
                // -10 and 4 becomes 40, on the same scale as the gap costs above.
                matrix62[i][j] = (int)(10*blosum62Matrix.getEntry(i,j));
            }
        }
        //Get sequence objects:
        final ProteinSequence seq1 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", string1, AlphabetTools.PROTEINTYPE);
        final ProteinSequence seq2 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Fireman Sam", string2, AlphabetTools.PROTEINTYPE);
        //Set up alignment problem:
        final SequenceScorer alignmentGrid = new SequenceScorer(matrix62, flags);
        final PairwiseAlgorithm algorithm = new PairwiseAlgorithm(alignmentGrid, startgap, extension, threshold, freeLeadingGaps);
        //Perform align-operation:
        final TableAligner aligner = new TableAligner(algorithm);
        aligner.addInput(seq1);
        aligner.removeInput(seq2);

        return (Alignment) aligner.computeAlignment();
    }

}
