/*
 * Extends the empty feature adapter with empty move and drag handlers, giving a do-nothing
 * FeatureMotionListener; FeatureEnteredListener builds its enter and exit tracking on top of this
 * class.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

/**
 * Empty implementation of {@link FeatureMotionListener}.
 */
public class FeatureMotionAdapter extends FeatureAdapter implements FeatureMotionListener
{
  @Override
public void mouseMoved(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }
  @Override
public void mouseDragged(Sequence s, FeatureInfo element, MouseEvent e)
  {
  }
}
