/*
 * Adds assembly side panels and factory settings to a basic sequence editor GUI provider by
 * wrapping it. The short constructor builds the factory settings from the wrapped editor's model
 * together with the alignment and residue info groups. Two info group locations are used for the
 * main view. Each append hook adds its assembly views to the list before calling the superclass,
 * so those views come ahead of anything the superclass appends at the same location.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelView;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;
import com.zalvevio.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelView;

import java.util.List;

public class FreeAssemblyEditorGuiProvider
extends WrapperEditorGuiProvider {

    /**
     * The special location is listed first, so in the main view its panels are ordered ahead of
     * the default group.
     */
    private static final InfoProviderGroupLocation[] LOCATIONS = {
        StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_SPECIAL, StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_DEFAULT
    };

    public FreeAssemblyEditorGuiProvider(FreeBasicEditorGuiProvider wrapperProvider) {
        // The wrapped editor must be a SequenceTypeCanvasRendererContext, and its model must be an
        // AssemblyEditorModel. Otherwise the cast here or the settings provider's type check
        // throws.
        this(
                wrapperProvider,
                new FreeAssemblyEditorModelFactorySettingsProvider(
                        ((SequenceTypeCanvasRendererContext)wrapperProvider.getEditor()).getEditorModel(),
                        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO, StaticInfoProviderGroupDefinitions.RESIDUE_INFO)
        );
    }

    public FreeAssemblyEditorGuiProvider(FreeBasicEditorGuiProvider wrapperProvider, EditorModelFactorySettingsProvider factorySettingsProvider) {
        super(wrapperProvider, factorySettingsProvider);
    }

    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return LOCATIONS;
    }

    protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
        // Only the special assembly location gets the assembly side panel. Every other location
        // gets just the superclass views.
        if (location == StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_SPECIAL) {
            AssemblyEditor assemblyEditor = (AssemblyEditor)getEditor();
            AssemblyEditorModel editorModel = assemblyEditor.getEditorModel();
            AssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
            views.add(SidePanelViewGroupSpec.singleton(
                    new AssemblySidePanelView(assemblyModel)
            ));
        }
        // The superclass runs after the assembly view is added, so its own views for this location
        // follow that view in the list.
        super.appendSidePanelsBefore(location, views, sequenceInfoModel);
    }

    protected void appendSidePanelsAfter(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
        // At the default location two views are added in this order: match coloring, then search.
        // Both are built from the editor's assembly model, and the superclass views are appended
        // after them.
        if (location == StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_DEFAULT) {
            AssemblyEditor assemblyEditor = (AssemblyEditor)getEditor();
            AssemblyEditorModel editorModel = assemblyEditor.getEditorModel();
            AssemblyMatchColorSidePanelModel assemblyMatchColorModel = editorModel.getAssemblyColorModel();
            AssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
            views.add(SidePanelViewGroupSpec.singleton(
                            new AssemblyMatchColorSidePanelView(assemblyMatchColorModel, assemblyModel)
            ));
            views.add(
                    SidePanelViewGroupSpec.singleton(
                            new SearchView(editorModel.getSearchModel(), editorModel.getAlphabet())
                    )
            );
        }
        super.appendSidePanelsAfter(location, views, sequenceInfoModel);
    }
}
