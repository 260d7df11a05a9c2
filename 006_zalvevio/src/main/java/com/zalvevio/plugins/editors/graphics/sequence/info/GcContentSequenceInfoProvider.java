/*
 * Wraps GcContentSequenceInfoProviderModel as a window-averaging sequence provider. It takes its
 * name and id from that model and adds a fixed tooltip that describes the plot.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class GcContentSequenceInfoProvider extends AbstractAveragingSequenceWindowInfoProvider<GcContentSequenceInfoProviderModel>{
    
    
    public GcContentSequenceInfoProvider(WorkbenchManager manager, GcContentSequenceInfoProviderModel infoProviderModel){
        super(manager, infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext){
        GcContentSequenceInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // The model's createClone always returns a new instance, so no null check is needed.
        return new GcContentSequenceInfoProvider(getManager(), modelClone);
    }
    
    
    @Override
    public String getName(){
        return infoProviderModel.getName();
    }

    @Override
    public String getId(){
        return infoProviderModel.getId();
    }
    
    @Override
    public String getToolTipText(){
        // This text is shown as the tooltip for the provider.
        return "Plot the percentage of G and C nucleotides";
    }            
}
