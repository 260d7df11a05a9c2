package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

/**
 * Told when the user clicks a feature drawn on a sequence, or asks for its popup menu.
 */
public interface FeatureListener {

	public void popup(Sequence sequence, FeatureInfo featureInfo, MouseEvent event);

	public void mouseClicked(Sequence sequence, FeatureInfo featureInfo, MouseEvent event);
}
