/*
 * Renders one RNA secondary structure in a sequence canvas row, in one of two modes chosen by
 * which position provider is current. Letter mode draws one glyph per residue, picked by whether
 * the residue opens a pair, closes a pair or is unpaired, and colored from the info provider
 * model. Line mode draws each stem as a bracket-like path whose height depends on the stem's
 * nesting depth. setScale fixes the vertical extent and, in line mode, the connector spacings that
 * internalDraw reads afterwards. A mouse listener maps the pointer to a sequence position and a
 * structure element in order to highlight it, show its energy description, select its region on a
 * double click, and have it framed while drawing.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.StemBasePairsRnaStructureElement;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * This class implements how secondary structures are rendered
 * in the main alignment canvas for the rna secondary structure editor
 *
 */
public final class RnaSecondaryStructureLetterBoxNode extends LetterBoxNode
{
  /**
   * Pixel height reserved for the letter glyphs; the letters are drawn
   * centered, extending half of this height above and below the center line
   */
  private static final float LETTER_DRAWING_HEIGHT = 16.0f;

  /**
   * Vertical offset in pixels of the line drawing from the top of the node
   */
  private static final float HIGHLIGHT_MARGIN = 4.0f;

  /**
   * The preferred distance in pixels between the horizontal line connectors
   * of neighbouring nesting levels
   */
  private static final float PREFERRED_LINE_DRAWING_HORZ_CONNECTOR_DISTANCE = 4.0f;

  /**
   * Specifies the minimum distance in pixels between the top horizontal line connector
   * and the level just below it
   */
  private static final float MINIMUM_TOP_CONNECTOR_DISTANCE = 2.0f;

  private final BasicIndexer indexer;
  private final RnaStructure structure;
  private final RnaStructuresInfoProviderModel infoProviderModel;
  /**
   * Total height allowed for line mode; setScale subtracts half the letter height from it to get
   * the room left for the lines.
   */
  private final InfoProviderConstants.GraphHeight lineDrawingHeight;
  private final SequenceTypeCanvasRendererContext canvasRendererContext;

  /**
   * Both spacings start at the preferred value and are changed only by setScale when the lines
   * must be compressed; a later call that needs no compression leaves them at their last values.
   */
  private float actualTopLineDrawingHorzConnectorDistance;
  private float actualLineDrawingHorzConnectorDistance;

  {
    // The instance initializer runs before the constructor body, so the spacings are set even if
    // setScale is never called before drawing.
    actualTopLineDrawingHorzConnectorDistance = PREFERRED_LINE_DRAWING_HORZ_CONNECTOR_DISTANCE;
    actualLineDrawingHorzConnectorDistance = PREFERRED_LINE_DRAWING_HORZ_CONNECTOR_DISTANCE;
  }

  public RnaSecondaryStructureLetterBoxNode(final PositionProvider letterDrawingPositionProvider, final PositionProvider lineDrawingPositionProvider,
                                            final RnaStructuresInfoProviderModel infoProviderModel, final SequenceTypeCanvasRendererContext canvasRendererContext,
                                            final BasicIndexer indexer, final RnaStructure structure, final InfoProviderConstants.GraphHeight lineDrawingHeight)
  {
    super(letterDrawingPositionProvider, lineDrawingPositionProvider);
    this.indexer = indexer;
    this.structure = structure;
    this.infoProviderModel = infoProviderModel;
    this.canvasRendererContext = canvasRendererContext;
    this.lineDrawingHeight = lineDrawingHeight;

    // The anonymous listener reads the inherited currentPositionProvider and scale at event time,
    // so hit testing follows whichever mode is active when the event arrives.
    addMouseInputListener(new MouseInputAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent me)
      {
        // Within the drawn span, widened by a 3-pixel margin, the element under the pointer is
        // highlighted and described.
        if(isWithinPositionProviderBounds(me))
        {
          final RnaStructureElement structureElement = getStructureElement(me);

          // The highlight is updated even when no element is found, with null passed as the
          // element.
          canvasRendererContext.highlightObject(structure, structureElement);
          if(structureElement == null)
          {
            canvasRendererContext.removeToolTip(this);
          }
          else
          {
            // The tooltip sits 5 pixels right of and below the pointer, and its text is the
            // element's energy contribution computed against the indexer's sequence.
            canvasRendererContext.setToolTip(this, me.getX() + 5, me.getY() + 5, structureElement.getEnergyContributionDescription(indexer.getSequence()));
          }
        }
        else
        {
          // Outside the span the highlight is left as it was, and the tooltip shows the
          // description of the whole structure.
          canvasRendererContext.setToolTip(this, me.getX() + 5, me.getY() + 5, structure.getDescription());
        }
      }

      @Override
      public void mouseClicked(MouseEvent me)
      {
        // Only a left-button double click in select mode acts; with Ctrl or Command held the
        // element's region is added to the selection, otherwise it replaces the selection.
        if(me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2)
        {
          if(canvasRendererContext.getMouseMode() == MouseMode.SELECT_MODE)
          {
            final RnaStructureElement structureElement = getStructureElement(me);

            if(structureElement != null)
            {
              if(Platform.isControlOrCommandDown(me))
              {
                indexer.getSequence().getSelection().addRegion(structureElement.getRegion());
              }
              else
              {
                indexer.getSequence().getSelection().setRegion(structureElement.getRegion());
              }
            }
          }
        }
      }

      @Override
      public void mouseExited(MouseEvent me)
      {
        // Leaving the node clears this structure's highlight and removes the tooltip.
        canvasRendererContext.highlightObject(structure, null);
        canvasRendererContext.removeToolTip(this);
      }

      // One-element arrays that serve as out-parameters for getSequencePosition; they are reused
      // across events instead of being allocated per event.
      private int[] seqPos = new int[1];
      private boolean[] isBetween = new boolean[1];

      /**
       * Returns the structure element at the mouse position with strand direction corresponding
       * to the structure of the structure element
       *
       * @param me
       *           the mouse event
       * @return
       *           the structure element where the mouse event happened,
       *           or null if no such structure element exists
       */
      private RnaStructureElement getStructureElement(MouseEvent me)
      {
        // The position and the between-residues flag together pick the element, so a point between
        // two residues can resolve differently from a point on a residue.
        getSequencePosition(me, seqPos, isBetween);
       return structure.getPrimeStructureElement(seqPos[0], isBetween[0]);
      }

      /**
       * Determines the sequence position (sequence coordinates) of the mouse event.
       * @param me
       *           the mouse event
       * @param oneLongArray
       *           receives the sequence position in its first element
       * @param isBetweenResidues
       *           receives in its first element whether the position lies between two residues
       */
      private void getSequencePosition(MouseEvent me, int[] oneLongArray, boolean[] isBetweenResidues)
      {
        // The cast requires the framework to deliver a ClcMouseEvent, which supplies the sub-pixel
        // x coordinate.
        final double x = ((ClcMouseEvent)me).getDoubleX();

        // getPosition gives the position under x at the current scale, and placement then refines
        // it by where x lies between neighbouring centers.
        final int pos = currentPositionProvider.getPosition(x, getScaleX());
        final double placement = getRelativePlacement(x, pos);

        // Placement is the fraction of the way from the previous position's center to this one's.
        // Above 0.3 the position itself is used, otherwise the one before it. Example: at position
        // 10, placement 0.2 gives 9 and placement 0.5 gives 10.
        final int adjustedPos = 0.3 < placement ? pos : pos - 1;
        oneLongArray[0] = indexer.getSequencePosition(adjustedPos);
        // A negative result is mapped from -n-1 back to n and is always treated as lying between
        // residues; for example, -6 becomes 5.
        if(oneLongArray[0] < 0)
        {
          oneLongArray[0] = -oneLongArray[0] - 1;
          isBetweenResidues[0] = true;
        }
        else
        {
          // A position with a residue counts as between residues when it is the provider's end
          // position, or when placement lies strictly between 0.3 and 0.7.
          isBetweenResidues[0] = adjustedPos == currentPositionProvider.getEndPosition().position || 0.3 < placement && placement < 0.7;
        }
      }

      // Returns 0 at the center of pos-1 and 1 at the center of pos. The first position has no
      // previous center, so a virtual center is placed one position width to its left and the
      // result is held at 0.5 or more. Example: width 10 and x 3 pixels left of the first center
      // give (-3+10)/10 = 0.7.
      private double getRelativePlacement(final double x, final int pos)
      {
        final double positionWidth = currentPositionProvider.getPositionWidth(getScaleX());
        final int startPos = currentPositionProvider.getStartPosition().position;
        if(pos == startPos)
        {
          return Math.max(0.5, (x - currentPositionProvider.getCenterCoordinate(startPos, getScaleX()) + positionWidth) / positionWidth);
        }
        else
        {
          final double centerBefore = currentPositionProvider.getCenterCoordinate(pos - 1, getScaleX());
          final double centerAfter = currentPositionProvider.getCenterCoordinate(pos, getScaleX());
          final double result = (x - centerBefore) / (centerAfter - centerBefore);
          return result;
        }
      }

      private boolean isWithinPositionProviderBounds(MouseEvent me)
      {
        final double x = ((ClcMouseEvent)me).getDoubleX();
        // Accepts pointers up to 3 pixels beyond either end of the provider's span.
        final double margin = 3.0d;
        return currentPositionProvider.getStartCoordinate(getScaleX()) - margin <= x && x <= currentPositionProvider.getEndCoordinate(getScaleX()) + margin;
      }
    }
    );
  }

  @Override
  public void setScale(double scaleX, double scaleY)
  {
    super.setScale(scaleX, scaleY);

    // Letter mode centers the node on its line, using half the letter height above and half below.
    if(currentPositionProvider == letterPositionProvider)
    {
      setMinY(-LETTER_DRAWING_HEIGHT / 2);
      setMaxY(LETTER_DRAWING_HEIGHT / 2);
    }
    else
    {
      final float minimumLineDrawingHeight = 4.0f;
      final float allowedLineDrawingHeight = lineDrawingHeight.getHeight() - LETTER_DRAWING_HEIGHT / 2;
      // The preferred height reserves one connector distance per nesting level plus two for the
      // top; for example, maximum depth 3 gives (2+3)*4 = 20 pixels.
      final float preferredLineDrawingHeight = (2 + structure.getMaxNestingDepth()) * PREFERRED_LINE_DRAWING_HORZ_CONNECTOR_DISTANCE;
      final float actualLineDrawingHeight;

      if(allowedLineDrawingHeight < preferredLineDrawingHeight)
      {
        // When the graph height leaves less room than preferred, the usable height is clamped to
        // at least 4 pixels.
        actualLineDrawingHeight = Math.max(minimumLineDrawingHeight, allowedLineDrawingHeight);
      }
      else
      {
        actualLineDrawingHeight = preferredLineDrawingHeight;
      }

      // Compress the connector distances when the available height is below the preferred height
      if(actualLineDrawingHeight < preferredLineDrawingHeight)
      {
        // The top spacing scales linearly from 2 pixels at the 4-pixel minimum up to 4 at the
        // preferred height, and the rest is shared evenly among the nesting levels. Example:
        // preferred 20 and actual 12 give a top spacing of 2*(8/16)+2 = 3 and a per-level spacing
        // of (12-6)/3 = 2.
        actualTopLineDrawingHorzConnectorDistance =
          2.0f * (actualLineDrawingHeight - minimumLineDrawingHeight) / (preferredLineDrawingHeight - minimumLineDrawingHeight) +
            MINIMUM_TOP_CONNECTOR_DISTANCE;
        actualLineDrawingHorzConnectorDistance =
          (actualLineDrawingHeight - 2 * actualTopLineDrawingHorzConnectorDistance) / structure.getMaxNestingDepth();
      }

      setMinY(0);
      // Line mode grows downward from 0 by half the letter height plus the line height.
      setMaxY(LETTER_DRAWING_HEIGHT / 2 + actualLineDrawingHeight);
    }
  }

  /**
   * Scratch geometry reused on every draw call and every stem instead of being allocated each
   * time.
   */
  private final GeneralPath regionPath = new GeneralPath();
  private final Rectangle2D regionFrame = new Rectangle2D.Float();
  private final Rectangle2D clipRect = new Rectangle2D.Float();

  @Override
  protected DrawingResult internalDraw(
    final Graphics2D g2d,
    final boolean redrawAll,
    final DrawingLayer layer,
    final int firstPosition,
    final int lastPosition,
    final double horizontalPosition
  )
  {
    final Shape oldClip = g2d.getClip();
    // Clips to the drawn span, from one pixel left of the origin to two pixels past the provider's
    // end after scrolling; the old clip is restored before returning.
    clipRect.setRect(-1, getMinY(), (float)(currentPositionProvider.getEndCoordinate(getScaleX()) - horizontalPosition + 2), getMaxY() - getMinY());
    g2d.clip(clipRect);
    // Saved so that each letter starts from the area's own transform and the highlight frames are
    // drawn in it.
    final AffineTransform oldInfoProviderAreaTransform = g2d.getTransform();
    
    RnaStructureElement highlightedStructureElement = null;
    // A highlighted element is framed only when this same structure is the highlight source.
    if(canvasRendererContext.isHighlightSource(structure) && canvasRendererContext.getHighlightedObject() instanceof RnaStructureElement)
    {
      highlightedStructureElement = (RnaStructureElement)canvasRendererContext.getHighlightedObject();
    }

    if(currentPositionProvider == letterPositionProvider)
    {
      // lastPosition is exclusive in this loop.
      for(int alignmentPos = firstPosition ; alignmentPos < lastPosition ; ++alignmentPos)
      {
        final int actualPos = indexer.getSequencePosition(alignmentPos);
        // Alignment positions whose sequence position is negative get no glyph.
        if(actualPos >= 0)
        {
          // The transform is reset on each pass because each pass translates it to its own letter.
          g2d.setTransform(oldInfoProviderAreaTransform);
          final double center = currentPositionProvider.getCenterCoordinate(alignmentPos, scaleX) - horizontalPosition;
          g2d.translate(center, 0.0d);

          final int glyphInfoIndex;
          if(structure.isOpeningMatch(actualPos))
          {
            glyphInfoIndex = RnaStructuresInfoProviderModel.GLYPH_INFO_INDEX_OF_OPENING_MATCH;
          }
          else if(structure.isClosingMatch(actualPos))
          {
            glyphInfoIndex = RnaStructuresInfoProviderModel.GLYPH_INFO_INDEX_OF_CLOSING_MATCH;
          }
          else
          {
            glyphInfoIndex = RnaStructuresInfoProviderModel.GLYPH_INFO_INDEX_OF_NO_MATCH;
          }

          // If the model has no glyph for the kind, the position is left blank.
          if(infoProviderModel.getGlyphVector(glyphInfoIndex, g2d.getFontRenderContext()) != null)
          {
            final GlyphVector gv = infoProviderModel.getGlyphVector(glyphInfoIndex, g2d.getFontRenderContext());
            try
            {
              // The background box is 9 by 14 pixels centered on the position. A null foreground
              // falls back to black. If a lookup throws PersistenceException, the glyph is still
              // drawn with whatever color is in effect.
              final Color bgColor = infoProviderModel.getBgColor(structure, actualPos);
              if(bgColor != null)
              {
                g2d.setColor(bgColor);
                g2d.fill(new Rectangle2D.Float(-4.5f, -7.0f, 9.0f, 14.0f));
              }
              final Color fgColor = infoProviderModel.getFgColor(structure, actualPos);
              g2d.setColor(fgColor == null ? Color.BLACK : fgColor);
            }
            catch(PersistenceException e)
            {
            }
            // Per-kind offsets from the model place the glyph relative to the position's center.
            g2d.translate(infoProviderModel.getOffsetX(glyphInfoIndex), infoProviderModel.getOffsetY(glyphInfoIndex));
            g2d.drawGlyphVector(gv, 0.0f, 0.0f);
          }
        }
      }
    }
    else
    {
      // The window is converted to sequence coordinates so that stems entirely outside it are
      // skipped before any path is built.
      final int firstRegionPosition = RegionTools.convertFromAlignmentCoordinates(firstPosition, indexer);
      final int lastRegionPosition = RegionTools.convertFromAlignmentCoordinates(lastPosition, indexer);

      final List<StemBasePairsRnaStructureElement> stemBasePairsList = structure.getStems();
      for(Iterator<StemBasePairsRnaStructureElement> it = stemBasePairsList.iterator(); it.hasNext();)
      {
        StemBasePairsRnaStructureElement structureElement = it.next();
        final Region findStart = structureElement.getOpeningRegion();
        // A stem is skipped when it opens after the window ends or closes before the window
        // starts.
        if(lastRegionPosition < findStart.getFirstPos().getMin())
        {
          continue;
        }
        final Region findEnd = structureElement.getClosingRegion();
        if(findEnd.getLastPos().getMax() < firstRegionPosition)
        {
          continue;
        }

        regionPath.reset();
        final float minPos = HIGHLIGHT_MARGIN;
        // Each leg runs from HIGHLIGHT_MARGIN down to maxPos, so a deeper stem gets a shorter leg
        // and the outer stems' connectors lie further out. Example with spacing 4 and maximum
        // depth 3: depth 3 ends at 12 and depth 1 ends at 20.
        final float maxPos = HIGHLIGHT_MARGIN + 2 * actualTopLineDrawingHorzConnectorDistance
          + (structure.getMaxNestingDepth() - structureElement.getNestingDepth()) * actualLineDrawingHorzConnectorDistance;
        // Each side returns the x of its leg, and the connector joins the opening and closing legs
        // at maxPos.
        final double appendLeft = appendRegion(findStart, regionPath, firstPosition, lastPosition, horizontalPosition, minPos, maxPos);
        final double appendRight = appendRegion(findEnd, regionPath, firstPosition, lastPosition, horizontalPosition, minPos, maxPos);

        appendHorizontalLineWithinBounds(regionPath, firstPosition, lastPosition, horizontalPosition, appendLeft, appendRight, maxPos);

        // The path is stroked with the color and stroke the graphics already hold; this method
        // does not set them in line mode.
        g2d.draw(regionPath);
      }
    }

    if(highlightedStructureElement != null)
    {
      // The transform is reset first, because letter mode leaves it translated to the last letter
      // drawn.
      g2d.setTransform(oldInfoProviderAreaTransform);
      drawRegionFrames(g2d, highlightedStructureElement.getRegion(), firstPosition, lastPosition, horizontalPosition);
    }

    g2d.setClip(oldClip);

    return DrawingResult.NORMAL;
  }

  /**
   * A single interval gets one leg straight down to maxPos. With several intervals, each interval
   * gets a leg to midPos, one connector at midPos joins the first and last legs, and one leg
   * continues from the connector's middle down to maxPos. Its x is returned. Example: legs at 10,
   * 30 and 50 give a connector from 10 to 50 and a final leg at 30.
   */
  private double appendRegion(final Region region, final GeneralPath gp, final int firstPosition, final int lastPosition,
                            final double horizontalPosition, final float minPos, final float maxPos)
  {
    if(region.numIntervals() == 1)
    {
      return appendInterval(region.getIntervalAt(0), gp, firstPosition, lastPosition, horizontalPosition, minPos, maxPos);
    }
    else
    {
      final float midPos = minPos + actualTopLineDrawingHorzConnectorDistance;
      final double firstLineX = appendInterval(region.getIntervalAt(0), gp, firstPosition, lastPosition, horizontalPosition, minPos, midPos);
      for(int i = 1, numLines = region.numIntervals(); i < numLines - 1; i++)
      {
        appendInterval(region.getIntervalAt(i), gp, firstPosition, lastPosition, horizontalPosition, minPos, midPos);
      }
      final double appendRight = appendInterval(region.getIntervalAt(region.numIntervals() - 1), gp, firstPosition, lastPosition, horizontalPosition, minPos, midPos);
      appendHorizontalLineWithinBounds(gp, firstPosition, lastPosition, horizontalPosition, firstLineX, appendRight, midPos);
      final double middleLineX = (firstLineX + appendRight) / 2;
      appendVerticalLineWithinBounds(gp, firstPosition, lastPosition, horizontalPosition, middleLineX, midPos, maxPos);
      return middleLineX;
    }
  }

  /**
   * Adds a tick along the interval at minPos, inset one pixel at each end, and a leg at the
   * interval's center from minPos to maxPos, and returns the center x. Example: coordinates 100 to
   * 120 give a tick from 101 to 119 and a leg at 110.
   */
  private double appendInterval(final Interval interval, final GeneralPath gp, final int firstPosition, final int lastPosition,
                            final double horizontalPosition, final float minPos, final float maxPos)
  {
    final int actualFirstPosition = RegionTools.convertFirstPosition(interval.getFirstPos().getMin(), indexer);
    final int actualLastPosition = RegionTools.convertLastPosition(interval.getLastPos().getMax(), indexer);
    final double actualFirstCoord = currentPositionProvider.getCoordinate(actualFirstPosition, RenderPosition.DIRECTION_FORWARD, getScaleX());
    final double actualLastCoord = currentPositionProvider.getCoordinate(actualLastPosition, RenderPosition.DIRECTION_BACKWARD, getScaleX());

    final double middleLineX = (actualFirstCoord + actualLastCoord) / 2;
    final double intervalLineX = middleLineX;
    appendHorizontalLineWithinBounds(gp, firstPosition, lastPosition, horizontalPosition, actualFirstCoord + 1, actualLastCoord - 1, minPos);

    appendVerticalLineWithinBounds(gp, firstPosition, lastPosition, horizontalPosition, intervalLineX, minPos, maxPos);

    return intervalLineX;
  }

  private void appendHorizontalLineWithinBounds(final GeneralPath gp, final int firstPosition, final int lastPosition,
                                                final double horizontalPosition, final double firstLineX, final double appendRight, final float maxPos)
  {
    // The segment is skipped when it lies wholly before the start or wholly past the end
    // coordinate. Otherwise it is shifted by the scroll offset, with the left end clamped at 0 and
    // the right end at the provider's end; the parameter maxPos here is simply the line's y.
    if(!(appendRight < currentPositionProvider.getStartCoordinate(getScaleX()) || currentPositionProvider.getEndCoordinate(getScaleX()) < firstLineX))
    {
      gp.moveTo(Math.max((float)(firstLineX - horizontalPosition), 0), maxPos);
      gp.lineTo(Math.min((float)(appendRight - horizontalPosition), (float)(currentPositionProvider.getEndCoordinate(getScaleX()) - horizontalPosition)), maxPos);
    }
  }

  private void appendVerticalLineWithinBounds(final GeneralPath gp, final int firstPosition, final int lastPosition,
                                              final double horizontalPosition, final double middleLineX, final float minPos, final float maxPos)
  {
    // A vertical line is added only when its x lies between the provider's start and end
    // coordinates.
    if(!(middleLineX < currentPositionProvider.getStartCoordinate(getScaleX()) || currentPositionProvider.getEndCoordinate(getScaleX()) < middleLineX))
    {
      gp.moveTo((float)(middleLineX - horizontalPosition), minPos);
      gp.lineTo((float)(middleLineX - horizontalPosition), maxPos);
    }
  }

  /**
   * Frames each interval that overlaps the window. An end outside the window is pushed 10 pixels
   * past the visible edge so no side is drawn there. If the start then lies right of the end, both
   * collapse to their midpoint and give a zero-width frame. Frames are inset 2 pixels from the top
   * and the bottom.
   */
  private void drawRegionFrames(final Graphics2D g2d, final Region region, final int firstPosition, final int lastPosition, final double horizontalPosition)
  {
    for(Interval interval : region)
    {
      final int actualStartPos = RegionTools.convertFirstPosition(interval.getFirstPos().getMin(), indexer);
      final int actualLastPos = RegionTools.convertLastPosition(interval.getLastPos().getMax(), indexer);
      if(!(lastPosition < actualStartPos || actualLastPos < firstPosition))
      {
        final float actualStartCoord;
        if(actualStartPos >= firstPosition)
        {
          actualStartCoord = (float)(currentPositionProvider.getCoordinate(actualStartPos, RenderPosition.DIRECTION_FORWARD, getScaleX()) - horizontalPosition);
        }
        else
        {
          actualStartCoord = -10.0f;
        }
        final float actualLastCoord;
        if(actualLastPos <= lastPosition)
        {
          actualLastCoord = (float)(currentPositionProvider.getCoordinate(actualLastPos, RenderPosition.DIRECTION_BACKWARD, getScaleX()) - horizontalPosition);
        }
        else
        {
          actualLastCoord = 10.0f + (float)(currentPositionProvider.getEndCoordinate(getScaleX()) - horizontalPosition);
        }
        final float drawStartCoord = actualStartCoord <= actualLastCoord ? actualStartCoord : (actualLastCoord + actualStartCoord) / 2;
        final float drawEndCoord = actualStartCoord <= actualLastCoord ? actualLastCoord : drawStartCoord;

        regionFrame.setRect(drawStartCoord, (float)(getMinY() + 2), drawEndCoord - drawStartCoord, (float)(getMaxY() - getMinY() - 4));

        HighlightTools.highlight(g2d, regionFrame);
      }
    }
  }

}
