/*
 * Offers two color picker labels, one for foreground and one for background. A pick writes the
 * color into the model. The model reload event writes the model's colors back into the labels, so
 * the two stay in step after loading or a factory reset.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

public abstract class AbstractColorPickInfoProvider<T extends AbstractColorPickInfoProviderModel> extends AbstractColorSchemeInfoProvider<T> {

	private ColorPickerLabel fgColorLabel;
	private ColorPickerLabel bgColorLabel;

	protected AbstractColorPickInfoProvider(WorkbenchManager manager, T infoProviderModel) {
		super(manager, infoProviderModel);

		// The labels are read only when the reload event fires, which happens after construction,
		// by which point both fields are set.
		infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());

		// The starting red matches the model's factory foreground.
		fgColorLabel = new ColorPickerLabel(Color.RED, "Choose a color", manager) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void colorChosen(Color newColor) {
				// Setting the color on the model recomputes its color tables and fires a color
				// change.
				infoProviderModel.setFgColor(newColor);
			}
		};

		// The starting pink matches the model's factory background.
		bgColorLabel = new ColorPickerLabel(Color.PINK, "Choose a color", manager) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void colorChosen(Color newColor) {
				infoProviderModel.setBgColor(newColor);
			}
		};
	}

	private void reloadFromInfoProviderModel() {
		fgColorLabel.setColor(infoProviderModel.getFgColor());
		bgColorLabel.setColor(infoProviderModel.getBgColor());
	}

	@Override
	public Component getFgColorComponent() {
		// A new ParameterPair is made on each call, but it always wraps the same label.
		return new ParameterPair("Foreground ", fgColorLabel);
	}

	@Override
	public Component getBgColorComponent() {
		return new ParameterPair("Background ", bgColorLabel);
	}

}
