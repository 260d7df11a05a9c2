/*
 * Non-interactive info provider that exposes a colour-scheme model as a sequence colour info
 * provider. It offers no foreground or background colour component, and clones by copying the
 * model for another editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorSchemeInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;

import java.awt.Component;

public class ColorSchemeNonInteractiveInfoProvider<T extends AbstractColorSchemeInfoProviderModel> extends NonInteractiveInfoProvider<T> implements SequenceColorInfoProvider {

    public ColorSchemeNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        AbstractColorSchemeInfoProviderModel modelClone = (AbstractColorSchemeInfoProviderModel) infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // A model that cannot be cloned yields no provider at all, rather than one without a
        // model.
        if (modelClone == null) {
            return null;
        }
        return new ColorSchemeNonInteractiveInfoProvider<>(modelClone);
    }

    /**
     * Both colour-component getters return null, so callers get no component from this provider.
     */
    public Component getFgColorComponent() {
        return null;
    }

    public Component getBgColorComponent() {
        return null;
    }
}
