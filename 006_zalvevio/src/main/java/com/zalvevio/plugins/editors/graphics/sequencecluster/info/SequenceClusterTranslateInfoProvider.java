/*
 * Translation track provider for sequence cluster editors. It returns its model as the graph node
 * provider model, so the model decides which translation nodes are drawn. Cloning for a canvas
 * builds a new model tied to that canvas's layout, and the manager is carried over to the clone.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class SequenceClusterTranslateInfoProvider extends AbstractTranslateInfoProvider<SequenceClusterTranslateInfoProviderModel> implements SequenceGraphNodeProvider {

	public SequenceClusterTranslateInfoProvider(WorkbenchManager manager, SequenceClusterTranslateInfoProviderModel infoProviderModel) {
		super(manager, infoProviderModel);
	}

	@Override
	public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
		final SequenceClusterTranslateInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
		// No null check is made here; the model's createClone always constructs a new instance, so
		// the clone is never null.
		return new SequenceClusterTranslateInfoProvider(getManager(), modelClone);
	}

	@Override
	public String getId() {
		return infoProviderModel.getId();
	}

	@Override
	public SequenceGraphNodeProviderModel getNodeProviderModel() {
		return infoProviderModel;
	}

}
