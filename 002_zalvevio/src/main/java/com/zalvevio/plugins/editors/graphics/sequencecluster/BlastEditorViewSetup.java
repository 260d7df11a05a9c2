/*
 * Applies the BLAST result editor's view settings on top of the alignment editor's setup. It
 * declares two info-provider group locations for the main view, and it inserts an assembly side
 * panel before the special group that shows only the compactness and gather controls. On factory
 * reset it applies BLAST-specific defaults for spacing, features and hit colouring. Residue
 * colouring by ambiguity is switched on only when the BLAST output reports SNP data, and alignment
 * info is left unconfigured. Both the side panel and the defaults reach the editor's assembly
 * model through casts, so the editor must be of the cast types.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;

import java.util.List;

public class BlastEditorViewSetup extends AlignmentEditorGuiProvider {


	/**
	 * Returned by getLocationsOrderedForMainView; the first entry is the special group that
	 * appendSidePanelsBefore checks for.
	 */
	private static final InfoProviderGroupLocation[] locations = new InfoProviderGroupLocation[] {
		StaticInfoProviderGroupDefinitions.BLAST_EDITOR_SPECIAL,	
		StaticInfoProviderGroupDefinitions.BLAST_EDITOR_DEFAULT
	};

	public BlastEditorViewSetup(SequenceEditorGuiProvider editor) {
		super(editor);
	}

	@Override
	protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
		return locations;
	}

	@Override
	protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> specs, SequenceInfoModel sequenceInfoModel) {
		// The assembly panel is added before the superclass call, so for the special location it
		// comes ahead of any specs the superclass appends.
		if(location == StaticInfoProviderGroupDefinitions.BLAST_EDITOR_SPECIAL) {
			specs.add(SidePanelViewGroupSpec.singleton(
					new AssemblySidePanelView(((FreeSequenceClusterEditor) getEditor()).getAssemblyModel()) {
						private static final long serialVersionUID = -8111731641384638338L;

						// Replaces the panel's layout so it holds just the compactness panel and
						// the gather checkbox, in that order.
						@Override
						protected void layoutComponents() {
							layout.addComp(compactnessPanel);
							layout.addComp(gatherCheckBox);
						}
					}));
		}
		super.appendSidePanelsBefore(location, specs, sequenceInfoModel);
	}

	@Override
	public void setToFactory() {
		// The superclass defaults run first, so every setting below overrides them for this
		// editor.
		super.setToFactory();
		((FreeBlastEditor) getEditor()).getAssemblyModel().setToFactory();
		((FreeBlastEditor) getEditor()).getAssemblyModel().setExpanded(true);
		getEditor().getLayoutModel().setSpacingMode(SpacingMode.NO_SPACING);
		// Compactness is lowered to LOW only when the editor is a FreeSequenceClusterEditor; other
		// editors keep the value their assembly model's setToFactory gave.
		if(getEditor() instanceof FreeSequenceClusterEditor) {
			((FreeSequenceClusterEditor) getEditor()).getAssemblyModel().setCompactness(CompactnessMode.LOW);
		}
		getEditor().getFeatureLayoutModel().setShowFeatures(true);
		getEditor().getFeatureLayoutModel().setFeatureNameMode(FeatureNameMode.FLAG);
		getEditor().getFeatureShowModel().setShouldShow(FeatureTypes.VARIATION, true);
		// The BLAST info model can be null, so hit colouring is applied only when it exists: the
		// hit colour provider is expanded and then used as the line colour.
		SubSequenceInfoModel model = getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.BLAST_INFO);
		if(model != null) {
			model.setExpanded(true);
			model.setExpanded("BlastHitColorInfoProvider", true);
			model.setLineColorProvider("BlastHitColorInfoProvider");
		}
	}

	/**
	 * Empty, so no alignment-info colour provider is chosen for this editor.
	 */
	@Override
	protected void configureAlignmentInfo(SubSequenceInfoModel model) {
	}

	@Override
	protected void configureResidueInfo(SubSequenceInfoModel model) {
		BlastOutput cluster = (BlastOutput) ((FreeBlastEditor) getEditor()).getCluster();
		// Ambiguous-residue background colouring is enabled only for SNP output; otherwise the
		// residue model is left as it is.
		if(cluster.isSnp()) {
			model.setExpanded(true);
			model.setExpanded("AmbiguousResidueColorInfoProvider", true);
			model.setBgColorProvider("AmbiguousResidueColorInfoProvider");
		}
		
	}
}
