/*
 * Records drawing calls as command objects instead of painting, then replays them in recording
 * order onto another RenderTarget within a position window. Each draw method only appends a
 * command, and replay decides per command type whether to forward it. Some commands pass an
 * inclusive overlap or containment test on their positions, one is clamped into the window,
 * markers and labels go only to a window starting at 0, and the rest always go through. cleanup
 * empties the recording, while reversal and scale are read from the settings given at
 * construction.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

class RecordingRenderer implements RenderTarget {
   /**
    * Grows with every draw call until cleanup, and replay forwards the commands in this insertion
    * order.
    */
   private final List<RenderCommand> commands = new ArrayList<RenderCommand>(); // the commands recorded on
                                                                                // this renderer

   private final RenderSettings settings;

   /**
    * The settings object is kept as given and is read on each isReversed and getScale call.
    */
   public RecordingRenderer(RenderSettings settings) {
      this.settings = settings;
   }

   public RenderSettings getSettings() {
      return settings;
   }

   /**
    * Every command gets the same minPos and maxPos and applies its own rule. The recording is not
    * consumed, so it can be replayed into several windows.
    */
   public void replay(RenderTarget target, int minPos, int maxPos) {
      for (RenderCommand command : commands) {
         command.replay(target, minPos, maxPos);
      }
   }

   @Override
   public boolean hasScales() {
      return true;
   }

   /**
    * This and doLayout both throw, so the renderer only supports recording and replay, not layout
    * or a bindable scale.
    */
   public Property<Double> scaleProperty() {
      throw new UnsupportedOperationException();
   }

   @Override
   public void doLayout() {
      throw new UnsupportedOperationException();
   }

   /**
    * Drops every recorded command, so later replays draw nothing until new calls are recorded.
    */
   @Override
   public void cleanup() {
      commands.clear();
   }

   @Override
   public void drawRange(double start, int endPos, double height, double min, double max) {
      // Draw methods never filter. Window tests happen only at replay, so calls outside any later
      // window are still kept.
      commands.add(new RangeCommand(start, endPos, height, min, max));
   }

   @Override
   public void drawText(String text, String string, String isReverse) {
      commands.add(new TextCommand(text, string, isReverse));
   }

   @Override
   public void drawStrokedLine(Color color, Stroke stroke, int start, int end, double y) {
      commands.add(new StrokedLineCommand(color, stroke, start, end, y));
   }

   @Override
   public void drawColoredSpan(Color temp, int startPos, int endPos, double y) {
      commands.add(new ColoredSpanCommand(temp, startPos, endPos, y));
   }

   @Override
   public void drawSymbol(int position, byte c, boolean isReverse, Alphabet alphabet, Font font2,
         Color forecolor, Color backcolor, double symbolWidth) {
      commands.add(new SymbolCommand(position, c, isReverse, alphabet, font2, forecolor, backcolor, symbolWidth));
   }

   @Override
   public void drawValue(int pos, double y) {
      commands.add(new IntDoubleCommand(pos, y));
   }

   @Override
   public void fillRect(Color color, int startPos, int width, int startYPos, int height) {
      commands.add(new FilledRectCommand(color, startPos, width, startYPos, height));
   }

   @Override
   public void drawBox(Color color, int startYpos, int xpos, int ypos, int height, int col, int width) {
      commands.add(new ColoredBoxCommand(color, startYpos, xpos, ypos, height, col, width));
   }

   @Override
   public void drawGraph(int xpos, LineGraphRenderer.GraphTypeEnum graphType) {
      commands.add(new GraphTypeCommand(xpos, graphType));
   }

   @Override
   public void drawClampedValue(int valuePos, int yPos) {
      commands.add(new ClampedValueCommand(valuePos, yPos));
   }

   @Override
   public void drawColorPair(Color firstColor, Color secondColor, boolean selected) {
      commands.add(new ColorPairCommand(firstColor, secondColor, selected));
   }

   @Override
   public void drawMarker(int pos) {
      commands.add(new MarkerCommand(pos));
   }

   @Override
   public void drawLine(int pos) {
      commands.add(new LineCommand(pos));
   }

   @Override
   public void drawLabel(int pos) {
      commands.add(new LabelCommand(pos));
   }

   @Override
   public void drawTick(int pos) {
      commands.add(new TickCommand(pos));
   }

   /**
    * The failure is recorded like any other drawing, and NORMAL is returned at once. The target's
    * own result is discarded when the command is replayed.
    */
   @Override
   public DrawingResult renderSessionFailure(String message) {
      commands.add(new SessionFailureCommand(message));
      return DrawingResult.NORMAL;
   }

   @Override
   public boolean isReversed() {
      return settings.reversed;
   }

   @Override
   public double getScale() {
      return settings.scale;
   }

   /**
    * Each implementation holds the arguments of one call and re-issues it on replay, given the
    * inclusive window bounds.
    */
   private static interface RenderCommand {
      void replay(RenderTarget target, int start, int end);
   }

   /**
    * Forwarded on every replay, whatever the window.
    */
   private static final class TextCommand implements RenderCommand {
      private final String string;
      private final String string2;
      private final String string3;

      public TextCommand(String string, String string2, String string3) {
         this.string = string;
         this.string2 = string2;
         this.string3 = string3;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         target.drawText(string, string2, string3);
      }
   }

   /**
    * Also forwarded for any window. The replay bounds are named rstart and rend so they don't
    * shadow the recorded start field.
    */
   private class RangeCommand implements RenderCommand {
      private final double start;
      private final int endPos;
      private final double height;
      private final double min;
      private final double max;

      private RangeCommand(double start, int endPos, double height, double min, double max) {
         this.start = start;
         this.endPos = endPos;
         this.height = height;
         this.min = min;
         this.max = max;
      }

      @Override
      public void replay(RenderTarget target, int rstart, int rend) {
         target.drawRange(start, endPos, height, min, max);
      }

   }

   private static final class StrokedLineCommand implements RenderCommand {
      private final Color color;
      private final Stroke stroke;
      private final int start;
      private final int end;
      private final double y;

      public StrokedLineCommand(Color color, Stroke stroke, int start, int end, double y) {
         this.color = color;
         this.stroke = stroke;
         this.start = start;
         this.end = end;
         this.y = y;
      }

      @Override
      public void replay(RenderTarget target, int start2, int end2) {
         // Inclusive overlap test. A line from 5 to 15 is replayed into window 10–20 and into 0–5,
         // but not into 16–20.
         if (start <= end2 && end >= start2) target.drawStrokedLine(color, stroke, start, end, y);
      }
   }

   private static final class ColoredSpanCommand implements RenderCommand {
      private final Color temp;
      private final int startPos;
      private final int endPos;
      private final double y;

      public ColoredSpanCommand(Color temp, int startPos, int endPos, double y) {
         this.temp = temp;
         this.startPos = startPos;
         this.endPos = endPos;
         this.y = y;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Uses the same inclusive overlap test as the stroked line, applied to the span's two
         // ends.
         if (startPos <= end && endPos >= start) target.drawColoredSpan(temp, startPos, endPos, y);
      }
   }

   private static final class SymbolCommand implements RenderCommand {
      private final int position;
      /**
       * The byte is boxed when recorded and unboxed again when passed to drawSymbol.
       */
      private final Byte c;
      private final boolean isReverse;
      private final Alphabet alphabet;
      private final Font font2;
      private final Color forecolor;
      private final Color backcolor;
      private final double symbolWidth;

      public SymbolCommand(int position, Byte c, boolean isReverse, Alphabet alphabet, Font font2,
            Color forecolor, Color backcolor, double symbolWidth) {
         this.position = position;
         this.c = c;
         this.isReverse = isReverse;
         this.alphabet = alphabet;
         this.font2 = font2;
         this.forecolor = forecolor;
         this.backcolor = backcolor;
         this.symbolWidth = symbolWidth;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Forwarded only when the single position lies inside the window, with both bounds
         // included.
         if (position <= end && position >= start)
            target.drawSymbol(position, c, isReverse, alphabet, font2, forecolor, backcolor, symbolWidth);
      }
   }

   private static final class IntDoubleCommand implements RenderCommand {
      private final int position;
      private final double value;

      public IntDoubleCommand(int position, double value) {
         this.position = position;
         this.value = value;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Uses the same containment test as symbols.
         if (position <= end && position >= start) target.drawValue(position, value);
      }
   }

   private static final class FilledRectCommand implements RenderCommand {
      private final Color color;
      private final int startPos;
      private final int width;
      private final int startYPos;
      private final int height;

      public FilledRectCommand(Color color, int startPos, int width, int startYPos, int height) {
         this.color = color;
         this.startPos = startPos;
         this.width = width;
         this.startYPos = startYPos;
         this.height = height;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Only the left edge is tested. A rectangle starting at 8 with width 5 is dropped from
         // window 10–20 even though it reaches past 10.
         if (startPos <= end && startPos >= start)
            target.fillRect(color, startPos, width, startYPos, height);
      }
   }

   private static final class ColoredBoxCommand implements RenderCommand {
      private final Color color;
      private final int startYpos;
      private final int xpos;
      private final int ypos;
      private final int height;
      private final int col;
      private final int width;

      public ColoredBoxCommand(Color color, int startYpos, int xpos, int ypos, int height, int col,
            int width) {
         this.color = color;
         this.startYpos = startYpos;
         this.xpos = xpos;
         this.ypos = ypos;
         this.height = height;
         this.col = col;
         this.width = width;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // The window test uses startYpos, not xpos.
         if (startYpos <= end && startYpos >= start)
            target.drawBox(color, startYpos, xpos, ypos, height, col, width);
      }
   }

   private static final class GraphTypeCommand implements RenderCommand {
      private final int xpos;
      private final LineGraphRenderer.GraphTypeEnum graphType;

      public GraphTypeCommand(int xpos, LineGraphRenderer.GraphTypeEnum graphType) {
         this.xpos = xpos;
         this.graphType = graphType;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Forwarded on every replay.
         target.drawGraph(xpos, graphType);
      }
   }

   private static final class ClampedValueCommand implements RenderCommand {
      private final int valuePos;
      private final int yPos;

      public ClampedValueCommand(int valuePos, int yPos) {
         this.valuePos = valuePos;
         this.yPos = yPos;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Pulls the position into the window instead of dropping the command. In window 10–20, 25
         // becomes 20, 5 becomes 10, and 15 passes unchanged.
         target.drawClampedValue(Math.min(Math.max(valuePos, start), end), yPos);
      }
   }

   private static final class ColorPairCommand implements RenderCommand {
      private final Color firstColor;
      private final Color secondColor;
      private final boolean selected;

      public ColorPairCommand(Color firstColor, Color secondColor, boolean selected) {
         this.firstColor = firstColor;
         this.secondColor = secondColor;
         this.selected = selected;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Forwarded on every replay.
         target.drawColorPair(firstColor, secondColor, selected);
      }
   }

   private static class MarkerCommand implements RenderCommand {
      private final int position;

      public MarkerCommand(int position) {
         this.position = position;

      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Sent only to a replay whose window starts at 0. Replaying a row of adjacent windows, of
         // which only the first starts at 0, therefore draws each marker once.
         if (start == 0) target.drawMarker(position);
      }

   }

   private static class LineCommand implements RenderCommand {
      private final int position;

      public LineCommand(int position) {
         this.position = position;

      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Unlike markers and labels, lines are forwarded for every window.
         target.drawLine(position);
      }

   }

   private static class LabelCommand implements RenderCommand {
      private final int position;

      public LabelCommand(int position) {
         this.position = position;

      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Follows the same start-at-0 rule as markers.
         if (start == 0) target.drawLabel(position);

      }
   }

   private static class TickCommand implements RenderCommand {
      private final int position;

      public TickCommand(int position) {
         this.position = position;

      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Forwarded for every window, like lines.
         target.drawTick(position);

      }
   }

   private static final class SessionFailureCommand implements RenderCommand {
      private final String message;

      public SessionFailureCommand(String message) {
         this.message = message;
      }

      @Override
      public void replay(RenderTarget target, int start, int end) {
         // Forwarded on every replay, and the target's returned result is ignored.
         target.renderSessionFailure(message);
      }
   }
}
