/*
 * Declares the calls a graph track uses to draw its scale, its background and a line graph. The
 * line graph is built in three steps: call graphInitialize first, then any number of graphDrawTo
 * calls, then graphFinalize. The shown implementation creates its line renderer in
 * graphInitialize, so the draw calls depend on it having run.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Color;

/**
 * The interface view for a graph track.
 *
 */
public interface GraphTrackSessionRenderer extends TrackSessionRenderer<GraphTrackSessionRenderer> {

  // Graph the common drawing method.
  void drawScale(String min, String max);

  /**
   * The shown implementation turns this into a y range from 0 up to the given height.
   */
  void setHeight(double height);

  // Graph background.
  void drawBackground(Color fgColor, Color bgColor);

  // Graph specific methods.

  void graphInitialize(LineGraphRenderer.GraphTypeEnum type, double minYValue, double maxYValue, boolean isNegativeValues);

  void graphDrawToResidue(int residuePos, double y);

  void graphDrawToPos(int pos, RenderPosition.RenderPositionDirection rpd, double y);

  void graphFinalize(Color fgColor, Color bgColor, boolean clearFirst, boolean highlight);

}
