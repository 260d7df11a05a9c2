/*
 * Gives the not-majority coloring an interactive form built on a shared model. Two color picker
 * labels write chosen colors into the model, and a reload listener on the model copies its colors
 * back into the labels. The model owns the colors; the labels only mirror them. Each call to
 * getFgColorComponent or getBgColorComponent wraps the same label in a new ParameterPair, and name
 * and id come from the model.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

public class NotMajorityColorInfoProvider extends AbstractInfoProvider<NotMajorityColorInfoProviderModel> implements AlignmentColorInfoProvider {

    private final ColorPickerLabel fgColorLabel;
    private final ColorPickerLabel bgColorLabel;

    public NotMajorityColorInfoProvider(final WorkbenchManager manager, final NotMajorityColorInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);

        // Registering here keeps the labels in step whenever the model state is reloaded.
        infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());

        // Red and pink match the model's factory defaults and are shown until a reload pushes the
        // model's colors.
        this.fgColorLabel = new ColorPickerLabel(Color.RED, "Choose a color", manager) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void colorChosen(Color newColor) {
                infoProviderModel.setFgColor(newColor);
            }
        };

        this.bgColorLabel = new ColorPickerLabel(Color.PINK, "Choose a color", manager) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void colorChosen(Color newColor) {
                infoProviderModel.setBgColor(newColor);
            }
        };
    }

    private void reloadFromInfoProviderModel() {
        Color c = this.infoProviderModel.getFgColor();
        // A null model color, as before any factory reset or load, leaves the label unchanged.
        if (c != null) {
            this.fgColorLabel.setColor(c);
        }

        c = this.infoProviderModel.getBgColor();
        if (c != null) {
            this.bgColorLabel.setColor(c);
        }
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        NotMajorityColorInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        // The clone shares the manager but gets a fresh model, so it builds its own labels and
        // listener.
        return new NotMajorityColorInfoProvider(this.getManager(), modelClone);
    }

    @Override
    public Component getFgColorComponent() {
        return new ParameterPair("Foreground ", this.fgColorLabel);
    }

    @Override
    public Component getBgColorComponent() {
        return new ParameterPair("Background ", this.bgColorLabel);
    }

    @Override
    public String getName() {
        return this.infoProviderModel.getName();
    }

    @Override
    public String getId() {
        return this.infoProviderModel.getId();
    }


}
