package com.zalvevio.api.clc.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.ClcObject;

/** Shared functionality in models for alignment-like data.
 */
public abstract class AbstractMultiSequenceEditorModel extends AbstractLinearSequenceTypeEditorModel {

  /** Constructs a new model for an alignment-like object. */
  public AbstractMultiSequenceEditorModel(ClcObject data) {
    // Only passes the data on; subclasses keep their own typed reference when they need one.
    super(data);
  }

}
