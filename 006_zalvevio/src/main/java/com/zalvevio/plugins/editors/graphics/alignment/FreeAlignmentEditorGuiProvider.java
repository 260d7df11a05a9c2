/*
 * Supplies the alignment editor's side panels and info groups by wrapping a basic provider. The
 * short constructor builds factory settings from the editor's model using the alignment-info and
 * residue-info groups, then delegates to the full constructor. The main view lists the
 * alignment-specific info location before the default one, and after any default-editor location a
 * search side panel is added ahead of whatever the superclass appends.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;

import java.util.List;

public class FreeAlignmentEditorGuiProvider extends WrapperEditorGuiProvider {
    /**
     * Order matters: the special alignment location is listed before the default one for the main
     * view.
     */
    private static final InfoProviderGroupLocation[] LOCATIONS = new InfoProviderGroupLocation[] {
            StaticInfoProviderGroupDefinitions.ALIGNMENT_EDITOR_SPECIAL, StaticInfoProviderGroupDefinitions.ALIGNMENT_EDITOR_DEFAULT };

    public FreeAlignmentEditorGuiProvider(final FreeBasicEditorGuiProvider wrapperProvider) {
        // The editor behind the wrapped provider is cast to a renderer context to reach its editor
        // model.
        this(wrapperProvider, new FreeAlignmentEditorModelFactorySettingsProvider(
                ((SequenceTypeCanvasRendererContext) wrapperProvider.getEditor()).getEditorModel(),
                StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO,
                StaticInfoProviderGroupDefinitions.RESIDUE_INFO));
    }

    public FreeAlignmentEditorGuiProvider(final FreeBasicEditorGuiProvider wrapperProvider, final EditorModelFactorySettingsProvider factorySettingsProvider) {
        super(wrapperProvider, factorySettingsProvider);
    }

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return LOCATIONS;
    }

    /** {@inheritDoc} */
    @Override
    protected void appendSidePanelsAfter(final InfoProviderGroupLocation location, final List<SidePanelViewGroupSpec> views, final SequenceInfoModel sequenceInfoModel) {
        // The search view is added before the superclass call, so it comes ahead of the
        // superclass's own panels for the same location; it uses the model's search model and
        // alphabet.
        if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(location)) {
            SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) getEditor()).getEditorModel();
            views.add(SidePanelViewGroupSpec.singleton(new SearchView(editorModel.getSearchModel(), editorModel.getAlphabet())));
        }
        super.appendSidePanelsAfter(location, views, sequenceInfoModel);
    }
}
