/*
 * Draws the minimum and maximum value labels to the left of a graph band. Subclasses supply the
 * editor, the label strings, the graph height and whether labels apply, and draw the graph after
 * calling this method. setLabelsHidden switches the labels off on its own.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

public abstract class LabelledGraphLayer extends RangeBand {
    /**
     * When true, no labels are drawn whatever hasLabels returns.
     */
    private boolean labelsHidden = false;

    LabelledGraphLayer(PositionProvider startPositionProvider, PositionProvider endPositionProvider, double minValue, double maxValue) {
        super(startPositionProvider, endPositionProvider, minValue, maxValue);
    }

    /**
     * Always returns NORMAL and only paints; it draws nothing when names are hidden in the layout
     * model or when both labels are null.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2, boolean printing, DrawingLayer layer, int from, int to, double horizontalOffset) {
        if (!labelsHidden && hasLabels()) {
            if (getEditor().getEditorModel().getLayoutModel().isNamesHidden()) {
                return DrawingResult.NORMAL;
            }
            String minLabel = this.getMinLabel();
            String maxLabel = this.getMaxLabel();
            Font font = getEditor().getTextLayoutModel().getFont();
            // Labels use a plain font at 60% of the editor text size; a 10 pt font gives 6 pt
            // labels.
            Font labelFont = font.deriveFont(Font.PLAIN, (font.getSize2D() * 0.6F));
            if (minLabel == null && maxLabel == null) {
                return DrawingResult.NORMAL;
            }
            GlyphVector minLabelGV = labelFont.createGlyphVector(g2.getFontRenderContext(), minLabel == null ? "" : minLabel);
            GlyphVector maxLabelGV = labelFont.createGlyphVector(g2.getFontRenderContext(), maxLabel == null ? "" : maxLabel);
            float height = getGraphHeight().getHeight();
            g2.setColor(Color.BLACK);
            if (maxLabel != null) {
                final Rectangle2D visualBounds = maxLabelGV.getVisualBounds();
                // Each label's right edge sits 6 units left of the origin less the global offset.
                // The max label's baseline is its visual height minus 1, so it hangs from the top
                // edge; the min label's baseline is the graph height.
                g2.drawGlyphVector(maxLabelGV, (float) (-visualBounds.getWidth() - 6 - getGlobalFullOffsetX()), (float) visualBounds.getHeight() - 1);
            }
            if (minLabel != null) {
                g2.drawGlyphVector(minLabelGV, (float) (-minLabelGV.getVisualBounds().getWidth() - 6 - getGlobalFullOffsetX()), height);
            }
            return DrawingResult.NORMAL;
        }
        return DrawingResult.NORMAL;
    }

    public void setLabelsHidden(boolean labelsHidden) {
        this.labelsHidden = labelsHidden;
    }

    protected abstract SequenceTypeEditor getEditor();

    protected abstract boolean hasLabels();

    protected abstract String getMinLabel();

    protected abstract String getMaxLabel();

    protected abstract InfoProviderConstants.GraphHeight getGraphHeight();
}
