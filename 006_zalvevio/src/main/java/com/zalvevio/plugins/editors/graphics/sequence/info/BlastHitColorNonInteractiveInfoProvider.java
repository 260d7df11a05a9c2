/*
 * Non-interactive line color provider for BLAST hit coloring, built on a
 * BlastHitColorInfoProviderModel. createClone asks the model for a copy bound to the target editor
 * model and returns null when the model gives none. getLineColorComponent returns null, so no line
 * color control is offered.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastHitColorInfoProviderModel;

import java.awt.Component;

public class BlastHitColorNonInteractiveInfoProvider extends NonInteractiveInfoProvider<BlastHitColorInfoProviderModel> implements LineColorInfoProvider {
    public BlastHitColorNonInteractiveInfoProvider(BlastHitColorInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        BlastHitColorInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if(modelClone == null) {
            return null;
        }
        return new BlastHitColorNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public Component getLineColorComponent() {
        return null;
    }
}
