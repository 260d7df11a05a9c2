/*
 * Presents a structure-annotation color model as a non-interactive sequence color provider;
 * cloning and cleanup are both passed on to the wrapped model.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AbstractColorNonInteractiveInfoProvider;

public class RnaStructureAnnotationNonInteractiveInfoProvider extends
        AbstractColorNonInteractiveInfoProvider<RnaStructureAnnotationInfoProviderModel> implements
        SequenceColorInfoProvider, Cleanupable {

    public RnaStructureAnnotationNonInteractiveInfoProvider(RnaStructureAnnotationInfoProviderModel infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        RnaStructureAnnotationInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext
                .getEditorModel());
        if (modelClone == null) {
            return null;
        }
        return new RnaStructureAnnotationNonInteractiveInfoProvider(modelClone);
    }

    @Override
    public void cleanup() {
        infoProviderModel.cleanup();
    }

}
