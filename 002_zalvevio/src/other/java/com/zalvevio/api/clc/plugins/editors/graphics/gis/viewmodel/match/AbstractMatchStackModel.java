/*
 * Base for match stack models; it fixes the id and leaves every layout setting getter to
 * subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link MatchStackModel} classes.
 */
public abstract class AbstractMatchStackModel extends AbstractTrackSessionViewModel implements MatchStackModel {

  /**
   * Final, so no subclass can report an id other than MatchStackModel.ID.
   */
  @Override
  public final String getId() {
    return MatchStackModel.ID;
  }
}
