/*
 * Provides shared machinery for translators that map fixed-size groups of symbol indices from one
 * alphabet into another. Subclasses supply the group size and the byte-level translate, and this
 * class wraps them to translate strings, sequences and basic sequences. Sequence translation walks
 * the source group by group, reports progress, honours suspend and stop requests from the progress
 * measurer, and builds a new sequence in the target alphabet.
 */
package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public abstract class AbstractTranslator extends AbstractProgressMeasurable implements Translator {


    protected Alphabet alphabetFrom;

    protected Alphabet alphabetTo;


    public abstract int numSymbols();


    public abstract byte[] translate(byte[] symbolIndices);


    public Alphabet getAlphabetFrom() {
	return alphabetFrom;
    }


    public Alphabet getAlphabetTo() {
	return alphabetTo;
    }


    public char[] translate(String symbols) {
	// Convert the symbol characters to symbol indices
	byte[] symIndex = new byte[symbols.length()];
	for (int i = 0; i < symbols.length(); i++) {
	    // Each character becomes its index in the source alphabet before the subclass translation
	    // runs.
	    symIndex[i] = alphabetFrom.getSymbolIndex(symbols.charAt(i));
	}
	// Do translation
	byte[] trans = translate(symIndex);
	// Copy translated symbols onto char array
	char[] result = new char[trans.length];
	for (int i = 0; i < trans.length; i++) {
	    if (trans[i] == -1) {
		result[i] = '-';
	    }
	}
	for (int j = 0; j < result.length; j++) {
	    // Each translated index is mapped back to its character through the target alphabet.
	    result[j] = alphabetTo.getSymbol(trans[j]).getCharName();
	}
	return result;
    }


    public Sequence translate(Sequence seq) {
	return translate(seq, 0);
    }


    public Sequence translate(Sequence seq, int startPos) {
	String newSymbols = translateToString(seq, startPos);
	// The result is named after the source and typed by the target alphabet; common name, Latin
	// name and taxonomy are copied from the source.
	Sequence s = FactoryManager.getInstance().getSequenceFactory().createSequence("Translation Of " + seq.getName(),
		newSymbols, alphabetTo.getType());
	s.setCommonName(seq.getCommonName());
	s.setLatinName(seq.getLatinName());
	s.setTaxonomy(seq.getTaxonomy());
	return s;
    }


    private String translateToString(BasicSequence seq, int startPos) {
	// Alphabets are compared by reference, so the sequence must carry the very instance held in
	// alphabetFrom.
	if (seq.getAlphabet() != alphabetFrom) {
	    throw new IllegalArgumentException("Sequence alphabet does not match Translator.");
	}
	int numSym = numSymbols();
	StringBuilder str = new StringBuilder();
	byte[] intermediate = new byte[numSym];
	if (progressMeasurer != null) {
	    progressMeasurer.setProgress(0.0);
	}
	double progress = 0.0;
	// This is the share of the remaining sequence covered by one group: 10 symbols from position
	// 0, read in threes, add 0.3 per group.
	double len = numSym / (double) (seq.getLength() - startPos);
	// Only whole groups are read: with length 10, start 0 and group size 3, the loop visits 0, 3
	// and 6, and the tenth symbol is left out.
	for (int i = startPos; i < seq.getLength() - numSym + 1; i += numSym) {
	    for (int j = 0; j < numSym; j++) {
		intermediate[j] = seq.getSymbolIndexAt(i + j);
	    }
	    byte[] symbol = translate(intermediate);
	    for (int k = 0; k < symbol.length; k++) {
		str.append(alphabetTo.getSymbol(symbol[k]).getCharName());
	    }
	    progress += len;
	    // Once progress passes 1.0 it is no longer reported, and suspend and stop are no longer
	    // checked.
	    if (progress <= 1.0 && progressMeasurer != null) {
		progressMeasurer.setProgress(progress);
		// Polls every 100 ms while suspended; an interrupt ends the wait and translation
		// continues.
		while (progressMeasurer.isSuspended()) {
		    try {
			Thread.sleep(100);
		    } catch (InterruptedException e) {
			break;
		    }
		}
		if (progressMeasurer.shouldStop()) {
		    // A stop request ends translation early with null rather than a partial string.
		    return null;
		}
	    }

	}
	return str.toString();
    }


    public BasicSequence translateBasicSequence(BasicSequence seq, int startPos) {
	String newSymbols = translateToString(seq, startPos);
	BasicSequence s = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(
		"Translation Of " + seq.getName(), newSymbols, alphabetTo.getType());
	return s;
    }


    public BasicSequence translateBasicSequence(BasicSequence seq) {
	return translateBasicSequence(seq, 0);
    }


    public boolean isSuspendable() {
	return false;
    }

}
