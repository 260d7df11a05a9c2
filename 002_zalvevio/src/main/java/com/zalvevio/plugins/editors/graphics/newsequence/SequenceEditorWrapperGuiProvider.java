/*
 * Wraps a SequenceEditorGuiProvider to add a search panel, fix the main-view locations and apply
 * its own factory settings. For each editor-defaults location, the search view is added to the
 * list before the inherited appending runs. As a result it comes ahead of any panels that the
 * inherited code adds for that location. The factory reset first runs the inherited reset and then
 * overrides the search, layout, feature-visibility and info-model settings.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;

import java.util.List;

public class SequenceEditorWrapperGuiProvider extends WrapperEditorGuiProvider {

    /**
     * Returned as the main-view order: the special sequence-editor group first, then the default
     * group.
     */
    private static final InfoProviderGroupLocation[] MAIN_VIEW_LOCATIONS =
            {
                    StaticInfoProviderGroupDefinitions.SEQUENCE_EDITOR_SPECIAL,
                    StaticInfoProviderGroupDefinitions.SEQUENCE_EDITOR_DEFAULT
            };

    public SequenceEditorWrapperGuiProvider(SequenceEditorGuiProvider editor) {
        super(editor);
    }

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return MAIN_VIEW_LOCATIONS;
    }

    @Override
    protected void appendSidePanelsAfter(
            InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> sidePanelViews,
            SequenceInfoModel infoModel) {
        if(StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(location)) {
            sidePanelViews.add(SidePanelViewGroupSpec.singleton(
                    new SearchView(getEditor().getSearchModel(),
                            getEditor().getAlphabet())));
        }
        // This runs after the search view is added, so for a default location the search panel
        // precedes whatever the inherited code appends.
        super.appendSidePanelsAfter(location, sidePanelViews, infoModel);
    }

    public final RestrictionSiteInfoProvider getRestrictionSiteInfoProvider() {
        // Looks up the provider registered under the restriction-site group by its simple class
        // name. The cast throws ClassCastException if an object of another type is registered
        // under that key.
        return (RestrictionSiteInfoProvider) getInfoProvider(
                StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO,
                RestrictionSiteInfoProvider.class.getSimpleName());
    }

    @Override
    public void setToFactory() {
        // The inherited reset runs first, so the values set below take precedence over anything it
        // sets for the same models.
        super.setToFactory();
        getEditor().getSearchModel().setToFactory();
        // The factory layout is expanded, with no spacing mode.
        getEditor().getLayoutModel().setExpanded(true);
        getEditor().getLayoutModel().setSpacingMode(SpacingMode.NO_SPACING);

        getEditor().getFeatureShowModel().setShouldShow(FeatureTypes.VARIATION, true);
        getEditor().getFeatureShowModel().setShouldShow(FeatureTypes.INSERTION, true);

        SubSequenceInfoModel info =
                getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESIDUE_INFO);
        // A group's info model may be absent from this editor; a null result means that group is
        // skipped.
        if (info != null) {
            // In the residue info group, the DisableInfoProvider entry is expanded and also
            // becomes the foreground colour provider.
            info.setExpanded("DisableInfoProvider", true);
            info.setFgColorProvider("DisableInfoProvider");
        }
        SubSequenceInfoModel info2 =
                getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO);
        if (info2 != null) {
            info2.setToFactory();
        }
    }
}
