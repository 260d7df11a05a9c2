/*
 * GUI provider for the sequence list editor that wraps a FreeBasicEditorGuiProvider. It fixes the
 * order of info provider groups in the main view, adds a search panel to the side panels, and
 * exposes the restriction site model. The one-argument constructor builds factory settings from
 * the wrapped editor's model, so that editor must be a SequenceTypeCanvasRendererContext whose
 * model is a SequenceListEditorModel.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;

import java.util.List;

public class FreeSequenceListEditorGuiProvider extends WrapperEditorGuiProvider {

    /**
     * Special groups come before default groups; the array order is the order returned for the
     * main view.
     */
    private static final InfoProviderGroupLocation[] LOCATIONS = new InfoProviderGroupLocation[]{
        StaticInfoProviderGroupDefinitions.SEQUENCE_LIST_EDITOR_SPECIAL,
        StaticInfoProviderGroupDefinitions.SEQUENCE_LIST_EDITOR_DEFAULT
    };

    public FreeSequenceListEditorGuiProvider(FreeBasicEditorGuiProvider wrappedProvider) {
        // The wrapped editor is cast to SequenceTypeCanvasRendererContext, and the settings
        // provider then throws IllegalArgumentException unless its model is a
        // SequenceListEditorModel.
        this(wrappedProvider, new FreeSequenceListEditorModelFactorySettingsProvider(((SequenceTypeCanvasRendererContext) wrappedProvider.getEditor()).getEditorModel()));
    }

    public FreeSequenceListEditorGuiProvider(FreeBasicEditorGuiProvider wrappedProvider, EditorModelFactorySettingsProvider factorySettingsProvider) {
        super(wrappedProvider, factorySettingsProvider);
    }

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return LOCATIONS;
    }

    @Override
    protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
        // For every editor-default location the search view is added before the base class appends
        // its panels for that location, so it precedes them in the list.
        if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(location)) {
            final SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) getEditor()).getEditorModel();
            views.add(SidePanelViewGroupSpec.singleton(new SearchView(editorModel.getSearchModel(), editorModel.getAlphabet())));
        }
        super.appendSidePanelsAfter(location, views, sequenceInfoModel);
    }

    public final RestrictionSiteInfoProviderModel getRestrictionSiteInfoProviderModel() {
        // Looks up the restriction site provider by group and name and casts its model, so that
        // model must be a RestrictionSiteInfoProviderModel.
        return (RestrictionSiteInfoProviderModel) getInfoProvider(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO, "RestrictionSiteInfoProvider").getInfoProviderModel();
    }
}
