/*
 * Interactive line-colour provider for sequence clusters. It wraps a match-weight model and shows
 * a labelled gradient chooser bound to that model's gradient, so edits in the chooser change the
 * colours the model hands out. Id and name come from the model, and cloning for a new canvas
 * builds a fresh model from that canvas's editor.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

import javax.swing.JLabel;

public class MatchWeightColorInfoProvider extends AbstractInfoProvider<MatchWeightColorInfoProviderModel> implements LineColorInfoProvider {

	/**
	 * Built once per provider and returned by each call to getLineColorComponent, so the same
	 * panel instance is reused rather than rebuilt.
	 */
	private final StandardLayout component = new StandardLayout();

	public MatchWeightColorInfoProvider(WorkbenchManager manager, MatchWeightColorInfoProviderModel infoProviderModel) {
		super(manager, infoProviderModel);
		final GradientChooser chooser = new GradientChooser(infoProviderModel.getLineColorModel());
		component.addComps(new JLabel("Weight"), chooser);
	}

	@Override
	public Component getLineColorComponent() {
		return component;
	}

	@Override
	public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
		final MatchWeightColorInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
		// A null clone means the editor is not a cluster editor or its matches carry no weights,
		// and returning null tells the caller this provider does not apply there.
		if (modelClone == null) {
			return null;
		}
		return new MatchWeightColorInfoProvider(getManager(), modelClone);
	}

	@Override
	public String getId() {
		return infoProviderModel.getId();
	}

	@Override
	public String getName() {
		return infoProviderModel.getName();
	}

}
