package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link HeightModel} classes.
 *
 * Implements effect of change to revalidate all the time as a sensible default.
 */
public abstract class AbstractHeightModel extends AbstractTrackSessionViewModel implements HeightModel {

  /**
   * Final, so all height models share HeightModel.ID.
   */
  @Override
  public final String getId() {
    return HeightModel.ID;
  }

  /**
   * Any property change, whatever its name, causes a revalidate, since heights affect layout.
   * Final, so subclasses cannot choose a cheaper effect.
   */
  @Override
  public final EffectOfChange getEffectOfChange(Property<?> property) {
    return EffectOfChange.REVALIDATE;
  }

  @Override
  public Properties getProperties() {
    // left to subclasses
    throw new javax.help.UnsupportedOperationException();
  }
}
