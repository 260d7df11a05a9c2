package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.BackgroundStamp;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.ScaleStamp;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Renders track session data as a bar plot.
 *
 * TODO: The BarPlotTrackSessionNode way of making line if bars overrun the
 * pixels is quite crude, when many bars overrun pixels it draws a series of 1px
 * lines at different height, overlapping others. It gives a messy look and you
 * cannot recognize the difference between a bar plot where all bars are
 * shorter than 1px and have different size compared to a bar plot where some
 * bars are taller than 1px. This may be improved.
 *
 */
public final class BarPlotTrackSessionNode extends AbstractPositionalTrackSessionNode<BarPlotTrackSessionRenderer> implements BarPlotTrackSessionRenderer {

    /**
     * Geometry objects are reset and reused by every drawBar call instead of being allocated per
     * bar.
     */
    private final Rectangle2D box = new Rectangle2D.Double();
    private final Line2D line = new Line2D.Double();
    /**
     * Shared 1px outline stroke; only sub-pixel outlines get a stroke of their own.
     */
    private final Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BackgroundStamp backgroundStamp = new BackgroundStamp();
    private final ScaleStamp scaleStamp = new ScaleStamp();

    public BarPlotTrackSessionNode(
            BarPlotTrackSessionRendererPresentationModel model,
            RendererConfiguration config) {
        super(model, config);
    }

    @Override
    public boolean hasScales() {
        return true;
    }

    @Override
    public void setMaxBarHeight(double maxHeight) {
        // Bars grow upward from baseline 0 into negative y, so the visible area spans -maxHeight
        // to 0.
        setMinY(-maxHeight);
    }

    @Override
    public void drawBackground(Color fgColor, Color bgColor) {
        backgroundStamp.stampDataArea(g2d, this, start, end, offset, fgColor, bgColor);
    }

    @Override
    public void drawScale(String min, String max) {
        scaleStamp.stamp(g2d, this, min, max);
    }

    @Override
    public void drawBar(int startPos, int endPos, double margin, double height, Color fgColor, Color bgColor, boolean highlight) {
        double marginLength = length2Canvas(margin);
        double canvasStart = pos2Canvas(startPos, RenderPosition.DIRECTION_FORWARD) + marginLength;
        double canvasEnd = pos2Canvas(endPos, RenderPosition.DIRECTION_BACKWARD) - marginLength;

        // Three shapes: a bar at most 1px wide becomes a vertical line, a wider bar at most 1px
        // tall becomes a horizontal line, and anything else becomes a box.
        if (canvasEnd - canvasStart <= 1) {

            // more than 1 bar per line -> make lines instead of boxes
            double canvasMid = pos2Canvas((startPos + endPos) / 2, RenderPosition.DIRECTION_NO);

            // line width should represents the change between neighboring value
            // which may contain more than region is visualized with
            double width = length2Canvas(endPos - startPos);
            g2d.setColor(fgColor);
            // Stroke width spans the whole position range without the margin, so neighbouring
            // lines touch.
            g2d.setStroke(new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line.setLine(canvasMid, -height, canvasMid, 0);
            g2d.draw(line);
            if (highlight) {
                HighlightTools.highlight(g2d, line);
            }
        } else if (height <= 1) {

            // more than 1 bar but only one line visible
            // line width should represents the change between neighboring value
            // which may contain more than region is visualized with
            g2d.setColor(fgColor);
            // Stroke thickness equals the height and the line sits at -height/2, so it covers
            // exactly 0 to -height; e.g. height 0.6 gives a 0.6 stroke at y -0.3.
            g2d.setStroke(new BasicStroke((float) height, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line.setLine(canvasStart, -height / 2, canvasEnd, -height / 2);
            g2d.draw(line);
            if (highlight) {
                HighlightTools.highlight(g2d, line);
            }

        } else {

            // Outline is a tenth of the box width, capped at 1px: a 5px box gets 0.5px, a box 10px
            // or wider gets 1px.
            double lineWidth = Math.min(1.0, (canvasEnd - canvasStart) / 10); // create a sensible line width
            // Inset by half the outline at top and bottom so the stroked border stays within
            // -height..0.
            box.setFrame(canvasStart, -height + lineWidth / 2, canvasEnd - canvasStart, height - lineWidth);

            // background
            g2d.setColor(bgColor);
            if (lineWidth < 1.0) {
                g2d.setStroke(new BasicStroke((float) lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            } else {
                g2d.setStroke(stroke);
            }
            g2d.fill(box);

            // borders
            g2d.setColor(fgColor);
            g2d.draw(box);
            if (highlight) {
                HighlightTools.highlight(g2d, box);
            }
        }
    }
}
