/*
 * Holds a continuous color legend, which is made only through its fluent Builder. begin() returns
 * a new builder, the setters record a title, a gradient and an optional number-format override,
 * and finish() checks the gradient and freezes the values into final fields. The getters return
 * those stored values unchanged.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.GradientNumberFormat;

public class DefaultContinuousPlotColorLegend implements ContinuousPlotColorLegend {
    private final LegendText title;
    private final ColorGradientModel colorGradientModel;
    private final GradientNumberFormat overrideNumberFormat;

    /**
     * Private, so every instance comes from Builder.finish, which has already checked that the
     * gradient is not null.
     */
    private DefaultContinuousPlotColorLegend(LegendText title, ColorGradientModel colorGradientModel, GradientNumberFormat overrideNumberFormat) {
        this.title = title;
        this.colorGradientModel = colorGradientModel;
        this.overrideNumberFormat = overrideNumberFormat;
    }

    @Override
    public LegendText getTitle() {
        return title;
    }

    @Override
    public ColorGradientModel getColorGradientModel() {
        return colorGradientModel;
    }

    /**
     * This returns null when numberFormat was never called on the builder, which keeps the
     * interface's meaning of null as no override.
     */
    @Override
    public GradientNumberFormat getOverrideNumberFormat() {
        return overrideNumberFormat;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The title starts as DEFAULT_TITLE, so a legend with no title needs an explicit
         * noTitle(), which stores null.
         */
        private LegendText title = DEFAULT_TITLE;
        private ColorGradientModel colorGradientModel;
        private GradientNumberFormat overrideNumberFormat;

        public Builder title(String title) {
            // The text becomes a one-line LegendText, so passing a null String here throws
            // IllegalArgumentException; use noTitle() to clear the title instead.
            return title(LegendText.of(title));
        }
        public Builder title(LegendText title) {
            this.title = title;
            return this;
        }

        public Builder noTitle() {
            this.title = null;
            return this;
        }

        public Builder colorGradientModel(ColorGradientModel colorGradientModel) {
            this.colorGradientModel = colorGradientModel;
            return this;
        }

        public Builder numberFormat(GradientNumberFormat numberFormat) {
            this.overrideNumberFormat = numberFormat;
            return this;
        }

        /**
         * Only the gradient is required. The builder keeps its state, so calling finish again
         * gives another legend with the current values.
         */
        public DefaultContinuousPlotColorLegend finish() {
            if (colorGradientModel == null) {
                throw new IllegalStateException("A color gradient must be set");
            }
            return new DefaultContinuousPlotColorLegend(title, colorGradientModel, overrideNumberFormat);
        }
    }
}
