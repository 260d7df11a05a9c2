/*
 * Renders a dot plot's score matrix as an 8-bit indexed-colour image, with a title and two axis
 * child nodes, for a root node that sizes itself from this node's bounds. On each draw,
 * internalDraw converts the visible clip to device pixels. When the clip or the scale has changed,
 * updateImage fetches only that window of scores from the accessor, maps them to palette indexes
 * and wraps them in a raster. The image is then stretched if zoomed in and drawn over guide lines.
 * The palette comes from the setting's colour gradient and is rebuilt on the existing raster
 * whenever the gradient or its limits change. A dynamic accessor reports title changes through the
 * listener, which the constructor registers and cleanup removes.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.EditableStringNode;
import com.zalvevio.api.clc.graphics.graph.PlotMutationContext;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotListener;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DynamicDotPlotAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.MutableDotPlotAccessor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.ImagingOpException;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;

public class DotPlotNode extends ChildDrawingNode implements DotPlotListener, ChildSizeTracker {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "DotPlotNode");

    /**
     * Palette size of the 8-bit image; scores are normalised into 0..255 so each value picks one
     * entry.
     */
    private final static int COLOR_COUNT = 256;
    /**
     * Palette component arrays, refilled in place by each createColorModel call.
     */
    private final byte[] red;
    private final byte[] green;
    private final byte[] blue;
    private final byte[] alpha;
    private final DotPlotAccessor dpAccessor;

    /**
     * Holds the score bytes from the last updateImage, so a palette change can re-create
     * bufferedImage without fetching scores again.
     */
    private WritableRaster raster;
    /**
     * Temporary image. Used while moving and zooming.
     */
    private Image bufferedImage;
    /**
     * Pre-scaled temporary image. Used when drawing, in case the dotplot image
     * requires more pixels than it has.
     */
    private Image drawImage;
    /**
     * If set to true we do simple interpolation, else area-averaging interpolation.
     */
    private boolean imageSimple;
    private IndexColorModel colorModel;
    /**
     * Device-pixel offset of the image's top-left corner within the plot, snapped to a data-cell
     * edge when zoomed in; internalDraw translates the graphics by it.
     */
    private double transX;
    private double transY;
    /**
     * Device pixels per data cell from the last updateImage; a value above 1 means zoomed in.
     * Guide lines are placed with these too.
     */
    private double ratioX;
    private double ratioY;
    /**
     * Device-pixel size the image is drawn at; it exceeds the raster size when zoomed in.
     */
    private int w;
    private int h;
    private final DotPlotNodeEnvironment environment;
    private ChildSizeTracker childSizeTracker;
    /**
     * Bounds and scales of the last image build. NaN never compares equal, so the first draw
     * always builds the image.
     */
    private double oldScaleX = Double.NaN;
    private double oldScaleY = Double.NaN;
    private double oldMinX = Double.NaN;
    private double oldMaxX = Double.NaN;
    private double oldMinY = Double.NaN;
    private double oldMaxY = Double.NaN;
    private StringNode titleNode;
    private DotPlotAxisNode xAxis;
    private DotPlotAxisNode yAxis;

    /**
     * The palette is built before the gradient listener is added. The listener only recolours when
     * a raster exists, because before the first draw there is nothing to recolour.
     */
    public DotPlotNode(final DotPlotSetting dotPlotSetting, final DotPlotAccessor dpAccessor, final DotPlotNodeEnvironment environment, final ChildSizeTracker childSizeTracker) {
        this.environment = environment;
        this.dpAccessor = dpAccessor;
        this.childSizeTracker = childSizeTracker;
        red = new byte[COLOR_COUNT];
        green = new byte[COLOR_COUNT];
        blue = new byte[COLOR_COUNT];
        alpha = new byte[COLOR_COUNT];
        final ColorGradientModel cgm = dotPlotSetting.getColorGradientModel();
        colorModel = createColorModel(cgm);

        cgm.addListener(new GradientModelAdapter() {

            // Clearing drawImage makes internalDraw rescale from the recoloured image instead of
            // reusing the copy with the old palette.
            public void gradientChanged() {
                colorModel = createColorModel(cgm);
                if (raster != null) {
                    drawImage = null;
                    bufferedImage = new BufferedImage(colorModel, raster, false, null);
                    repaint();
                }
            }

            // Besides recolouring, writes the gradient's new start and end into the setting.
            public void limitChanged() {
                // Update dotplot settings
                dotPlotSetting.setColorGradientStart(cgm.getStart());
                dotPlotSetting.setColorGradientEnd(cgm.getEnd());
                colorModel = createColorModel(cgm);
                if (raster != null) {
                    drawImage = null;
                    bufferedImage = new BufferedImage(colorModel, raster, false, null);
                    repaint();
                }

            }


        });
        if (dpAccessor instanceof DynamicDotPlotAccessor) {
            DynamicDotPlotAccessor dynamic = (DynamicDotPlotAccessor) dpAccessor;
            dynamic.addDotPlotListener(this);
        }
        addAxes();
    }

    /**
     * Unregisters from a dynamic accessor so it stops calling back into this node.
     */
    public void cleanup() {
        super.cleanup();
        if (dpAccessor instanceof DynamicDotPlotAccessor) {
            DynamicDotPlotAccessor dynamic = (DynamicDotPlotAccessor) dpAccessor;
            dynamic.removeDotPlotListener(this);
        }
    }

    /**
     * Updates the image for the dotplot
     * @param g Graphics object to calculate the current zoomlevel
     * @param mX Minimum x-value for update
     * @param maxX Maximum x-value for update
     * @param mY Minimum y-value for update
     * @param maxY Maximum y-value for update
     */
    private void updateImage(Graphics2D g, double mX, double maxX, double mY, double maxY) {
        double minX = mX;
        double maxX2 = maxX;
        double minY = mY;
        double maxY2 = maxY;
        // Plot size in device pixels, the node scale times the transform scale; the incoming
        // bounds are in the same units.
        double scX = scaleX * g.getTransform().getScaleX();
        double scaleY2 = scaleY * g.getTransform().getScaleY();
        // When the clip lies wholly outside the plot, the previous image is kept.
        if ((minX >= scX) || (maxX2 <= 0) || (maxY2 <= 0) || (minY >= scaleY2)) {
            return;
        }

        /* Get data dimensions */
        double dataWidth = dpAccessor.getWidth();
        double dataHeight = dpAccessor.getHeight();

        // Widens the clip by one pixel per side and rounds outward so partly visible pixels are
        // covered, then clamps it to the plot.
        minX = Math.floor(minX - 1);
        minY = Math.floor(minY - 1);

        maxX2 = Math.ceil(maxX2 + 1);
        maxY2 = Math.ceil(maxY2 + 1);

        /* Make sure we're in-bounds */
        if (minX < 0) {
            minX = 0;
        }


        if (maxX2 > scX) {
            maxX2 = scX;
        }

        if (minY < 0) {
            minY = 0;
        }

        if (maxY2 > scaleY2) {
            maxY2 = scaleY2;
        }

        int imgW = 0;
        int imgH = 0;
        // Device pixels per data column. For example, a 1000-pixel plot of 100 columns gives 10
        // (zoomed in), while 100 pixels for 1000 columns gives 0.1.
        ratioX = scX / dataWidth;
        double minXData;
        double maxXData;
        double maxYData;
        double minYData;

        // When zoomed in, the image holds one pixel per column and is later stretched to w, so the
        // range snaps outward to whole columns. With ratio 10 and a padded clip of 32..58,
        // minXData is 3 and minX becomes 30; maxXData is 6 and maxX2 becomes 60. That gives a
        // 3-column image drawn 30 pixels wide.
        if (ratioX > 1.0) {
            /* Zoomed in. Scale pixels in x direction. */
            minXData = Math.floor(minX / ratioX);    // Left source pixel
            minX = minXData * ratioX;            // Left dest pixel

            maxXData = Math.ceil(maxX2 / ratioX);    // Right source pixel
        } else {
            /* Zoomed out. One pixel in source is less that 1 pixel in dest. */
            imgW = (int) Math.ceil(maxX2 - minX);
            // When zoomed out, imgW has one image pixel per device pixel, and the data range is
            // the clip divided by the ratio, so each pixel covers 1/ratioX columns.
            minXData = minX / ratioX;
            maxXData = (minX + imgW) / ratioX;
        }
        if (maxXData > dataWidth) { /* Make sure we're in bounds */
            maxXData = dataWidth;
        }
        // Converts the clamped data end back to device pixels so w stops at the last column.
        maxX2 = maxXData * ratioX;
        if (ratioX > 1.0) { // Width of new image
            imgW = (int) (maxXData - minXData);
        }

        // Rows are flipped: data row 0 is at the plot bottom while device y grows downward, so
        // pixel bounds are subtracted from dataHeight. Otherwise the logic mirrors x.
        ratioY = scaleY2 / dataHeight;

        if (ratioY > 1.0) {
            // Zoomed in
            maxYData = dataHeight - Math.floor(minY / ratioY);
            minYData = dataHeight - Math.ceil(maxY2 / ratioY);

            // Snaps the top edge to the row boundary of maxYData.
            minY = (dataHeight - maxYData) * ratioY;
        } else {
            // Zoomed out
            imgH = (int) Math.ceil(maxY2 - minY);
            minYData = dataHeight - ((minY + imgH) / ratioY);
            maxYData = dataHeight - (minY / ratioY);
        }
        if (maxYData > dataHeight) {
            maxYData = dataHeight;
        }
        if (minYData < 0) {
            minYData = 0;
        }
        maxY2 = (dataHeight - minYData) * ratioY;
        if (ratioY > 1.0) {
            imgH = (int) (maxYData - minYData);
        }

        transX = minX;
        transY = minY;
        // The tiny subtraction stops floating-point error from rounding an extent such as
        // 30.0000000001 up to 31.
        w = (int) Math.ceil((maxX2 - minX) - 0.000001);
        h = (int) Math.ceil((maxY2 - minY) - 0.000001);
        // Requests an imgW by imgH grid over the data window, which the loop reads as
        // window[column][row].
        byte[][] window = dpAccessor.getScores(imgW, imgH, minXData, maxXData, minYData, maxYData);
        // Use window as input to the image

        byte[] bytes = new byte[imgW * imgH];
        float r;

        byte maximumLimit = dpAccessor.getMaximumLimit();
        byte minimumLimit = dpAccessor.getMinimumLimit();

        // Linear map from the limits to palette indexes. With limits 0 and 100 the factor is 2.55,
        // so a score of 50 becomes index 127. A score of 100 becomes 255, stored as byte -1, which
        // the colour model reads as unsigned.
        float range = 255.0F / (float) (maximumLimit - minimumLimit);

        for (int i = 0; i < bytes.length; i++) {
            // Pixel i lies in column i % imgW and image row i / imgW. The expression (length - 1 -
            // i) / imgW equals imgH - 1 - row, so the top image row takes the last window row and
            // data y increases upward.
            r = range * (window[i % imgW][(bytes.length - 1 - i) / imgW] - minimumLimit);

            bytes[i] = (byte) r;
        }


        // Wraps the bytes array in a byte buffer, laid out by the palette's compatible sample
        // model.
        raster = Raster.createWritableRaster(colorModel.createCompatibleSampleModel(imgW, imgH), new DataBufferByte(bytes, imgH * imgW), null);
        bufferedImage = new BufferedImage(colorModel, raster, false, null);
    }

    /**
     * Bounds arrive in node units. The outline flag selects fast scaling and, through imageSimple,
     * forces a rebuild when it differs from how the current image was scaled.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        if ((maxX <= 0) || (maxY <= 0) || (minX >= Math.floor(getScaleX())) || (minY >= Math.floor(getScaleY()))) {
            /* Out of bounds */
            return DrawingResult.NORMAL;
        }

        // Converts the bounds to device pixels, the units of updateImage and of the change check.
        minX *= g2d.getTransform().getScaleX();
        maxX *= g2d.getTransform().getScaleX();
        minY *= g2d.getTransform().getScaleY();
        maxY *= g2d.getTransform().getScaleY();

        if ((minX != oldMinX) || (maxX != oldMaxX) || (minY != oldMinY) || (maxY != oldMaxY) || (imageSimple != drawOutline) || (scaleX != oldScaleX) || (scaleY != oldScaleY)) {
            // Update image.
            drawImage = null;
            updateImage(g2d, minX, maxX, minY, maxY);
            oldMinX = minX;
            oldMaxX = maxX;
            oldMinY = minY;
            oldMaxY = maxY;
            oldScaleX = scaleX;
            oldScaleY = scaleY;
        }
        // Removes the transform's scale so the image and lines are drawn in device pixels, then
        // moves the origin to the image's corner.
        g2d.scale(1 / g2d.getTransform().getScaleX(), 1 / g2d.getTransform().getScaleY());
        g2d.translate(transX, transY);

        // Still null if every draw so far had its clip outside the plot.
        if (bufferedImage == null) {
            return DrawingResult.NORMAL;
        }

        // Draw image
        if (drawImage == null) {
            // drawImage is built once and reused until updateImage or a palette change clears it.
            drawImage = bufferedImage;

            // The raster is smaller than w by h only when zoomed in; a stretched copy is then
            // made, fast for outline drawing and area-averaged otherwise.
            if (w > drawImage.getWidth(null) || h > drawImage.getHeight(null)) {
                // If image is too small (zoomed in) we do some interpolation.

                if (drawOutline) {
                    // Do simple interpolation
                    drawImage = bufferedImage.getScaledInstance(w, h, Image.SCALE_FAST);
                    imageSimple = true;
                } else {
                    /* Do more advanced interpolation */
                    drawImage = bufferedImage.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING);
                    imageSimple = false;
                }
            }
        }

        try {
            // Both hints are saved and restored so the rest of the scene keeps its settings, while
            // guide lines here are drawn without blending.
            Object prevAntiAliasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Object prevMetrics = g2d.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            // The lines are drawn first, so the image covers them and they show only through
            // transparent palette entries.
            drawGuideLines(g2d, minX, maxX, minY, maxY);
            g2d.drawImage(drawImage, 0, 0, w, h, null);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAntiAliasing);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, prevMetrics);
        } catch (ImagingOpException e) {
            LOGGER.error("", e);
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Horizontal guide lines give x positions and are drawn as vertical strokes; vertical guide
     * lines give y positions drawn as horizontal strokes. Both span the image's w by h extent and
     * are shifted by the translation internalDraw applied.
     */
    private void drawGuideLines(Graphics2D g, double mX, double maxX, double mY, double maxY) {
        int[] xLines = scaleGuideLines(dpAccessor.getHorizontalGuideLines(), ratioX);
        int[] yLines = scaleGuideLines(dpAccessor.getVerticalGuideLines(), ratioY);
        // Full plot height in device pixels; subtracting a line's y from it flips y upward, as the
        // image rows are.
        double sX = dpAccessor.getHeight() * ratioY;

        Color prev = g.getColor();
        g.setColor(Color.LIGHT_GRAY);
        for (int xLine : xLines) {
            g.drawLine((int) (xLine - transX), 0, (int) (xLine - transX), h);
        }
        for (int yLine : yLines) {
            g.drawLine(0, (int) (sX - yLine - transY), w, (int) (sX - yLine - transY));
        }
        g.setColor(prev);
    }

    /**
     * Truncates toward zero, so position 45 at ratio 2.5 maps to pixel 112.
     */
    private int[] scaleGuideLines(int[] lines, double ratio) {
        int[] result = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            double line = lines[i];
            line *= ratio;
            result[i] = (int) line;
        }
        return result;
    }

    /**
     * Clears the children first so repeated calls do not stack titles or axes. A mutable accessor
     * gets an editable title whose edits are written back with the environment's application
     * context; otherwise the title is fixed text.
     */
    public void addAxes() {
        removeAllChildren();
        if (dpAccessor instanceof MutableDotPlotAccessor) {
            final MutableDotPlotAccessor mutable = (MutableDotPlotAccessor) dpAccessor;
            titleNode = new EditableStringNode(dpAccessor.getTitle(), 0.5, 0, environment) {
                @Override
                public void handleUpdate() {
                    String newTitle = getString();
                    PlotMutationContext plotMutationContext = environment.getPlotMutationContext();
                    ApplicationContext applicationContext = plotMutationContext.getApplicationContext();
                    mutable.setTitle(newTitle, applicationContext);
                }
            };
        } else {

            titleNode = new StringNode(dpAccessor.getTitle(), 0.5, 0, environment);
        }
        // Centres the title and lifts it 20 units above the plot; it takes input only when the
        // environment is interactive.
        titleNode.setScalableOffset(0.5, 0);
        titleNode.setOffset(0, -20);
        titleNode.setActive(environment.isInteractive());
        addChild(titleNode);

        // Both axes report size changes to this node, which forwards them to its own tracker.
        xAxis = new DotPlotAxisNode(dpAccessor, environment, true, this);
        addChild(xAxis);
        yAxis = new DotPlotAxisNode(dpAccessor, environment, false, this);
        addChild(yAxis);
    }

    /**
     * Samples the gradient at 256 evenly spaced points from 0 to 1. Pure white entries get alpha 0
     * so the background shows through; all others are opaque, with byte -1 standing for 255.
     */
    public IndexColorModel createColorModel(ColorGradientModel cgm) {
        for (int i = 0; i < COLOR_COUNT; i++) {
            float f = i / 255.0F;
            Color color = cgm.getColor(f);
            float[] rgb = color.getColorComponents(null);
            red[i] = (byte) (rgb[0] * 255);
            green[i] = (byte) (rgb[1] * 255);
            blue[i] = (byte) (rgb[2] * 255);
            if (rgb[0] + rgb[1] + rgb[2] == 3) {
                alpha[i] = 0;
            } else {
                alpha[i] = -1;
            }
        }
        return new IndexColorModel(8, COLOR_COUNT, red, green, blue, alpha);
    }

    /**
     * Keeps the title node in step with a title change reported by a dynamic accessor.
     */
    public void titleChanged(DotPlot plot) {
        titleNode.setString(plot.getTitle());
    }

    /**
     * Axis name changes are ignored here.
     */
    public void verticalNameChanged(DotPlot plot) {
    }

    public void horizontalNameChanged(DotPlot plot) {
    }

    /**
     * Get the min x value of the dotplot. Used for setting bounds on the <code>DotPlotRootNode</code> dotplotNode container.
     *
     * @return minimum x value.
     */
    public double getMinX() {
        // The left bound lies past the y axis plus a 10-unit margin, so it is negative.
        return -yAxis.getAxisSize() - 10;
    }

    /**
     * Get the max y value of the dotplot. Used for setting bounds on the <code>DotPlotRootNode</code> dotplotNode container.
     *
     * @return maximum y value.
     */
    public double getMaxY() {
        // The bottom bound is the plot height plus the x axis below it and a 10-unit margin.
        return scaleY + xAxis.getAxisSize() + 10;
    }

    public void sizeOfChildChanged(ChildDrawingNode child) {
        // Reports this node rather than the child, so the parent recomputes from this node's
        // bounds.
        childSizeTracker.sizeOfChildChanged(this);
    }

    /**
     * Combines what this node and its axis nodes need from the environment.
     */
    public interface DotPlotNodeEnvironment extends DrawingNodeEnvironment, DotPlotAxisNode.DotPlotAxisNodeEnvironment {
    }
}
