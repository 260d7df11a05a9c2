/*
 * Interface for building an expression track, with a nested fluent builder for entries that are
 * not placed on the track. The nested builder's setters each return that builder, and
 * endNonTrackExpression returns the enclosing track builder, so calls chain and end in finish.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface ExpressionTrackBuilder extends TrackBuilder<Feature, ExpressionTrack, ExpressionTracklet> {

	ExpressionTrack finish();

	/**
	 * Starts a nested builder whose calls chain back to this builder through
	 * endNonTrackExpression.
	 */
	public NonTrackExpressionBuilder beginNonTrackExpression();

	public interface NonTrackExpressionBuilder {

		public NonTrackExpressionBuilder name(String name);

		public NonTrackExpressionBuilder totalCount(double totalCount);

		public NonTrackExpressionBuilder expression(double expression);

		public NonTrackExpressionBuilder annotation(Object name, Object value);

		public NonTrackExpressionBuilder copyFrom(NonTrackExpressionEntry entry);

		public ExpressionTrackBuilder endNonTrackExpression();
	}
}
