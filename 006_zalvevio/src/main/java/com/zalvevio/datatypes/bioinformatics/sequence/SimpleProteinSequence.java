/*
 * Protein sequence with a fixed protein alphabet, serialized through a ProteinSequenceValue that
 * writeReplace fills and restoreState reads back. restoreState also parses any stored locus line
 * into name, topology, division and modification date, clears it, and upper-cases symbols of
 * sequences created before version 200. readObject remaps each symbol byte through a lookup table
 * after default deserialization.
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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;

public class SimpleProteinSequence extends AbstractSequence implements Replaceable, ProteinSequence {

    public static final long serialVersionUID = 4234716250123452097L;

    @Override
    public String getAlphabetType() {
        return AlphabetTools.PROTEINTYPE;
    }

    @Override
    public Alphabet getAlphabet() {
        return AlphabetTools.getProteinAlphabet();
    }

    /**
     * Common object state is written by writeReplaceClcObject; the remaining fields are shared by
     * reference with the value.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ProteinSequenceValue psv = new ProteinSequenceValue();
        super.writeReplaceClcObject(psv);
        psv.modificationDate = this.modificationDate;

        //from Super
        psv.references = this.references;
        psv.version = this.version;
        psv.source = this.source;
        psv.keywords = this.keywords;
        psv.comments = this.comments;
        psv.accession = this.accession;
        psv.dbSource = this.dbSource;
        psv.gbDivision = this.gbDivision;
        psv.locusLine = this.locusLine;
        psv.symbols = this.symbols;
        psv.features = this.features;
        psv.isLinear = this.isLinear;

        return psv;
    }

    @Override
    public void restoreState(Object value) {
        // Throws ClassCastException for any value that is not a ProteinSequenceValue.
        ProteinSequenceValue psv = (ProteinSequenceValue) value;
        super.restoreStateClcObject(psv);

        modificationDate = psv.modificationDate;

        //from Super
        this.references = psv.references;
        this.version = (Version) psv.version;
        this.source = (Source) psv.source;
        this.keywords = (Keywords) psv.keywords;
        this.comments = psv.comments;
        this.accession = psv.accession;
        this.dbSource = psv.dbSource;
        this.gbDivision = psv.gbDivision;
        this.locusLine = psv.locusLine;
        this.symbols = psv.symbols;
        this.features = psv.features;
        this.isLinear = psv.isLinear;

        // Unlike the nucleotide version no molecule type is read; name is the second token and
        // topology, division and date are the last three, e.g. "LOCUS P1 300 aa linear PRI D"
        // gives P1, linear, PRI and D.
        if (locusLine != null) {
            String[] parts = locusLine.split("\\s+");
            getObjectHolder().setName(parts[1]);
            int partLenght = parts.length;
            isLinear = parts[partLenght - 3].equalsIgnoreCase("linear");
            gbDivision = parts[partLenght - 2];
            modificationDate = parts[partLenght - 1];
        }
        // Cleared so parsing happens once and the line is not written out again.
        locusLine = null;
        // toUpperCase records its change in the history entry; save runs only when it reports a
        // change, and a failed save does not stop the restore.
        try {
            if (getCreationVersion() < 200) {
                HistoryEntry entry = new HistoryEntry("Changing to upper case letters");
                entry.setComment("Due to system changes the symbols in this sequence has been changed to upper case letters");
                if (SequenceTools.toUpperCase(this, entry)) {
                    save();
                }
            }
        } catch (PersistenceException e) {
        }
    }

    /**
     * Each symbol byte is used as an index into the table and replaced in place; a negative value
     * or one not below the table length throws ArrayIndexOutOfBoundsException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] upper = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = upper[symbols[i]];
        }
    }

    @Override
    public Sequence getSubsequence(Region region) {
        return null;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.sequence.ProteinSequence";
    }
}
