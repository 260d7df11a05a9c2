/*
 * Restores factory settings for an RNA secondary-structure editor by resetting its layout, text
 * layout and search models, in that order. The side-panel model and the chosen structure are left
 * as they are.
 */
package com.zalvevio.rna.editors.rnasecondary;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;

public class RnaSecondaryStructureEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {

	private final RnaSecondaryStructureEditorModel editorModel;

	public RnaSecondaryStructureEditorModelFactorySettingsProvider(RnaSecondaryStructureEditorModel editorModel) {
		this.editorModel = editorModel;
	}

	@Override
	public void setToFactory(CanvasRendererGuiProvider guiProvider) {
		editorModel.getLayoutModel().setToFactory();
		editorModel.getTextLayoutModel().setToFactory();
		editorModel.getSearchModel().setToFactory();
	}

}
