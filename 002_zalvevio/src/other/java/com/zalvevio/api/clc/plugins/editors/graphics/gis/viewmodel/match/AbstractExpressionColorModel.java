/*
 * Base for expression color models; it supplies the id, a property set and the effect-of-change
 * answer, and leaves getExpressionColorGradient to subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link ExpressionColorModel} classes.
 */
public abstract class AbstractExpressionColorModel extends AbstractTrackSessionViewModel implements ExpressionColorModel {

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
   * Final: every subclass reports ExpressionColorModel.ID.
   */
  @Override
  public final String getId() {
    return ExpressionColorModel.ID;
  }
}
