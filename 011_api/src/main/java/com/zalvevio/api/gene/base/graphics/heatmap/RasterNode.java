/*
 * Draws a heat map raster as a node in a drawing tree, using the image built by
 * RasterNodePresentationModel, and maps mouse positions back to data cells. On each draw it
 * converts the visible clip into device pixels. It asks the model to rebuild only when that area,
 * the node size or the outline mode changed; otherwise it just revalidates colours. It then
 * cancels the device scale and draws the model's image at the model's offset, stretching it first
 * when it holds fewer pixels than the target. activate must be called before it receives model
 * changes and mouse events.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.main.base.data.experiment.heatmap.RasterDataModel;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public class RasterNode extends ChildDrawingNode {

    /**
     * Shared by the draw code and the listeners; it holds the image, its drawn size and its
     * offset.
     */
    private final RasterNodePresentationModel rasterNodeModel;
    /**
     * Clip bounds and node size of the last rebuild. They start as NaN so the first draw never
     * matches and always rebuilds.
     */
    private double oldScaleX = Double.NaN, oldScaleY = Double.NaN, oldMinX = Double.NaN, oldMaxX = Double.NaN, oldMinY = Double.NaN, oldMaxY = Double.NaN;
    /**
     * Image to draw, possibly a stretched copy of the model's image; null means it is built again
     * on the next draw.
     */
    private Image drawImage;
    /**
     * Whether drawImage was stretched with fast scaling in outline mode.
     */
    private boolean imageSimple;

    public RasterNode(RasterNodePresentationModel rasterNodeModel){
        this.rasterNodeModel = rasterNodeModel;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // scaleX and scaleY here are the node's own width and height in its coordinates.
        return 0 <= x && x < scaleX && 0 <= y && y < scaleY;
    }

    public void activate() {
        // Any model change drops the cached image and repaints, so the next draw picks up new
        // colours.
        rasterNodeModel.addListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                drawImage = null;
                repaint();
            }
        });
        addMouseInputListener(new MouseInputAdapter(){
            @Override
            public void mouseMoved(MouseEvent e) {
                rasterNodeModel.mouseOver(e, getX(e), getY(e));
            }
            @Override
            public void mouseExited(MouseEvent e) {
                rasterNodeModel.mouseExited();
            }

            // Maps a node coordinate to a column. With a node 200 wide over 50 columns, each
            // column is 4 units, so x 10 gives column 2.
            private int getX(MouseEvent e){
                double ex = ((ClcMouseEvent)e).getDoubleX();
                RasterDataModel rdm = rasterNodeModel.getRasterDataModel();
                return (int)(ex/(scaleX/rdm.getWidth()));
            }
            private int getY(MouseEvent e){
                double ey = ((ClcMouseEvent)e).getDoubleY();
                RasterDataModel rdm = rasterNodeModel.getRasterDataModel();
                return (int)(ey/(scaleY/rdm.getHeight()));
            }
        });
    }

    @SuppressWarnings("PointlessArithmeticExpression")
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer dl, double gMinX, double gMaxX, double gMinY, double gMaxY) {
        // Skips drawing when the clip lies wholly before or beyond the node.
        if (Math.floor(gMaxX) <= 0 || Math.floor(gMaxY) <= 0) return DrawingResult.NORMAL;
        if (Math.floor(scaleX) <= gMinX || Math.floor(scaleY) <= gMinY) return DrawingResult.NORMAL;

        // Check if the old image can be reused - if the requested area and scale are the same as for the buffered image.

        AffineTransform af = g2d.getTransform();
        // These locals are the transform's scale, while this.scaleX and this.scaleY are the node
        // size. Their product is the node size in device pixels.
        double scaleX = af.getScaleX(), scaleY = af.getScaleY();
        gMinX *= scaleX;
        gMaxX *= scaleX;
        gMinY *= scaleY;
        gMaxY *= scaleY;

        // Reuses the image only if clip, node size and outline mode all match the last build.
        // validate then rebuilds only what a gradient change flagged.
        if (gMinX == oldMinX && gMaxX == oldMaxX && gMinY == oldMinY && gMaxY == oldMaxY && imageSimple == drawOutline && this.scaleX == oldScaleX && this.scaleY == oldScaleY) {
            rasterNodeModel.validate();
        } else {
            drawImage = null;
            rasterNodeModel.updateImage(this.scaleX*scaleX, this.scaleY*scaleY, gMinX, gMaxX, gMinY, gMaxY);
            oldMinX = gMinX;
            oldMaxX = gMaxX;
            oldMinY = gMinY;
            oldMaxY = gMaxY;
            this.oldScaleX = this.scaleX;
            this.oldScaleY = this.scaleY;
        }

        // Cancels the device scale so the model's sizes and offset apply in device pixels.
        g2d.scale(1.0 / scaleX, 1.0 / scaleY);
        g2d.translate(rasterNodeModel.transX, rasterNodeModel.transY);
        BufferedImage bufferedImage = rasterNodeModel.bufferedImage;
        int w = rasterNodeModel.w;
        int h = rasterNodeModel.h;
        // The model leaves the image null until an update has covered a visible area.
        if (bufferedImage == null) return DrawingResult.NORMAL;
        // If the image is smaller than the target area, then create a scaled version of it
        if (drawImage == null) {
            drawImage = bufferedImage;
            // When zoomed in, the model's image has one pixel per data cell, so it is stretched to
            // w by h. Outline mode uses fast scaling; otherwise area averaging is used.
            if (w > drawImage.getWidth(null) || h > drawImage.getHeight(null)) {
                if (drawOutline) {
                    drawImage = bufferedImage.getScaledInstance(w, h, BufferedImage.SCALE_FAST);
                    imageSimple = true;
                } else {
                    drawImage = bufferedImage.getScaledInstance(w, h, BufferedImage.SCALE_AREA_AVERAGING);
                    imageSimple = false;
                }
            }
        }
        Object oldAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object oldFractionalMetrics = g2d.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        // Antialiasing and fractional metrics are switched off for the draw and restored
        // afterwards, but only where they were not already off.
        if (oldAntialiasing != RenderingHints.VALUE_ANTIALIAS_OFF) g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        if (oldFractionalMetrics != RenderingHints.VALUE_FRACTIONALMETRICS_OFF) g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

        g2d.drawImage(drawImage, 0, 0, w, h, null);

        if (oldAntialiasing != RenderingHints.VALUE_ANTIALIAS_OFF) g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
        if (oldFractionalMetrics != RenderingHints.VALUE_FRACTIONALMETRICS_OFF) g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldFractionalMetrics);
        return DrawingResult.NORMAL;
    }
}
