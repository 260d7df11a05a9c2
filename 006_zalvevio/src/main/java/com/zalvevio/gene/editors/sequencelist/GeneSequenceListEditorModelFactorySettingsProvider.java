/*
 * Adds no behaviour to the inherited free sequence-list settings provider: its one constructor
 * passes the editor model straight to the superclass, so all settings come from there.
 */
package com.zalvevio.gene.editors.sequencelist;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.plugins.editors.graphics.sequencelist.FreeSequenceListEditorModelFactorySettingsProvider;

public class GeneSequenceListEditorModelFactorySettingsProvider extends FreeSequenceListEditorModelFactorySettingsProvider {
        
    public GeneSequenceListEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel){
        super(editorModel);
    }
    
}
