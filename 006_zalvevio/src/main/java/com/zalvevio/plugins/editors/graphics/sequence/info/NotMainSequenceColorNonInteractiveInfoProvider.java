/*
 * Wraps a NotMainSequenceColorInfoProviderModel as an alignment color provider with no user
 * controls: both color component getters return null. Cloning delegates to the model's
 * createClone. A new provider is made only when that returns a model, which happens for sequence
 * cluster editors.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;

import java.awt.Component;

public class NotMainSequenceColorNonInteractiveInfoProvider extends NonInteractiveInfoProvider<NotMainSequenceColorInfoProviderModel> implements AlignmentColorInfoProvider {
    public NotMainSequenceColorNonInteractiveInfoProvider(NotMainSequenceColorInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        NotMainSequenceColorInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // A null model clone means the editor is not a cluster editor, so no provider is made.
        if (modelClone == null) {
            return null;
        }
        return new NotMainSequenceColorNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public Component getFgColorComponent() {
        return null;
    }

    @Override
    public Component getBgColorComponent() {
        return null;
    }
}
