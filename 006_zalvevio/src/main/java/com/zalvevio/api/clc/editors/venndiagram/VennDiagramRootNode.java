package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * The root node for the Venn Diagram
 * 
 * @param <T>
 *           the type of elements
 */
final class VennDiagramRootNode<T extends Named> extends RootDrawingNode {

   /** The X insets. */
   public static final double X_INSETS = 10;

   /** The Y insets. */
   public static final double Y_INSETS = 40;

   /** The min x value. */
   private static final double MIN_X = 0.0;

   /** The min y value. */
   private static final double MIN_Y = 0.0;

   private final VennDiagramEditorModel<T> editorModel;

   // Has this venn node been initialized?
   private boolean isInitialized = false;

   // The x offset for the venn nodes
   private double xOffset = 0.0;

   // The y offset for the venn nodes
   private double yOffset = 0.0;

   VennDiagramRootNode(VennDiagramEditorModel<T> editorModel) {
      this.editorModel = editorModel;
      addChild(new VennDiagramNode<>(editorModel));
      addChild(new VennDiagramLabelNode<>(editorModel));
      addChild(new VennDiagramCountNode<>(editorModel));
      addChild(new VennDiagramSelectionNode<>(editorModel));
   }

   @Override
   protected void setSize() {
      // The resize listener is added only once. After that, every scroll-pane resize recomputes
      // the size.
      if (!isInitialized) {
         var canvas = (ClcCanvas) getCanvas();
         canvas.getScrollPane().addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
               if (e.getSource() != this) {
                  setSize();
               }
            }
         });
         isInitialized = true;
      }

      // calculate new width
      double minimumWidth = editorModel.getWidth() * scaleX;
      double availableWidth = getCanvas().getWidth();
      double width;
      if (availableWidth > minimumWidth) {
         width = availableWidth;
         xOffset = (availableWidth - minimumWidth) / 2.0 + (X_INSETS * scaleX);
      } else {
         width = minimumWidth;
         xOffset = (X_INSETS * scaleX);
      }

      // calculate new height
      double minimumHeight = editorModel.getHeight() * scaleY;
      double availableHeight = getCanvas().getHeight();
      double height;
      if (availableHeight > minimumHeight) {
         height = availableHeight;
         yOffset = (availableHeight - minimumHeight) / 2.0 + (Y_INSETS * scaleY);
      } else {
         height = minimumHeight;
         yOffset = (Y_INSETS * scaleY);
      }

      setSize(MIN_X, width, MIN_Y, height);
   }

   /**
    * Get x offset
    * 
    * @return the X offset
    */
   double getXOffset() {
      return xOffset;
   }

   /**
    * Get y offset
    * 
    * @return the Y offset
    */
   double getYOffset() {
      return yOffset;
   }

   @Override
   public void cleanup() {
      // Children are cleaned up explicitly after the superclass cleanup.
      super.cleanup();
      for (ChildDrawingNode child : getChildren()) {
         child.cleanup();
      }
   }
}
