/*
 * Base class for feature providers that leaves getFeatures abstract and gives every subclass one
 * shared strand test.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

abstract class AbstractFeatureProvider implements FeatureProvider{
	@Override
	abstract public List<FeatureInfo> getFeatures(FeatureShowModelIF showModel, FeatureStrandMode strandMode, int visibleLeft, int visibleRight, double scale);

	/**
	 * True exactly when the strand is in the mode's strands set; a null strandMode throws
	 * NullPointerException.
	 */
	protected final boolean strandMatches(final Region.Strand strand, final FeatureStrandMode strandMode) {
		return strandMode.strands.contains(strand);
	}
}
