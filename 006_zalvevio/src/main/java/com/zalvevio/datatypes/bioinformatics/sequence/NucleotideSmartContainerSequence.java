/*
 * Represents a DNA or RNA sequence whose symbols live in the smart-container base class, with the
 * subtype string in the object holder deciding which one it is. That subtype drives the icon, the
 * alphabet and the alphabet type, and the alphabet methods throw IllegalStateException for any
 * other value. Copies and subsequences are built by the base class and then adjusted here inside a
 * no-undo block: circularity is recomputed and minus-strand regions are reverse complemented. For
 * serialization, restoreState accepts four value classes, and writeReplace writes a lean DNA or
 * RNA value when the sequence is lean, otherwise a smart-container value.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceDataFactoryImpl;

import java.io.ObjectStreamException;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * A nucleotide sequence which is implemented using a smart data container
 * to store its data.
 *
 */
final class NucleotideSmartContainerSequence extends AbstractSmartContainerSequence implements NucleotideSequence, Replaceable {

    //
    // Private/protected stuff
    //

    protected AbstractSmartContainerSequence createObjectInner(boolean includeSymbolsAndFeatures) {
        // Starts from an empty symbol string with the same name and subtype; copySequenceFields
        // then copies symbols and features only when includeSymbolsAndFeatures is true, and the
        // clone is marked dirty before the no-undo block closes.
        NucleotideSmartContainerSequence clone =
                new NucleotideSmartContainerSequence(getObjectHolder().getName(), "", getObjectHolder().getSubType());
        clone.startNoUndoBlock();
        super.copySequenceFields(clone, includeSymbolsAndFeatures);
        clone.setDirty(true);
        clone.endNoUndoBlock();
        return clone;
    }

    //
    // Constructors
    //

    NucleotideSmartContainerSequence(String name, CharSequence s, String sequenceType) {
        super(name);
        // The subtype is stored before initSymbols runs, so the object holder carries its DNA/RNA
        // type by the time the symbols are set.
        getObjectHolder().setSubType(sequenceType);
        initSymbols(s);
    }

    NucleotideSmartContainerSequence(String name, byte[] symbols, String sequenceType) {
        super(name);
        getObjectHolder().setSubType(sequenceType);
        initSymbols(symbols);
    }

    NucleotideSmartContainerSequence(BasicSequence sequence) {
        super(sequence);
    }

    NucleotideSmartContainerSequence(BasicSequence sequence, BasicSequenceContainer container) {
        super(sequence, container);
    }

    //
    // Methods to override to specialize
    //

    public Icon getIcon() {

        // Only an RNA subtype picks the RNA icon; DNA, any other string and null all fall to the
        // DNA icon.
        if (AlphabetTools.RNATYPE.equals(getObjectHolder().getSubType())) {
            return IconLoader.loadIcon("clcobjects/rna_16x.png");
        } else {
            return IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
        }

    }

    @Override
    public String getAlphabetType() {
        // A null subtype fails here with NullPointerException, because equals is called on the
        // subtype itself, while getAlphabet puts the constant first and reports the same case as
        // IllegalStateException.
        if (getNucleotideType().equals(AlphabetTools.DNATYPE))
            return AlphabetTools.DNATYPE;
        else if (getNucleotideType().equals(AlphabetTools.RNATYPE))
            return AlphabetTools.RNATYPE;
        else
            throw new IllegalStateException("Unknown sequence type: " + getNucleotideType());
    }

    @Override
    public Alphabet getAlphabet() {
        if (AlphabetTools.DNATYPE.equals(getNucleotideType()))
            return AlphabetTools.getDnaAlphabet();
        else if (AlphabetTools.RNATYPE.equals(getNucleotideType()))
            return AlphabetTools.getRnaAlphabet();
        else
            throw new IllegalStateException("Unknown sequence type: " + getNucleotideType());
    }

    public final String getSizeDescription() {
        // The "%,d" format adds the default locale's grouping separators, so with an English
        // locale a circular sequence of 12345 symbols reads "12,345bp circular".
        if (fields.isLinear)
            return String.format("%,dbp", length);
        else
            return String.format("%,dbp circular", length);
    }

    //
    // Interface Sequence
    //

    public String getNucleotideType() { return getObjectHolder().getSubType(); }
    public String getTypeName() { return "Nucleotide Sequence"; }
    public String getClassKey() { return "NucleotideSmartContainerSequence"; }

    public Sequence getSubsequence(Region region) {
        // The base class builds the copy, and this method then only fixes circularity and strand
        // on it, all inside one no-undo block.
        NucleotideSmartContainerSequence subSeq =
                (NucleotideSmartContainerSequence)super.getSubsequence(region);
        subSeq.startNoUndoBlock();
        if (!subSeq.fields.isLinear) {  // Circularity is decided by the region, not just copied
            Iterator<Interval> it = region.getIntervalIterator();
            // Reading the first interval without checking hasNext means the region must hold at
            // least one interval, otherwise the iterator throws NoSuchElementException.
            Interval interval = it.next();
            if (it.hasNext()) {
                // More than one interval: the result is linear
                subSeq.fields.isLinear = true;
            } else {
                // A single interval stays circular only when it spans the whole sequence: for a
                // circular 5,000 bp source, an interval of maximum length 5,000 keeps the result
                // circular, while one of 1,200 makes it linear.
                if (interval.getMaxLength()==length)
                    subSeq.fields.isLinear = false;
                else
                    subSeq.fields.isLinear = true;
            }
        }
        // Reverse complementing happens after circularity is set, so a minus-strand region yields
        // the complement of the selected symbols.
        if (region.getStrand()==Region.STRAND_MINUS) subSeq.reverseComplement();
        subSeq.endNoUndoBlock();
        return subSeq;
    }

    //
    // Constructors and Externalization
    //

    private static final long serialVersionUID = 1598380717243699547L;



    /**
     * No-arg constructor used when restoring serialized state.
     */
    public NucleotideSmartContainerSequence() {  }

    //
    // Implementation of Replaceable
    //

    public void restoreState(Object value) throws ObjectStreamException {
        if (value instanceof NucleotideCompositeSequenceValue) {
            final NucleotideCompositeSequenceValue smartVal = (NucleotideCompositeSequenceValue)value;
            // Steps in every legacy branch run in a fixed order: base object state first, then
            // fields, and only then taxonomy, because getTaxonomy reads fields.latinName, which
            // restoreStateSequenceFields fills in.
            super.restoreStateClcObject(smartVal);
            // Old trace data is replaced only when the stored value carries an annotation.
            if (smartVal.annotation!=null)
                TraceDataFactoryImpl.replaceOldTraceData(this, smartVal.annotation);
            // A composite value carries its own subtype string, while the DNA and RNA value
            // branches below fix the subtype to DNA or RNA.
            getObjectHolder().setSubType(smartVal.sequenceType);
            this.modificationDate = smartVal.modificationDate;
            fields.restoreStateSequenceFields(smartVal);
            setTaxonomyAnnotation(getTaxonomy((Source)smartVal.source, fields.latinName));
            length = 0;   // 0 is the magic value indicating a composite sequence
        } else if (value instanceof DNASequenceValue) {
            final DNASequenceValue dnaSeqVal = (DNASequenceValue)value;
            super.restoreStateClcObject(dnaSeqVal);
            if (dnaSeqVal.annotation!=null)
                TraceDataFactoryImpl.replaceOldTraceData(this, dnaSeqVal.annotation);
            getObjectHolder().setSubType(AlphabetTools.DNATYPE);
            this.modificationDate = dnaSeqVal.modificationDate;
            fields.restoreStateSequenceFields(dnaSeqVal);
            setTaxonomyAnnotation(getTaxonomy((Source)dnaSeqVal.source, fields.latinName));
            initSymbols(dnaSeqVal.symbols);
            addFeatures(dnaSeqVal.features);
        } else if (value instanceof RNASequenceValue) {
            final RNASequenceValue rnaSeqVal = (RNASequenceValue)value;
            super.restoreStateClcObject(rnaSeqVal);
            if (rnaSeqVal.annotation!=null)
                TraceDataFactoryImpl.replaceOldTraceData(this, rnaSeqVal.annotation);
            getObjectHolder().setSubType(AlphabetTools.RNATYPE);
            this.modificationDate = rnaSeqVal.modificationDate;
            fields.restoreStateSequenceFields(rnaSeqVal);
            setTaxonomyAnnotation(getTaxonomy((Source)rnaSeqVal.source, fields.latinName));
            initSymbols(rnaSeqVal.symbols);
            addFeatures(rnaSeqVal.features);
        } else if (value instanceof NucleotideSmartContainerSequenceValue) {
            // Current smart-container values are restored entirely by the base class, without the
            // per-field steps of the older formats.
            super.restoreStateSmartContainer((NucleotideSmartContainerSequenceValue)value);
        } else {
            throw new IllegalStateException("Not a known sequencetype");
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // The lean branch depends on getAlphabet, so a sequence whose subtype is neither DNA nor
        // RNA throws IllegalStateException here instead of being written.
        if (isLean()) {
            // Return as 'lean' sequence value
            if (getAlphabet() == AlphabetTools.getDnaAlphabet()) {
                DnaLeanSequenceValue3 val = new DnaLeanSequenceValue3();
                super.writeReplaceLean(val, AlphabetTools.getDnaAlphabet());
                return val;
            } else {
                RnaLeanSequenceValue3 val = new RnaLeanSequenceValue3();
                super.writeReplaceLean(val, AlphabetTools.getRnaAlphabet());
                return val;
            }
        } else {
            // Return as smart container value
            NucleotideSmartContainerSequenceValue val = new NucleotideSmartContainerSequenceValue();
            super.writeReplaceSmartContainer(val);
            return val;
        }
    }

}
