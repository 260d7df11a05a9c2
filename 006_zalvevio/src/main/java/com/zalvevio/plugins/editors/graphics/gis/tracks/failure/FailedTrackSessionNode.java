/*
 * Session node that shows a track load failure, with a fixed vertical range of 0 to 60 and no
 * scales.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.failure;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;

/**
 * Node used for showing a track load failure.
 * 
 */
public class FailedTrackSessionNode extends AbstractTrackSessionNode<FailedTrackSessionRenderer> implements FailedTrackSessionRenderer {

	public FailedTrackSessionNode(final FailedTrackSessionRendererPresentationModel presentationModel, final RendererConfiguration rendererConfiguration) {
		super(presentationModel, rendererConfiguration);
		// The vertical range is fixed here, from 0 to 60, and does not depend on any track data.
		setMinY(0);
		setMaxY(60.0);
	}

	@Override
	public boolean hasScales() {
		// The failure display draws no scales.
		return false;
	}

}
