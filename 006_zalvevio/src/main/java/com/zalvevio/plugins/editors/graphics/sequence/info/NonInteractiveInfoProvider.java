/*
 * Generic provider for rendering without interaction. It forwards id and name to its model and
 * throws UnsupportedOperationException for tool tip and component requests, so callers must not
 * ask it for UI. Cloning asks the model for a clone built against the target editor's model and
 * wraps it in a new NonInteractiveInfoProvider.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderModel;

import java.awt.Component;

public class NonInteractiveInfoProvider<T extends InfoProviderModel> implements InfoProvider {

    private static final String UNSUPPORTED_OPERATION_MESSAGE = "Method not supported for non-interactive rendering";
    protected final T infoProviderModel;

    public NonInteractiveInfoProvider(T infoProviderModel) {
        this.infoProviderModel = infoProviderModel;
    }

    @Override
    public String getId() {
        return infoProviderModel.getId();
    }

    @Override
    public String getName() {
        return infoProviderModel.getName();
    }

    @Override
    public T getInfoProviderModel() {
        return infoProviderModel;
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        InfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if(modelClone == null) {
            return null;
        }
        // The unchecked cast assumes the model's createClone returns the same type T. A null clone
        // already returned null above.
        return new NonInteractiveInfoProvider<T>((T)modelClone);
    }

    @Override
    public String getToolTipText() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public Component getComponent() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }
}
