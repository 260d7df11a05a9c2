/*
 * Color-pick provider for nonstandard residues. It forwards id and name to its
 * AmbiguousResidueColorInfoProviderModel and adds a tooltip explaining which residues are colored.
 * Cloning builds a new model for the target editor, with alphabet and color tables set up in the
 * model's createClone, and wraps it with the same workbench manager.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class AmbiguousResidueColorInfoProvider extends AbstractColorPickInfoProvider<AmbiguousResidueColorInfoProviderModel> {
    public AmbiguousResidueColorInfoProvider(WorkbenchManager manager, AmbiguousResidueColorInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);
    }

    @Override
    public String getToolTipText() {
        // The HTML form makes Swing break the tooltip into lines at the br tags.
        return "<html>For nucleotide sequences this will color the residues <br>" +
                " that are not C, G, A, T or U. For amino acids only B, Z, <br>" +
                " and X are colored as non-standard residues.";
    }

    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        AmbiguousResidueColorInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        return new AmbiguousResidueColorInfoProvider(getManager(), modelClone);
    }

    public String getId() {
        return infoProviderModel.getId();
    }

    public String getName() {
        return infoProviderModel.getName();
    }
}
