/*
 * Applies the contig editor's view settings on top of the alignment editor's setup. It declares
 * two info-provider group locations for the main view, inserts a standard assembly side panel
 * before the special group, and sets factory defaults for features and spacing. Alignment info
 * uses the not-main-sequence colour provider as its background, and residue info uses the assembly
 * colour provider for lines. The side panel and the defaults cast the editor to
 * FreeSequenceClusterEditor to reach its assembly model.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;

import java.util.List;

public class ContigEditorViewSetup extends AlignmentEditorGuiProvider {


	/**
	 * Returned by getLocationsOrderedForMainView; the special entry is the location that receives
	 * the assembly side panel.
	 */
	private static final InfoProviderGroupLocation[] locations = new InfoProviderGroupLocation[] {
		StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_SPECIAL,	
		StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_DEFAULT
	};

	public ContigEditorViewSetup(SequenceEditorGuiProvider editor) {
		super(editor);
	}

	@Override
	protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
		return locations;
	}

	@Override
	protected void appendSidePanelsBefore(InfoProviderGroupLocation location, List<SidePanelViewGroupSpec> specs, SequenceInfoModel sequenceInfoModel) {
		// The panel is added before the superclass call, so it precedes the superclass's specs for
		// this location; it keeps the panel's own layout.
		if(location == StaticInfoProviderGroupDefinitions.CONTIG_EDITOR_SPECIAL) {
			specs.add(SidePanelViewGroupSpec.singleton(
					new AssemblySidePanelView(((FreeSequenceClusterEditor) getEditor()).getAssemblyModel())));
		}
		super.appendSidePanelsBefore(location, specs, sequenceInfoModel);
	}

	@Override
	public void setToFactory() {
		// The superclass defaults run first, so the feature, assembly and spacing settings below
		// override them.
		super.setToFactory();
		final FeatureLayoutModel featureModel = getEditor().getFeatureLayoutModel();
		featureModel.setShowFeatures(true);
		featureModel.setFeatureSpread(FeatureSpreadMode.PILED);
		featureModel.setFeatureNameMode(FeatureNameMode.STACKED);
		((FreeSequenceClusterEditor) getEditor()).getAssemblyModel().setToFactory();
		((FreeSequenceClusterEditor) getEditor()).getAssemblyModel().setExpanded(true);
		getEditor().getLayoutModel().setSpacingMode(SpacingMode.NO_SPACING);
	}

	@Override
	protected void configureAlignmentInfo(SubSequenceInfoModel model) {
		// The provider is expanded in the info model and then used as the background colour, so
		// both steps refer to the same name.
		model.setExpanded("NotMainSequenceColorInfoProvider", true);
		model.setBgColorProvider("NotMainSequenceColorInfoProvider");
	}

	@Override
	protected void configureResidueInfo(SubSequenceInfoModel model) {
		// Only the line colour is set; residue info gets no background provider here.
		model.setLineColorProvider("AssemblyColorInfoProvider");
	}
}
