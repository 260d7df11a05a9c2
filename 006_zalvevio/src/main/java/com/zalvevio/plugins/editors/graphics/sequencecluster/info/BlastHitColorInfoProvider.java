/*
 * Shows one gradient chooser that sets how BLAST hit rows are colored by identity, editing the
 * gradient held by its BlastHitColorInfoProviderModel directly. Cloning builds a new provider,
 * with its own panel, around a model clone for another BLAST editor.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

import javax.swing.JLabel;

public class BlastHitColorInfoProvider extends AbstractInfoProvider<BlastHitColorInfoProviderModel> implements LineColorInfoProvider {

    private final ParameterPanel lineColorPanel;
    private final GradientChooser lineGradientChooser;

    public BlastHitColorInfoProvider(WorkbenchManager manager, BlastHitColorInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);
        // The chooser is given the model's own gradient object, so edits reach the model and its
        // listeners without any code here.
        this.lineGradientChooser = new GradientChooser(infoProviderModel.getLineColorModel());

        this.lineColorPanel = new ParameterPanel();
        this.lineColorPanel.addPair(new JLabel("Identity"));
        // The caption and the chooser are added as two separate pairs, in that order.
        this.lineColorPanel.addPair(this.lineGradientChooser);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        // Null when the context's editor model is not a BLAST model, in which case no provider is
        // created.
        BlastHitColorInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null)
            return null;
        return new BlastHitColorInfoProvider(getManager(), modelClone);
    }

    @Override
    public Component getLineColorComponent() {
        return this.lineColorPanel;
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
