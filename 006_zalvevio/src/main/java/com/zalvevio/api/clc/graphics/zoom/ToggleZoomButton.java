/*
 * A clickable label button that switches zoom on and off for one axis, with the axis chosen by
 * subclasses. Zoom counts as on while the minimum and maximum scale differ. Turning it off pins
 * both to the current scale, and turning it on restores the editor range.
 */
package com.zalvevio.api.clc.graphics.zoom;

import com.zalvevio.api.clc.graphics.tools.ClickAndMenuLabelButton;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class ToggleZoomButton extends ClickAndMenuLabelButton {

    /**
     * Implements Serializable
     */
    private static final long serialVersionUID = 1L;

    protected abstract double getEditorMinScale();

    protected abstract double getEditorMaxScale();

    protected abstract double getMinScale();

    protected abstract void setMinScale(double scale);

    protected abstract double getMaxScale();

    protected abstract void setMaxScale(double scale);

    protected abstract double getScale();

    public ToggleZoomButton(final ClcIcon icon) {
        super(icon);
        setHighlighted(true);
    }

    protected void zoomToggled() {}

    public void setEnableZoom(final boolean enable) {
        if (enable) {
            setMinScale(getEditorMinScale());
            setMaxScale(getEditorMaxScale());
            setHighlighted(true);
        } else {
            // For example, with an editor range of 0.5 to 4 at scale 2, disabling sets both bounds
            // to 2, and enabling later restores 0.5 and 4.
            final double scale = getScale();
            setMinScale(scale);
            setMaxScale(scale);
            setHighlighted(false);
        }
        // Runs after the bounds and highlight are updated, in both branches.
        zoomToggled();
    }

    public boolean isZoomEnabled() {
        final double minScale = getMinScale();
        final double maxScale = getMaxScale();
        return minScale != maxScale;
    }

    @Override
    protected void buttonClicked() {
        final boolean enable = !isZoomEnabled();
        setEnableZoom(enable);
    }
}
