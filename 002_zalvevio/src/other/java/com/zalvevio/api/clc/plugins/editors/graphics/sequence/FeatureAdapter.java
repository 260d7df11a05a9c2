/*
 * Gives a FeatureListener with empty popup and click handlers, so a listener can extend it and
 * override only the feature mouse events it cares about.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

public class FeatureAdapter implements FeatureListener
{
  @Override
public void popup(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }

  @Override
public void mouseClicked(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }

  /**
   * Empty move handler; FeatureMotionAdapter overrides it with its own empty body to satisfy
   * FeatureMotionListener.
   */
  public void mouseMoved(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }
}
