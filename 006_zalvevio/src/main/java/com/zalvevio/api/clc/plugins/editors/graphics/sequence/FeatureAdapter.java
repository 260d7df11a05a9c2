package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

/**
 * An adapter (empty implementation of methods) of {@link FeatureListener}.
 * <p>
 * This is a convenience class that greatly reduces code for the (common) case when
 * you are only interested in a single (or few) events from a {@link FeatureListener}.
 */
public class FeatureAdapter implements FeatureListener {
	/**
	 * All three methods are empty. A subclass overrides only the feature events it cares about.
	 */
	@Override
	public void popup(final Sequence sequence, final FeatureInfo featureInfo, final MouseEvent event) {
	}

	@Override
	public void mouseClicked(final Sequence sequence, final FeatureInfo featureInfo, final MouseEvent event) {
	}

	public void mouseMoved(final Sequence sequence, final FeatureInfo featureInfo, final MouseEvent event) {
	}
}
