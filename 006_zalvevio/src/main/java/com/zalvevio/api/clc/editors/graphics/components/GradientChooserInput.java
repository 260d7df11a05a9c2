/*
 * Carries the settings a gradient chooser is built from: a required gradient model, whether the
 * sliding label is shown, and the number format for values. Callers start with begin(), set
 * options on the Builder in any order, and then call finish(). finish checks that a model was set
 * and passes the three settings into an instance whose fields cannot be reassigned.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.clc.editors.graphics.gradient.DefaultGradientNumberFormat;
import com.zalvevio.api.clc.editors.graphics.gradient.GradientNumberFormat;
import com.zalvevio.api.clc.editors.graphics.gradient.NumberFormatAsGradientNumberFormat;

import java.text.NumberFormat;

public class GradientChooserInput {

    private final ColorGradientModel model;
    private final boolean showSlidingLabel;
    private final GradientNumberFormat numberFormat;

    private GradientChooserInput(ColorGradientModel model, boolean showSlidingLabel, GradientNumberFormat numberFormat) {
        this.model = model;
        this.showSlidingLabel = showSlidingLabel;
        this.numberFormat = numberFormat;
    }

    public ColorGradientModel getModel() {
        return model;
    }

    public boolean isShowSlidingLabel() {
        return showSlidingLabel;
    }

    public GradientNumberFormat getNumberFormat() {
        return numberFormat;
    }


    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private ColorGradientModel model;
        /**
         * These defaults apply when the matching setter is never called: the sliding label is
         * shown and a DefaultGradientNumberFormat is used.
         */
        private boolean showSlidingLabel = true;
        private GradientNumberFormat numberFormat = new DefaultGradientNumberFormat();

        public Builder model(ColorGradientModel model) {
            this.model = model;
            return this;
        }

        public Builder showSlidingLabel(boolean showSlidingLabel) {
            this.showSlidingLabel = showSlidingLabel;
            return this;
        }

        /**
         * Wraps a plain java.text.NumberFormat in NumberFormatAsGradientNumberFormat and hands it
         * to the other overload, so the last numberFormat call of either kind wins.
         */
        public Builder numberFormat(NumberFormat numberFormat) {
            return numberFormat(new NumberFormatAsGradientNumberFormat(numberFormat));
        }

        public Builder numberFormat(GradientNumberFormat overridingNumberFormat) {
            this.numberFormat = overridingNumberFormat;
            return this;
        }

        public GradientChooserInput finish() {
            if (model == null) {
                throw new IllegalStateException("A gradient model must be set");
            }
            return new GradientChooserInput(model, showSlidingLabel, numberFormat);
        }
    }

}
