/*
 * Editor model for circular views, exposing the single sequence shown.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface CircularSequenceEditorModel extends SequenceTypeEditorModel {

    public Sequence getSequence();
}
