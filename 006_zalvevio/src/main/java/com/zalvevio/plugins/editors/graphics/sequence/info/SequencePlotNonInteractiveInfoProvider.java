/*
 * Non-interactive sequence plot provider whose only added behavior is cloning. It rebuilds itself
 * around a copy of its model made for another canvas's editor model, and returns null when no copy
 * can be made.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProvider;

public class SequencePlotNonInteractiveInfoProvider<T extends AbstractSequencePlotInfoProviderModel> extends PlotNonInteractiveInfoProvider<T> implements SequencePlotInfoProvider, SequenceColorInfoProvider {

    public SequencePlotNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        // The cast throws ClassCastException if the model's clone is not an
        // AbstractSequencePlotInfoProviderModel.
        AbstractSequencePlotInfoProviderModel modelClone = (AbstractSequencePlotInfoProviderModel) this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null){
            return null;
        }
        return new SequencePlotNonInteractiveInfoProvider(modelClone);
    }
}
