/*
 * Provides the version of the disable color provider that takes no workbench manager and has no
 * settings components. It clones through DisableInfoProviderModel and returns null when that model
 * does not apply to the new editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;

import java.awt.Component;

/**
 * Non-interactive counterpart of {@link DisableInfoProvider}.
 */
public class DisableNonInteractiveInfoProvider extends NonInteractiveInfoProvider<DisableInfoProviderModel>
        implements SequenceColorInfoProvider
{
    public DisableNonInteractiveInfoProvider(DisableInfoProviderModel infoProviderModel)
    {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext)
    {
        // Null comes back when the editor is not a sequence editor or its sequence has no disable
        // annotation.
        DisableInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        return new DisableNonInteractiveInfoProvider(modelClone);
    }

    /**
     * Both components are null, so no color controls are shown.
     */
    @Override
    public Component getFgColorComponent(){
        return null;
    }

    @Override
    public Component getBgColorComponent(){
        return null;
    }
    

}
