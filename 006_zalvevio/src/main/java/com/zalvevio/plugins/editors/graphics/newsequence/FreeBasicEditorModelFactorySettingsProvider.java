/*
 * Restores an editor model to factory settings by resetting its layout, feature layout, feature
 * show and text layout models in turn.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;

public class FreeBasicEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {
    /**
     * Set once in the constructor, so every reset goes to this same model instance.
     */
    private final SequenceTypeEditorModel editorModel;

    public FreeBasicEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel) {
        this.editorModel = editorModel;
    }

    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        this.editorModel.getLayoutModel().setToFactory();
        this.editorModel.getFeatureLayoutModel().setToFactory();
        this.editorModel.getFeatureShowModel().setToFactory();
        this.editorModel.getTextLayoutModel().setToFactory();
    }
}
