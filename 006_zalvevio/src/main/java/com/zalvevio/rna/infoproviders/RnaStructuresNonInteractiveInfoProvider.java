/*
 * Wraps a structures model as a non-interactive provider that declares itself a graph provider. It
 * supplies no graph: the node provider model, component and label all come back null, and cloning
 * only rebuilds the wrapper around a model clone.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NonInteractiveInfoProvider;

import java.awt.Component;

public class RnaStructuresNonInteractiveInfoProvider extends
        NonInteractiveInfoProvider<RnaStructuresInfoProviderModel> implements GraphInfoProvider,
        SequenceGraphNodeProvider {

    public RnaStructuresNonInteractiveInfoProvider(RnaStructuresInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    /**
     * Returns null when the model cannot produce a clone for the canvas's editor model, so no
     * provider is created then.
     */
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        RnaStructuresInfoProviderModel modelClone = infoProviderModel
                .createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        return new RnaStructuresNonInteractiveInfoProvider(modelClone);
    }

    /**
     * None of the graph parts are supplied; this and the two methods below return null.
     */
    public SequenceGraphNodeProviderModel getNodeProviderModel() {
        return null;
    }

    public Component getGraphComponent() {
        return null;
    }

    @Override
    public String getGraphLabel() {
        return null;
    }

}
