/*
 * Supplies the side-panel views of the sequence editor and resets their layout models to factory
 * settings. A location in the editor-specials group gets the sequence layout view as a group of
 * its own, followed by a group holding the feature layout panel and the feature show view, with
 * the first one selected. A location in the editor-defaults group gets a text layout view instead.
 * The specials check runs first, so a location in both groups receives only the specials panels.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutPanel;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.FeatureShowView;

import java.util.List;

public class SequenceEditorGuiProvider extends AbstractEditorGuiProvider {

    public SequenceEditorGuiProvider(SequenceTypeEditor editor) {
        super(editor);
    }

    @Override
    protected void appendSidePanelsAfter(
            InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> sidePanelViews,
            SequenceInfoModel infoModel) {
        if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_SPECIALS.includes(location)) {
            sidePanelViews.add(SidePanelViewGroupSpec.singleton(
                    getEditor().createSequenceLayoutView()));
            // The editor is fetched once so that both feature views are built from the same editor
            // and its models.
            SequenceTypeEditor editor = getEditor();
            sidePanelViews.add(SidePanelViewGroupSpec.withFirstSelected(
                    new FeatureLayoutPanel(editor.getFeatureLayoutModel()),
                    new FeatureShowView(getManager(), editor, editor.getFeatureShowModel())));
        } else if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(location)) {
            sidePanelViews.add(SidePanelViewGroupSpec.singleton(
                    new TextLayoutView(getEditor().getTextLayoutModel())));
        }
    }

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return null;
    }

    @Override
    public void setToFactory() {
        getEditor().getLayoutModel().setToFactory();
        getEditor().getFeatureLayoutModel().setToFactory();
        getEditor().getFeatureShowModel().setToFactory();
        getEditor().getTextLayoutModel().setToFactory();
        // The editor's layout, feature layout, feature show and text layout models are reset
        // before the inherited reset runs.
        super.setToFactory();
    }

}
