/*
 * Non-interactive variant of match-weight line colouring: it uses the same model and clone rules
 * but offers no settings panel.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.NonInteractiveInfoProvider;

import java.awt.Component;

public class MatchWeightColorNonInteractiveInfoProvider extends NonInteractiveInfoProvider<MatchWeightColorInfoProviderModel> implements LineColorInfoProvider {

	public MatchWeightColorNonInteractiveInfoProvider(MatchWeightColorInfoProviderModel infoProviderModel) {
		super(infoProviderModel);
	}

	@Override
	public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
		final MatchWeightColorInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
		// Null from the model means the editor has no weighted cluster matches; it is passed on so
		// this provider is skipped.
		if (modelClone == null) {
			return null;
		}
		return new MatchWeightColorNonInteractiveInfoProvider(modelClone);
	}

	@Override
	public Component getLineColorComponent() {
		// Callers get null in place of a gradient chooser.
		return null;
	}

}
