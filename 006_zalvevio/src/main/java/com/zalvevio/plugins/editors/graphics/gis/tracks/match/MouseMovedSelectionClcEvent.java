/*
 * Immutable drawing event that carries a flag saying whether a position lies inside a selection,
 * along with the selection region itself, and exposes both through getters.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.graphics.ClcDrawingEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public final class MouseMovedSelectionClcEvent implements ClcDrawingEvent {
  private final boolean insideSelection;
  private final Region selection;

  public MouseMovedSelectionClcEvent(boolean insideSelection, Region selection) {
    this.insideSelection = insideSelection;
    this.selection = selection;
  }

  public boolean isInsideSelection() {
    return insideSelection;
  }

  public Region getSelection() {
    return selection;
  }
}
