/*
 * Supplies hover feedback for positional track sessions on top of the shared fetch-and-render
 * base. A hovered insertion position is mapped to a reference position, snapped to the session
 * granularity and looked up in the currently fetched data to get a description. That description
 * drives status text, a tooltip and a highlight through the active context, and any miss clears
 * all three. Click, wheel and drag handlers do nothing here, and mouse-mode queries are delegated
 * to the active context.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.PositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public abstract class AbstractPositionalTrackSessionRendererPresentationModel
<D, I, S extends PositionalTrackSession<D, I>, R extends TrackSessionRenderer<R>>
extends AbstractTrackSessionRendererPresentationModel<D, S, R>
implements PositionalTrackSessionRendererPresentationModel<R>
{
  protected AbstractPositionalTrackSessionRendererPresentationModel(
          ActiveRenderingContext activeContext, // handler for display information of this presentation model
          BackgroundRenderingContext backgroundContext, // handler for activities in the background
          S session, // underlying track session
          TrackSessionViewModelProvider viewModelProvider) // to configure presentation
  {
    super(activeContext, backgroundContext, session, viewModelProvider);
  }

  @Override
  public void handleMouseMoved(MouseEvent e, int insPos)
  {
    // converting to data (not insertion) space
    int refPos = granularity.floor(insPoser.getReferencePosition(insPos));
    // Only the data already fetched is consulted; hovering never triggers a fetch.
    ResultPart<D> currentData = getCurrentData();

    // The data range is half-open: with data from 1000 to 2000, refPos 2000 falls outside and
    // hover feedback is cleared.
    if(currentData != null && currentData.getStart() <= refPos && refPos < currentData.getEnd())
    {
      // The session gets the fetched result, its start and refPos to pick the item under the
      // pointer.
      I item = session.getItem(currentData.getResult(), currentData.getStart(), refPos);

      String s = session.getItemDescription(item, refPos);
      // A null description is handled like a miss and falls through to the clearing code below.
      if(s != null)
      {
        // Results still arriving from an asynchronous fetch get a prefix in both the status line
        // and the tooltip.
        if(!currentData.isComplete())
        {
          s = "Partial data: " + s;
        }

        activeContext.setStatusInformation(this, s);
        // The tooltip is placed 15 pixels right of and below the pointer.
        activeContext.setToolTip(this, e.getX() + 15, e.getY() + 15, s);
        // The insertion position, not refPos, is stored as the highlight;
        // getHighlightedBucketStart reads it back as an Integer.
        activeContext.highlightObject(this, insPos);
        return;
      }
    }

    // Reached on any miss: no data, position outside it, or no description.
    activeContext.clearStatusInformation(this);
    activeContext.removeToolTip(this);
    activeContext.highlightObject(this, null);

  }

  @Override
  public void handleMouseExited()
  {
    // Performs the same three resets as the miss path in handleMouseMoved, so leaving the node and
    // hovering over empty data look the same.
    activeContext.clearStatusInformation(this);
    activeContext.removeToolTip(this);
    activeContext.highlightObject(this, null);
  }

  /**
   * Left empty, so clicks, wheel turns and drags have no effect unless overridden.
   */
  @Override
  public void handleMouseClicked(MouseEvent e, int seqPos)
  {

  }

  @Override
  public void handleMouseWheelMoved(MouseWheelEvent e, int seqPos)
  {

  }

  @Override
  public void handleDrag(MouseEvent e, int seqPos, double dragX, double dragY)
  {

  }

  /**
   * Returns the highlight only when this model set it, and null otherwise. The cast relies on the
   * highlighted object being an Integer, as handleMouseMoved stores it.
   */
  protected final Integer getHighlightedBucketStart()
  {
    return activeContext.isHighlightSource(this)
            ? (Integer)activeContext.getHighlightedObject()
            : null;
  }

  /**
   * Mouse-mode state lives in the active context; this model only delegates to it.
   */
  public boolean canDoMode(MouseMode mode)
  {
    return activeContext.canDoMode(mode);
  }

  @Override
  public MouseMode getBaseMouseMode()
  {
    return activeContext.getBaseMouseMode();
  }

  public void setBaseMouseMode(MouseMode mode)
  {
    activeContext.setBaseMouseMode(mode);
  }
}
