/*
 * Adds nothing of its own: the constructor passes the editor model to the inherited factory
 * settings provider, which does all the work.
 */
package com.zalvevio.gene.editors.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.plugins.editors.graphics.sequence.FreeSequenceEditorModelFactorySettingsProvider;

public class GeneSequenceEditorModelFactorySettingsProvider extends FreeSequenceEditorModelFactorySettingsProvider {
  public GeneSequenceEditorModelFactorySettingsProvider(final SequenceTypeEditorModel editorModel) {
    super(editorModel);
  }
}
