/*
 * Interactive provider for one predefined color scheme, with its UI behavior inherited from the
 * color scheme base class. Name and id come from the model, so each scheme's id carries its color
 * name. Cloning builds a new provider with the same manager on a model clone made for the new
 * editor's alphabet.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorSchemeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class PredefinedColorSchemeInfoProvider extends AbstractColorSchemeInfoProvider<PredefinedColorSchemeInfoProviderModel> {

    public PredefinedColorSchemeInfoProvider(final WorkbenchManager manager, final PredefinedColorSchemeInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);

    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        PredefinedColorSchemeInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // The model clone already has its alphabet and colors set by its own createClone.
        return new PredefinedColorSchemeInfoProvider(this.getManager(), modelClone);
    }

    @Override
    public String getId() {
        return this.infoProviderModel.getId();
    }

    @Override
    public String getName() {
        return this.infoProviderModel.getName();
    }
}
