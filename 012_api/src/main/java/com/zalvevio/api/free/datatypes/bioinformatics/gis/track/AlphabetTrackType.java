/*
 * Track type for symbol sequences of one alphabet, with shared constants for DNA, RNA and protein.
 * Types match items and equal each other by alphabet identity. Serialization stores the alphabet's
 * type string and looks the alphabet up again on restore.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.AlphabetTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public final class AlphabetTrackType extends AbstractTrackType<SymbolSource> implements Replaceable {
	
	/**
	 * Supplies a blank instance with no alphabet; restoreState is what sets it.
	 */
	public static final Resolvable resolvable = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			return new AlphabetTrackType();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return AlphabetTrackTypeValue.class;
		}
		
	};
	
	public static final AlphabetTrackType DNA_TRACK_TYPE = new AlphabetTrackType(AlphabetTools.getDnaAlphabet());
	public static final AlphabetTrackType RNA_TRACK_TYPE = new AlphabetTrackType(AlphabetTools.getRnaAlphabet());
	public static final AlphabetTrackType PROTEIN_TRACK_TYPE = new AlphabetTrackType(AlphabetTools.getProteinAlphabet());
	
	private Alphabet alphabet;

	private AlphabetTrackType(Alphabet alphabet) {
		super(alphabet.toString() + " sequence");
		this.alphabet = alphabet;
	}

	public static AlphabetTrackType of(Alphabet a) {
		// Only the DNA and RNA alphabets map to a constant, compared by identity; any other
		// alphabet throws.
		if(a==DNA_TRACK_TYPE.alphabet) {
			return DNA_TRACK_TYPE;
		} else if(a==RNA_TRACK_TYPE.alphabet) {
			return RNA_TRACK_TYPE;
		}
		throw new IllegalArgumentException("Unknown alphabet: " + a);
	}
	
	@Override
	public Class<SymbolTrack> getTrackInterface() {
		return SymbolTrack.class;
	}

	@Override
	public boolean typeChecks(SymbolSource trackItem) {
		// Identity, not equality: an item matches only if it holds this very Alphabet instance.
		return trackItem.getAlphabet()==alphabet;
	}
	
	public Alphabet getAlphabet() {
		return alphabet;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof AlphabetTrackType)) {
			return false;
		}
		AlphabetTrackType other = (AlphabetTrackType)obj;
		return this.alphabet==other.alphabet;
	}
	
	@Override
	public int hashCode() {
		// Equal types share one alphabet instance, so hashing that alphabet keeps hashCode
		// consistent with equals.
		return alphabet.hashCode();
	}

	private AlphabetTrackType() {
		// used when deserialising
	}
	
	public void restoreState(Object object) throws ObjectStreamException {
		AlphabetTrackTypeValue atv = (AlphabetTrackTypeValue)object;
		super.restoreStateAbstractTrackValue(atv);
		// Because equals compares by identity, a restored type equals a constant only if this
		// lookup returns the same instance.
		this.alphabet = AlphabetTools.getAlphabet((String)atv.alphabet);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		AlphabetTrackTypeValue atv = new AlphabetTrackTypeValue();
		super.writeReplaceAbstractTrackType(atv);
		// Only the alphabet's type string is stored, not the alphabet object.
		atv.alphabet = alphabet.getType();
		return atv;
	}

}
