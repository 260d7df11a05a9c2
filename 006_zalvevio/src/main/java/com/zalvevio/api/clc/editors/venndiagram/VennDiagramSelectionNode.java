/*
 * Handles mouse interaction on the Venn diagram. Clicks select or deselect single areas, and
 * hovering highlights an unselected area; after a one second pause it shows a tooltip naming the
 * data sets the area belongs to. Mouse points are mapped back into diagram coordinates using the
 * same scale and offsets as drawing, plus the minX and minY recorded by the last internalDraw.
 * Each selection or hover change calls fireLayoutUpdated, and internalDraw paints highlights for
 * the selected areas and the hovered one. The tooltip timer, the stored area and the stored event
 * are shared state that clearTooltip resets together.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.editors.tooltip.EditorTooltipHandler;
import com.zalvevio.api.clc.editors.tooltip.EditorTooltippable;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * The node which controls the selection of Venn diagram
 * 
 * @param <T>
 *           the type of elements
 */
final class VennDiagramSelectionNode<T extends Named> extends VennDiagramChildNode<T> {

   private final VennDiagramEditorModel<T> editorModel;
   private final EditorTooltipHandler tooltipHandler;
   /**
    * Drawing origin (minX, minY) from the last internalDraw; both stay 0 until the first draw.
    */
   private double offsetX;
   private double offsetY;
   /**
    * Hovered area used for the hover highlight; null when the pointer is over nothing or over a
    * selected area.
    */
   private VennDiagramSingleArea<T> areaUnderMouse = null;
   private final Timer tooltipTimer;
   private VennDiagramSingleArea<T> tooltippableArea;
   private final EditorTooltippable tooltippable = new VennEditorTooltippable();
   private MouseEvent mouseEventForTooltip;

   VennDiagramSelectionNode(VennDiagramEditorModel<T> editorModel) {
      this.editorModel = editorModel;
      this.tooltipHandler = editorModel.getTooltipHandler();
      // Single-shot one second delay; javax.swing.Timer fires on the event dispatch thread, so
      // showTooltip runs there.
      tooltipTimer = new Timer(1000, new ShowTooltipActionListener());
      tooltipTimer.setRepeats(false);
      addMouseInputListener(new MouseInputAdapter() {

         @Override
         public void mouseReleased(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
               return;
            }
            boolean selectionChanged = false;
            // A plain click replaces the selection, while Ctrl/Command or Shift keeps it and
            // toggles only the clicked area. Clearing counts as a change even when nothing was
            // selected, so a plain click on empty space still fires an update.
            if (!Platform.isControlOrCommandDown(e) && !e.isShiftDown()) {
               editorModel.clearSelectedAreas();
               selectionChanged = true;
            }
            Point2D translatedMousePoint = translateMouseEventPoint(e.getPoint());
            VennDiagram<T> vennDiagram = editorModel.getVennDiagram();
            Collection<VennDiagramSingleArea<T>> singleAreas = vennDiagram.getSingleAreas();
            // Only the first area containing the point is toggled, in getSingleAreas order.
            for (VennDiagramSingleArea<T> singleArea : singleAreas) {
               Shape shape = singleArea.getShape();
               if (shape.contains(translatedMousePoint)) {
                  areaClicked(singleArea);
                  selectionChanged = true;
                  break;
               }
            }

            if (selectionChanged) {
               editorModel.fireLayoutUpdated();
            }
         }

         @Override
         public void mouseMoved(MouseEvent e) {
            VennDiagramSingleArea<T> newHighlightAreaUnderMouse = null;
            VennDiagramSingleArea<T> newTooltipAreaUnderMouse = null;
            Point2D translatedMousePoint = translateMouseEventPoint(e.getPoint());
            VennDiagram<T> vennDiagram = editorModel.getVennDiagram();
            Collection<VennDiagramSingleArea<T>> singleAreas = vennDiagram.getSingleAreas();
            for (VennDiagramSingleArea<T> singleArea : singleAreas) {
               Shape shape = singleArea.getShape();
               if (shape.contains(translatedMousePoint)) {
                  // Selected areas already carry the selection highlight, so they get no hover
                  // highlight but still get a tooltip.
                  if (!editorModel.isSelected(singleArea)) {
                     newHighlightAreaUnderMouse = singleArea;
                  }
                  newTooltipAreaUnderMouse = singleArea;
                  break;
               }
            }

            // An update fires only when the highlighted area changes, not on every move within one
            // area.
            if (!Null.equals(areaUnderMouse, newHighlightAreaUnderMouse)) {
               areaUnderMouse = newHighlightAreaUnderMouse;
               editorModel.fireLayoutUpdated();
            }

            // Moving to a different area, or off all areas, drops any shown tooltip and stops the
            // timer. Entering a new area restarts the delay and keeps this first event in that
            // area for showTooltip to pass on.
            if (!Null.equals(tooltippableArea, newTooltipAreaUnderMouse)) {
               tooltippableArea = null;
               clearTooltip();
               if (newTooltipAreaUnderMouse != null) {
                  tooltippableArea = newTooltipAreaUnderMouse;
                  mouseEventForTooltip = e;
                  tooltipTimer.start();
               }
            }
         }

         @Override
         public void mouseExited(MouseEvent e) {
            // Nothing is cleared when the pointer leaves while areaUnderMouse is null, which is
            // the case over a selected area or over empty space.
            if (areaUnderMouse != null) {
               areaUnderMouse = null;
               editorModel.fireLayoutUpdated();
               tooltippableArea = null;
               clearTooltip();
            }
         }
      });

   }

   /**
    * Undoes the drawing transform: subtract the pixel offset, divide by the scale, then add the
    * drawn origin. For example, x 130 with offset 30, scale 2 and minX 0 gives 50 in diagram
    * units.
    */
   private Point2D translateMouseEventPoint(Point mousePoint) {
      double x = (mousePoint.getX() - getXOffset()) / getScaleX() + offsetX;
      double y = (mousePoint.getY() - getYOffset()) / getScaleY() + offsetY;
      return new Point2D.Double(x, y);
   }

   @Override
   protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX,
         double minY, double maxY) {
      // Records the drawn origin so that later mouse events are translated against the view that
      // was last drawn.
      offsetX = minX;
      offsetY = minY;
      AffineTransform orgTransform = g2d.getTransform();
      try {
         g2d.scale(scaleX, scaleY);
         g2d.translate(getXOffset() / scaleX, getYOffset() / scaleY);
         // Selected areas
         for (VennDiagramArea<T> selectedArea : editorModel.getSelectedAreas()) {
            HighlightTools.highlight(g2d, selectedArea.getShape());
         }
         // The hover highlight uses a separate highlight call with an extra argument. It is
         // skipped for an area that has become selected since the last mouse move.
         if (areaUnderMouse != null && !editorModel.isSelected(areaUnderMouse)) {
            HighlightTools.highlight(g2d, areaUnderMouse.getShape(), -1f);
         }
      } finally {
         g2d.setTransform(orgTransform);
      }

      return DrawingResult.NORMAL;
   }

   private void areaClicked(VennDiagramSingleArea<T> area) {
      // Toggles: a click on a selected area deselects it, otherwise it selects it.
      if (editorModel.isSelected(area)) {
         editorModel.deselectedArea(area);
      } else {
         editorModel.selectedArea(area);
      }
   }

   @Override
   public void cleanup() {
      // Stopping the timer keeps a pending tooltip from appearing after the node is cleaned up.
      tooltipTimer.stop();
      super.cleanup();
   }

   private void clearTooltip() {
      tooltipTimer.stop();
      tooltippableArea = null;
      mouseEventForTooltip = null;
      tooltipHandler.clearTooltip();
   }

   private void showTooltip() {
      // A null text falls back to clearTooltip, so no stale tooltip stays visible.
      String tooltip = tooltippable.getTooltip();
      if (tooltip != null) {
         tooltipHandler.showTooltip(tooltip, mouseEventForTooltip);
      } else {
         clearTooltip();
      }
   }

   private class VennEditorTooltippable implements EditorTooltippable {

      @Override
      public String getTooltip() {
         if (tooltippableArea != null) {
            List<VennDiagramDataSet<T>> allDataSets = editorModel.getDataSets();
            Collection<String> hoverOverDataSets = tooltippableArea.getArea().getDataSetNames();
            // With four or more data sets, areas covering all sets or all but one get short
            // labels; otherwise the names are joined with plus signs. For sets A, B, C and D, an
            // area in A, B and D reads Except C; with three sets, an area in A and B reads A + B.
            if (allDataSets.size() >= 4) {
               if (hoverOverDataSets.size() == allDataSets.size()) {
                  return "All";
               } else if (hoverOverDataSets.size() == allDataSets.size() - 1) {
                  // Kept when no data set name is missing from the area's names.
                  String missing = "?";
                  for (VennDiagramDataSet<T> dataSet : allDataSets) {
                     String name = dataSet.getName();
                     if (!hoverOverDataSets.contains(name)) {
                        missing = name;
                     }
                  }
                  return "Except " + missing;
               }
            }
            return StringUtils.join(hoverOverDataSets, " + ");
         }
         return null;
      }
   }

   private class ShowTooltipActionListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
         showTooltip();
      }
   }
}
