/*
 * Models a deprecated protein sequence that is stored as a ProteinSequenceValue. writeReplace
 * copies the annotation, symbol and feature fields into that value, and restoreState reads them
 * back. restoreState also splits a legacy LOCUS line into the name, topology, division and date,
 * and for objects with a creation version below 200 it upper-cases the symbols and saves them.
 * Java deserialization additionally passes through readObject, which remaps every stored symbol
 * code through a fixed lookup table.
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
    public static final long serialVersionUID = 4234716250123452097L;

    @Deprecated
    public SimpleProteinSequence() {
        // Empty constructor for serialization
    }

    @Override
    public String getAlphabetType() {
        return AlphabetTools.PROTEINTYPE;
    } // getAlphabetType

    @Override
    public Alphabet getAlphabet() {
        return AlphabetTools.getProteinAlphabet();
    } // getAlphabet

    @Override
    public Sequence getSubsequence(Region region) {
        return null;
    }

    public Sequence getSubsequence(Region region, HistoryEntry he) throws PersistenceException {
        return null;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.sequence.ProteinSequence";
    } // getClassKey

    protected void copyFields(SimpleProteinSequence sequence) throws PersistenceException {
        super.copyFields(sequence);
    } // copyFields

    public Object writeReplace() throws ObjectStreamException {
        // The same field set as the nucleotide variant is written, into a single protein value
        // class.
        ProteinSequenceValue proteinSequence = new ProteinSequenceValue();
        super.writeReplaceClcObject(proteinSequence);
        proteinSequence.modificationDate = modificationDate;
        proteinSequence.references = references;
        proteinSequence.version = version;
        proteinSequence.source = source;
        proteinSequence.keywords = keywords;
        proteinSequence.comments = comments;
        proteinSequence.accession = accession;
        proteinSequence.dbSource = dbSource;
        proteinSequence.gbDivision = gbDivision;
        proteinSequence.locusLine = locusLine;
        proteinSequence.symbols = symbols;
        proteinSequence.features = features;
        proteinSequence.isLinear = isLinear;
        return proteinSequence;
    }

    @Override
    public void restoreState(Object state) {
        // Only ProteinSequenceValue is accepted; any other state fails this cast with
        // ClassCastException.
        ProteinSequenceValue proteinSequence = (ProteinSequenceValue)state;
        super.restoreStateClcObject(proteinSequence);
        modificationDate = proteinSequence.modificationDate;
        references = proteinSequence.references;
        version = (Version)proteinSequence.version;
        source = (Source)proteinSequence.source;
        keywords = (Keywords)proteinSequence.keywords;
        comments = proteinSequence.comments;
        accession = proteinSequence.accession;
        dbSource = proteinSequence.dbSource;
        gbDivision = proteinSequence.gbDivision;
        locusLine = proteinSequence.locusLine;
        symbols = proteinSequence.symbols;
        features = proteinSequence.features;
        isLinear = proteinSequence.isLinear;

        // Convert an old GenBank LOCUS line into the separate fields
        if (locusLine != null) {
            // Unlike the nucleotide variant, there is no token-count check here: the name comes
            // from the second token, and the topology, division and date come from the last three
            // tokens.
            String[] fields = locusLine.split("\\s+");

            this.getObjectHolder().setName(fields[1]);

            int numFields = fields.length;
            isLinear = fields[numFields - 3].equalsIgnoreCase("linear");
            gbDivision = fields[numFields - 2];
            modificationDate = fields[numFields - 1];
        }
        // The LOCUS line is cleared on every restore, so it is never persisted again.
        locusLine = null;

        // Old sequences are converted to upper case symbols and saved again
        try {
            // getCreationVersion may throw PersistenceException, which the outer catch absorbs.
            if (this.getCreationVersion() < 200) {
                // Changing to upper case letters
                HistoryEntry he =
                        new HistoryEntry("Changing to upper case letters");
                try {
                    he.setComment("Due to system changes the symbols in this sequence has been changed to upper case letters");

                    // The object is saved only when the call reports that at least one symbol was
                    // actually changed.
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

    // Maps symbols of the old protein alphabet onto the current one
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The default fields are read first, so symbols holds the stored codes before they are
        // remapped.
        in.defaultReadObject();

        // Each stored code is used as an index into this table, so every code must be non-negative
        // and below the table's length; any other value throws ArrayIndexOutOfBoundsException.
        byte[] oldProteinAlphabet = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22, 23, 24, 25, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                23, 24};

        // The array is overwritten in place, one entry at a time.
        for (int i = 0; i < symbols.length; i++)
            symbols[i] = oldProteinAlphabet[symbols[i]];
    } // readObject

    public void selectionChanged(SequenceSelection selection) {
    }
}
