/*
 * Wraps GapColorInfoProviderModel as a color-pick provider, and takes its id and name from that
 * model. A clone is made only when the model can be cloned for the new editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class GapColorInfoProvider extends AbstractColorPickInfoProvider<GapColorInfoProviderModel>{
    
    public GapColorInfoProvider(WorkbenchManager manager, GapColorInfoProviderModel infoProviderModel){
        super(manager, infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext){
        // The model clone is null for any editor model that is not an alignment model, and then
        // this provider returns null too.
        GapColorInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null){
            return null;
        }
        GapColorInfoProvider clone = new GapColorInfoProvider(getManager(), modelClone);
        return clone;
    }

    @Override
    public String getId(){
        return infoProviderModel.getId();
    }

    @Override
    public String getName(){
        return infoProviderModel.getName();
    }


}
