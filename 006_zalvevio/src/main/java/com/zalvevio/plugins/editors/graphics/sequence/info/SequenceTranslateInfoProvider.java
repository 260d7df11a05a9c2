/*
 * Translation info provider that also serves as a graph node provider by handing out its own model
 * as the node provider model and reporting that model's id. Cloning copies the model against the
 * target canvas's editor model and keeps the same workbench manager.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class SequenceTranslateInfoProvider extends AbstractTranslateInfoProvider<SequenceTranslateInfoProviderModel> implements SequenceGraphNodeProvider {
    public SequenceTranslateInfoProvider(WorkbenchManager manager, SequenceTranslateInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        // SequenceTranslateInfoProviderModel.createClone always returns a new model, so the clone
        // needs no null check.
        SequenceTranslateInfoProviderModel modelClone = this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        return new SequenceTranslateInfoProvider(getManager(), modelClone);
    }

    @Override
    public String getId(){
        // The id is the model's fixed string, so every instance and every clone reports the same
        // id.
        return infoProviderModel.getId();
    }

    @Override
    public SequenceGraphNodeProviderModel getNodeProviderModel() {
        return infoProviderModel;
    }
}
