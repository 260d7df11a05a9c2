/*
 * Models a deprecated nucleotide sequence whose single type string chooses between DNA and RNA.
 * The alphabet, the class key and the persisted value class all branch on that string.
 * writeReplace copies the annotation, symbol and feature fields into a DNA or RNA value object.
 * restoreState reads the matching value back, splits a legacy GenBank LOCUS line into the name,
 * topology, division and date, and for objects with a creation version below 200 it upper-cases
 * the symbols and saves them. sequenceType must already be set before either serialization method
 * runs, because both read it first.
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

@Deprecated
public class SimpleNucleotideSequence extends AbstractSequence implements NucleotideSequence, Replaceable {

    static final long serialVersionUID = 5741465688098200798L;
    /**
     * Expected to equal DNATYPE or RNATYPE; any other non-null value makes the alphabet and
     * serialization methods throw IllegalStateException, and a null value makes equals throw
     * NullPointerException.
     */
    private String sequenceType;

    @Deprecated
    public SimpleNucleotideSequence() {
        // Empty constructor for serialization
    }

    public SimpleNucleotideSequence(String type) {
        this.sequenceType = type;
    }

    @Override
    public String getAlphabetType() {
        if (sequenceType.equals(AlphabetTools.DNATYPE))
            return AlphabetTools.DNATYPE;
        if (sequenceType.equals(AlphabetTools.RNATYPE))
            return AlphabetTools.RNATYPE;
        throw new IllegalStateException("Unknown sequence type: " + sequenceType);
    }

    @Override
    public Alphabet getAlphabet() {
        if (sequenceType.equals(AlphabetTools.DNATYPE))
            return AlphabetTools.getDnaAlphabet();
        if (sequenceType.equals(AlphabetTools.RNATYPE))
            return AlphabetTools.getRnaAlphabet();
        throw new IllegalStateException("Unknown sequence type: " + sequenceType);
    }

    @Override
    public String getNucleotideType() {
        // Returns the raw field with no check, unlike getAlphabetType and getAlphabet.
        return sequenceType;
    }

    @Override
    public Sequence getSubsequence(Region region) {
        return null;
    }

    public Sequence getSubsequence(Region region, HistoryEntry he) throws PersistenceException {
        return null;
    }

    @Override
    public String getClassKey() {
        // The type is appended to the key, so DNA and RNA instances get different class keys.
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.sequence.NucleotideSequence." + sequenceType;
    }

    protected void copyFields(SimpleNucleotideSequence sequence) throws PersistenceException {
        super.copyFields(sequence);
        // The base fields are copied by the superclass, and only the type string is added here.
        sequence.sequenceType = sequenceType;
    }

    public Object writeReplace() throws ObjectStreamException {
        // Both branches copy the same set of fields and differ only in the value class they
        // create.
        if (sequenceType.equals(AlphabetTools.DNATYPE)) {
            DNASequenceValue dnaSequence = new DNASequenceValue();
            super.writeReplaceClcObject(dnaSequence);
            dnaSequence.modificationDate = modificationDate;
            dnaSequence.references = references;
            dnaSequence.version = version;
            dnaSequence.source = source;
            dnaSequence.keywords = keywords;
            dnaSequence.comments = comments;
            dnaSequence.accession = accession;
            dnaSequence.dbSource = dbSource;
            dnaSequence.gbDivision = gbDivision;
            dnaSequence.locusLine = locusLine;
            dnaSequence.symbols = symbols;
            dnaSequence.features = features;
            dnaSequence.isLinear = isLinear;
            return dnaSequence;
        } else if (sequenceType.equals(AlphabetTools.RNATYPE)) {
            RNASequenceValue rnaSequence = new RNASequenceValue();
            super.writeReplaceClcObject(rnaSequence);
            rnaSequence.modificationDate = modificationDate;
            rnaSequence.references = references;
            rnaSequence.version = version;
            rnaSequence.source = source;
            rnaSequence.keywords = keywords;
            rnaSequence.comments = comments;
            rnaSequence.accession = accession;
            rnaSequence.dbSource = dbSource;
            rnaSequence.gbDivision = gbDivision;
            rnaSequence.locusLine = locusLine;
            rnaSequence.symbols = symbols;
            rnaSequence.features = features;
            rnaSequence.isLinear = isLinear;
            return rnaSequence;
        }
        throw new IllegalStateException("Not a known sequencetype: " + sequenceType);
    }

    @Override
    public void restoreState(Object state) {
        // The value's class is chosen from sequenceType, not from the state itself; a state of the
        // other kind fails its cast with ClassCastException.
        if (sequenceType.equals(AlphabetTools.DNATYPE)) {
            DNASequenceValue dnaSequence = (DNASequenceValue)state;
            super.restoreStateClcObject(dnaSequence);
            modificationDate = dnaSequence.modificationDate;
            references = dnaSequence.references;
            version = (Version)dnaSequence.version;
            source = (Source)dnaSequence.source;
            keywords = (Keywords)dnaSequence.keywords;
            comments = dnaSequence.comments;
            accession = dnaSequence.accession;
            dbSource = dnaSequence.dbSource;
            gbDivision = dnaSequence.gbDivision;
            locusLine = dnaSequence.locusLine;
            symbols = dnaSequence.symbols;
            features = dnaSequence.features;
            isLinear = dnaSequence.isLinear;
        } else if (sequenceType.equals(AlphabetTools.RNATYPE)) {
            RNASequenceValue rnaSequence = (RNASequenceValue)state;
            super.restoreStateClcObject(rnaSequence);
            modificationDate = rnaSequence.modificationDate;
            references = rnaSequence.references;
            version = (Version)rnaSequence.version;
            source = (Source)rnaSequence.source;
            keywords = (Keywords)rnaSequence.keywords;
            comments = rnaSequence.comments;
            accession = rnaSequence.accession;
            dbSource = rnaSequence.dbSource;
            gbDivision = rnaSequence.gbDivision;
            locusLine = rnaSequence.locusLine;
            symbols = rnaSequence.symbols;
            features = rnaSequence.features;
            isLinear = rnaSequence.isLinear;
        } else {
            throw new IllegalStateException("Not a known sequencetype: " + sequenceType);
        }

        // Convert an old GenBank LOCUS line into the separate fields
        if (locusLine != null) {
            // The line is split on runs of whitespace. An 8-token line gives fields[0] = "LOCUS",
            // [1] = name, [2] = length, [3] = units, [4] = molecule type, [5] = topology, [6] =
            // division and [7] = date. A line with leading whitespace yields an empty first token,
            // which shifts every index by one.
            String[] fields = locusLine.split("\\s+");

            // The second token becomes the object's name, so the line needs at least two tokens.
            this.getObjectHolder().setName(fields[1]);

            int numFields = fields.length;
            // Only the 8-token form carries a molecule type; with 7 tokens the annotation is
            // skipped, and the last three tokens are still read below.
            if (numFields == 8) {
                addAnnotation("molecule_type", fields[4]);
                // Keep the restored state clean
                setDirty(false);
            }
            // The topology, division and date are taken from the last three tokens; only "linear",
            // in any case, sets isLinear to true.
            isLinear = fields[numFields - 3].equalsIgnoreCase("linear");
            gbDivision = fields[numFields - 2];
            modificationDate = fields[numFields - 1];
        }
        // The line is cleared on every restore, so it is not written back out by writeReplace.
        locusLine = null;

        // Old sequences are converted to upper case symbols and saved again
        try {
            // getCreationVersion may itself throw PersistenceException, which the outer catch
            // absorbs.
            if (this.getCreationVersion() < 200) {
                // Changing to upper case letters
                HistoryEntry he =
                        new HistoryEntry("Changing to upper case letters");
                try {
                    he.setComment("Due to system changes the symbols in this sequence has been changed to upper case letters");

                    // The call reports whether any symbol changed; the object is saved only in
                    // that case.
                    boolean filpped = SequenceTools.toUpperCase(this, he);
                    if (filpped)
                        this.save();
                } catch (PersistenceException e) {
                }
            }
        } catch (PersistenceException e) {
            // Just don't know, so do nothing
        }
    }
}
