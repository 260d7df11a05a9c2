/*
 * Fixes the DNA alphabet onto the shared lean-sequence implementation, and creates each copy,
 * subsequence, reverse complement or RNA conversion as a new instance through constructors that
 * delegate to AbstractLeanSequence. For serialization it uses Replaceable. writeReplace
 * substitutes a DnaLeanSequenceValue3 filled in by the superclass, and restoreState rebuilds the
 * object from any of three value classes.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Map;

final class DnaLeanSequence extends AbstractLeanSequence implements Replaceable {

	private static final long serialVersionUID = -3804638256252944484L;

	/**
	 * One alphabet instance is shared by every DNA sequence.
	 */
	private final static Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();

	public DnaLeanSequence(String name, byte[] symbols) {
		super(name, symbols);
	}

	public DnaLeanSequence(String name, byte[] symbols, Map<Object, Object> annotations, List<Feature> features) {
		super(name, symbols, annotations, features);
	}

	/**
	 * Passes false as the reverse flag, the same as createObject, so the RNA original is taken
	 * over without reversal.
	 */
	DnaLeanSequence(RnaLeanSequence original) {
		super(original, false);
	}

	private DnaLeanSequence(DnaLeanSequence original, boolean reverse) {
		super(original, reverse);
	}

	private DnaLeanSequence(DnaLeanSequence original, int start, int end) {
		super(original, start, end);
	}

	private DnaLeanSequence(DnaLeanSequence original, Region region) {
		super(original, region);
	}

	@Override
	public Alphabet getAlphabet() {
		return ALPHABET;
	}

	@Override
	public LeanSequence createObject() {
		return new DnaLeanSequence(this, false);
	}

	@Override
	public LeanSequence createSubsequence(int start, int end) {
		return new DnaLeanSequence(this, start, end);
	}

	@Override
	public LeanSequence createSubsequence(Region region) {
		return new DnaLeanSequence(this, region);
	}

	@Override
	public LeanSequence createReverseComplement() {
		// Uses the same private constructor as createObject, but with the reverse flag set to
		// true.
		return new DnaLeanSequence(this, true);
	}

	public RnaLeanSequence toRna() {
		return new RnaLeanSequence(this);
	}

	// Methods for Replaceable
	public DnaLeanSequence() {
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		// The newest value class is checked first. Anything that is neither Value3 nor Value2 is
		// cast to DnaLeanSequenceValue, so an unrelated object throws ClassCastException.
		if (obj instanceof DnaLeanSequenceValue3) {
			super.restoreStateAbstractLeanSequence((DnaLeanSequenceValue3) obj);
		} else if (obj instanceof DnaLeanSequenceValue2) {
			super.restoreStateAbstractLeanSequence((DnaLeanSequenceValue2) obj);
		} else {
			super.restoreStateAbstractLeanSequence((DnaLeanSequenceValue) obj);
		}
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Always writes the newest value class, so on reading back restoreState takes its first
		// branch.
		DnaLeanSequenceValue3 value = new DnaLeanSequenceValue3();
		super.writeReplaceAbstractLeanSequence(value);
		return value;
	}
}
