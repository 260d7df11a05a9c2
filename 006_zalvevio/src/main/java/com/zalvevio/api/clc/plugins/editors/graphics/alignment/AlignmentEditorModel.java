package com.zalvevio.api.clc.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/** Model for an alignment
 */
public interface AlignmentEditorModel extends MultiSequenceEditorModel {

  /** @return the alignment */
  public Alignment getAlignment();
}
