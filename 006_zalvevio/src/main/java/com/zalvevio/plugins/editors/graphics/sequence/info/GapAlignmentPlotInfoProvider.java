/*
 * Wraps GapAlignmentPlotInfoProviderModel as an alignment plot provider and takes its name and id
 * from that model. Cloning creates a new provider around a fresh model for the new editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class GapAlignmentPlotInfoProvider extends AbstractAlignmentPlotInfoProvider<GapAlignmentPlotInfoProviderModel>{


    public GapAlignmentPlotInfoProvider(WorkbenchManager manager, GapAlignmentPlotInfoProviderModel infoProviderModel){
        super(manager, infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext){
        GapAlignmentPlotInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // No null check is needed here, because the model's createClone always returns a new
        // instance whatever the editor model is.
        return new GapAlignmentPlotInfoProvider(getManager(), modelClone);
    }

    @Override
    public String getName(){
        return infoProviderModel.getName();
    }

    @Override
    public String getId(){
        return infoProviderModel.getId();
    }
}
