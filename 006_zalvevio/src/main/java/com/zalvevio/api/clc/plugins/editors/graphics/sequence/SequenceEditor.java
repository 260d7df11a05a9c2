/*
 * Joins the sequence-type editor with the sequence renderer context and returns a Sequence through
 * getSequence.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface SequenceEditor extends SequenceTypeEditor, SequenceCanvasRendererContext  {
    Sequence getSequence();
}
