/*
 * Declares the drawing operations a track renderer offers on top of the session calls inherited
 * from TrackSessionRenderer. RecordingRenderer implements it both to capture calls and to receive
 * them again on replay, so any implementation can be a replay target.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

public interface RenderTarget extends TrackSessionRenderer<RenderTarget> {

   void drawRange(double d, int endPos, double height, double min, double max);

   void drawText(String text, String string, String transform);

   void drawStrokedLine(Color color, Stroke stroke, int startPos, int endPos, double y);

   /**
    * When replayed from RecordingRenderer, marker and label calls reach a target only if the
    * window starts at 0.
    */
   void drawMarker(int pos);

   void drawLine(int pos);

   void drawLabel(int pos);

   void drawTick(int pos);

   void drawColoredSpan(Color temp, int startPos, int endPos, double y);

   void drawSymbol(int position, byte c, boolean isReverse, Alphabet alphabet, Font font2, Color forecolor, Color backcolor,
                   double symbolWidth);

   void drawGraph(int xpos, LineGraphRenderer.GraphTypeEnum graphTypeEnum);

   /**
    * RecordingRenderer clamps valuePos into its replay window before forwarding.
    */
   void drawClampedValue(int valuePos, int yPos);

   void drawColorPair(Color firstColor, Color secondColor, boolean selected);

   /**
    * RecordingRenderer answers this and getScale from its settings.
    */
   boolean isReversed();

   double getScale();

   void drawValue(int pos, double y);

   void fillRect(Color color, int startPos, int width, int startYPos, int height);

   void drawBox(Color color, int startYpos, int xpos, int ypos, int height, int col, int width);
}
