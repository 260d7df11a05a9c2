/*
 * Supplies the side panels and view layout for the BLAST editor on top of the alignment GUI
 * provider. The constructor hands the base class a settings provider built from the wrapped
 * editor's model together with the residue and BLAST info groups. The main view uses just two
 * locations, the BLAST special one followed by the BLAST default one. Before the special
 * location's panels, it inserts an assembly side panel that exposes only the compactness and
 * only-sequences-in-view controls.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelView;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;

import java.util.List;

public class FreeBlastEditorGuiProvider extends FreeAlignmentEditorGuiProvider {
    public FreeBlastEditorGuiProvider(FreeBasicEditorGuiProvider wrapperProvider) {
        // Construction fails if the wrapped editor is not a SequenceTypeCanvasRendererContext
        // (cast) or if its model is not a BlastEditorModel (IllegalArgumentException from the
        // settings provider).
        super(wrapperProvider, new FreeBlastEditorModelFactorySettingsProvider(((SequenceTypeCanvasRendererContext)wrapperProvider.getEditor()).getEditorModel(), StaticInfoProviderGroupDefinitions.RESIDUE_INFO, StaticInfoProviderGroupDefinitions.BLAST_INFO));
    }

    /**
     * The array order sets the order of the main-view locations: special first, then default.
     */
    private static final InfoProviderGroupLocation[] LOCATIONS = {
            StaticInfoProviderGroupDefinitions.BLAST_EDITOR_SPECIAL,
            StaticInfoProviderGroupDefinitions.BLAST_EDITOR_DEFAULT
    };

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return LOCATIONS;
    }

    @Override
    protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> views, SequenceInfoModel sequenceInfoModel) {
        // Only the special location gets the extra panel, matched by identity. The base method
        // still runs for every location afterwards, so the assembly panel comes before whatever
        // the base adds there.
        if (location == StaticInfoProviderGroupDefinitions.BLAST_EDITOR_SPECIAL) {
            views.add(SidePanelViewGroupSpec.singleton(new AssemblySidePanelView(((SequenceClusterEditorModel)((FreeSequenceClusterEditor)getEditor()).getEditorModel()).getAssemblyModel()) {
                private static final long serialVersionUID = -8111731641384638338L;

                @Override
                protected void addComponents() {
                    panel.addComp(compactnessComponent);
                    panel.addComp(onlySequencesInViewBox);
                }
            }));
        }
        super.appendSidePanelsBefore(location, views, sequenceInfoModel);
    }
}
