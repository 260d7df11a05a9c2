/*
 * Translates mouse input on a track node into calls on its positional presentation model. Each
 * event's double x coordinate goes through canvas2Pos to get a position. Moves, clicks and
 * alt-wheel turns are forwarded with that position, and a negative position on a move counts as
 * leaving the data. An alt-press in pan mode starts a drag whose state is shared by the press,
 * drag and release handlers: the press records the start point and position, each drag sends the
 * delta since the previous event, and release ends the drag.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcMouseWheelEvent;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.event.MouseInputAdapter;

public abstract class AbstractPositionalTrackSessionNode<R extends TrackSessionRenderer<R>>
extends AbstractTrackSessionNode<R>
{
  /**
   * Set only by an alt-press in pan mode; while false, drag events are ignored.
   */
  private boolean dragging;
  /**
   * Coordinates of the previous press or drag event, so each handleDrag receives an incremental
   * delta rather than the total.
   */
  private double dragLastX;
  private double dragLastY;
  /**
   * Position under the pointer at press time, held fixed for the whole drag.
   */
  private int dragPos;

  public AbstractPositionalTrackSessionNode(PositionalTrackSessionRendererPresentationModel<R> model, RendererConfiguration config)
  {
    super(model, config);
    this.dragging = false;
    addMouseInputListener(new MouseInputAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent e)
      {
        int pos = getPos(e);
        // A negative position is treated as off the data, so the model clears hover feedback
        // instead.
        if (0 <= pos)
        {
          model.handleMouseMoved(e, pos);
        }
        else
        {
          model.handleMouseExited();
        }
      }

      @Override
      public void mouseClicked(MouseEvent e)
      {
        int pos = getPos(e);
        if (0 <= pos)
        {
          model.handleMouseClicked(e, pos);
        }
      }

      @Override
      public void mouseExited(MouseEvent e)
      {
        model.handleMouseExited();
      }

      @Override
      public void mousePressed(MouseEvent e)
      {
        // Both conditions are checked only at press time; releasing Alt mid-drag does not stop the
        // drag.
        if (model.getBaseMouseMode().equals(MouseMode.PAN_MODE) && e.isAltDown())
        {
          dragLastX = ((ClcMouseEvent)(Object)e).getDoubleX();
          dragLastY = ((ClcMouseEvent)(Object)e).getDoubleY();
          dragPos = getPos(e);
          dragging = true;
        }


      }

      public void mouseDragged(MouseEvent e)
      {
        if (dragging)
        {
          double dragNewX = ((ClcMouseEvent)(Object)e).getDoubleX();
          double dragNewY = ((ClcMouseEvent)(Object)e).getDoubleY();
          // Deltas are measured from the previous drag event: moving from x 100 to 104 and then to
          // 110 sends 4 and then 6.
          model.handleDrag(e, dragPos, dragNewX - dragLastX, dragNewY - dragLastY);
          dragLastX = dragNewX;
          dragLastY = dragNewY;
          repaint();
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        // Cleared on every release, including releases that did not start a drag.
        dragging = false;
      }
    });
    addMouseWheelListener(new MouseWheelListener()
    {
      @Override
      public void mouseWheelMoved(MouseWheelEvent e)
      {
                if(e.isAltDown())
        {
          // Unlike mouseMoved, a negative position is passed on unchanged.
          int pos = getPos(e);
          model.handleMouseWheelMoved(e, pos);
        }
      }
    });
  }

  /**
   * The cast through Object assumes the framework delivers ClcMouseEvent instances; any other
   * event type throws ClassCastException.
   */
  private int getPos(MouseEvent e)
  {
    ClcMouseEvent event = (ClcMouseEvent)(Object)e;

    double x = event.getDoubleX();
    return canvas2Pos(x);
  }

  private int getPos(MouseWheelEvent e)
  {
    ClcMouseWheelEvent event = (ClcMouseWheelEvent)(Object)e;
    double x = event.getDoubleX();
    return canvas2Pos(x);
  }


}
