/*
 * Supplies expression comparison track builders and lists the persistence hooks for that track
 * type: one replacer, which turns a stored value object back into a track, and one resolvable. The
 * builder method only passes its name, genome and expression type to a new builder.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.ClcTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public class ClcTrackFactoryImpl implements ClcTrackFactory {

	@Override
	public ExpressionComparisonTrackBuilder createExpressionComparisonTrackBuilder(String name, Genome genome, ExpressionComparisonTrack.ExpressionType type) {
		return new ExpressionComparisonTrackBuilderImpl(name, genome, type);
	}

	/**
	 * Returns the replacers.
	 */
	public static Collection<Replacer<?>> getReplacers() {
		// A new list is built on each call and holds only the expression comparison track
		// replacer.
		return CreateList.<Replacer<?>>with(
				ExpressionComparisonTrackImpl.REPLACER
				).done();
	}
	
	/**
	 * Returns the resolvables.
	 */
	public static Collection<Resolvable> getResolvables() {
		return CreateList.<Resolvable>with(
				ExpressionComparisonTrackType.RESOLVABLE
				).done();
	}

}
