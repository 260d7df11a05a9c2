/*
 * Restores the BLAST editor's factory defaults across its search, sequence layout, feature layout
 * and assembly models, and across two info groups looked up through the GUI provider. The
 * constructor accepts only a BlastEditorModel and keeps the residue and BLAST info groups it is
 * given. setToFactory works through the models in turn. The BLAST group gets hit-based line
 * colouring when it is present. The residue group gets ambiguity background colouring only when
 * the output is flagged as SNP.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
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
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.BlastEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;

public class FreeBlastEditorModelFactorySettingsProvider implements EditorModelFactorySettingsProvider {

    private final BlastEditorModel editorModel;

    private final InfoProviderGroup residueInfoGroup;

    private final InfoProviderGroup blastInfoGroup;

    public FreeBlastEditorModelFactorySettingsProvider(SequenceTypeEditorModel editorModel, InfoProviderGroup residueInfoGroup, InfoProviderGroup blastInfoGroup) {
        if (!(editorModel instanceof BlastEditorModel)) {
            // The constructor rejects other model types at once, so the later calls to
            // getAssemblyModel and getCluster can rely on BLAST-specific members.
            throw new IllegalArgumentException("This class only supports editor models of type BlastEditorModel");
        }

        this.editorModel = (BlastEditorModel)editorModel;
        this.residueInfoGroup = residueInfoGroup;
        this.blastInfoGroup = blastInfoGroup;
    }

    @Override
    public void setToFactory(CanvasRendererGuiProvider guiProvider) {
        editorModel.getSearchModel().setToFactory();

        SequenceLayoutModel m = editorModel.getLayoutModel();
        m.setWrapMode(2);
        // The layout is expanded, with no spacing between sequences.
        m.setExpanded(true);
        m.setSpacingMode(SpacingMode.NO_SPACING);

        FeatureLayoutModel fm = editorModel.getFeatureLayoutModel();
        fm.setShowFeatures(true);
        // Features are shown piled next to their sequence, with flag-style names.
        fm.setFeatureSpread(FeatureSpreadMode.PILED);
        fm.setFeaturePositionMode(FeaturePositionMode.NEXT_TO_SEQUENCE);
        fm.setFeatureNameMode(FeatureNameMode.FLAG);

        AssemblySidePanelModel am = editorModel.getAssemblyModel();
        // The assembly model's own reset already sets LOW compactness and fires a change;
        // expanding it and setting LOW again afterwards keeps the result independent of what that
        // reset does.
        am.setToFactory();
        am.setExpanded(true);
        am.setCompactness(CompactnessMode.LOW);

        SubSequenceInfoModel blastInfoModel = guiProvider.getSubSequenceInfoModel(blastInfoGroup);
        // The BLAST info group may have no model in this GUI provider, in which case the BLAST
        // colouring step is skipped.
        if (blastInfoModel != null) {
            blastInfoModel.setExpanded(true);
            // The same key both expands that provider's entry and makes it the line colour source,
            // so the lines are coloured by BLAST hit.
            final String blastHitColorInfo = "BlastHitColorInfoProvider";
            blastInfoModel.setExpanded(blastHitColorInfo, true);
            blastInfoModel.setLineColorProvider(blastHitColorInfo);
        }

        SubSequenceInfoModel residueInfoModel = guiProvider.getSubSequenceInfoModel(residueInfoGroup);
        // The cast assumes the cluster behind the model is a BlastOutput. For non-SNP results, the
        // residue model is left untouched rather than reset.
        BlastOutput output = (BlastOutput)editorModel.getCluster();
        if (output.isSnp()) {
            // The residue model is used without a null check here, unlike the BLAST model above.
            residueInfoModel.setExpanded(true);
            final String ambiguousInfo = "AmbiguousResidueColorInfoProvider";
            residueInfoModel.setExpanded(ambiguousInfo, true);
            residueInfoModel.setBgColorProvider(ambiguousInfo);
        }
    }
}
