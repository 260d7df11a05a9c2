/*
 * Mutable record of one RNA folding result. Public fields, all set by a single constructor, hold
 * the position range, sequence data, scores, energies and the predicted secondary structure.
 * Results sort by start position, then by end position. No other field affects the ordering, so
 * two distinct results with the same span compare as equal.
 */
package com.zalvevio.dna.base.algo;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;

final public class RnaFoldResult implements Comparable<RnaFoldResult> {

    public int startPosition;
    public int endPosition;
    public int length;
    public String name;
    public String sequence;
    public String label;
    public boolean reversed;
    public double score;
    public double energy;
    public String comment;

    public double ensembleEnergy;
    public double centroidEnergy;
    public double diversity;

    public RnaSecondaryStructure structure;

    public RnaFoldResult(int startPosition, int endPosition, int length, String name, String sequence, String label,
                         boolean reversed, double score, double energy, String comment, double ensembleEnergy,
                         double centroidEnergy, double diversity, RnaSecondaryStructure structure) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.length = length;
        this.name = name;
        this.sequence = sequence;
        this.label = label;
        this.reversed = reversed;
        this.score = score;
        this.energy = energy;
        this.comment = comment;
        this.ensembleEnergy = ensembleEnergy;
        this.centroidEnergy = centroidEnergy;
        this.diversity = diversity;
        this.structure = structure;

    }

    @Override
    public int compareTo(RnaFoldResult r) {
        // Comparing explicitly instead of subtracting avoids int overflow; for example, start 5
        // against 9 gives -1 and 9 against 5 gives 1.
        int m = (startPosition < r.startPosition) ? -1 : ((startPosition == r.startPosition) ? 0 : 1);
        if (m == 0) {
            m = (endPosition < r.endPosition) ? -1 : ((endPosition == r.endPosition) ? 0 : 1);
        }
        return m;
    }

    /**
     * Changing endPosition changes this result's sort order, and length is not updated with it.
     */
    public void setEndPosition(int pos) {
        endPosition = pos;
    }

    public void setSequence(String name) {
        sequence = name;
    }
}
