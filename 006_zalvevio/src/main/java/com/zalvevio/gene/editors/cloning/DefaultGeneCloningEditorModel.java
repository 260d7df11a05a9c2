/*
 * Editor model for cloning views over a nucleotide sequence list. The layout model it creates
 * never wraps, and whenever the supplied isLinear flag reads false, names are forced hidden and
 * names and numbers are left unlocked. The flag is read on each layout query rather than once, so
 * a change is picked up on the next call.
 */
package com.zalvevio.gene.editors.cloning;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class DefaultGeneCloningEditorModel extends AbstractSequenceTypeEditorModel implements GeneCloningEditorModel {

    private final NucleotideSequenceList sequenceList;
    /**
     * Evaluated lazily by the layout model, so the caller can change the answer after
     * construction.
     */
    private final BooleanSupplier isLinear;

    public DefaultGeneCloningEditorModel(NucleotideSequenceList sequenceList, BooleanSupplier isLinear) {
        super(sequenceList);
        this.sequenceList = sequenceList;
        this.isLinear = isLinear;
    }

    @Override
    protected SequenceLayoutModel createSequenceLayoutModel() {
        // An anonymous subclass, so each override can fall back to the base layout settings.
        return new SequenceLayoutModel(isNucleotide(), false) {
            @Override
            public int getWrapMode() {
                // A wrap mode of 0 is returned whatever the base model holds.
                return 0;
            }

            @Override
            public boolean isNamesHidden() {
                // For example, if isLinear yields false, this returns true even when the base
                // setting shows names. If it yields true, the base value is returned.
                return isLinear.getAsBoolean() ? super.isNamesHidden() : true;
            }

            @Override
            public boolean isNamesLocked() {
                // When isLinear is false, names are reported as unlocked regardless of the base
                // setting.
                return isLinear.getAsBoolean() ? super.isNamesLocked() : false;
            }

            @Override
            public boolean isNumbersLocked() {
                return isLinear.getAsBoolean() ? super.isNumbersLocked() : false;
            }
        };
    }

    @Override
    public NucleotideSequenceList getSequenceList() {
        return sequenceList;
    }

    @Override
    public Alphabet getAlphabet() {
        return sequenceList.getAlphabet();
    }

    @Override
    public Collection<String> getFeatureTypes() {
        // Feature types come from the sequence list's statistics, not from the features currently
        // shown.
        return sequenceList.getStatistics().getFeatureTypes();
    }

    @Override
    protected Set<NameMode> getSupportedNameModes() {
        // Only these five name modes are offered for the cloning editor.
        return EnumSet.of(NameMode.NONE, NameMode.FLAG, NameMode.RADIAL, NameMode.STACKED, NameMode.STACKED_SEQUENCE_ORDER);
    }
}
