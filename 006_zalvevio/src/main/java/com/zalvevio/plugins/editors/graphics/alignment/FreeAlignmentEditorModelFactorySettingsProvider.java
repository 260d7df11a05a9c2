/*
 * Resets an alignment editor model and two info panels to factory display settings. The
 * constructor accepts only an AlignmentEditorModel and stores the info groups for the alignment
 * and residue panels. setToFactory resets the search model, sets the sequence layout and turns
 * features off. It then asks the gui provider for the sub-sequence info model of each stored group
 * and passes each to a protected hook. The hooks set which info providers are expanded, graphed or
 * used for background colour, and subclasses can override them to change those defaults.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;

public class FreeAlignmentEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {

    private final AlignmentEditorModel editorModel;
    private final InfoProviderGroup alignmentInfoGroup;
    private final InfoProviderGroup residueInfoGroup;

    public FreeAlignmentEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel, InfoProviderGroup alignmentInfoGroup, InfoProviderGroup residueInfoGroup) {
        // Any other model type is rejected with IllegalArgumentException, and a null model fails
        // the instanceof test too, so every stored editorModel is an AlignmentEditorModel.
        if (!(editorModel instanceof AlignmentEditorModel)) {
            throw new IllegalArgumentException("This class only supports editor models of type AlignmentEditorModel");
        }
        this.editorModel = (AlignmentEditorModel)editorModel;
        this.alignmentInfoGroup = alignmentInfoGroup;
        this.residueInfoGroup = residueInfoGroup;
    }

    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        editorModel.getSearchModel().setToFactory();

        SequenceLayoutModel sequenceLayoutModel = editorModel.getLayoutModel();
        // Wrapping uses mode value 2 with a wrap length of 60, and the layout is expanded.
        sequenceLayoutModel.setWrapMode(2);
        sequenceLayoutModel.setWrapLength(60);
        sequenceLayoutModel.setExpanded(true);

        FeatureLayoutModel featureLayoutModel = editorModel.getFeatureLayoutModel();
        // Features are hidden, but spread, position and name modes are still set so they apply
        // once features are shown again.
        featureLayoutModel.setShowFeatures(false);
        featureLayoutModel.setFeatureSpread(FeatureSpreadMode.PILED);
        featureLayoutModel.setFeaturePositionMode(FeaturePositionMode.NEXT_TO_SEQUENCE);
        featureLayoutModel.setFeatureNameMode(FeatureNameMode.NONE);

        // Alignment info panel
        setAlignmentInfoModelToFactory(guiProvider.getSubSequenceInfoModel(alignmentInfoGroup));

        // Residue info panel
        setResidueInfoModelToFactory(guiProvider.getSubSequenceInfoModel(residueInfoGroup));
    }

    /**
     * Info providers are addressed by id string, and the same id is used to expand a provider and
     * to show its graph; both the consensus and the conservation providers get both settings.
     */
    protected void setAlignmentInfoModelToFactory(SubSequenceInfoModel alignmentInfoModel) {
        alignmentInfoModel.setExpanded("ConsensusInfoProvider", true);
        alignmentInfoModel.setShowGraph("ConsensusInfoProvider", true);
        alignmentInfoModel.setExpanded("ConservationAlignmentPlotInfoFactory", true);
        alignmentInfoModel.setShowGraph("ConservationAlignmentPlotInfoFactory", true);
    }

    protected void setResidueInfoModelToFactory(SubSequenceInfoModel residueInfoModel) {
        // This one id string names both the background colour provider and the entry to expand, so
        // the two settings stay tied to the same scheme.
        String rasId = "PredefinedColorSchemeInfoProvider rasmol"; // default to rasmol colors for residue cells
        residueInfoModel.setBgColorProvider(rasId);
        residueInfoModel.setExpanded(rasId, true);
    }
}
