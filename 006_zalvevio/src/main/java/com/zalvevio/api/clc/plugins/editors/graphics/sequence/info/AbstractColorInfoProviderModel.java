/*
 * Holds two color gradients, foreground and background, and turns their changes into model events
 * through one shared listener. Gradient and limit edits become color change events. Change start
 * and end are passed on as well. Loading, saving and factory reset are forwarded to both
 * gradients, each under its own key in the saved State.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelListener;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;

public abstract class AbstractColorInfoProviderModel extends AbstractInfoProviderModel implements ColorInfoProviderModel {
	
	private static final String KEY_FG_COLOR_MODEL = "fgColorModel";
	private static final String KEY_BG_COLOR_MODEL = "bgColorModel";

	protected ColorGradientModel fgColorModel;
	protected ColorGradientModel bgColorModel;

	public AbstractColorInfoProviderModel(InfoProviderColorGradients.InfoProviderGradientType gradientType) {
		// One listener serves both gradients. Its events go through the fire methods, which do
		// nothing while loadModel or setToFactory suppress events.
		GradientModelListener gml = new GradientModelAdapter() {
			@Override
			public void gradientChanged() {
				fireColorChange();
			}

			@Override
			public void limitChanged() {
				fireColorChange();
			}

			@Override
			public void changeStarting() {
				fireChangeStarting();
			}

			@Override
			public void changeEnding() {
				fireChangeEnding();
			}
		};
		fgColorModel = InfoProviderColorGradients.createColorGradientModel(gradientType);
		fgColorModel.addListener(gml);
		// The background gradient differs from the foreground only in its default, blue to white
		// to red.
		bgColorModel = InfoProviderColorGradients.beginColorGradientModel(gradientType).defaultGradient(ColorGradientManager.BLUE_WHITE_RED).finish();
		bgColorModel.addListener(gml);
	}

	public ColorGradientModel getFgColorModel() {
		return fgColorModel;
	}

	public ColorGradientModel getBgColorModel() {
		return bgColorModel;
	}

	@Override
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		// The parent loads first. Each gradient then reads the child State stored under its key by
		// saveModelInternal.
		fgColorModel.setState(model.getChild(KEY_FG_COLOR_MODEL));
		bgColorModel.setState(model.getChild(KEY_BG_COLOR_MODEL));
	}

	@Override
	protected State saveModelInternal() {
		State model = super.saveModelInternal();
		model.put(KEY_FG_COLOR_MODEL, fgColorModel.getState());
		model.put(KEY_BG_COLOR_MODEL, bgColorModel.getState());
		return model;
	}

	@Override
	protected void setToFactoryInternal() {
		// Both gradients are reset. The events they raise are suppressed while setToFactory runs,
		// which fires once afterwards.
		fgColorModel.setToFactory();
		bgColorModel.setToFactory();
	}

}
