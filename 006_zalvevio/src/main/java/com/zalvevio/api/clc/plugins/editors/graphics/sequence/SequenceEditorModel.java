/*
 * Linear editor model that gives access to a single Sequence through getSequence; every other
 * query comes from the inherited interfaces.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface SequenceEditorModel extends LinearSequenceTypeEditorModel {
// -----------------------------------------------------------------
// Get Methods
// -----------------------------------------------------------------
    public Sequence getSequence();
}
