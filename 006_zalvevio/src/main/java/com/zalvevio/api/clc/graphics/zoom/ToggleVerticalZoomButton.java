/*
 * Adapts the generic zoom toggle to the vertical axis by routing every scale accessor the toggle
 * logic uses to a Y-specific abstract method for subclasses to implement. The button gets the
 * vertical zoom icon and tooltip at construction.
 */
package com.zalvevio.api.clc.graphics.zoom;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public abstract class ToggleVerticalZoomButton extends ToggleZoomButton {

    /**
     * Implements Serializable
     */
    public static final long serialVersionUID = 1L;

    /**
     * A single icon instance shared by all vertical zoom buttons.
     */
    private static final ClcIcon ZOOM_VERTICAL_ICON = new DefaultClcIcon("pactions/zoom_vertical");

    public ToggleVerticalZoomButton() {
        super(ZOOM_VERTICAL_ICON);
        setToolTipText("Zoom affects vertical scaling");
    }

    /**
     * The minimum and maximum Y scale bound the zoom; equal values mean vertical zoom is off.
     */
    protected abstract double getMinScaleY();

    protected abstract void setMinScaleY(double scale);

    protected abstract double getMaxScaleY();

    protected abstract void setMaxScaleY(double scale);

    protected abstract double getScaleY();

    /**
     * The editor bounds give the Y-scale range restored when zoom is switched back on.
     */
    protected abstract double getEditorMinScaleY();

    protected abstract double getEditorMaxScaleY();

    @Override
    protected double getMinScale() {
        return getMinScaleY();
    }

    @Override
    protected void setMinScale(double scale) {
        setMinScaleY(scale);
    }

    @Override
    protected double getMaxScale() {
        return getMaxScaleY();
    }

    @Override
    protected void setMaxScale(double scale) {
        setMaxScaleY(scale);
    }

    @Override
    protected double getScale() {
        return getScaleY();
    }

    @Override
    protected double getEditorMinScale() {
        return getEditorMinScaleY();
    }

    @Override
    protected double getEditorMaxScale() {
        return getEditorMaxScaleY();
    }
}
