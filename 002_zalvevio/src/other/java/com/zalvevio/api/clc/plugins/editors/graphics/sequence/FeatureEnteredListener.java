package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

/**
 * Turns plain move events into entered and exited calls, comparing features by reference.
 */
public abstract class FeatureEnteredListener
  extends FeatureMotionAdapter
{
  /**
   * Keeps track of the feature at the current mouse position.
   */
  private FeatureInfo presentInfo = null;

  /**
   * This is the only method that has to know of the present state.
   */
  @Override
  public void mouseMoved(Sequence s, FeatureInfo element, MouseEvent e)
  {
    // if null no point in continuing.
    if (presentInfo==null && element==null)
      return;

    // Dont fire if same.
    if (presentInfo != null && element != null
        && presentInfo.feature == element.feature)
      return;

    // Exit fires before enter, so moving straight from one feature onto another gives exited for
    // the old one, then entered for the new one.
    if (presentInfo != null)
      mouseExited(s, presentInfo, e);

    if (element != null)
      mouseEntered(s, element, e);

    // Stored even when null, so leaving all features resets the state and the next feature fires
    // entered again.
    presentInfo = element;
  }

  @Override
public void mouseDragged(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }

  /**
   * Subclasses needs to override only this method to get the entered event.
   */
  protected void mouseEntered(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }

  /**
   * Subclasses needs to override only this method to get the exited event.
   */
  protected void mouseExited(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }
}
