/*
 * Wraps a FreeBasicEditorGuiProvider to give the free sequence editor its main-view location order
 * and a search panel. The main view lists the sequence-editor special locations before the default
 * ones. For any editor-defaults location, a search view over the model's search model and alphabet
 * is appended before the superclass adds its panels. By default the factory-settings provider is
 * built from the wrapped provider's editor model, which requires that editor to be a
 * SequenceTypeCanvasRendererContext.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.sequence.FreeSequenceEditorModelFactorySettingsProvider;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;

import java.util.List;

public class FreeSequenceEditorGuiProvider extends WrapperEditorGuiProvider {
	/**
	 * Order matters here: specials are listed before defaults for the main view.
	 */
	private static final InfoProviderGroupLocation[] LOCATIONS = new InfoProviderGroupLocation[]{StaticInfoProviderGroupDefinitions.SEQUENCE_EDITOR_SPECIAL, StaticInfoProviderGroupDefinitions.SEQUENCE_EDITOR_DEFAULT};

	public FreeSequenceEditorGuiProvider(FreeBasicEditorGuiProvider wrappedProvider) {
		// The cast throws ClassCastException if the wrapped provider's editor is not a
		// SequenceTypeCanvasRendererContext.
		this(wrappedProvider, new FreeSequenceEditorModelFactorySettingsProvider(((SequenceTypeCanvasRendererContext) wrappedProvider.getEditor()).getEditorModel()));
	}

	public FreeSequenceEditorGuiProvider(FreeBasicEditorGuiProvider wrappedProvider, EditorModelFactorySettingsProvider factorySettingsProvider) {
		super(wrappedProvider, factorySettingsProvider);
	}

	protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
		return LOCATIONS;
	}

	protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views,
										 SequenceInfoModel sequenceInfoModel) {
		if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(location)) {
			SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) this.getEditor()).getEditorModel();
			views.add(SidePanelViewGroupSpec.singleton(new SearchView(editorModel.getSearchModel(), editorModel.getAlphabet())));
		}

		// The search view is added first, so it comes before whatever the superclass appends for
		// the same location.
		super.appendSidePanelsAfter(location, views, sequenceInfoModel);
	}

	public final RestrictionSiteInfoProviderModel getRestrictionSiteInfoProvider() {
		// Looks up the restriction-site info provider by its group and name and casts its model,
		// which throws ClassCastException if that model is of another type.
		return (RestrictionSiteInfoProviderModel) this.getInfoProvider(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO, "RestrictionSiteInfoProvider").getInfoProviderModel();
	}
}
