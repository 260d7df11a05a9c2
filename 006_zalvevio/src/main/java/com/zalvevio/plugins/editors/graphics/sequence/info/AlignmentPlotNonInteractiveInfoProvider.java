/*
 * Non-interactive plot info provider for alignments that adds the alignment color and alignment
 * plot provider roles to the plot base class. Cloning copies the model against the target canvas's
 * editor model. If the model returns null instead of a copy, no provider is built and createClone
 * returns null to its caller.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;

public class AlignmentPlotNonInteractiveInfoProvider<T extends AbstractAlignmentPlotInfoProviderModel> extends PlotNonInteractiveInfoProvider<T> implements AlignmentColorInfoProvider, AlignmentPlotInfoProvider {

    public AlignmentPlotNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        //noinspection unchecked
        T modelClone = (T)infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if(modelClone == null) {
            return null;
        }
        return new AlignmentPlotNonInteractiveInfoProvider<T>(modelClone);
    }
}
