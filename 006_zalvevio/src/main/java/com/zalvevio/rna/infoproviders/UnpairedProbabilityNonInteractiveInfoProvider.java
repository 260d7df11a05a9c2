/*
 * Presents the unpaired-probability color model as a non-interactive sequence color provider;
 * cloning rebuilds the wrapper around a model clone bound to the canvas's editor model.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AbstractColorNonInteractiveInfoProvider;

public class UnpairedProbabilityNonInteractiveInfoProvider extends
        AbstractColorNonInteractiveInfoProvider<UnpairedProbabilityInfoProviderModel> implements
        SequenceColorInfoProvider {

    public UnpairedProbabilityNonInteractiveInfoProvider(UnpairedProbabilityInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        UnpairedProbabilityInfoProviderModel modelClone = infoProviderModel
                .createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        return new UnpairedProbabilityNonInteractiveInfoProvider(modelClone);
    }

}
