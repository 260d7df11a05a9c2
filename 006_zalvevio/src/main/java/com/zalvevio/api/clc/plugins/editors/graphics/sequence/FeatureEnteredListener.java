/*
 * Turns a stream of mouseMoved calls into one mouseEntered and one mouseExited per feature,
 * tracking the feature currently under the pointer in presentInfo. Drag events are ignored, so
 * presentInfo changes only on moves.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

/**
 * {@link FeatureListener} that only reports one event for each time the mouse enters or
 * exits a new feature.
 */
public abstract class FeatureEnteredListener extends FeatureMotionAdapter {
	private FeatureInfo presentInfo = null;

	@Override
	public void mouseMoved(final Sequence sequence, final FeatureInfo featureInfo, final MouseEvent event) {
		if (presentInfo == null && featureInfo == null) {
			return;
		}
		// Features are compared by identity, so a new FeatureInfo wrapping the same feature object
		// counts as no change.
		if (presentInfo != null && featureInfo != null && presentInfo.feature == featureInfo.feature) {
			return;
		}
		// Exit fires before enter: moving straight from feature A to feature B calls mouseExited
		// with A's info, then mouseEntered with B's.
		if (presentInfo != null) {
			mouseExited(sequence, presentInfo, event);
		}
		if (featureInfo != null) {
			mouseEntered(sequence, featureInfo, event);
		}
		presentInfo = featureInfo;
	}

	@Override
	public void mouseDragged(final Sequence sequence, final FeatureInfo featureInfo, final MouseEvent event) {
	}

	protected void mouseEntered(final Sequence sequence, final FeatureInfo featureInfo,
			final MouseEvent event) {
	}

	protected void mouseExited(final Sequence sequence, final FeatureInfo featureInfo,
			final MouseEvent event) {
	}
}
