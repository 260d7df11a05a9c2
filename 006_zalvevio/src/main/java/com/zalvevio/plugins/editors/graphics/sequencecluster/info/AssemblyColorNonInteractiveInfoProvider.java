/*
 * Applies the assembly line colors of an AssemblyColorInfoProviderModel without any settings
 * controls: getLineColorComponent gives null, and cloning wraps a cloned model in a new
 * non-interactive provider.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.NonInteractiveInfoProvider;

import java.awt.Component;

public class AssemblyColorNonInteractiveInfoProvider extends NonInteractiveInfoProvider<AssemblyColorInfoProviderModel> implements LineColorInfoProvider {

    public AssemblyColorNonInteractiveInfoProvider(AssemblyColorInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        // Accepts any context and leaves the check to the model, which returns null when the
        // context's editor model is not an assembly model.
        AssemblyColorInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null)
            return null;
        return new AssemblyColorNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public Component getLineColorComponent() {
        return null;
    }

}
