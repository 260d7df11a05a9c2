/*
 * Nucleotide sequence whose alphabet, serialized form and class key depend on sequenceType, which
 * must equal the DNA or RNA constant of AlphabetTools or the alphabet, writeReplace and
 * restoreState calls throw IllegalStateException. writeReplace hands Java serialization a
 * DNASequenceValue or RNASequenceValue in place of this object, and restoreState reads the same
 * value type back. After restoring, a stored GenBank locus line is parsed into name, topology,
 * division and modification date and then discarded, and sequences created before version 200 have
 * their symbols converted to upper case.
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

public class SimpleNucleotideSequence extends AbstractSequence implements NucleotideSequence, Replaceable {

    static final long serialVersionUID = 5741465688098200798L;

    /**
     * Selects between the DNA and RNA branches in every method below.
     */
    private String sequenceType;

    @Override
    public String getAlphabetType() {
        if (sequenceType.equals(AlphabetTools.DNATYPE)) {
            return AlphabetTools.DNATYPE;
        } else if (sequenceType.equals(AlphabetTools.RNATYPE)) {
            return AlphabetTools.RNATYPE;
        } else {
            throw new IllegalStateException("Unknown sequence type: " + sequenceType);
        }
    }

    @Override
    public Alphabet getAlphabet() {
        if (sequenceType.equals(AlphabetTools.DNATYPE)) {
            return AlphabetTools.getDnaAlphabet();
        } else if (sequenceType.equals(AlphabetTools.RNATYPE)) {
            return AlphabetTools.getRnaAlphabet();
        } else {
            throw new IllegalStateException("Unknown sequence type: " + sequenceType);
        }
    }

    @Override
    public String getNucleotideType() {
        return sequenceType;
    }

    @Override
    public Sequence getSubsequence(Region region) {
        return null;
    }

    /**
     * The common object state goes through writeReplaceClcObject first; annotation, symbols and
     * features are then assigned by reference onto the value.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        if (sequenceType.equals(AlphabetTools.DNATYPE)) {
            DNASequenceValue dsv = new DNASequenceValue();
            super.writeReplaceClcObject(dsv);

            dsv.modificationDate = this.modificationDate;

            //from Super
            dsv.references = this.references;
            dsv.version = this.version;
            dsv.source = this.source;
            dsv.keywords = this.keywords;
            dsv.comments = this.comments;
            dsv.accession = this.accession;
            dsv.dbSource = this.dbSource;
            dsv.gbDivision = this.gbDivision;
            dsv.locusLine = this.locusLine;
            dsv.symbols = this.symbols;
            dsv.features = this.features;
            dsv.isLinear = this.isLinear;

            return dsv;
        } else if (sequenceType.equals(AlphabetTools.RNATYPE)) {
            RNASequenceValue rsv = new RNASequenceValue();
            super.writeReplaceClcObject(rsv);

            rsv.modificationDate = this.modificationDate;

            //from Super
            rsv.references = this.references;
            rsv.version = this.version;
            rsv.source = this.source;
            rsv.keywords = this.keywords;
            rsv.comments = this.comments;
            rsv.accession = this.accession;
            rsv.dbSource = this.dbSource;
            rsv.gbDivision = this.gbDivision;
            rsv.locusLine = this.locusLine;
            rsv.symbols = this.symbols;
            rsv.features = this.features;
            rsv.isLinear = this.isLinear;

            return rsv;
        } else {
            throw new IllegalStateException("Not a known sequencetype: " + sequenceType);
        }
    }

    /**
     * The value must be the type matching sequenceType, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void restoreState(Object value) {
        if (sequenceType.equals(AlphabetTools.DNATYPE)) {
            DNASequenceValue dsv = (DNASequenceValue) value;
            super.restoreStateClcObject(dsv);
            modificationDate = dsv.modificationDate;

            //from Super
            this.references = dsv.references;
            this.version = (Version) dsv.version;
            this.source = (Source) dsv.source;
            this.keywords = (Keywords) dsv.keywords;
            this.comments = dsv.comments;
            this.accession = dsv.accession;
            this.dbSource = dsv.dbSource;
            this.gbDivision = dsv.gbDivision;
            this.locusLine = dsv.locusLine;
            this.symbols = dsv.symbols;
            this.features = dsv.features;
            this.isLinear = dsv.isLinear;

        } else if (sequenceType.equals(AlphabetTools.RNATYPE)) {
            RNASequenceValue rsv = (RNASequenceValue) value;
            super.restoreStateClcObject(rsv);
            modificationDate = rsv.modificationDate;

            //from Super
            this.references = rsv.references;
            this.version = (Version) rsv.version;
            this.source = (Source) rsv.source;
            this.keywords = (Keywords) rsv.keywords;
            this.comments = rsv.comments;
            this.accession = rsv.accession;
            this.dbSource = rsv.dbSource;
            this.gbDivision = rsv.gbDivision;
            this.locusLine = rsv.locusLine;
            this.symbols = rsv.symbols;
            this.features = rsv.features;
            this.isLinear = rsv.isLinear;
        } else {
            throw new IllegalStateException("Not a known sequencetype: " + sequenceType);
        }
        // Tokens are split on whitespace, e.g. "LOCUS X1 1500 bp mRNA linear PRI D" gives eight
        // tokens: X1 becomes the name, mRNA the molecule type, linear the topology, PRI the
        // division and D the modification date.
        if (locusLine != null) {
            String[] parts = locusLine.split("\\s+");
            getObjectHolder().setName(parts[1]);

            int partLenght = parts.length;
            // Only an eight-token line is read as having a molecule type in the fifth token;
            // setDirty(false) follows adding the annotation so the loaded data is not flagged as
            // changed.
            if (partLenght == 8) {
                addAnnotation("molecule_type", parts[4]);
                setDirty(false);
            }
            // Topology, division and date are counted from the end, so they are found whether or
            // not the molecule type token is present.
            isLinear = parts[partLenght - 3].equalsIgnoreCase("linear");
            gbDivision = parts[partLenght - 2];
            modificationDate = parts[partLenght - 1];

        }
        // Cleared so the line is parsed only once and later writeReplace calls store null.
        locusLine = null;
        try {
            // Upper-casing is logged with a history entry and saved only when toUpperCase reports
            // a change; a PersistenceException from saving is caught so restoring still completes.
            if (getCreationVersion() < 200) {
                HistoryEntry entry = new HistoryEntry("Changing to upper case letters");
                entry.setComment("Due to system changes the symbols in this sequence has been changed to upper case letters");
                if (SequenceTools.toUpperCase(this, entry)) {
                    save();
                }
            }
        } catch (PersistenceException e) { }

    }

    /**
     * Appending sequenceType gives DNA and RNA sequences different keys.
     */
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.sequence.NucleotideSequence." + sequenceType;
    }
}
