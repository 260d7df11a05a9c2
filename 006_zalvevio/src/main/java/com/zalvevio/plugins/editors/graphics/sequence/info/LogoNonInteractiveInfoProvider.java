/*
 * Sequence logo provider for non-interactive rendering. It adds no controls and returns its logo
 * model as the alignment graph node-provider model. Cloning rebuilds it around a model cloned for
 * the new editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;

public class LogoNonInteractiveInfoProvider extends AlignmentPlotNonInteractiveInfoProvider<LogoInfoProviderModel> implements AlignmentGraphNodeProvider {

    public LogoNonInteractiveInfoProvider(LogoInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        LogoInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // A null clone from the model gives a null provider rather than an exception.
        if(modelClone == null) {
            return null;
        }
        return new LogoNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public AlignmentGraphNodeProviderModel getNodeProviderModel() {
        return infoProviderModel;
    }
}
