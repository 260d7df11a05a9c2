/*
 * A colour picker for one cutter that asks the owner panel to redraw once a colour is chosen. The
 * panel's getColor reads the colour back from this label.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;

class CutterColorLabel extends ColorPickerLabel {

    private static final long serialVersionUID = 1L;

    final RestrictionSitesPanel owner;

    CutterColorLabel(final RestrictionSitesPanel owner, Color initialColor,
            String paletteName, WorkbenchManager manager) {
        super(initialColor, paletteName, manager);
        this.owner = owner;
    }

    protected void colorChosen(Color color) {
        owner.fireGraphChange();
    }
}
