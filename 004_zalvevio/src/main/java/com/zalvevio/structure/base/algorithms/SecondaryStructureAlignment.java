/*
 * Scores pairwise alignment cells by secondary-structure type instead of by residue identity, as
 * an AlignmentGrid for a pairwise aligner. The caller sets both sequences first; their symbol
 * arrays fix the grid's row and column counts. substitutionScore then looks up the structure types
 * at the same positions in the two type lists. createAlignment3 wraps the chosen offsets and gap
 * layout around the stored sequences. Flags indexed by second-sequence position scale the score of
 * flagged columns a hundredfold.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.base.algo.alignment.AlignmentGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecondaryStructureAlignment implements AlignmentGrid {

    protected Sequence firstSequence = null;
    protected Sequence secondSequence = null;
    /**
     * Indexed by each type's getIndex(): equal indices 0 to 2 score 10, while index 3 or any two
     * different indices score 0.
     */
    protected int[][] scoreMatrix = {{ 10, 0, 0, 0},
                                      { 0,10, 0, 0},
                                      { 0, 0,10, 0},
                                      { 0, 0, 0, 0}};
    protected List<SecondaryStructureItem.SecondaryStructureType> firstStructure;
    protected List<SecondaryStructureItem.SecondaryStructureType> secondStructure;
    protected List<Boolean> flags;

    protected byte[] firstSymbols = null;
    protected byte[] secondSymbols = null;

    public SecondaryStructureAlignment(List<SecondaryStructureItem.SecondaryStructureType> firstStructure, List<SecondaryStructureItem.SecondaryStructureType> secondStructure, List<Boolean> flags) {
        this.firstStructure = firstStructure;
        this.secondStructure = secondStructure;
        this.flags = flags;
    }
    public SecondaryStructureAlignment(List<SecondaryStructureItem.SecondaryStructureType> firstStructure, List<SecondaryStructureItem.SecondaryStructureType> secondStructure) {
        this.firstStructure = firstStructure;
        this.secondStructure = secondStructure;
        // Fills the flags with nulls, one per second-structure entry, so substitutionScore finds
        // no TRUE and never scales a score.
        flags = new ArrayList<Boolean>(Arrays.asList(new Boolean[secondStructure.size()]));
    }

    @Override
    public void setFirstSequence(Object sequence) {
        firstSequence = (Sequence) sequence;
        firstSymbols = encodeSymbols(firstSequence);
    }
    
    @Override
    public void setSecondSequence(Object sequence) {
        secondSequence = (Sequence) sequence;
        secondSymbols = encodeSymbols(secondSequence);
    }

    private byte[] encodeSymbols(Sequence seq) {
        Alphabet alphabet = seq.getAlphabet();
        byte alphabetSize = alphabet.size();

        byte[] symbols = seq.getSymbols();
        alphabet.resolveSynonyms(symbols);

        //Loop over all the symbols in the sequence to change those which are out of bounds:
        for (int i = 0; i < symbols.length; i++) {
            // Codes below zero or above the alphabet size are replaced by the alphabet size, which
            // keeps every symbol within 0..size.
            if (symbols[i] < 0 || symbols[i] > alphabetSize) {
                symbols[i] = alphabetSize;
            }
        }
        return symbols;
    }

    @Override
    public int getFirstLength() {
        return firstSymbols.length; // # of rows
    }

    @Override
    public int getSecondLength() {
        return secondSymbols.length; // # of columns
    }

    @Override
    public int substitutionScore(int i, int j) {
        int startgap = 1;
        if (Boolean.TRUE.equals(flags.get(j))) {
            startgap = 100;
        }

        // Example: indices 1 and 1 give 10, or 1000 if column j is flagged. Both type lists and
        // the flags must have an entry for every row and column index the aligner passes in.
        return startgap * scoreMatrix[firstStructure.get(i).getIndex()][secondStructure.get(j).getIndex()]; // do table look-up
    }

    @Override
    public Object createAlignment3(int[] offsets, boolean[][] gaps) {
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[] {firstSequence, secondSequence}, offsets, gaps);
    }
}
