/*
 * Supplies empty mouseMoved and mouseDragged callbacks on top of FeatureAdapter, so a subclass
 * overrides only the motion events it needs, each given the sequence, feature info and mouse
 * event.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

public class FeatureMotionAdapter extends FeatureAdapter implements FeatureMotionListener {
	@Override
	public void mouseMoved(Sequence sequence, FeatureInfo featureInfo, MouseEvent event) {
		// Override this
	}

	@Override
	public void mouseDragged(Sequence sequence, FeatureInfo featureInfo, MouseEvent event) {
		// Override this
	}
}
