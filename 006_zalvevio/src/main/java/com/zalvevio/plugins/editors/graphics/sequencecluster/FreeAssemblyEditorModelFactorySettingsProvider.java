/*
 * Resets an assembly editor's display settings to their factory values. The constructor accepts
 * only an AssemblyEditorModel and keeps the two info groups it is given. setToFactory resets, in
 * order, the search settings, sequence layout, feature layout, the assembly and match color side
 * panels, and last the sub-sequence info models that the GUI provider holds for the two groups.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.EditorModelFactorySettingsProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroup;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;

public class FreeAssemblyEditorModelFactorySettingsProvider
implements EditorModelFactorySettingsProvider {

    protected final AssemblyEditorModel editorModel;
    /**
     * Group whose sub-sequence info model gets the NotMainSequenceColorInfoProvider settings in
     * setToFactory.
     */
    private final InfoProviderGroup alignmentInfoGroup;
    /**
     * Group whose sub-sequence info model gets the AssemblyColorInfoProvider line colour in
     * setToFactory.
     */
    private final InfoProviderGroup residueInfoGroup;

    public FreeAssemblyEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel,
                                                          InfoProviderGroup alignmentInfoGroup,
                                                          InfoProviderGroup residueInfoGroup) {
        // Any other model type is rejected with IllegalArgumentException, so later methods can
        // rely on the assembly-specific getters.
        if (!(editorModel instanceof AssemblyEditorModel)) {
            throw new IllegalArgumentException(
                    "This class only supports editor models of type AssemblyEditorModel");
        }
        this.editorModel = (AssemblyEditorModel)editorModel;
        this.alignmentInfoGroup = alignmentInfoGroup;
        this.residueInfoGroup = residueInfoGroup;
    }

    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        // The guiProvider argument is used only for the two info model lookups at the end.
        // Everything before them works on the stored editor model.
        editorModel.getSearchModel().setToFactory();
        SequenceLayoutModel sequenceLayoutModel = editorModel.getLayoutModel();
        sequenceLayoutModel.setWrapMode(0);
        sequenceLayoutModel.setExpanded(true);
        sequenceLayoutModel.setSpacingMode(SpacingMode.NO_SPACING);

        FeatureLayoutModel featureLayoutModel = editorModel.getFeatureLayoutModel();
        featureLayoutModel.setShowFeatures(true);
        featureLayoutModel.setFeatureSpread(FeatureSpreadMode.PILED);
        featureLayoutModel.setFeatureNameMode(FeatureNameMode.STACKED);
        featureLayoutModel.setFeaturePositionMode(FeaturePositionMode.NEXT_TO_SEQUENCE);

        // special side panel
        AssemblySidePanelModel assemblyModel = this.editorModel.getAssemblyModel();
        assemblyModel.setToFactory();
        // Expansion is set after the reset, so the reset cannot undo it.
        assemblyModel.setExpanded(true);


        AssemblyMatchColorSidePanelModel assemblyColorModel = this.editorModel.getAssemblyColorModel();
        assemblyColorModel.setToFactory();

        // default group
        // alignment info view
        SubSequenceInfoModel alignmentInfoModel = guiProvider.getSubSequenceInfoModel(
                alignmentInfoGroup);
        // guiProvider must already hold a sub-sequence info model for this group, because the
        // result is used without a null check. The same provider is both expanded and used for the
        // background colour.
        alignmentInfoModel.setExpanded("NotMainSequenceColorInfoProvider", true);
        alignmentInfoModel.setBgColorProvider("NotMainSequenceColorInfoProvider");
        // residue view
        SubSequenceInfoModel residueInfoModel = guiProvider.getSubSequenceInfoModel(residueInfoGroup);
        // Only the line colour is set for the residue group; its other settings are left as they
        // are.
        residueInfoModel.setLineColorProvider("AssemblyColorInfoProvider");
    }
}
