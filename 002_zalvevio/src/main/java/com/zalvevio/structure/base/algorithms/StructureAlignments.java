/*
 * Static helpers for structure alignment work on alignments, residues and coordinate transforms,
 * with no shared state between calls. It joins pairwise alignments end to end and merges a
 * sequence into an existing alignment through a row the two alignments share. It also copies
 * alignments and reads backbone positions from residues. RMSD and TM-score are computed over CA
 * atoms paired by list index, after the transform is applied to the first list. New alignments and
 * sequences come from the factories that FactoryManager provides.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mainly auxiliary methods for structure alignment.
 */
public class StructureAlignments {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private StructureAlignments() { }

    /**
     * Concatenates a list of alignments into one single alignment.
     *
     * @param alignments the chosen alignments to concatenate in order.
     * @return a new alignment with the concatenated parts.
     */
    static Alignment concatenate(List<Alignment> alignments) {
        // For each row s (0 and 1), the rows of all alignments are joined in list order with gap
        // characters removed, giving one ungapped protein sequence per row.
        ProteinSequence[] seqs = new ProteinSequence[2];
        for(int s = 0; s < 2; s++) {
            List<Feature> features = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            int pos0 = 0;
            for(Alignment alignment: alignments) {
                sb.append(alignment.getSequenceString(s).replaceAll("-", ""));
                // pos0 is the joined length before this part, so each chain feature covers only
                // the first residue of its part; for parts "AC-D" and "EF", the features sit at
                // 0..1 and 3..4 of "ACDEF".
                features.add(new Feature(alignment.getSequence(s).getName(), new Region(pos0, pos0 + 1), FeatureTypes.CHAIN));
                pos0 = sb.length();
            }
            seqs[s] = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", sb.toString(), AlphabetTools.PROTEINTYPE);
            seqs[s].addFeatures(features);
        }

        // The flag array spans the sum of all part lengths, and col runs on across parts, so each
        // part's gap pattern keeps its place in the joined alignment.
        int totalLength = 0;
        for(Alignment alignment: alignments)
            totalLength += alignment.getLength();
        boolean[][] isResidue = new boolean[2][totalLength];
        for(int s = 0; s < 2; s++) {
            int col = 0;
            for(Alignment alignment: alignments) {
                MovableBooleanIterator iter = alignment.getIsResidueIterator(s);
                try {
                    while(iter.hasNext())
                        isResidue[s][col++] = iter.next();
                } catch(IllegalArgumentException ex) {
                    throw ex;
                }
            }
        }
        // Both sequences are given position 0, since each joined row starts at the first column.
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(seqs, new int[]{0, 0}, isResidue);
    }

    /**
     * Transforms each CA of residues1, subtracts the CA at the same index in residues2, averages
     * the squared lengths and takes the root; distances 1 and 3 give sqrt((1+9)/2) ≈ 2.236. Empty
     * lists give 0.0/0, which is NaN.
     */
    static double calculateRmsd(MutableMatrix4 transform, List<Residue> residues1, List<Residue> residues2) {
        if(residues1.size() != residues2.size())
            throw new IllegalArgumentException("RMSD cannot be calculated between atom lists of different lengths");
        double sqrSum = 0;
        for(int t = 0; t < residues1.size(); t++) {
            sqrSum += MutableMatrix4.multiply(transform, residues1.get(t).getBackboneCA().getPosition()).subtractBy(residues2.get(t).getBackboneCA().getPosition()).sqrLength();
        }
        return Math.sqrt(sqrSum / residues1.size());
    }

    /**
     * Calculates the TM-score between two superimposed {@code CA atoms}.
     *
     * @param transform    the superimposing transform for the two sets of points.
     * @param residues1    the first set of points.
     * @param residues2    the second set of points.
     * @param numberOfResidues the length used for normalizing the score.
     * @return the TM-score between the two point sets.
     */
    static double calculateTmScore(MutableMatrix4 transform, List<Residue> residues1, List<Residue> residues2, double numberOfResidues) {
        if(residues1.size() != residues2.size())
            throw new IllegalArgumentException("TM-score cannot be calculated between atom lists of different lengths");
        // For 100 residues, cbrt(85) ≈ 4.397, so d0 ≈ 1.24 * 4.397 - 1.8 ≈ 3.652; below 15
        // residues the cube root and d0 turn negative, but d0 is only used squared.
        final double d0 = 1.24 * Math.cbrt(numberOfResidues - 15) - 1.8;
        double score = 0;
        for(int t = 0; t < residues1.size(); t++) {
            // Each pair adds 1/(1+(d/d0)^2): 1 at distance 0 and 0.5 at distance d0. Dividing by
            // numberOfResidues instead of the pair count makes unpaired residues count as zero.
            score += 1 / (1 + square(Vector3.length(MutableMatrix4.multiply(transform, residues1.get(t).getBackboneCA().getPosition()), residues2.get(t).getBackboneCA().getPosition())/d0));
        }
        return score / (double)numberOfResidues;
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Uses the CA position, or else the first backbone atom; every residue must have a CA or at
     * least one non-null backbone atom.
     */
    static List<Vector3> backbonePositions(List<Residue> residues) {
        List<Vector3> positions = new ArrayList<>();
        for(Residue residue: residues) {
            Atom atom = residue.getBackboneCA();
            try {
                if(atom != null)
                    positions.add(atom.getPosition());
                else
                    positions.add(firstBackboneAtom(residue).getPosition());
            } catch(IllegalArgumentException ex) {
                throw ex;
            }
        }
        return positions;
    }

    /**
     * Returns the first non-null atom in the order getBackboneAtoms gives, or null if there is
     * none.
     */
    private static Atom firstBackboneAtom(Residue residue) {
        for(Atom atom: residue.getBackboneAtoms()) {
            try {
                if(atom != null)
                    return atom;
            } catch(IllegalArgumentException ex) {
                throw ex;
            }
        }
        return null;
    }

    /**
     * Returns a new list with one transformed vector per input, in input order.
     */
    static List<Vector3> transformPositions(MutableMatrix4 transform, List<Vector3> positions) {
        List<Vector3> transformed = new ArrayList<>();
        for(Vector3 position: positions)
            transformed.add(MutableMatrix4.multiply(transform, position));
        return transformed;
    }

    /**
     * Adds the first sequence of alignment1 to alignment2, placing it by way of the
     * second sequence of alignment1 and inserting gap columns into alignment2 where needed.
     */
    public static void alignSequenceInto(Alignment alignment1, Alignment alignment2) {
        // seq11 is the row being added, and seq12 is its partner, which matches row 0 of
        // alignment2; pos2 walks seq2 while the loop walks the columns of alignment1.
        String seq12 = alignment1.getSequenceString(1);
        String seq11 = alignment1.getSequenceString(0);
        String seq2 = alignment2.getSequenceString(0);
        int pos2 = 0;
        // Leading gap columns of alignment2's row 0 become gaps in the new row.
        pos2 = skipGaps(pos2, seq2);
        List<Boolean> isResidue2 = new ArrayList<>();
        try {
            for (int i = 0; i < pos2; i++) isResidue2.add(false);
        }
        catch(IllegalArgumentException ex) {
            throw ex;
        }
        int insertGapsOffset = 0;
        int alignLength2 = alignment2.getLength();
        try {
            for (int col = 0; col < alignment1.getLength(); col++) {
                try {
                    // Both rows have a residue: skip seq2 gaps up to that residue and place the
                    // new residue in the same column.
                    if (seq12.charAt(col) != '-' && seq11.charAt(col) != '-') {
                        while (seq2.charAt(pos2) == '-') {
                            isResidue2.add(false);
                            pos2++;
                        }
                        isResidue2.add(true);
                        pos2++;
                    } else if (seq12.charAt(col) != '-' && seq11.charAt(col) == '-') {
                        while (seq2.charAt(pos2) == '-') {
                            isResidue2.add(false);
                            pos2++;
                        }
                        isResidue2.add(false);
                        pos2++;
                    } else if (seq12.charAt(col) == '-' && seq11.charAt(col) != '-') {
                        while (pos2 < alignLength2 && seq2.charAt(pos2) == '-') {
                            isResidue2.add(false);
                            pos2++;
                        }
                        isResidue2.add(true);
                        alignment2.insertGapColumns(pos2 + insertGapsOffset, 1);
                        insertGapsOffset++;
                    } else if (seq12.charAt(col) == '-' && seq11.charAt(col) == '-') {
                        while (seq2.charAt(pos2) == '-') {
                            isResidue2.add(false);
                            pos2++;
                        }
                        isResidue2.add(false);
                        pos2++;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }
            }
        } catch(IllegalArgumentException ex) {
            throw ex;
        }
        // Trailing columns become gaps; every seq2 column gives one flag and every insert one
        // more, so the count equals seq2.length() plus insertGapsOffset, the new alignment length.
        for(int i = pos2; i < seq2.length(); i++)
            isResidue2.add(false);
        boolean[] isResidue2Arr = new boolean[isResidue2.size()];
        int r = 0;
        for(boolean isRes: isResidue2) {
            isResidue2Arr[r++] = isRes;
        }
        Sequence seq = alignment1.getSequence(0);
        // The added row is a new protein sequence built from the name and residue string of
        // alignment1's row 0.
        alignment2.addSequence((ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence(seq.getName(), seq.getString(), AlphabetTools.PROTEINTYPE), isResidue2Arr);
    }

    /**
     * Returns the index of the first non-'-' character at or after pos2, or the string length if
     * only gaps remain.
     */
    private static int skipGaps(int pos2, String seq2) {
        for(;pos2 < seq2.length(); pos2++) {
            char ch2 = seq2.charAt(pos2);
            try {
                if (ch2 != '-')
                    break;
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
        return pos2;
    }

    /**
     * Rebuilds the alignment from each row's name and gapped string, with the first sequence's
     * alphabet; at least one sequence is required.
     */
    public static Alignment copyAlignment(Alignment alignment1) {
        int numSeqs = alignment1.getSequenceCount();
        Alphabet alph = alignment1.getSequence(0).getAlphabet();
        String[] names = new String[numSeqs];
        String[] seqs = new String[numSeqs];
        try {
            for (int i = 0; i < numSeqs; i++) {
                names[i] = alignment1.getSequence(i).getName();
                seqs[i] = alignment1.getSequenceString(i);
            }
        }
        catch(IllegalArgumentException ex) {
            throw ex;
        }
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(alph, names, seqs);
    }

}
