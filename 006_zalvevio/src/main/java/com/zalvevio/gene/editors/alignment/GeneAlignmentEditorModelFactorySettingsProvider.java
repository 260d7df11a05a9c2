/*
 * Alignment settings provider that, once the base class has attached the alignment info model,
 * expands the logo info entry and switches on its graph.
 */
package com.zalvevio.gene.editors.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditorModelFactorySettingsProvider;

/**
 * Extension of the FreeAlignmentEditorModelFactorySettingsProvider that expands and shows the logo info
 *
 *
 */
public class GeneAlignmentEditorModelFactorySettingsProvider extends FreeAlignmentEditorModelFactorySettingsProvider {

    public GeneAlignmentEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel, InfoProviderGroup alignmentInfoGroup, InfoProviderGroup residueInfoGroup) {
        super(editorModel, alignmentInfoGroup, residueInfoGroup);
    }

    @Override
    protected void setAlignmentInfoModelToFactory(SubSequenceInfoModel alignmentInfoModel) {
        // The base setup runs first, so the logo settings below take precedence over any defaults
        // it applies to that entry.
        super.setAlignmentInfoModelToFactory(alignmentInfoModel);

        // The string is the key of the entry in the info model. It must match the provider's key,
        // or these calls address a different entry.
        alignmentInfoModel.setExpanded("LogoInfoProvider", true);
        alignmentInfoModel.setShowGraph("LogoInfoProvider", true);
    }

}
