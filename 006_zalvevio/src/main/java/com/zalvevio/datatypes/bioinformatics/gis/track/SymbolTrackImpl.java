/*
 * Implements a sequence track over a genome whose only own state is its alphabet, with everything
 * else kept by AbstractTrack. It supports duplication through createObjectInner and persistence
 * through a value object: writeReplace stores the abstract track state plus the alphabet's type,
 * and restoreState reads them back. RESOLVABLE and REPLACER both start from a blank instance made
 * by the private constructor, and REPLACER then fills it through restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.SymbolTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * An implementation of the {@link SymbolTrack}
 *
 */
public class SymbolTrackImpl extends AbstractTrack<SymbolSource> implements SymbolTrack, Replaceable {
	private static final long serialVersionUID = 1L;
	private Alphabet alphabet;

	SymbolTrackImpl(Genome genome, Alphabet alphabet) {
		super(genome);
		this.alphabet = alphabet;
	}

	@Override
	public String getTypeName() {
		return "Sequence Track";
	}

	@Override
	public Alphabet getAlphabet() {
		return alphabet;
	}

	@Override
	public SymbolTracklet getTracklet(Chromosome chromosome) {
		return (SymbolTracklet) super.getTrackletFor(chromosome);
	}

	@Override
	public String getClassKey() {
		// A fixed literal, so renaming or moving the class does not change the key it reports.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolTrackImpl";
	}

	@Override
	protected SymbolTrack createObjectInner(Activity activity) throws InterruptedException {
		// The blank instance gets the alphabet reference first, and copyFields then fills the
		// state held by the superclass.
		SymbolTrackImpl clone = new SymbolTrackImpl();
		clone.alphabet = this.alphabet;
		this.copyFields(clone);
		return clone;
	}

	private SymbolTrackImpl() {
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			// Returns a blank instance with no alphabet and no superclass state.
			return new SymbolTrackImpl();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return SymbolTrackValue.class;
		}
	};

	public static final Replacer<?> REPLACER = new AbstractReplacer<SymbolTrackValue>(SymbolTrackImpl.class, SymbolTrackValue.class) {

		@Override
		public Replaceable getReplacementFor(SymbolTrackValue value) {
			SymbolTrackImpl res = new SymbolTrackImpl();
			try {
				// ObjectStreamException is checked, so it is wrapped in
				// PersistenceExceptionUnchecked to leave this method with an unchecked exception.
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		@Override
		public int getTypeVersion() {
			return 1;
		}
	};

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		SymbolTrackValue value = (SymbolTrackValue) o;
		// Superclass state is restored first, then the alphabet is looked up from the type key
		// that writeReplace stored.
		super.restoreStateAbstractTrack(value);
		alphabet = AlphabetTools.getAlphabet(value.alphabet);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SymbolTrackValue value = new SymbolTrackValue();
		super.writeReplaceAbstractTrack(value);
		// Only the alphabet's type is stored, not the alphabet object, so restoreState must be
		// able to map that type back through AlphabetTools.
		value.alphabet = alphabet.getType();
		return value;
	}
}
