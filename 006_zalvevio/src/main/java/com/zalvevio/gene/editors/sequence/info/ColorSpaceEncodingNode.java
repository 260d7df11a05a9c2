/*
 * Draws a row of colored dots for a sequence's color space encoding, one per position between
 * letters, along an alignment or sequence view, and shows tooltip and status text for the dot
 * under the mouse. At low zoom, with scaleX under 0.5, only the plain box is drawn. Otherwise each
 * draw copies the original and corrected color arrays from the encoding, and the hide-unaligned
 * flag from the model, into fields. getColors, used both for drawing and by the tooltip listener,
 * reads those fields, so hover text reflects the last draw. A gap in the sequence gets a single
 * dot rather than one per gapped position.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncoding;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public final class ColorSpaceEncodingNode extends LetterBoxNode {

  /**
   * Both arrays are indexed by the same color code as COLOR_SPACE_COLORS; each description lists
   * the base pairs that give that color.
   */
  private static final String[] COLOR_NAMES = {
    "Blue", "Green", "Yellow", "Red"
  };
  private static final String[] COLOR_DESCRIPTIONS = {
    "AA, CC, GG, or TT", "AC/CA or GT/TG", "AG/GA or CT/TC", "AT/TA or CG/GC"
  };

  private final DrawingContext drawingContext;
  private final ColorSpaceEncodingInfoProviderModel infoProviderModel;
  private final BasicIndexer indexer;
  private final BasicSequence sequence;

  /**
   * Copied from the model at each detailed draw and read by getColors, which also serves the
   * tooltip between draws.
   */
  private boolean hideUnaligned;
  /**
   * getColors reads index seqLength as well as 0, so each array needs at least sequence length
   * plus one entries; both stay null until the first detailed draw and after cleanup.
   */
  private byte[] originalColors, correctedColors;

  public ColorSpaceEncodingNode(final DrawingContext drawingContext, final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final ColorSpaceEncodingInfoProviderModel infoProviderModel, final BasicIndexer indexer) {
    super(letterPositionProvider, linePositionProvider, 0.0, 7.5);
    this.infoProviderModel = infoProviderModel;
    this.drawingContext = drawingContext;
    this.indexer = indexer;
    this.sequence = indexer.getBasicSequence();
    addMouseInputListener(createTooltipListener());
  }

  /**
   * Drops the color arrays; the next detailed draw fetches them again from the encoding.
   */
  public void cleanup() {
    super.cleanup();
    originalColors = null;
    correctedColors = null;
  }

  /**
   * Hover info appears only in select mode. This listener has its own colorPair buffer, separate
   * from the one used while drawing.
   */
  private MouseInputListener createTooltipListener() {
    return new MouseInputAdapter() {
      private final byte[] colorPair = new byte[2];
      public void mouseMoved(final MouseEvent e) {
        if (drawingContext.getBaseMouseMode() == MouseMode.SELECT_MODE) {
          final double x = ((ClcMouseEvent)e).getDoubleX();
          final int alignPos = currentPositionProvider.getPosition(x, scaleX);
          // Position equal to the indexer length is still accepted because a dot can sit after the
          // last letter; anything outside 0..length clears the tooltip, mouse mode and status.
          if (alignPos < 0 || indexer.getLength() < alignPos) {
            drawingContext.removeToolTip(this);
            drawingContext.setMouseMode(this, null);
            drawingContext.clearStatusInformation(this);
          } else {
            drawingContext.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
            final int seqPos = RegionTools.convertFromAlignmentCoordinates(alignPos, indexer);
            getColors(alignPos, colorPair);
            // A negative first color means getColors found none: hidden as unaligned, out of
            // range, or arrays not loaded yet.
            if (0 > colorPair[0]) {
              drawingContext.removeToolTip(this);
              drawingContext.clearStatusInformation(this);
            } else {
              // The tooltip is placed 15 pixels right of and below the pointer.
              drawingContext.setToolTip(this, e.getX() + 15f, e.getY() + 15f, getTooltipString(seqPos, colorPair));
              drawingContext.setStatusInformation(this, getStatusString(seqPos, colorPair));
            }
          }
        } else {
          drawingContext.removeToolTip(this);
          drawingContext.setMouseMode(this, null);
          drawingContext.clearStatusInformation(this);
        }
      }
      public void mouseExited(final MouseEvent e) {
        drawingContext.removeToolTip(this);
        drawingContext.setMouseMode(this, null);
        drawingContext.clearStatusInformation(this);
      }
    };
  }

  /**
   * A correction is mentioned only when the corrected color is a valid code and differs from the
   * original.
   */
  private String getStatusString(final int seqPos, final byte[] colors) {
    return "Sequence: " + sequence.getName() +
        ". Position: " + getPositionString(seqPos) +
        ". Color: " + COLOR_NAMES[colors[0]] +
        (0 <= colors[1] && colors[0] != colors[1] ? " (corrected to " + COLOR_NAMES[colors[1]] + ")" : "");
  }

  private String getTooltipString(final int seqPos, final byte[] colors) {
    String result = "Color space encoding at position " + getPositionString(seqPos) + ": " +
      Platform.getLineSeparator() + getTooltipColorString(colors[0]);
    if (0 <= colors[1] && colors[0] != colors[1]) {
      result += Platform.getLineSeparator() + "Corrected to " + getTooltipColorString(colors[1]) + " during mapping";
    }
    return result;
  }

  /**
   * Names the two letters the color lies between, 1-based: seqPos 3 gives "3^4", and seqPos 0,
   * before the first letter, gives "-1^1".
   */
  private String getPositionString(final int seqPos) {
    return seqPos == 0 ? "-1^1" : seqPos + "^" + (seqPos + 1);
  }

  private String getTooltipColorString(final byte color) {
    return COLOR_NAMES[color] + " (" + COLOR_DESCRIPTIONS[color] + ")";
  }

  /**
   * Shared shapes reused for every dot; each fill resets the frame first, so no state carries over
   * between dots.
   */
  private final Ellipse2D dot = new Ellipse2D.Double(0.0, 0.0, 1.0, 1.0);
  private final byte[] colorPair = new byte[2];

  protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset) {
    if (scaleX < 0.5) {
      drawBox(g2d, start, end, offset);
    } else {
      final Sequence s = indexer.getSequence();
      final ColorSpaceEncoding cse = ColorSpaceEncodingTools.getEncoding(s);
      if (cse == null) {
        return DrawingResult.NORMAL;
      }
      // Radius is the position width divided by 2.5, capped at 5: a width of 10 gives radius 4 and
      // diameter 8, and a width of 20 gives 8, capped to 5. The correction shift is 0.4 of the
      // radius.
      final double radius = Math.min(5.0, currentPositionProvider.getPositionWidth(scaleX) / 2.5);
      final double diameter = 2.0 * radius;
      final double correctionOffset = 0.4 * radius;
      originalColors = cse.getOriginalColors();
      correctedColors = cse.getCorrectedColors();
      hideUnaligned = infoProviderModel.hideUnaligned();
      final boolean showCorrections = infoProviderModel.showCorrections();
      final int seqLength = s.getLength();
      // Clamps the visible range to the span from sequence position 0 to seqLength in alignment
      // coordinates; an empty overlap draws nothing.
      final int alignStart = Math.max(start, RegionTools.convertFirstPosition(0, indexer));
      final int alignEnd = Math.min(end, RegionTools.convertLastPosition(seqLength, indexer));
      if (alignEnd < alignStart) {
        return DrawingResult.NORMAL;
      }
      for (int alignPos = alignStart; alignPos <= alignEnd; alignPos++) {
        // A negative seqIndex marks a gap; the sequence position is then derived by converting the
        // alignment position.
        final int seqIndex = indexer.getSequencePosition(alignPos);
        final int seqPos = seqIndex < 0 ? RegionTools.convertFromAlignmentCoordinates(alignPos, indexer) : seqIndex;
        getColors(alignPos, colorPair);
        final byte color = colorPair[0];
        final byte correctedColor = colorPair[1];
        if (0 <= color) {
          final double dotX;
          // Letters, and the position just after the last letter, get a dot at their own
          // coordinate.
          if (0 <= seqIndex || seqPos == seqLength) {
            dotX = currentPositionProvider.getCoordinate(alignPos, scaleX);
          } else {
            // The gap's bounds come from converting seqPos back to alignment coordinates both
            // ways, and the loop then jumps to the upper bound.
            final int _gapIntervalStart = RegionTools.convertLastPosition(seqPos, indexer), _gapIntervalEnd = RegionTools.convertFirstPosition(seqPos, indexer);
            // Continue after the gap; its dot is drawn only once
            alignPos = _gapIntervalEnd;
            final int gapIntervalStart, gapIntervalEnd;
            // A bound at 0 or at the indexer length, where the gap touches an end, is replaced by
            // the other bound, so the dot sits at the inner edge rather than at the midpoint.
            if (_gapIntervalStart == 0) {
              gapIntervalStart = _gapIntervalEnd;
            } else {
              gapIntervalStart = _gapIntervalStart;
            }
            if (_gapIntervalEnd == indexer.getLength()) {
              gapIntervalEnd = gapIntervalStart;
            } else {
              gapIntervalEnd = _gapIntervalEnd;
            }
            final double gapStartPos = currentPositionProvider.getCoordinate(gapIntervalStart, scaleX);
            final double gapEndPos = currentPositionProvider.getCoordinate(gapIntervalEnd, scaleX);
            final double gapMidPos = (gapStartPos + gapEndPos) / 2.0;
            final double leftEnd = currentPositionProvider.getCoordinate(start, scaleX);
            final double rightEnd = currentPositionProvider.getCoordinate(end, scaleX);
            // Prefers the midpoint when it lies strictly inside the visible range, otherwise
            // whichever bound does; when none is visible, NaN makes the dot be skipped.
            if (leftEnd < gapMidPos && gapMidPos < rightEnd) {
              dotX = gapMidPos;
            } else if (leftEnd < gapStartPos && gapStartPos < rightEnd) {
              dotX = gapStartPos;
            } else if (leftEnd < gapEndPos && gapEndPos < rightEnd) {
              dotX = gapEndPos;
            } else {
              dotX = Double.NaN;
            }
          }
          if (!Double.isNaN(dotX)) {
            // The original color is drawn first, shifted down and right by correctionOffset, and
            // the corrected color is drawn on top at the normal place, so the original shows
            // behind it. Subtracting offset moves x into this node's drawing frame.
            if (showCorrections && color != correctedColor && 0 <= correctedColor) {
              dot.setFrame(dotX - offset - radius + correctionOffset, -radius + 2.0 * correctionOffset, diameter, diameter);
              g2d.setColor(ColorSpaceEncodingInfoProviderModel.COLOR_SPACE_COLORS[color]);
              g2d.fill(dot);
              dot.setFrame(dotX - offset - radius, -radius, diameter, diameter);
              g2d.setColor(ColorSpaceEncodingInfoProviderModel.COLOR_SPACE_COLORS[correctedColor]);
              g2d.fill(dot);
            } else {
              dot.setFrame(dotX - offset - radius, -radius, diameter, diameter);
              g2d.setColor(ColorSpaceEncodingInfoProviderModel.COLOR_SPACE_COLORS[color]);
              g2d.fill(dot);
            }
          }
        }
      }
    }
    return DrawingResult.NORMAL;
  }

  /**
   * Both entries start at -2, meaning no color; callers treat any negative value, including one
   * read from the arrays, the same way.
   */
  private void getColors(final int alignPos, final byte[] pair) {
    pair[0] = -2;
    pair[1] = -2;
    final Sequence s = indexer.getSequence();
    final int seqLength = s.getLength();
    final int seqIndex = indexer.getSequencePosition(alignPos);
    // When hiding unaligned data, a color is dropped unless both this position and the previous
    // one map to a letter; position 0 has no previous one and is always dropped.
    if (hideUnaligned && (alignPos == 0 || seqIndex < 0 || indexer.getSequencePosition(alignPos - 1) < 0)) {
      return;
    }
    final int seqPos = seqIndex < 0 ? RegionTools.convertFromAlignmentCoordinates(alignPos, indexer) : seqIndex;
    // The upper bound is inclusive because seqPos equal to seqLength is the point after the last
    // letter.
    final boolean inRange = 0 <= seqPos && seqPos <= seqLength;
    if (originalColors != null && inRange) {
      pair[0] = originalColors[seqPos];
    }
    if (correctedColors != null && inRange) {
      pair[1] = correctedColors[seqPos];
    }
  }

  /**
   * Hit area is a band from -7.5 to 7.5 vertically, running from 0 to the last position's end
   * coordinate horizontally.
   */
  protected boolean isInside(final double x, final double y) {
    return -7.5 <= y && y <= 7.5 && 0.0 <= x && x <= currentPositionProvider.getEndCoordinate(scaleX);
  }
}
