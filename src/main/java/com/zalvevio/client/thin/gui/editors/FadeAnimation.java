/*
 * Drives a label's CSS opacity from the animation progress, from 1 down to 0 when fading out and
 * from 0 up to 1 when fading in.
 */
package com.zalvevio.client.thin.gui.editors;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.user.client.ui.Label;

/**
 * Fades a label out (or in) by its opacity.
 */
public class FadeAnimation extends Animation {

    private final Label label;
    private final boolean fadeOut;

    public FadeAnimation(Label label, boolean fadeOut) {
        this.label = label;
        this.fadeOut = fadeOut;
    }

    @Override
    protected void onUpdate(double progress) {
        // Fading out at progress 0.25 sets an opacity of 0.75.
        double opacity = fadeOut ? 1.0 - progress : progress;
        label.getElement().getStyle().setOpacity(opacity);
    }

    @Override
    protected void onComplete() {
        super.onComplete();
        // A faded-out label is emptied and then has its opacity cleared, so the next text it gets
        // is fully visible.
        if (fadeOut) {
            label.setText("");
        }
        removeOpacitySettings(label);
    }

    public static void removeOpacitySettings(Label label) {
        label.getElement().getStyle().clearOpacity();
    }
}
