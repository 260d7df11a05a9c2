/*
 * Cloning settings provider that builds on the sequence list settings. After the base class has
 * pushed its settings, it turns on display of single-stranded and insertion features. It then
 * expands the cloning and restriction site info groups and the detail entry within each, with its
 * graph shown, but only for groups the GUI provider actually has.
 */
package com.zalvevio.gene.editors.cloning;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.gene.editors.sequencelist.GeneSequenceListEditorModelFactorySettingsProvider;

/**
 * Add more panels required for the cloning editor model factory
 *
 */
public class GeneCloningEditorModelFactorySettingsProvider extends GeneSequenceListEditorModelFactorySettingsProvider {

    public GeneCloningEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel) {
        super(editorModel);
    }

    @Override
    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        // The base settings are applied first, so the cloning overrides below replace any values
        // they also set.
        super.setToFactory(guiProvider);

        /* Cloning specific customizations */
        editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.SINGLE_STRANDED, true);
        editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.INSERTION, true);

        /* Add to gui */
        SubSequenceInfoModel cloningInfoModel = guiProvider.getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.CLONING_INFO);
        // The GUI provider returns null for a group it does not hold. In that case the group is
        // left untouched rather than failing.
        if (cloningInfoModel != null) {
            cloningInfoModel.setExpanded(true);
            // The group is expanded as a whole, then the named entry inside it. The string must
            // match that entry's key.
            cloningInfoModel.setExpanded("SequenceDetailInfoProvider", true);
            cloningInfoModel.setShowGraph("SequenceDetailInfoProvider", true);
        }

        SubSequenceInfoModel restrictionSiteInfoModel = guiProvider.getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO);
        // Handled the same way as the cloning group, and independently of it: either group may be
        // absent.
        if (restrictionSiteInfoModel != null) {
            restrictionSiteInfoModel.setExpanded(true);
            restrictionSiteInfoModel.setExpanded("RestrictionSiteInfoProvider", true);
            restrictionSiteInfoModel.setShowGraph("RestrictionSiteInfoProvider", true);
        }
    }
}
