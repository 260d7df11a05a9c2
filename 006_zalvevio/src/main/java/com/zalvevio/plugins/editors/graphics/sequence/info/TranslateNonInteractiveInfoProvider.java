/*
 * Generic non-interactive translation provider that clones itself by cloning its model against the
 * target canvas's editor model, returning null when the model yields no clone. It also exposes
 * that model as its graph node provider model.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;

public class TranslateNonInteractiveInfoProvider<T extends AbstractTranslateInfoProviderModel> extends NonInteractiveInfoProvider<T> implements SequenceGraphNodeProvider {

    public TranslateNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        AbstractTranslateInfoProviderModel modelClone = (AbstractTranslateInfoProviderModel) this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        return new TranslateNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public SequenceGraphNodeProviderModel getNodeProviderModel() {
        // The type bound only guarantees an AbstractTranslateInfoProviderModel, so this cast
        // throws ClassCastException for a model that is not also a SequenceGraphNodeProviderModel.
        return (SequenceGraphNodeProviderModel) infoProviderModel;
    }
}
