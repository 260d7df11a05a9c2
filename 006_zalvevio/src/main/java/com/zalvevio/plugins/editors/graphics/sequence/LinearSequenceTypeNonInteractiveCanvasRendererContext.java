/*
 * Base for non-interactive renderer contexts of linear sequence types. Each of the linear-specific
 * callbacks for scaling, revalidation, block recreation and feature-type updates is empty. A
 * request to refresh or rebuild the view therefore does nothing in this context.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class LinearSequenceTypeNonInteractiveCanvasRendererContext<S extends LinearSequenceTypeEditorModel, U extends ClcObject>
    extends SequenceTypeNonInteractiveCanvasRendererContext<S, U>
    implements LinearSequenceTypeCanvasRendererContext {

  @Override
  public void horizontalScalingChanged() {
  }

  @Override
  public void revalidateNoCallBack() {
  }

  @Override
  public void recreateBlocksAndUpdateEditor() {
  }

  @Override
  public void updateFeatureTypes() {
  }

  @Override
  public void revalidateBlocksAndUpdateEditor() {
  }

}
