/*
 * Represents a protein sequence whose symbols live in the smart-container base class, with a fixed
 * protein alphabet and icon. Protein sequences are always linear: setLinear has no effect and
 * isLinear returns true. Copies are built from an empty sequence that the base class fills. For
 * serialization, restoreState accepts a plain protein value, a composite value or a
 * smart-container value, and writeReplace writes a lean value when the sequence is lean, otherwise
 * a smart-container value.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * A protein sequence which is implemented using one of the smart data container
 * classes in this package.
 */
final class ProteinSmartContainerSequence extends AbstractSmartContainerSequence
        implements ProteinSequence, Replaceable {

    //
    // Constructors
    //

    ProteinSmartContainerSequence(String name, CharSequence symbols) {
        // No subtype is set here, unlike the nucleotide constructors; the alphabet comes from
        // getAlphabet alone.
        super(name);
        initSymbols(symbols);
    }

    ProteinSmartContainerSequence(String name, byte[] symbols) {
        super(name);
        initSymbols(symbols);
    }

    ProteinSmartContainerSequence(BasicSequence sequence) {
        super(sequence);
    }

    ProteinSmartContainerSequence(BasicSequence sequence, BasicSequenceContainer container) {
        super(sequence, container);
    }

    //
    // Methods to override to specialize
    //

    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/protein_16_n_p.png");
    }

    @Override
    public String getAlphabetType() {
        return AlphabetTools.PROTEINTYPE;
    }

    @Override
    public Alphabet getAlphabet() {
        return AlphabetTools.getProteinAlphabet();
    }

    public final String getSizeDescription() {
        // With an English locale, a length of 1500 formats as "1,500aa".
        return String.format("%,daa", length);
    }

    //
    // Methods required by the ProteinSequence interface
    //

    public String getTypeName() { return "Protein Sequence"; }
    public String getClassKey() { return "ProteinSmartContainerSequence"; }

    //
    // Methods required by the Sequence interface
    //

    public boolean isLinear() { return true; }
    /**
     * Circularity does not apply to protein, so the argument is dropped and isLinear still returns
     * true.
     */
    public void setLinear(boolean lin) { /* Ignored */ }

    @Override
    protected ProteinSmartContainerSequence createObjectInner(boolean includeSymbolsAndFeatures) {
        // The clone starts with an empty symbol string; copySequenceFields copies symbols and
        // features only when includeSymbolsAndFeatures is true, and the clone is marked dirty
        // inside the no-undo block.
        ProteinSmartContainerSequence clone = new ProteinSmartContainerSequence(getObjectHolder().getName(), "");
        clone.startNoUndoBlock();
        super.copySequenceFields(clone, includeSymbolsAndFeatures);
        clone.setDirty(true);
        clone.endNoUndoBlock();
        return clone;
    }

    //
    // Constructors and Externalization
    //

    private static final long serialVersionUID = -347620711740686977L;


    /**
     * No-arg constructor used when restoring serialized state.
     */
    public ProteinSmartContainerSequence(){  }

    //
    // Implementation of Replaceable
    //

    public void restoreState(Object value) throws ObjectStreamException {
        if (value instanceof ProteinSequenceValue) {
            final ProteinSequenceValue seqVal = (ProteinSequenceValue)value;
            // Order matters: getTaxonomy reads fields.latinName, so it must run after
            // restoreStateSequenceFields; symbols and features come from the value itself.
            super.restoreStateClcObject(seqVal);
            this.modificationDate = seqVal.modificationDate;
            fields.restoreStateSequenceFields(seqVal);
            setTaxonomyAnnotation(getTaxonomy((Source)seqVal.source, fields.latinName));
            initSymbols(seqVal.symbols);
            addFeatures(seqVal.features);
        } else if (value instanceof ProteinCompositeSequenceValue) {
            // The composite form restores metadata but no symbols or features, and leaves length
            // at 0.
            final ProteinCompositeSequenceValue smartVal = (ProteinCompositeSequenceValue)value;
            super.restoreStateClcObject(smartVal);
            this.modificationDate = smartVal.modificationDate;
            fields.restoreStateSequenceFields(smartVal);
            setTaxonomyAnnotation(getTaxonomy((Source)smartVal.source, fields.latinName));
            length = 0;
        } else if (value instanceof ProteinSmartContainerSequenceValue) {
            super.restoreStateSmartContainer((ProteinSmartContainerSequenceValue)value);
        } else {
            // Any other value class is rejected, so callers must pass one of the three protein
            // value types.
            throw new IllegalStateException("Not a known sequencetype");
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // A lean protein sequence is written in the lean value's third form using the protein
        // alphabet; anything else is written through the base class as a smart-container value.
        if (isLean()) {
            // Return as 'lean' sequence value
            ProteinLeanSequenceValue3 val = new ProteinLeanSequenceValue3();
            super.writeReplaceLean(val, AlphabetTools.getProteinAlphabet());
            return val;
        } else {
            ProteinSmartContainerSequenceValue res = new ProteinSmartContainerSequenceValue();
            super.writeReplaceSmartContainer(res);
            return res;
        }
    }

}
