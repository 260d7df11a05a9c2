/*
 * Base for non-interactive renderer contexts of sequence types. It answers the editor's questions
 * with fixed values: the scaling never changes from an editor, and both the horizontal and the
 * vertical bounds are a 10000 by 10000 view at position 0, spanning limits 0 to 10000. Feature and
 * selection listeners are null, selection is never followed and tooltips are ignored.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.plugins.editors.graphics.NameCanvasNonInteractiveRendererContext;

public abstract class SequenceTypeNonInteractiveCanvasRendererContext<S extends SequenceTypeEditorModel, U extends ClcObject>
    extends NameCanvasNonInteractiveRendererContext<S, U>
    implements SequenceTypeCanvasRendererContext {

  @Override
  public boolean isScalingChangedFromEditor() {
    return false;
  }

  @Override
  public ViewBoundsIF getMainHorizontalBounds() {

    // Each call returns a new bounds object with constant values. setPosition does nothing, so
    // getPosition always stays 0.
    return new ViewBoundsIF() {
      @Override
      public void setPosition(double pos) {
      }

      @Override
      public int getWidth() {
        return 10000;
      }

      @Override
      public double getPosition() {
        return 0;
      }

      @Override
      public double getMinLimit() {
        return 0;
      }

      @Override
      public double getMaxLimit() {
        return 10000;
      }

      @Override
      public int getHeight() {
        return 10000;
      }
    };

  }

  @Override
  public ViewBoundsIF getMainVerticalBounds() {

    // Identical to the horizontal bounds, so both axes report the same fixed 0 to 10000 range.
    return new ViewBoundsIF() {
      @Override
      public void setPosition(double pos) {
      }

      @Override
      public int getWidth() {
        return 10000;
      }

      @Override
      public double getPosition() {
        return 0;
      }

      @Override
      public double getMinLimit() {
        return 0;
      }

      @Override
      public double getMaxLimit() {
        return 10000;
      }

      @Override
      public int getHeight() {
        return 10000;
      }
    };

  }

  @Override
  public FeatureListener getFeatureListener(int mouseButton) {

    // Returns null for every mouse button, so callers must cope with having no feature listener.
    return null;
  }

  @Override
  public FeatureListener getSelectionListener(int mouseButton) {

    // Returns null for every mouse button.
    return null;
  }

  @Override
  public boolean shouldFollowSelection() {

    return false;
  }

  /**
   * Both suspend and resume are empty, since following the selection is always reported as off.
   */
  @Override
  public void suspendFollowSelection() {}

  @Override
  public void resumeFollowSelection() {}

  @Override
  public void setFeatureToolTip(Object editorHeader, double x, double y,
      Feature feature) {

    // No op
  }

}
