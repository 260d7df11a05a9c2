/*
 * Track type for symbol tracks that is identified by an alphabet. The DNA, RNA and protein types
 * are shared constants, and of maps an alphabet back to a constant. Equality and typeChecks
 * compare alphabets by reference. For serialization, writeReplace stores the name and the
 * alphabet's type in a value object; restoreState refills a blank instance made by the resolvable
 * by looking the alphabet up again through AlphabetTools.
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
     * Tells the persistence layer which value class represents this type and gives a blank
     * instance for restoreState to fill.
     */
    public final static Resolvable resolvable = new Resolvable() {
        public Class<?> getValueObjectClass() {
            return AlphabetTrackTypeValue.class;
        }

        public Replaceable getReplaceable() {
            return new AlphabetTrackType();
        }
    };
    
    public static final AlphabetTrackType DNA_TRACK_TYPE = new AlphabetTrackType(AlphabetTools.getDnaAlphabet());
    public static final AlphabetTrackType RNA_TRACK_TYPE = new AlphabetTrackType(AlphabetTools.getRnaAlphabet());
    public static final AlphabetTrackType PROTEIN_TRACK_TYPE = new AlphabetTrackType(AlphabetTools.getProteinAlphabet());

    private Alphabet alphabet;
    
    private AlphabetTrackType(Alphabet alphabet) {
        super(alphabet.toString() + "".intern());
        this.alphabet = alphabet;
    }
    
    /**
     * Only the DNA and RNA alphabets are mapped, matched by reference; any other alphabet throws
     * IllegalArgumentException.
     */
    public static AlphabetTrackType of(Alphabet alphabet) {
        if(alphabet == DNA_TRACK_TYPE.alphabet)
            return DNA_TRACK_TYPE;
        else if(alphabet == RNA_TRACK_TYPE.alphabet)
            return RNA_TRACK_TYPE;
        throw new IllegalArgumentException("".intern() + alphabet);
    }
    
    public Class<SymbolTrack> getTrackInterface() {
        return SymbolTrack.class;
    }

    /**
     * Reference comparison, so a source counts as matching only if it uses the very alphabet
     * object this type holds.
     */
    public boolean typeChecks(SymbolSource siteSymbolSource) {
        return siteSymbolSource.getAlphabet() == this.alphabet;
    }

    public Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * Equal types share the same alphabet object, so hashing the alphabet keeps hashCode
     * consistent with equals.
     */
    @Override
    public boolean equals(Object other) {
        if(other == this)
            return true;
        if(!(other instanceof AlphabetTrackType))
            return false;
        AlphabetTrackType otherCast = (AlphabetTrackType)other;
        return this.alphabet == otherCast.alphabet;
    }

    @Override
    public int hashCode() {
        return alphabet.hashCode();
    }

    //
    // Serialization
    //
    
    private AlphabetTrackType() {
    }
    
    /**
     * Restores the name first, then looks the alphabet up by the type string that writeReplace
     * stored.
     */
    public void restoreState(Object o) throws ObjectStreamException {
        AlphabetTrackTypeValue serialPeer = (AlphabetTrackTypeValue)o;
        super.restoreStateAbstractTrackValue(serialPeer);
        this.alphabet = AlphabetTools.getAlphabet((String)serialPeer.alphabet);
    }

    public Object writeReplace() throws ObjectStreamException {
        AlphabetTrackTypeValue ret = new AlphabetTrackTypeValue();
        super.writeReplaceAbstractTrackType(ret);
        // This type string is the key that restoreState passes to AlphabetTools.getAlphabet.
        ret.alphabet = alphabet.getType();
        return ret;
    }    
    
}
