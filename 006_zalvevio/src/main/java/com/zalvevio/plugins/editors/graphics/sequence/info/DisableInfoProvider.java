/*
 * Provides a sequence color provider that greys out the disabled parts of a sequence. It has no
 * settings components of its own, and it takes its name and id from its model. It can be cloned
 * for a new editor only when the model can be cloned for that editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

/**
 * An {@link InfoProvider} to disable sections of a sequence.
 * 
 * @see DisableInfoProviderModel
 */
public class DisableInfoProvider extends AbstractInfoProvider<DisableInfoProviderModel> implements SequenceColorInfoProvider{
    
    public DisableInfoProvider(WorkbenchManager manager, DisableInfoProviderModel infoProviderModel){
        super(manager, infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext){
        // A null model clone means that this provider does not apply to the new editor, and in
        // that case null is returned instead of a provider.
        DisableInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null){
            return null;
        }
        return new DisableInfoProvider(getManager(), modelClone);
    }

    /**
     * Both color components return null, so the user has no color controls to adjust here.
     */
    @Override
    public Component getFgColorComponent(){
        return null;
    }

    @Override
    public Component getBgColorComponent(){
        return null;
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
