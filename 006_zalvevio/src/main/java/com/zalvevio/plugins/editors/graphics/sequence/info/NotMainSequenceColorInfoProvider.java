/*
 * Supplies foreground and background colour pickers for NotMainSequenceColorInfoProviderModel.
 * Each picker writes a chosen colour straight into the model, and a reload listener registered on
 * the model copies the model's colours back into the pickers. The two picker labels are created
 * once per provider. Each call to getFgColorComponent or getBgColorComponent wraps the same label
 * in a new ParameterPair.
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

public class NotMainSequenceColorInfoProvider extends AbstractInfoProvider<NotMainSequenceColorInfoProviderModel> implements AlignmentColorInfoProvider {
	private final ColorPickerLabel fgColorLabel;
	private final ColorPickerLabel bgColorLabel;


	public NotMainSequenceColorInfoProvider(WorkbenchManager manager, NotMainSequenceColorInfoProviderModel infoProviderModel) {
		super(manager, infoProviderModel);
		infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel()	);
		// Red and pink are only the pickers' starting colours. The model receives a colour only
		// when the user picks one through colorChosen.
		fgColorLabel = new ColorPickerLabel(Color.RED, "Choose a color", manager) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void colorChosen(Color newColor) {
				infoProviderModel.setFgColor(newColor);
			}
		};
		bgColorLabel = new ColorPickerLabel(Color.PINK, "Choose a color", manager) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void colorChosen(Color newColor) {
				infoProviderModel.setBgColor(newColor);
			}
		};
	}

	/**
	 * Only non-null colours are copied, so a model without a stored colour leaves the picker
	 * showing its current colour.
	 */
	private void reloadFromInfoProviderModel() {
		Color c = infoProviderModel.getFgColor();
		if(c != null) {
			fgColorLabel.setColor(c);
		}
		c = infoProviderModel.getBgColor();
		if(c != null) {
			bgColorLabel.setColor(c);
		}
	}

	@Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
		NotMainSequenceColorInfoProviderModel modelClone  = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
		// A null model clone gives a null provider; otherwise the new provider gets fresh picker
		// labels.
		if(modelClone == null) {
			return null;
		}
	    return new NotMainSequenceColorInfoProvider(getManager(), modelClone);
    }

	@Override
    public Component getFgColorComponent() {
		return new ParameterPair("Foreground ", fgColorLabel);
    }

	@Override
    public Component getBgColorComponent() {
	    return new ParameterPair("Background ", bgColorLabel);
    }

	@Override
    public String getName() {
	    return infoProviderModel.getName();
    }

	@Override
    public String getId() {
	    return infoProviderModel.getId();
    }


}
