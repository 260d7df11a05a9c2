/*
 * Holds codon statistics for an organism as 4x4x4 arrays indexed by the three bases of a codon.
 * Raw counts are set from outside, while frequencies per thousand codons and per-amino-acid
 * fractions are derived from counts passed in. calcFraction chooses its translator from the
 * genetic code number, so that number must be set first. The setters and calcFraction mark the
 * object dirty.
 */
package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import org.slf4j.Logger;

/**
 * Stores codon counts, codon frequencies and the fraction of each codon
 * among the codons for the same amino acid.
 */
public final class CodonFrequencyTable extends AbstractClcObject {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, CodonFrequencyTable.class);

    private double[][][] frequencies;
    private double[][][] fraction;
    /**
     * Indexed by the first, second and third base of a codon, like the derived arrays.
     */
    private int[][][] counts;
    private int genCode;
    private int taxonId;


    public CodonFrequencyTable() {
	super.setDirty(true);
    }


    private static final long serialVersionUID = -4400292371171580276L;


    public double[][][] getFrequencies() {
	return frequencies;
    }


    public void calcFrequencies(int[][][] counts, HistoryEntry entry) {
	// The result is always 4x4x4, so the counts' dimensions must not exceed 4.
	double[][][] frequencies = new double[4][4][4];
	int sum = 0;
	// Frequencies is per thousand codons...
	for (int i = 0; i < counts.length; i++) {
	    for (int j = 0; j < counts[i].length; j++) {
		for (int k = 0; k < counts[i][j].length; k++) {
		    sum += counts[i][j][k];
		}
	    }
	}
	// With no codons counted, the per-thousand values would divide by zero, so this case is
	// rejected.
	if (sum == 0) {
	    throw new IllegalArgumentException("There ar no counted codons of this organism");
	}
	for (int i = 0; i < counts.length; i++) {
	    for (int j = 0; j < counts[i].length; j++) {
		for (int k = 0; k < counts[i][j].length; k++) {
		    // Example: 50 codons out of 2000 gives 1000 * 50 / 2000 = 25.0.
		    frequencies[i][j][k] = 1000d * counts[i][j][k] / sum;
		}
	    }
	}

	this.frequencies = frequencies;
    }


    public int[][][] getCounts() {
	return counts;
    }


    public int getTaxon_Id() {
	return taxonId;
    }


    public void setTaxon_Id(int id, HistoryEntry entry) {
	super.setDirty(true);
	taxonId = id;
    }


    public int getGenCode() {
	return genCode;
    }


    public void setGenCode(int number) {
	super.setDirty(true);
	genCode = number;

    }


    public void setCounts(int[][][] counts) {
	super.setDirty(true);
	this.counts = counts;
    }


    public void setFraction(double[][][] fraction, HistoryEntry entry) {
	super.setDirty(true);
	this.fraction = fraction;
    }


    public void calcFraction(int[][][] counts, HistoryEntry entry) {
	// Fraction of each codon among all codons coding for the same amino acid
	super.setDirty(true);
	// The translator is chosen by the current genetic code number, so setGenCode must come before
	// this call.
	Translator dnaToProteinTranslator = TranslatorTools.getRnaToProteinTranslator(getGenCode());
	if (dnaToProteinTranslator == null) {
	    LOGGER.warn("No translator found for:   Org: " + getName() + ". Taxonid: " + getTaxon_Id() + ". Gencode: "
		    + getGenCode());
	    // Without a translator, every fraction is zero.
	    fraction = new double[4][4][4];
	    return;
	}
	byte[][][] code = ((NucleotideTranslator) dnaToProteinTranslator).getTranslationArray();
	// There is one slot per symbol of the full protein alphabet, indexed by the amino acid that
	// the translation array assigns to each codon.
	int[] aminoCounts = new int[AlphabetTools.getProteinAlphabet().sizeFull()];
	int i;

	// Save the total number of occurrences of all the amino acids
	for (i = 0; i < code.length; i++) {
	    for (int j = 0; j < code[0].length; j++) {
		for (int k = 0; k < code[0][0].length; k++) {
		    aminoCounts[code[i][j][k]] += counts[i][j][k];
		}
	    }
	}
	double[][][] fraction = new double[4][4][4];
	for (i = 0; i < code.length; i++) {
	    for (int j = 0; j < code[0].length; j++) {
		for (int k = 0; k < code[0][0].length; k++) {
		    double count = counts[i][j][k];
		    double aminoCount = aminoCounts[code[i][j][k]];
		    // Skips the division for amino acids that were never counted.
		    if (aminoCount == 0) {
			fraction[i][j][k] = 0;
		    } else {
			// Example: an amino acid whose codons were counted 30 and 10 gets fractions 0.75 and
			// 0.25.
			fraction[i][j][k] = count / aminoCount;
		    }
		}
	    }
	}
	this.fraction = fraction;
    }


    public double[][][] getFractions() {
	return fraction;
    }


    public String toString() {
	return getName();
    }


    @Override
    public String getClassKey() {
	// The key is a fixed literal, independent of this class's own package and name.
	return "com.zalvevio.api.free.algorithms.sequence.CodonFrequencyTable";
    }
}
