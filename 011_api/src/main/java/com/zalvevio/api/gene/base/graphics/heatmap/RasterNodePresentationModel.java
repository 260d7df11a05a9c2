/*
 * Builds the off-screen image for a heat map raster node. It reads the visible window of a
 * scalable raster model into a byte buffer and colours it through a 256-entry indexed palette
 * taken from a colour gradient model. The node calls updateImage with its size and visible bounds
 * in device pixels, then reads the package-level fields bufferedImage, w, h, transX and transY to
 * draw. Gradient changes mark the palette and image invalid and fire change events, and validate
 * rebuilds them lazily. Mouse positions are turned into tooltip and status text through the
 * Environment, which supplies the data, gradient and drawing context.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.main.base.data.experiment.heatmap.ScalableRasterDataModel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RasterNodePresentationModel {
    
    private static final int COLOR_COUNT = 256;
    private final Environment environment;
    private final ChangeEvent changeEvent = new ChangeEvent(this);
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being fired.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private final RedrawOnGradientChangeListener colorGradientModelListener = new RedrawOnGradientChangeListener();
    /**
     * Raster, image and palette built by updateImage and the validate methods, and read directly
     * by the node.
     */
    WritableRaster raster;
    BufferedImage bufferedImage;
    IndexColorModel colorModel;
    /**
     * Size in device pixels at which the image is drawn; it is larger than the image when zoomed
     * in.
     */
    int w, h;
    /**
     * Device-pixel offset of the image's top-left corner within the node.
     */
    double transX, transY;
    /**
     * Device pixels per data cell on each axis.
     */
    double ratioX, ratioY;

    /**
     * window holds samples as [x][y] signed bytes, and dataBank holds the same samples row by row
     * as palette indices. They start at 1x1 so updateBuffers can read window[0].
     */
    byte[][] window = new byte[1][1];
    byte[] dataBank = new byte[1];

    /**
     * Cleared by colorsChanged and updateImage; validate rebuilds only what is cleared.
     */
    boolean colorModelValid = false, bufferedImageValid = false;
    
    public RasterNodePresentationModel(Environment environment) {
        this.environment = environment;
    }

    /**
     * Must be paired with deactivate, or the gradient model keeps this listener.
     */
    public void activate() {
        environment.getColorGradientModel().addListener(colorGradientModelListener);
    }

    public void deactivate() {
        environment.getColorGradientModel().removeListener(colorGradientModelListener);
    }

    public ScalableRasterDataModel getRasterDataModel() {
        return environment.getRasterDataModel();
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forces a new palette and image on the next validate. The node's listener responds by
     * dropping its cached image and repainting.
     */
    public void colorsChanged() {
        colorModelValid = false;
        bufferedImageValid = false;
        fireChangeEvent();
    }

    private IndexColorModel createColorModel(ColorGradientModel cgm) {
        // This code creates a colour model with 256 entries, one for each value of a 1 byte sample.
        byte red[] = new byte[COLOR_COUNT];
        byte green[] = new byte[COLOR_COUNT];
        byte blue[] = new byte[COLOR_COUNT];

        for (int i = 0; i < COLOR_COUNT; i++) {
            // Entry i takes the gradient colour at i/255. Entry 0 is the gradient's start, 255 its
            // end, and 128 about 0.502.
            float f = i / (COLOR_COUNT - 1.0F); // Get a relative value between 0.0f and 1.0f instead of as an int between 0 and COLOR_COUNT-1
            Color color = cgm.getColor(f); // Ask the model what colour it would want color the value f.
            float rgb[] = color.getColorComponents(null); // Get an array with RGB values between [0,1].
            red[i]   = (byte)(rgb[0] * 255); // Convert to the byte range of [0-255].
            green[i] = (byte)(rgb[1] * 255);
            blue[i]  = (byte)(rgb[2] * 255);
        }

        return new IndexColorModel(8, COLOR_COUNT, red, green, blue);
    }

    @SuppressWarnings("all")
    public void updateImage(double scaleX, double scaleY, double minX, double maxX, double minY, double maxY) {
        // Returns with nothing changed when the visible area lies outside the node.
        if (maxX <= 0 || minX >= scaleX) return; // Avoid negative and zero-sized buffers
        if (maxY <= 0 || minY >= scaleY) return; // Avoid negative and zero-sized buffers

        ScalableRasterDataModel rasterDataModel = environment.getRasterDataModel();
        double dataSizeX = rasterDataModel.getWidth();
        double dataSizeY = rasterDataModel.getHeight();
        // Add some padding
        minX = Math.floor(minX-1);
        minY = Math.floor(minY-1);
        maxX = Math.ceil(maxX + 1);
        maxY = Math.ceil(maxY + 1);
        if (minX < 0) minX = 0;
        if (maxX > scaleX) maxX = scaleX;
        if (minY < 0) minY = 0;
        if (maxY > scaleY) maxY = scaleY;

        // X axis start position and number of x entries in buffer.
        double minDX, maxDX;
        int imgWTrans = 0;
        ratioX = scaleX / dataSizeX;
        // When zoomed in, the buffer holds one sample per cell and minX snaps back to a cell
        // boundary. With scaleX 1000 over 100 columns the ratio is 10, so a padded area of 34..101
        // gives cells 3..11, eight samples, minX 30, and later maxX 110 and w 80.
        if (ratioX > 1) {
            minDX = Math.floor(minX/ratioX);
            maxDX = Math.ceil(maxX/ratioX);
            minX = minDX*ratioX;
            // maxX is unchanged
        } else {
            // When zoomed out, there is one sample per device pixel and the covered cells follow
            // from the ratio. With ratio 0.5 and area 0..500, the buffer is 500 wide over cells
            // 0..1000.
            imgWTrans = (int)Math.ceil(maxX- minX);
            minDX = minX/ratioX;
            maxDX = (minX + imgWTrans)/ratioX;
        }

        if (maxDX > dataSizeX) maxDX = dataSizeX;
        if (minDX < 0) minDX = 0;
        // maxX follows the clamped cell range, so w covers exactly the cells read.
        maxX = maxDX * ratioX; // Adjust for the clipped area
        if (ratioX > 1) imgWTrans = (int)(maxDX- minDX); // If ratio > 1 then the image gets one pixel per data entry and is scaled up when drawn.

        // Y start position and number of y entries in buffer.
        double minDY,maxDY;
        int imgHTrans = 0;
        ratioY = scaleY / dataSizeY;
        if (ratioY > 1) {
            minDY = Math.floor(minY/ratioY);
            maxDY = Math.ceil(maxY/ratioY);
            minY = minDY*ratioY;
            // maxY is unchanged
        } else {
            imgHTrans = (int)Math.ceil(maxY- minY);
            minDY = minY/ratioY;
            maxDY = (minY + imgHTrans)/ratioY;
        }
        if (maxDY > dataSizeY) maxDY = dataSizeY;
        if (minDY < 0) minDY = 0;
        maxY = maxDY * ratioY; // Adjust for the clipped area
        if (ratioY > 1) imgHTrans = (int)(maxDY - minDY); // If ratio > 1 then the image gets one pixel per data entry and is scaled up when drawn.

        transX = minX;
        transY = minY;

        // The small subtraction keeps a near-whole width such as 80.0000001 from rounding up to
        // 81.
        w = (int) Math.ceil(maxX - minX - 0.000001);
        h = (int) Math.ceil(maxY - minY - 0.000001);
       
        // Must run before getValues, because it may replace window and dataBank with arrays of the
        // new size.
        updateBuffers(imgWTrans, imgHTrans);

        rasterDataModel.getValues(window, imgWTrans, imgHTrans, minDX, maxDX, minDY, maxDY);

        // Copy from window to data bank
        int n = imgWTrans * imgHTrans;
        for (int i = 0; i < n; i++){
            // Transposes to row order with stride imgWTrans and shifts -128..127 to palette
            // indices 0..255, which the raster reads as unsigned bytes.
            dataBank[i] = (byte) (window[i % imgWTrans][i / imgWTrans] - (-128));
        }

        // A new raster needs a new image, and the palette is also rebuilt from the current
        // gradient.
        colorModelValid = false;
        bufferedImageValid = false;
        validateColorModel();

        // Ensure we have at least a 1x1 image
        if (imgWTrans == 0 || imgHTrans == 0)
            raster =  Raster.createWritableRaster(colorModel.createCompatibleSampleModel(1, 1), new DataBufferByte(dataBank, 1), null);
        else
            raster =  Raster.createWritableRaster(colorModel.createCompatibleSampleModel(imgWTrans, imgHTrans), new DataBufferByte(dataBank, imgWTrans*imgHTrans), null);
        
        validateBufferedImage();
    }

    private void validateColorModel() {
        if (!colorModelValid) {
            ColorGradientModel colorGradientModel = environment.getColorGradientModel();
            this.colorModel = createColorModel(colorGradientModel);
            this.colorModelValid = true;
        }
    }

    private void validateBufferedImage() {
        if (!bufferedImageValid) {
            this.bufferedImage = new BufferedImage(colorModel, this.raster, false, null);
            this.bufferedImageValid = true;
        }
    }

    void validate() {
        validateColorModel();
        validateBufferedImage();
    }

    @SuppressWarnings("all")
    private void updateBuffers(int imgWTrans, int imgHTrans) {
        int w = window.length;
        int h = window[0].length;
        // Keeps the buffers when each requested side is at most 15 smaller than the current one,
        // to avoid reallocating for small changes. A larger side or a bigger shrink allocates
        // exact sizes.
        if (w-15 <= imgWTrans && imgWTrans <= w && h-15 <= imgHTrans && imgHTrans <= h){
            // The existing buffers are reused
        } else {
            window = new byte[imgWTrans][imgHTrans];
            dataBank = new byte[imgWTrans*imgHTrans];
        }
    }

    public void fireChangeEvent() {
        // Listeners run on the calling thread in the order they were added.
        for (ChangeListener listener : listeners) {
            listener.stateChanged(changeEvent);
        }
    }

    public void mouseOver(MouseEvent e, int x, int y) {
        DrawingContext drawingContext = environment.getDrawingContext();
        ScalableRasterDataModel rasterDataModel = environment.getRasterDataModel();
        // The tooltip goes 15 pixels right of and below the mouse; x and y are the data cell
        // computed by the node.
        double toolTipX = e.getX() + 15;
        double toolTipY = e.getY() + 15;
        String shortDescription = rasterDataModel.getShortDescription(x, y);
        drawingContext.setToolTip(this, toolTipX, toolTipY, shortDescription);
        drawingContext.setStatusInformation(this, rasterDataModel.getLongDescription(x, y));
    }

    public void mouseExited() {
        DrawingContext drawingContext = environment.getDrawingContext();
        drawingContext.removeToolTip(this);
        drawingContext.clearStatusInformation(this);
    }

    /**
     * Both a gradient change and a limit change recolour the image.
     */
    private class RedrawOnGradientChangeListener extends GradientModelAdapter {
        @Override
        public void gradientChanged() {
            colorsChanged();
        }
        public void limitChanged() {
            colorsChanged();
        }
    }

    public interface Environment {
        public DrawingContext getDrawingContext();
        public ScalableRasterDataModel getRasterDataModel();
        public ColorGradientModel getColorGradientModel();
    }
}
