/*
 * Non-interactive info provider for colour-pick models. Cloning copies the model for the target
 * editor and wraps it in a new provider of this class; when the model gives no clone the result is
 * null.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;

public class ColorPickNonInteractiveInfoProvider<T extends AbstractColorPickInfoProviderModel> extends ColorSchemeNonInteractiveInfoProvider<T> {

    public ColorPickNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        AbstractColorPickInfoProviderModel modelClone = (AbstractColorPickInfoProviderModel) infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        // Building this subclass rather than the parent keeps the colour-pick type on the clone.
        return new ColorPickNonInteractiveInfoProvider<>(modelClone);
    }
}
