/*
 * Holds a protein sequence with a fixed protein alphabet and converts it to and from a
 * ProteinSequenceValue for Java serialization. writeReplace copies the sequence fields into the
 * value object. restoreState copies them back, unpacks an old locus line into name, linearity,
 * division and date, and upper-cases objects created before version 200. When default
 * deserialization reads this class, readObject remaps each stored symbol byte through a lookup
 * table. Messages and keys come from a string table that a static decoder fills.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;

@Deprecated
public class SimpleProteinSequence extends AbstractSequence implements Replaceable, ProteinSequence {

    /**
     * Java serialization rejects a stream whose recorded id differs, so changing this value stops
     * earlier streams from being read.
     */
    public static final long serialVersionUID = 4234716250123452097L;

    /** Public constructor. */
    @Deprecated
    public SimpleProteinSequence() {
    }

    @Override
    public String getAlphabetType() {
        // Always the protein type, since no stored state chooses the alphabet.
        return AlphabetTools.PROTEINTYPE;
    }

    @Override
    public Alphabet getAlphabet() {
        return AlphabetTools.getProteinAlphabet();
    }

    /**
     * The class adds no fields, so copying only delegates to the base class.
     */
    protected void copyFields( SimpleProteinSequence proteinSequence ) throws PersistenceException {
        super.copyFields( proteinSequence );
    }

    /**
     * Java serialization writes the returned value in place of this object. Fields are assigned by
     * reference, so the value shares the symbols array and the other objects with this sequence.
     */
    public Object writeReplace() throws ObjectStreamException {
        // Convert to a persistent representation:
        ProteinSequenceValue persistentRepr = new ProteinSequenceValue();
        super.writeReplaceClcObject( persistentRepr );

        // Copy fields into persistent representation:
        persistentRepr.modificationDate = modificationDate;
        persistentRepr.references = references;
        persistentRepr.version = version;
        persistentRepr.source = source;
        persistentRepr.keywords = keywords;
        persistentRepr.comments = comments;
        persistentRepr.accession = accession;
        persistentRepr.dbSource = dbSource;
        persistentRepr.gbDivision = gbDivision;
        persistentRepr.locusLine = locusLine;
        persistentRepr.symbols = symbols;
        persistentRepr.features = features;
        persistentRepr.isLinear = isLinear;

        return persistentRepr;
    }

    public void restoreState( Object persistent ) {
        // Restore fields:
        ProteinSequenceValue persistentRepr = (ProteinSequenceValue) persistent;
        // The cast is unconditional, so a value of another class throws ClassCastException.
        // Base-class state is restored before the fields, matching writeReplace.
        super.restoreStateClcObject( persistentRepr );
        modificationDate = persistentRepr.modificationDate;
        references = persistentRepr.references;
        version = (Version) persistentRepr.version;
        source = (Source) persistentRepr.source;
        keywords = (Keywords) persistentRepr.keywords;
        comments = persistentRepr.comments;
        accession = persistentRepr.accession;
        dbSource = persistentRepr.dbSource;
        gbDivision = persistentRepr.gbDivision;
        locusLine = persistentRepr.locusLine;
        symbols = persistentRepr.symbols;
        features = persistentRepr.features;
        isLinear = persistentRepr.isLinear;

        // Unpack the data from the locus line, if necessary:
        if ( locusLine != null ) {
            // There is no eight-token annotation case here. Token 1 is the name, and the last
            // three tokens give linearity (a case-insensitive match with strings[3]), division and
            // date. For a six-token line those are tokens 3, 4 and 5. Fewer than three tokens
            // makes the indexing throw.
            String[] tokens = locusLine.split( strings[2] );
            String name = tokens[1];
            getObjectHolder().setName( name );
            int length = tokens.length;
            isLinear = tokens[length - 3].equalsIgnoreCase( strings[3] );
            gbDivision = tokens[length - 2];
            modificationDate = tokens[length - 1];
            // Cleared, so the unpacking runs once and later writes store no locus line.
            locusLine = null;
        }

        // Update the old version
        try {
            // Objects created before version 200 are upper-cased with a history entry and saved
            // only when toUpperCase returns true. A swallowed PersistenceException lets the
            // restore complete anyway.
            if ( getCreationVersion() < 200 ) {
                // Convert the sequence to upper case
                HistoryEntry hie = new HistoryEntry( strings[1] );

                hie.setComment( strings[0] );
                if ( SequenceTools.toUpperCase( this, hie ) ) {
                    save();
                }
            }

        } catch ( PersistenceException e ) {
            // A failed upgrade is ignored.
        }
    }

    /**
     * Remaps the stored symbol codes after default deserialization.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // Perform default deserialization:
        in.defaultReadObject();

        // The table has 51 entries, and each stored byte is used as an index into it, so only
        // values 0 to 50 are accepted. For example, a stored 30 becomes 4, because the second run
        // restarts at 0 from index 26. A negative or larger byte throws
        // ArrayIndexOutOfBoundsException during deserialization.
        byte[] reverse = {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
                25,

                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                23,
                24
        };
        // Remaps in place, so symbols must be non-null after defaultReadObject or this loop throws
        // NullPointerException.
        for ( int i = 0; i < symbols.length; i++ ) {
            byte oldSymbol = symbols[i];
            symbols[i] = reverse[oldSymbol];
        }
    }


    public String getClassKey() {
        // A single fixed key, since every instance has the protein alphabet.
        return strings[4];
    }


    public void selectionChanged( SequenceSelection selection ) {
    }

    // Subsequence
    @Override
    public Sequence getSubsequence( Region region ) {
        return null;
    }

    // Subsequence
    public Sequence getSubsequence( Region region, HistoryEntry hic ) throws PersistenceException {
        return null;
    }

    /**
     * Callers read the entries by position. The static block fills them once, when the class is
     * initialised.
     */
    private static final String[] strings;

    static {
        int i = 0;
        strings = new String[5];

        // Each index comes from the order of these calls, so reordering a line changes the text
        // every caller gets.
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
    }

    /** Reverses the XOR encoding of the string constants. */
    private static String decode( String encoded ) {
        // XORs each character with a mask chosen by its position modulo 5, cycling 125, 17, 108,
        // 98, 52. For example, index 9 gives 9 % 5 = 4 and mask 52. The result is interned.
        char[] chars = encoded.toCharArray();
        for ( int i = 0; i < chars.length; i++ ) {
            int mask;
            switch ( i % 5 ) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) ( chars[i] ^ mask );
        }
        return new String( chars ).intern();
    }
}
