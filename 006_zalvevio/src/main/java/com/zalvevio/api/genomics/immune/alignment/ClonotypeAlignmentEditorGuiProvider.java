/*
 * Adds clonotype-specific behaviour to a wrapped sequence editor GUI provider. At the contig
 * editor special side-panel location it inserts one assembly side panel built from the editor's
 * clonotype model, and passes every other location on to the wrapped behaviour. Resetting to
 * factory settings runs the inherited reset first and then collapses the editor model's
 * non-clonotype side panels.
 */
package com.zalvevio.api.genomics.immune.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentAssemblySidePanelModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentEditorModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentEditorModelFactorySettingsProvider;

import java.util.List;

/**
 * Editor GUI provider for clone type alignment editor
 * @see AbstractClonotypeAlignmentEditor
 */
public class ClonotypeAlignmentEditorGuiProvider extends WrapperEditorGuiProvider {

    /**
     * Kept for setToFactory. The side-panel method reads the model from the editor instead, and
     * its local variable of the same name shadows this field.
     */
    private final ClonotypeAlignmentEditorModel editorModel;

    
    
    public ClonotypeAlignmentEditorGuiProvider(
            AbstractEditorGuiProvider wrappedProvider, 
            EditorModelFactorySettingsProvider factorySettingsProvider,
            ClonotypeAlignmentEditorModel editorModel) 
    {
        super(wrappedProvider, factorySettingsProvider);
        this.editorModel = editorModel;
    }

    
    /**
     * Convenience form that derives the factory settings provider from the same editor model, so
     * one model ends up in both places.
     */
    public ClonotypeAlignmentEditorGuiProvider(AbstractEditorGuiProvider wrappedProvider, ClonotypeAlignmentEditorModel editorModel) 
    {
        this(
                wrappedProvider, 
                new ClonotypeAlignmentEditorModelFactorySettingsProvider(editorModel), 
                editorModel);
    }
    
    
    @Override
    protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {

        // This is a reference comparison. Only this exact location object gets the assembly panel,
        // and the inherited method is not called for it.
        if (location == StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_SPECIAL) {

            // The editor must be an AbstractClonotypeAlignmentEditor, otherwise this cast throws
            // ClassCastException.
            AbstractClonotypeAlignmentEditor editor = (AbstractClonotypeAlignmentEditor) getEditor();
            ClonotypeAlignmentEditorModel editorModel = editor.getEditorModel();

            ClonotypeAlignmentAssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();

            views.add(SidePanelViewGroupSpec.singleton(new ClonotypeAlignmentAssemblySidePanelView(assemblyModel)));

        } else {

            super.appendSidePanelsBefore(location, views, sequenceInfoModel);

        }

    }

    
    
    /**Resets to factory settings.
     * 
     * Collapses all non-clonotype models
     * 
     * @see WrapperEditorGuiProvider#setToFactory() 
     */
    @Override
    public void setToFactory() 
    {
        // The inherited reset runs first, so the collapse is applied last and that reset does not
        // undo it.
        super.setToFactory();
        ClonotypeAlignmentEditorModelFactorySettingsProvider.collapseNonClonotypeModels(editorModel);
    }

    
 
    
}
