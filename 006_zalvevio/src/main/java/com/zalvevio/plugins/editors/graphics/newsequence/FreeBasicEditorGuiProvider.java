/*
 * Supplies the side-panel views for a sequence-type editor and hands the superclass a
 * factory-settings provider built from the editor's model. For locations in the editor-specials
 * group it appends a sequence layout view, then a group that holds the feature layout and feature
 * show views with the first one selected. For the editor-defaults group it appends a text layout
 * view. Both the constructor and the panel method cast the editor to
 * SequenceTypeCanvasRendererContext to reach its model.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;

import java.util.List;

public class FreeBasicEditorGuiProvider extends AbstractEditorGuiProvider {
	public FreeBasicEditorGuiProvider(SequenceTypeEditor editor) {
		// The cast throws ClassCastException for an editor that is not a
		// SequenceTypeCanvasRendererContext, and the settings provider keeps this model, so a
		// factory reset acts on the same sub-models the panels show.
		super(editor, new FreeBasicEditorModelFactorySettingsProvider(((SequenceTypeCanvasRendererContext) editor).getEditorModel()));
	}

	protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views,
										 SequenceInfoModel sequenceInfoModel) {
		// Specials are tested first, so a location in both groups gets only the layout and feature
		// views and no text layout view.
		if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_SPECIALS.includes(location)) {
			views.add(SidePanelViewGroupSpec.singleton(getEditor().createSequenceLayoutView()));
			SequenceTypeEditor editor = getEditor();
			views.add(SidePanelViewGroupSpec.withFirstSelected(new FeatureLayoutView(((SequenceTypeCanvasRendererContext) editor).getEditorModel().getFeatureLayoutModel()),
					new FeatureShowView(getManager(), editor, ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getFeatureShowModel())));
		} else if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(location)) {
			views.add(SidePanelViewGroupSpec.singleton(new TextLayoutView(getEditor().getTextLayoutModel())));
		}
	}

	protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
		return null;
	}
}
