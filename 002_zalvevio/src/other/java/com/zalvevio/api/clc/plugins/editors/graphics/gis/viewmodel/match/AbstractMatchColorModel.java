/*
 * Base for match color models; it supplies the id, a property set and the effect-of-change answer,
 * and leaves the read and symbol color getters to subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link MatchColorModel} classes.
 */
public abstract class AbstractMatchColorModel extends AbstractTrackSessionViewModel implements MatchColorModel {

  @Override
  public Properties getProperties() {
    // Delegates to Properties.create(); a subclass with settable properties overrides this.
    return Properties.create();
  }

  /**
   * Any call throws javax.help.UnsupportedOperationException, so a subclass whose property changes
   * are queried must override this.
   */
  @Override
  public EffectOfChange getEffectOfChange(Property<?> property) {
    throw new javax.help.UnsupportedOperationException();
  }

  /**
   * Final: every subclass reports MatchColorModel.ID.
   */
  @Override
  public final String getId() {
    return MatchColorModel.ID;
  }
}
