/*
 * Joins the sequence editor, the sequence-list editor and the cloning renderer context into one
 * type, and adds no members.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.cloning;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;

public interface CloningEditor extends SequenceEditor, SequenceListEditor, CloningCanvasRendererContext {
}
