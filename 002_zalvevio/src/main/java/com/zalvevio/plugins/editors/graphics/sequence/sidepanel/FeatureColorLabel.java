/*
 * Colour swatch for one feature type: when a colour is picked, the colorChosen hook writes it into
 * the owner's FeatureShowModel under the stored type. The constructor hands the initial colour,
 * tooltip and workbench manager to the ColorPickerLabel superclass, which decides when colorChosen
 * runs.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;

// Helper class used to display a color button associated with a feature type
class FeatureColorLabel extends ColorPickerLabel {
    private static final long serialVersionUID = 6285851792801820762L;

    final String type;
    final FeatureShowView owner;

    FeatureColorLabel(FeatureShowView owner, Color initialColor, String toolTipText, WorkbenchManager wbm, String type)
    {
        super(initialColor, toolTipText, wbm);
        this.owner = owner;
        this.type = type;
    }

    @Override
    protected void colorChosen(Color color)
    {
        FeatureShowModel model = (FeatureShowModel)owner.getModel();
        model.setColor(type, color);
    }
}
