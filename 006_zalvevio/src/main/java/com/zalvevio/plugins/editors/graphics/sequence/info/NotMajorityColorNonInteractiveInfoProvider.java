/*
 * Wraps a NotMajorityColorInfoProviderModel as an alignment color provider without controls: the
 * two color component getters return null. Cloning asks the model for a clone for the new editor.
 * A provider is built only when one is returned, which happens for alignment editors.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;

import java.awt.Component;

public class NotMajorityColorNonInteractiveInfoProvider extends NonInteractiveInfoProvider<NotMajorityColorInfoProviderModel> implements AlignmentColorInfoProvider {
    public NotMajorityColorNonInteractiveInfoProvider(NotMajorityColorInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        NotMajorityColorInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        // No provider is made for editors the model rejects.
        if (modelClone == null) {
            return null;
        }
        return new NotMajorityColorNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public Component getFgColorComponent() {
        return null;
    }

    @Override
    public Component getBgColorComponent() {
        return null;
    }
}
