/*
 * Wraps a SequenceDetailInfoProviderModel as a non-interactive info provider. It offers no graph
 * component, label or node provider model, and cloning for another canvas goes through the model's
 * own clone.
 */
package com.zalvevio.gene.editors.vectoreditor.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NonInteractiveInfoProvider;

import java.awt.Component;

public class SequenceDetailNonInteractiveInfoProvider extends NonInteractiveInfoProvider<SequenceDetailInfoProviderModel>
    implements GraphInfoProvider, SequenceGraphNodeProvider
{

    public SequenceDetailNonInteractiveInfoProvider(final SequenceDetailInfoProviderModel infoProviderModel)
    {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(final SequenceTypeCanvasRendererContext canvasRendererContext)
    {
        // The model is cloned against the new canvas's editor model, and a null clone gives a null
        // provider rather than a wrapper around nothing.
        final SequenceDetailInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        return modelClone == null ? null : new SequenceDetailNonInteractiveInfoProvider(modelClone);
    }

    /**
     * No Swing component is supplied for the graph, and the next method supplies no label.
     */
    @Override
    public Component getGraphComponent()
    {
        return null;
    }

    @Override
    public String getGraphLabel()
    {
        return null;
    }

    @Override
    public SequenceGraphNodeProviderModel getNodeProviderModel()
    {
        return null;
    }

}
