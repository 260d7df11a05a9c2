/*
 * Holds a DNA or RNA sequence whose kind is set by a type string, and converts it to and from a
 * value object for Java serialization. The type string picks the alphabet and the class key, and
 * decides which value class writeReplace builds and which one restoreState casts to, so it must be
 * set before restoreState runs. restoreState copies the sequence fields back, unpacks an old locus
 * line into name, linearity, division and date, and upper-cases objects created before version
 * 200. Messages and keys come from a string table that a static decoder fills.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;

import java.io.ObjectStreamException;

/**
 * A simple nucleotide sequence.
 */
@Deprecated
public class SimpleNucleotideSequence extends AbstractSequence implements NucleotideSequence, Replaceable {

    /**
     * Java serialization rejects a stream whose recorded id differs from this value, so changing
     * it stops earlier streams from being read.
     */
    static final long serialVersionUID = 5741465688098200798L;

    /** The type of sequence, DNA or RNA. */
    private String sequenceType;

    /** Public constructor. */
    @Deprecated
    public SimpleNucleotideSequence() {
    }

    /**
     * Public constructor.
     *
     * @param type The type of sequence, either DNA or RNA.
     */
    public SimpleNucleotideSequence( String type ) {
        // The type is stored without any check. An unknown value is only rejected later, when the
        // alphabet, writeReplace or restoreState methods throw IllegalStateException. The no-arg
        // constructor leaves it null, and those methods then throw NullPointerException.
        sequenceType = type;
    }

    // ///////////////////////////////////////////////////
    // Sequence methods
    // ///////////////////////////////////////////////////

    /**
     * Get alphabet type. Possible values:
     * DNA
     * RNA
     *
     * @see com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet
     */
    @Override
    public String getAlphabetType() {
        // Returns the AlphabetTools constant, not the stored string. Any value other than the DNA
        // or RNA type throws, with strings[6] followed by the bad type as the message.
        if ( sequenceType.equals( AlphabetTools.DNATYPE ) ) {
            return AlphabetTools.DNATYPE;
        } else if ( sequenceType.equals( AlphabetTools.RNATYPE ) ) {
            return AlphabetTools.RNATYPE;
        } else {
            throw new IllegalStateException( strings[6] + sequenceType );
        }
    }

    /**
     * @see com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence#getAlphabet()
     */
    @Override
    public Alphabet getAlphabet() {
        if ( sequenceType.equals( AlphabetTools.DNATYPE ) ) {
            return AlphabetTools.getDnaAlphabet();
        } else if ( sequenceType.equals( AlphabetTools.RNATYPE ) ) {
            return AlphabetTools.getRnaAlphabet();
        } else {
            throw new IllegalStateException( strings[6] + sequenceType );
        }
    }

    // ///////////////////////////////////////////////////
    // NucleotideSequence methods
    // ///////////////////////////////////////////////////
    /**
     * Get sequence type. The result can be one of the values:
     * AlphabetTools.DNATYPE
     * AlphabetTools.RNATYPE
     */
    public String getNucleotideType() {
        // Returns the raw field, which may be null or any unchecked string, unlike
        // getAlphabetType.
        return sequenceType;
    }

    @Override
    public Sequence getSubsequence( Region region ) {
        return null;
    }

    public Sequence getSubsequence( Region region, HistoryEntry hic ) throws PersistenceException {
        return null;
    }

    /**
     * Copies the base-class fields first, then the type, so the copy gets the same alphabet, class
     * key and persistent value class.
     */
    protected void copyFields( SimpleNucleotideSequence nucleotideSequence ) throws PersistenceException {
        super.copyFields( nucleotideSequence );
        nucleotideSequence.sequenceType = sequenceType;

    }

    /**
     * Java serialization writes the returned DNASequenceValue or RNASequenceValue in place of this
     * object. Each field is assigned by reference, so the value object shares the symbols array
     * and the other objects with this sequence.
     */
    public Object writeReplace() throws ObjectStreamException {
        // Convert to a persistent representation:
        Object persistentObject = null;
        if ( sequenceType.equals( AlphabetTools.DNATYPE ) ) {
            DNASequenceValue persistentRepr = new DNASequenceValue();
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
            persistentObject = persistentRepr;

        } else if ( sequenceType.equals( AlphabetTools.RNATYPE ) ) {
            RNASequenceValue persistentRepr = new RNASequenceValue();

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
            persistentObject = persistentRepr;

        } else {
            // An unknown type fails here, before any value object is returned, with strings[3]
            // followed by the type as the message.
            throw new IllegalStateException( strings[3] + sequenceType );
        }
        return persistentObject;
    }

    /**
     * The type already set on this object decides the cast. A value object of the other kind
     * throws ClassCastException. Base-class state is restored before the fields, matching the
     * order in writeReplace.
     */
    public void restoreState( Object persistent ) {

        if ( sequenceType.equals( AlphabetTools.DNATYPE ) ) {
            // Restore fields:
            DNASequenceValue persistentRepr = (DNASequenceValue) persistent;
            super.restoreStateClcObject( persistentRepr );
            modificationDate = persistentRepr.modificationDate;
            references = persistentRepr.references;
            // Version, source and keywords are cast back to their annotation types, and a stored
            // object of another type throws ClassCastException.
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
        } else if ( sequenceType.equals( AlphabetTools.RNATYPE ) ) {
            RNASequenceValue persistentRepr = (RNASequenceValue) persistent;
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
        } else {
            throw new IllegalStateException( strings[3] + sequenceType );
        }

        // Unpack the data from the locus line, if necessary:
        if ( locusLine != null ) {
            // Splits on strings[0]. Token 1 is the name, and the last three tokens are counted
            // from the end. With eight tokens (0 to 7), token 4 becomes an annotation and tokens
            // 5, 6 and 7 give linearity, division and date. With seven tokens those are tokens 4,
            // 5 and 6. A line with fewer than three tokens makes this indexing throw.
            String[] tokens = locusLine.split( strings[0] );
            String name = tokens[1];
            getObjectHolder().setName( name );
            int length = tokens.length;
            // A line with eight tokens carries an extra annotation value
            if ( length == 8 ) {
                addAnnotation( strings[5], tokens[4] );
                // Resets the dirty flag right after the annotation is added during restore.
                setDirty( false );
            }
            // True only when the token matches strings[2], ignoring case. Any other token sets
            // isLinear to false.
            isLinear = tokens[length - 3].equalsIgnoreCase( strings[2] );
            gbDivision = tokens[length - 2];
            modificationDate = tokens[length - 1];
            // Clearing the line makes the unpacking run once, and a later writeReplace stores a
            // null locus line.
            locusLine = null;
        }

        // Update the old version
        try {
            // Objects created before version 200 are upper-cased with a history entry and saved
            // only when toUpperCase returns true. A PersistenceException is swallowed, so
            // restoring still succeeds with the fields set above.
            if ( getCreationVersion() < 200 ) {
                // Convert the sequence to upper case
                HistoryEntry hie = new HistoryEntry( strings[1] );

                hie.setComment( strings[4] );
                if ( SequenceTools.toUpperCase( this, hie ) ) {
                    save();
                }
            }

        } catch ( PersistenceException e ) {
            // A failed upgrade is ignored.
        }
    }

    /**
     * Get a unique string corresponding to the class representing this kind of object.
     * <p/>
     * Simply using the classname is not enough as many objects of many different types could reside in the same
     * implementing class.
     *
     * @return a unique class identification
     */
    public String getClassKey() {
        // The type is appended, so DNA and RNA objects of this one class get different keys.
        return strings[7] + sequenceType;
    }

    /**
     * Callers read the entries by position. The static block fills them once, when the class is
     * initialised.
     */
    private static final String[] strings;

    static {
        int i = 0;
        strings = new String[8];

        // Each index comes from the order of these calls, so inserting or reordering a line
        // changes the text every caller gets.
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
        strings[i++] = decode( "" );
    }

    /** Reverses the XOR encoding of the string constants. */
    private static String decode( String encoded ) {
        // XORs each character with a mask chosen by its position modulo 5, cycling 17, 98, 12, 35,
        // 112. For example, index 7 gives 7 % 5 = 2 and mask 12. Applying the same mask twice
        // restores the character.
        char[] chars = encoded.toCharArray();
        for ( int i = 0; i < chars.length; i++ ) {
            int mask;
            switch ( i % 5 ) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) ( chars[i] ^ mask );
        }
        // Interning makes equal decoded strings share one instance.
        return new String( chars ).intern();
    }
}
