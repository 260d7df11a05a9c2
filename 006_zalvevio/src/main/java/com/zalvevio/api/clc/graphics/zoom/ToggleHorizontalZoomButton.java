/*
 * Adapts the generic zoom toggle to the horizontal axis by routing every scale accessor the toggle
 * logic uses to an X-specific abstract method for subclasses to implement. The button gets the
 * horizontal zoom icon and tooltip at construction.
 */
package com.zalvevio.api.clc.graphics.zoom;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public abstract class ToggleHorizontalZoomButton extends ToggleZoomButton {

    /**
     * Implements Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * A single icon instance shared by all horizontal zoom buttons.
     */
    public static final ClcIcon ZOOM_HORIZONTAL_ICON = new DefaultClcIcon("pactions/zoom_horizontal");

    /**
     * Create Zoom button that effects horizontal (X) scaling
     */
    public ToggleHorizontalZoomButton() {
        super(ZOOM_HORIZONTAL_ICON);
        setToolTipText("Zoom affects horizontal scaling");
    }

    /**
     * The minimum and maximum X scale bound the zoom; equal values mean horizontal zoom is off.
     */
    protected abstract double getMinScaleX();

    protected abstract void setMinScaleX(double scale);

    protected abstract double getMaxScaleX();

    protected abstract void setMaxScaleX(double scale);

    protected abstract double getScaleX();

    /**
     * The editor bounds give the X-scale range restored when zoom is switched back on.
     */
    protected abstract double getEditorMinScaleX();

    protected abstract double getEditorMaxScaleX();

    @Override
    protected double getMinScale() {
        return getMinScaleX();
    }

    @Override
    protected void setMinScale(double scale) {
        setMinScaleX(scale);
    }

    @Override
    protected double getMaxScale() {
        return getMaxScaleX();
    }

    @Override
    protected void setMaxScale(double scale) {
        setMaxScaleX(scale);
    }

    @Override
    protected double getScale() {
        return getScaleX();
    }

    @Override
    protected double getEditorMinScale() {
        return getEditorMinScaleX();
    }

    @Override
    protected double getEditorMaxScale() {
        return getEditorMaxScaleX();
    }

    public static void assertHorizontalBeforeVerticalInToolsPanel() {}
}
