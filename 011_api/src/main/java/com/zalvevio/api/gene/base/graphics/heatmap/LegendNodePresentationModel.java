/*
 * Supplies LegendNode with its data: the value bounds, copied once from the Environment at
 * construction, plus the gradient, orientation, visibility and font, read from the Environment on
 * every call. getSize estimates how much room the legend needs across its bar, and fireChangeEvent
 * notifies every registered listener, such as the repaint hook in LegendNode.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LegendNodePresentationModel {
    private final double minValue;
    private final double maxValue;

    private final Environment environment;
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered
     * without disturbing the loop.
     */
    private final List<ChangeListener> listeners;
    /**
     * One event, with this model as its source, is reused for every notification.
     */
    private final ChangeEvent changeEvent;

    public LegendNodePresentationModel(Environment environment) {
        this.environment = environment;

        minValue = environment.getMinValue();
        maxValue = environment.getMaxValue();

        listeners = new CopyOnWriteArrayList<>();
        changeEvent = new ChangeEvent(this);
    }

    /**
     * Adds the fixed widths to the extent of the label '>' plus the end value, measured with a
     * fixed render context rather than a live Graphics2D; a horizontal legend needs the text
     * height, a vertical one its width.
     */
    public double getSize() {
        final double fixedWidth = LegendNode.TICK_SIZE + LegendNode.TICK_TEXT_PADDING
                + LegendNode.GRADIENT_BOX_WIDTH + LegendNode.GRADIENT_BOX_PADDING;

        double maxValue;
        double diffRawValue = getMaxValue() - getMinValue();
        ColorGradientModel colorGradientModel = environment.getColorGradientModel();
        maxValue = getMinValue() + diffRawValue * colorGradientModel.getEnd();
        // For ranges of ten or more the end value is rounded up, so 187.3 is measured as 188.
        if (diffRawValue >= 10) {
            maxValue = Math.ceil(maxValue);
        }
        String maxShownValue = '>' + LegendNode.TICK_NUMBER_FORMAT.format(maxValue);
        GlyphVector gv = getFont().createGlyphVector(
                GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE, maxShownValue);

        boolean horizontal = environment.isHorizontal();
        Rectangle2D logicalBounds = gv.getLogicalBounds();
        return fixedWidth + (horizontal ? logicalBounds.getHeight() : logicalBounds.getWidth());
    }

    boolean isHorizontal() {
        return environment.isHorizontal();
    }

    public boolean isShown(boolean leading) {
        if (leading) {
            return environment.isShowLeading();
        }
        return environment.isShowTrailing();
    }

    void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public final void fireChangeEvent() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(changeEvent);
        }
    }

    public ColorGradientModel getColorGradientModel() {
        return environment.getColorGradientModel();
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public Font getFont() {
        return environment.getFont();
    }

    public interface Environment {
        ColorGradientModel getColorGradientModel();
        boolean isHorizontal();
        boolean isShowLeading();
        boolean isShowTrailing();
        double getMinValue();
        double getMaxValue();
        Font getFont();
    }
}
