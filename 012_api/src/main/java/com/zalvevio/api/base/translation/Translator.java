package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
<p> Abstract translation functionality. Translates byte arrays.
<p> Different variations of translate are available in classes implementing the Translator interface.
<br> We distinguish between translation that take byte arrays and BasicSequence objects.

*/

public interface Translator extends ProgressMeasurable {
	public  byte[] translate(byte[] s);
	public  BasicSequence translateBasicSequence(BasicSequence bs, int numThreads);
	public  BasicSequence translateBasicSequence(BasicSequence bs);
	public  Sequence translate(Sequence cs);
	public  Sequence translate(Sequence cs, int numThreads);
	public  char[] translate(String s);
	public  int numSymbols();

	public Alphabet getAlphabetFrom();
	public Alphabet getAlphabetTo();
	}
