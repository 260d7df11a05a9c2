/*
 * Joins the linear sequence type model and the sequence-list model into one model type, and
 * declares nothing further.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.cloning;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditorModel;

public interface CloningEditorModel extends LinearSequenceTypeEditorModel, SequenceListEditorModel {
}
