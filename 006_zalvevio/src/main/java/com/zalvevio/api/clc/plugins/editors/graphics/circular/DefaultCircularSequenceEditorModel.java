/*
 * Editor model for the circular sequence view, built on the shared sequence editor model. It keeps
 * the sequence it was given and answers alphabet and feature-type questions from it. It also sets
 * the layout options open to this view: names and numbers are never locked, and only some name
 * modes and feature position modes are offered.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class DefaultCircularSequenceEditorModel extends AbstractSequenceTypeEditorModel implements CircularSequenceEditorModel {

    private final Sequence sequence;

    public DefaultCircularSequenceEditorModel(Sequence sequence) {
        // The same sequence goes to the superclass and is also kept here for getSequence and the
        // other lookups.
        super(sequence);
        this.sequence = sequence;
    }

    @Override
    protected SequenceLayoutModel createSequenceLayoutModel() {
        // The anonymous subclass makes both lock queries always return false, so names and numbers
        // stay unlocked whatever the constructor flags are.
        return new SequenceLayoutModel(true, false) {

            @Override
            public boolean isNamesLocked() {
                return false;
            }

            @Override
            public boolean isNumbersLocked() {
                return false;
            }
        };
    }

    @Override
    public Sequence getSequence() {
        return sequence;
    }

    @Override
    public Alphabet getAlphabet() {
        return sequence.getAlphabet();
    }

    @Override
    public Collection<String> getFeatureTypes() {
        // Feature types are computed from the sequence on each call.
        return FeatureTools.getTypes(sequence);
    }

    @Override
    protected Set<NameMode> getSupportedNameModes() {
        // A new set is built on each call, so callers may change it without affecting later calls.
        return EnumSet.of(NameMode.NONE, NameMode.RADIAL, NameMode.STACKED,
                NameMode.STACKED_SEQUENCE_ORDER);
    }

    @Override
    protected List<FeaturePositionMode> getFeaturePositionModes() {
        // The list has a fixed size and fixed order: on the sequence first, then next to it.
        return Arrays.asList(new FeaturePositionMode[]{FeaturePositionMode.ON_SEQUENCE, FeaturePositionMode.NEXT_TO_SEQUENCE});
    }
}
