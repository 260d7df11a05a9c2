/*
 * Paints the filled region of every single area in the editor model's current Venn diagram, each
 * in its own area's color, and restores the graphics state afterwards.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * The Venn diagram node
 * 
 * @param <T>
 *           the type of elements
 */
final class VennDiagramNode<T extends Named> extends VennDiagramChildNode<T> {

   private final VennDiagramEditorModel<T> editorModel;

   VennDiagramNode(VennDiagramEditorModel<T> editorModel) {
      this.editorModel = editorModel;
   }

   @Override
   protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX,
         double minY, double maxY) {
      Color orgColor = g2d.getColor();
      AffineTransform orgTransform = g2d.getTransform();
      try {
         // Scaling comes first, so the translate is in scaled units. Dividing the offset by the
         // scale makes it land on the pixel offset: scaleX 2 and xOffset 30 translate by 15 scaled
         // units, which is 30 pixels.
         g2d.scale(scaleX, scaleY);
         g2d.translate(getXOffset() / scaleX, getYOffset() / scaleY);
         // Draw the subsets.
         VennDiagram<T> vennDiagram = editorModel.getVennDiagram();
         // Areas are filled in the order getSingleAreas returns them; where shapes overlap, later
         // ones paint over earlier ones.
         for (VennDiagramSingleArea<T> singleArea : vennDiagram.getSingleAreas()) {
            VennDiagramArea<T> area = singleArea.getArea();
            g2d.setColor(area.getColor());
            g2d.fill(area.getShape());
         }
      } finally {
         // Restoring in finally keeps the scale, translation and last fill color from leaking into
         // drawing done after this node, even if a fill throws.
         g2d.setColor(orgColor);
         g2d.setTransform(orgTransform);
      }
      return DrawingResult.NORMAL;
   }

}
