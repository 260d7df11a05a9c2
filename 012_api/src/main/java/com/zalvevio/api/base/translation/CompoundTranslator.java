package com.zalvevio.api.base.translation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * A <code>Translator</code> that is the composition of two translators.
 */
public class CompoundTranslator extends AbstractTranslator {

    private Translator translator1;
    private Translator translator2;


    /**
     * Creates a translator that applies a first translator and then a second
     * one.
     * 
     * @param translator1
     *            the first translator to apply
     * @param translator2
     *            the second translator to apply
     */
    public CompoundTranslator(Translator translator1, Translator translator2) {
	alphabetFrom = translator1.getAlphabetFrom();
	alphabetTo = translator2.getAlphabetTo();
	this.translator1 = translator1;
	this.translator2 = translator2;
    }


    /**
     * Example: three symbols per step in the first translator and one in the second give 3.
     */
    public int numSymbols() {
	return translator1.numSymbols() * translator2.numSymbols();
    }


    public byte[] translate(byte[] symbols) {
	int numSym1 = translator1.numSymbols();
	int numSym2 = translator2.numSymbols();
	// Compared by identity with the shared protein alphabet instance.
	boolean protein = translator1.getAlphabetFrom() == AlphabetTools.getProteinAlphabet();
	// The input must hold exactly numSym1 * numSym2 symbols.
	if (symbols.length != numSym1 * numSym2) {
	    throw new IllegalArgumentException("This translator translates " + numSym1 * numSym2
		    + "symbols at a time, not " + symbols.length);
	}
	byte[] intermediate1 = new byte[numSym2];
	byte[] intermediate2 = new byte[numSym1];
	for (int j = 0; j < numSym1; j++) {
	    for (int i = 0; i < numSym2; i++) {
		intermediate2[0] = symbols[i];
		intermediate2 = translator1.translate(intermediate2);
		if (protein) {
		    // For protein input, the whole output of the first translator becomes the input to the
		    // second stage.
		    intermediate1 = intermediate2;
		} else {
		    intermediate1[i] = intermediate2[0];
		}
	    }
	}
	// If the first translator reads protein, do second translation one
	// symbol at a time...
	if (protein) {
	    // Each symbol is translated on its own and written back in place, so the output length
	    // equals the first stage's output length.
	    for (int j = 0; j < intermediate1.length; j++) {
		byte[] trans = { intermediate1[j] };
		trans = translator2.translate(trans);
		intermediate1[j] = trans[0];
	    }
	    return intermediate1;
	}
	// Otherwise the collected first-stage symbols go to the second translator in one call.
	return translator2.translate(intermediate1);
    }

}
