/*
 * Non-interactive trace info provider that only holds a TraceDataInfoProviderModel and can clone
 * itself for another renderer context; it supplies no node provider model, graph component or
 * graph label, returning null for each.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NonInteractiveInfoProvider;

import java.awt.Component;

public class TraceDataNonInteractiveInfoProvider extends NonInteractiveInfoProvider<TraceDataInfoProviderModel> implements GraphInfoProvider, SequenceGraphNodeProvider {

	public TraceDataNonInteractiveInfoProvider(TraceDataInfoProviderModel infoProviderModel) {
		super(infoProviderModel);
	}

	@Override
	public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
		TraceDataInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
		if (modelClone == null) {
			return null;
		}
		return new TraceDataNonInteractiveInfoProvider(modelClone);
	}

	@Override
	public SequenceGraphNodeProviderModel getNodeProviderModel() {
		return null;
	}

	@Override
	public Component getGraphComponent() {
		return null;
	}

	@Override
	public String getGraphLabel() {
		return null;
	}

}
