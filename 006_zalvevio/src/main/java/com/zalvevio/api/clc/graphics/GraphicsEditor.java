package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.free.editors.framework.Editor;

/**
 * <p>
 * Interface for Editors that are graphics based.
 * </p>
 * <p>
 * Implementors should remember to
 * <code>@RegisterAdapterFactory( cls = GraphicsEditor.class, adapterFactory = CommonGraphicsEditorAutoScroller.AdapterFactory.class )</code>.
 * </p>
 */
public interface GraphicsEditor extends Editor,
        DrawingContext, CanvasRendererContext, ClcPrintable,
        OutputSizeableSvgProducer {

    /**
     * The state should contain all variables obtained from the user and required
     * to restore the editor to its latest state. The exact contents is up to
     * the editor.
     * <p>
     * This state is stored with the File and should have no reference to the
     * objects in the object container. The state should rather store key names
     * that can be used to look up the objects.
     *
     * @return State
     */
    State getState();

    /**
     * See
     * {@link GraphicsEditor#getState()}
     *
     * @param state Param State object
     */
    void setState(State state);

    /**
     * @return The canvas which the implementor uses.
     */
    ClcCanvas getCanvas();

    /**
     * @return The scroll pane that is used.
     */
    ClcScrollPane getScrollPane();

    /**
     * @return True if the graphics object is headed for PDF.
     */
    @Override
    boolean isPdf();

    /**
     * @return Canvas listener
     */
    CanvasListener getCanvasListener();

    /**
     * @param dpi Space between relevant pages
     * @param lpu Inches per page
     * @return The breaks between pages, used when paging out the graphics on
     * the x axis.
     */
    double[] getPageLimitsX(double dpi, int lpu);

    /**
     * @param dpi Space between relevant pages
     * @param lpu Inches per page
     * @return The breaks between pages, used when paging out the graphics on
     * the y axis.
     */
    double[] getPageLimitsY(double dpi, int lpu);

    /**
     * This no-argument repaint is separate from DrawingContext.repaint(DrawingLayer), which
     * targets a single layer. The revalidate declared below must run revalidate(CLC_REVALIDATE) on
     * the event dispatch thread. When it is called from any other thread, its documentation
     * requires posting that call with SwingUtilities.invokeLater.
     */
    @Override
    void repaint();

    /**
     * Implementors should remember to do the following:
     * <p>
     * {@code if (SwingUtilities.isEventDispatchThread()) revalidate(GraphicsEditorRevalidationTaskType.CLC_REVALIDATE);
  else {
      SwingUtilities.invokeLater(new Runnable() {

          public void run() {
              revalidate(GraphicsEditorRevalidationTaskType.CLC_REVALIDATE);
          }
      });
  }}.
     * </p>
     */
    @Override
    void revalidate();
}
