/*
 * Resets a circular sequence editor model to factory defaults. Search settings are reset, the
 * layout is expanded with no spacing, and variation and insertion features are shown. Where the
 * GUI provider offers them, residue info switches to the disabling provider and restriction-site
 * info is reset. The constructor rejects any model that is not a CircularSequenceEditorModel, so
 * setToFactory can use the circular model's accessors.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.circular.CircularSequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

public class FreeCircularSequenceEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {

    private final CircularSequenceEditorModel editorModel;

    /**
     * Throws IllegalArgumentException for other model types and for null, since instanceof is
     * false for null.
     */
    public FreeCircularSequenceEditorModelFactorySettingsProvider(final SequenceTypeEditorModel editorModel) {
        if (!(editorModel instanceof CircularSequenceEditorModel)) {
            throw new IllegalArgumentException("This class only supports editor models of type CircularSequenceEditorModel");
        }
        this.editorModel = (CircularSequenceEditorModel)editorModel;
    }

    @Override
    public void setToFactory(final CanvasRendererGuiProvider guiProvider) {
        editorModel.getSearchModel().setToFactory();

        final SequenceLayoutModel layoutModel = editorModel.getLayoutModel();
        layoutModel.setExpanded(true);
        layoutModel.setSpacingMode(SpacingMode.NO_SPACING);

        final FeatureShowModel featureShowModel = editorModel.getFeatureShowModel();
        featureShowModel.setShouldShow(FeatureTypes.VARIATION, true);
        featureShowModel.setShouldShow(FeatureTypes.INSERTION, true);


        // Deactivate some groups by default
        SubSequenceInfoModel residueInfoModel = guiProvider.getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESIDUE_INFO);
        // An info group the provider does not offer is skipped.
        if (residueInfoModel != null) {
            // Expands the provider named "DisableInfoProvider" and makes it the residue group's
            // foreground colour source.
            residueInfoModel.setExpanded("DisableInfoProvider", true);
            residueInfoModel.setFgColorProvider("DisableInfoProvider");
        }
        SubSequenceInfoModel restrictionSiteInfoModel = guiProvider.getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO);
        if (restrictionSiteInfoModel != null) {
            // Restriction-site info returns to its own factory settings rather than being
            // disabled.
            restrictionSiteInfoModel.setToFactory();
        }
    }
}
