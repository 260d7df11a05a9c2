/*
 * A nucleotide sequence whose DNA or RNA nature lives only in the object holder's subtype string,
 * from which the alphabet, alphabet type, icon and nucleotide type are all read. Copies and
 * subsequences reuse the superclass machinery, and subsequences then have their circularity and
 * strand fixed up. Restoring accepts three legacy value types plus the current smart-container
 * value. writeReplace emits a lean DNA or RNA value when the sequence is lean, and the full
 * smart-container value otherwise.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceFileFactory;

import java.io.ObjectStreamException;
import java.util.Iterator;

import javax.swing.Icon;

/** Represents a linear or circular nucleic acid sequence. There is general sequence
 * functionality implemented in AbstractSmartContainerSequence, and this class adds
 * the details that are specific for nucleotide sequences. */
final class NucleotideSmartContainerSequence extends AbstractSmartContainerSequence
        implements NucleotideSequence, Replaceable {

    private static final long serialVersionUID = 1598380717243699547L;

    @Override
    protected AbstractSmartContainerSequence createObjectInner(boolean copyAnnotations) {
        // Starts from an empty symbol string with the same name and subtype, then lets
        // copySequenceFields copy the sequence fields and, if asked, the annotations; the copy is
        // flagged dirty inside the same no-undo block.
        NucleotideSmartContainerSequence seq = new NucleotideSmartContainerSequence(getObjectHolder().getName(),
                "", getObjectHolder().getSubType());
        seq.startNoUndoBlock();
        super.copySequenceFields(seq, copyAnnotations);
        seq.setDirty(true);
        seq.endNoUndoBlock();
        return seq;
    }
    

    /**
     * sequenceType becomes the holder subtype read by getAlphabet and getAlphabetType, which throw
     * IllegalStateException unless it equals DNATYPE or RNATYPE.
     */
    NucleotideSmartContainerSequence(String name, CharSequence symbols, String sequenceType) {
        super(name);
        getObjectHolder().setSubType(sequenceType);
        initSymbols(symbols);
    }

    NucleotideSmartContainerSequence(String name, byte[] symbols, String sequenceType) {
        super(name);
        getObjectHolder().setSubType(sequenceType);
        initSymbols(symbols);
    }

    NucleotideSmartContainerSequence(BasicSequence seq) {
        super(seq);
    }

    NucleotideSmartContainerSequence(BasicSequence seq, BasicSequenceContainer root) {
        super(seq, root);
    }

    @Override
    public Icon getIcon() {
        // Only an RNA subtype gets the RNA icon; DNA, unknown and null subtypes all fall through
        // to the DNA icon.
        if (AlphabetTools.RNATYPE.equals(this.getObjectHolder().getSubType())) {
            return IconLoader.loadIcon("clcobjects/rna_16x.png");
        } else {
            return IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
        }
    }

    @Override
    public String getAlphabetType() {
        // Calls equals on the subtype itself, so a null subtype throws NullPointerException here,
        // whereas getAlphabet, which calls equals on the constants, throws IllegalStateException
        // for null.
        if (getNucleotideType().equals(AlphabetTools.DNATYPE)) {
            return AlphabetTools.DNATYPE;
        } else if (getNucleotideType().equals(AlphabetTools.RNATYPE)) {
            return AlphabetTools.RNATYPE;
        }
        throw new IllegalStateException("Unknown sequence type: " + getNucleotideType());
    }

    @Override
    public Alphabet getAlphabet() {
        if (AlphabetTools.DNATYPE.equals(getNucleotideType()) ) {
            return AlphabetTools.getDnaAlphabet();
        } else if (AlphabetTools.RNATYPE.equals(getNucleotideType())) {
            return AlphabetTools.getRnaAlphabet();
        }
        throw new IllegalStateException("Unknown sequence type: " + getNucleotideType());
    }

    @Override
    public final String getSizeDescription() {
        // Uses the default locale's grouping, so in an English locale a length of 12345 gives
        // "12,345bp" when linear and "12,345bp circular" otherwise.
        if (isLinear)
            return String.format("%,dbp", Integer.valueOf(length));
        else
            return String.format("%,dbp circular", Integer.valueOf(length));
    }

    @Override
    public String getNucleotideType() {
        return this.getObjectHolder().getSubType();
    }

    @Override
    public String getTypeName() {
        return "Nucleotide sequence";
    }

    @Override
    public String getClassKey() {
        return "NucleotideSmartContainerSequence";
    }
    
    @Override
    public Sequence getSubsequence(Region region) {
        // The cast relies on the superclass returning an instance of this class when called on a
        // nucleotide sequence.
        NucleotideSmartContainerSequence sseq =
                (NucleotideSmartContainerSequence) super.getSubsequence(region);
        sseq.startNoUndoBlock();
        if (!sseq.isLinear) {
            Iterator<Interval> it = region.getIntervalIterator();
            // next() needs at least one interval; by the Iterator contract, an empty region throws
            // NoSuchElementException. Two or more intervals always make the result linear; for a
            // single interval on a 5000 bp circle, a max length of 5000 keeps it circular and 4800
            // makes it linear.
            Interval first = it.next();
            if (it.hasNext()) {
                sseq.isLinear = true;
            } else {
                // stays circular only if the single interval spans the whole sequence
                sseq.isLinear = first.getMaxLength() != this.length;
            }
        }
        // Circularity is settled before a minus-strand subsequence is reverse-complemented in
        // place, with both steps inside one no-undo block.
        if (region.getStrand() == Region.STRAND_MINUS) {
            sseq.reverseComplement();
        }
        sseq.endNoUndoBlock();
        return sseq;
    }

    /**
     * Public no-argument constructor for an empty instance that restoreState then fills.
     */
    public NucleotideSmartContainerSequence() {
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Oldest composite format: its string fields are interned, and unlike the DNA and RNA
        // branches it calls neither initSymbols nor addFeatures and leaves length at 0.
        if (state instanceof NucleotideCompositeSequenceValue) {
            NucleotideCompositeSequenceValue val = (NucleotideCompositeSequenceValue) state;
            super.restoreStateClcObject (val);
            if (val.annotation != null) {
                TraceFileFactory.migrateOldTraceData(this, val.annotation);
            }
            getObjectHolder().setSubType(val.sequenceType);
            modificationDate = val.modificationDate;
            references = val.references;
            version = (Version) val.version;
            keywords = (Keywords) val.keywords;
            comments = getIntern(val.comments);
            accession = getIntern(val.accession);

            dbSource = getIntern(val.dbSource);
            gbDivision = getIntern(val.gbDivision);
            // The Latin name is the organism text before its first "(", trimmed, so "Homo sapiens
            // (human)" gives "Homo sapiens"; a null source leaves the organism and both names
            // null.
            String tmp = (val.source == null) ? null : ((Source) val.source).getOrganism();
            organism = tmp;
            latinName = (organism == null) ? null : organism.split("\\(")[0].trim();
            commonName = (organism == null) ? null : getCommonName(organism);

            // Taxonomy is derived from the source and the Latin name just computed, so it must
            // follow the latinName assignment.
            taxonomy = getTaxonomy((Source) val.source, latinName);

            this.isLinear = val.isLinear;
            length = 0;
        } else if (state instanceof DNASequenceValue) {
            DNASequenceValue val = (DNASequenceValue)state;
            super.restoreStateClcObject(val);
            if (val.annotation != null) {
                TraceFileFactory.migrateOldTraceData(this, val.annotation);
            }
            // A DNA-only legacy value fixes the subtype to DNATYPE whatever it held before; its
            // strings are copied without interning, and the symbols and features are loaded last.
            getObjectHolder().setSubType(AlphabetTools.DNATYPE);
            modificationDate = val.modificationDate;
            references = val.references;
            version = (Version) val.version;
            String tmp = (val.source == null) ? null : ((Source) val.source).getOrganism();
            organism = tmp;
            latinName = (organism == null) ? null : organism.split("\\(")[0].trim();
            commonName = (organism == null) ? null : getCommonName(organism);
            taxonomy = getTaxonomy((Source) val.source, latinName);
            keywords = (Keywords) val.keywords;
            comments = val.comments;
            accession = val.accession;
            dbSource = val.dbSource;
            gbDivision = val.gbDivision;
            this.isLinear = val.isLinear;
            initSymbols(val.symbols);
            addFeatures(val.features);
        } else if (state instanceof RNASequenceValue) {
            RNASequenceValue val = (RNASequenceValue)state;
            super.restoreStateClcObject(val);
            if (val.annotation != null) {
                TraceFileFactory.migrateOldTraceData(this, val.annotation);
            }
            // Same as the DNA branch, but the subtype is fixed to RNATYPE.
            getObjectHolder().setSubType(AlphabetTools.RNATYPE);
            modificationDate= val.modificationDate;
            references = val.references;
            version = (Version)  val.version;
            String tmp = (val.source == null) ? null : ((Source) val.source).getOrganism();
            organism = tmp;
            latinName = (organism == null) ? null : organism.split("\\(")[0].trim();
            commonName = (organism == null) ? null : getCommonName(organism);
            taxonomy = getTaxonomy( (Source) val.source ,latinName);
            keywords = (Keywords)  val.keywords;
            comments = val.comments;
            accession = val.accession;
            dbSource = val.dbSource;
            gbDivision = val.gbDivision;
            this.isLinear = val.isLinear;
            initSymbols(val.symbols);
            addFeatures(val.features);
        } else if (state instanceof NucleotideSmartContainerSequenceValue) {
            // The current format is restored entirely by the superclass.
            super.restoreStateSmartContainer((NucleotideSmartContainerSequenceValue)state);
        } else {
            // Any other state, including null, is rejected.
            throw new IllegalStateException("Not a known sequencetype");
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // A lean sequence is written as a lean DNA or RNA value. The alphabet is compared by
        // reference, so anything other than the DNA alphabet instance takes the RNA branch, and an
        // unknown subtype makes getAlphabet throw here.
        if (isLean()) {
            if (getAlphabet()==AlphabetTools.getDnaAlphabet()) {
                DnaLeanSequenceValue3 toret = new DnaLeanSequenceValue3();
                super.writeReplaceLean(toret, AlphabetTools.getDnaAlphabet());
                return toret;
            } else  {
                RnaLeanSequenceValue3 toret = new RnaLeanSequenceValue3();
                super.writeReplaceLean(toret, AlphabetTools.getRnaAlphabet());
                return toret;
            }
        }
        // A non-lean sequence is written as the full smart-container value.
        NucleotideSmartContainerSequenceValue val = new NucleotideSmartContainerSequenceValue();
        super.writeReplaceSmartContainer(val);
        return val;
    }
}
