/*
 * Joins the sequence-type editor with the sequence list renderer context and returns a
 * SequenceList through getSequenceList.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

@SuppressWarnings("UnusedDeclaration")
public interface SequenceListEditor extends SequenceTypeEditor, SequenceListCanvasRendererContext {
    public SequenceList getSequenceList();
}
