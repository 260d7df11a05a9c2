/*
 * Side panel model for the BLAST editor. It offers every compactness mode except packed, starts
 * and resets at low compactness, and never shows sequence ends.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;

import java.util.ArrayList;
import java.util.EnumSet;

class BlastSidePanelModel extends AssemblySidePanelModel {
	final FreeBlastEditor blastEditor;

	BlastSidePanelModel(FreeBlastEditor editor, String title) {
		super(title);
		blastEditor = editor;
		validCompactnessModes = new ArrayList<CompactnessMode>(EnumSet.complementOf(EnumSet.of(CompactnessMode.PACKED)));
		compactness = CompactnessMode.LOW;
	}

	/**
	 * Factory reset limits the layout to sequences in view and returns compactness to low, then
	 * calls fireModelChanged so that listeners see the new settings.
	 */
	public void setToFactory() {
		onlySequencesInView = true;
		compactness = CompactnessMode.LOW;
		fireModelChanged();
	}

	public boolean showSequenceEnds() {
		return false;
	}
}
