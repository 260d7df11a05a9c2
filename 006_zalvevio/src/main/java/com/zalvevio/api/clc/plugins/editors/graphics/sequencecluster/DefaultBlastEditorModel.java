/*
 * Builds the model behind a blast view of a sequence cluster, with a side panel that offers every
 * compactness mode except PACKED, starts and resets at LOW compactness, and hides sequence ends.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;

/**
 * <p>
 * Holds data for a blast view.</p>
 *
 */
public class DefaultBlastEditorModel extends AbstractSequenceClusterEditorModel implements BlastEditorModel {

	/**
	 * The constructor.
	 *
	 * @param sequenceCluster The model displays this cluster.
	 * @param executorService Background task executor.
	 */
	public DefaultBlastEditorModel(SequenceCluster sequenceCluster, ExecutorService executorService) {
		// The superclass constructor computes the global alignment and match tracklet at once, so
		// the cluster needs them ready here.
		super(sequenceCluster, executorService);
	}

	@Override
	protected AssemblySidePanelModel createAssemblyModel() {
		return new AssemblySidePanelModel("Blast layout") {
			{
				// The complement of PACKED is every other compactness mode.
				validCompactnessModes = new ArrayList<>(EnumSet.complementOf(EnumSet.of(CompactnessMode.PACKED)));
				compactness = CompactnessMode.LOW;
			}

			@Override
			public void setToFactory() {
				onlySequencesInView = true;
				compactness = CompactnessMode.LOW;
				// Fields are set directly, so listeners only see the reset through this
				// notification.
				fireModelChanged();
			}

			@Override
			public boolean showSequenceEnds() {
				return false;
			}
		};
	}

}
