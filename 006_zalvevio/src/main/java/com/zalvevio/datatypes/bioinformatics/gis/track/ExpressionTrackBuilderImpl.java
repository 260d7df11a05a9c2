/*
 * Builds an ExpressionTrack in two parts: the inherited track-building flow fills the track
 * itself, and a nested fluent builder collects expression entries that are tied to no chromosome
 * position. Each entry builder appends its finished entry to the outer builder's shared list when
 * endNonTrackExpression succeeds. finish first runs the inherited finish, then hands the collected
 * list to the same track object, but only when it holds at least one entry.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.NonTrackExpressionEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.List;

public class ExpressionTrackBuilderImpl extends
		AbstractTrackBuilder<Feature, ExpressionTrack, ExpressionTracklet> implements
		ExpressionTrackBuilder {
	
	/**
	 * Shared by every nested entry builder; entries keep the order in which their
	 * endNonTrackExpression calls succeeded.
	 */
	private final List<NonTrackExpressionEntryImpl> nonTrackExpressionEntries = new ArrayList<NonTrackExpressionEntryImpl>();

	ExpressionTrackBuilderImpl(String name, Genome genome, ExpressionView.View view) {
		// The track object is created here and passed to super, which holds it in the inherited
		// track field that finish later casts back.
		super(name, new ExpressionTrackImpl(genome, view));
	}

	@Override
	public ExpressionTrack finish() {
		super.finish(ExpressionTrackType.INSTANCE);
		
		// Skipping the empty case leaves the track with no lazy reference, so it reports an empty
		// list, and keeps the track's once-only setter from being called with nothing to store.
		if (this.nonTrackExpressionEntries.size() > 0) {
			ExpressionTrackImpl t = (ExpressionTrackImpl) this.track;
			t.setNonTrackExpressionEntries(nonTrackExpressionEntries);
		}
		
		return (ExpressionTrack) this.track;
	}

	/**
	 * Each call returns a new builder with no fields set; nothing reaches the shared list until
	 * its endNonTrackExpression succeeds, so a builder that is never ended adds no entry.
	 */
	public NonTrackExpressionBuilder beginNonTrackExpression() {
		return new NonTrackExpressionBuilderImpl();
	}
	
	private class NonTrackExpressionBuilderImpl implements NonTrackExpressionBuilder {
		
		private String name;
		
		/**
		 * Boxed so that an unset value stays null; totalCount is optional, while expression is
		 * checked at the end.
		 */
		private Double totalCount;
		
		private Double expression;
		
		/**
		 * annotation appends a pair on every call, so a repeated key is kept as a separate pair.
		 */
		private final List<ClcKeyValue> annotationKeyValues = new ArrayList<ClcKeyValue>();

		public NonTrackExpressionBuilderImpl() {
		}

		@Override
		public NonTrackExpressionBuilder name(String name) {
			this.name = name;
			return this;
		}

		@Override
		public NonTrackExpressionBuilder totalCount(double totalCount) {
			this.totalCount = totalCount;
			return this;
		}

		@Override
		public NonTrackExpressionBuilder expression(double expression) {
			this.expression = expression;
			return this;
		}
		
		public NonTrackExpressionBuilder annotation(Object annotationKey, Object annotationValue) {
			this.annotationKeyValues.add(new ClcKeyValue(annotationKey, annotationValue));
			return this;
		}
		
		@Override
		public NonTrackExpressionBuilder copyFrom(NonTrackExpressionEntry nonTrackEntry) {
			// Replaces the three scalar fields with the entry's values; annotation pairs already
			// added stay in the list.
			this.name = nonTrackEntry.getName();
			this.totalCount = nonTrackEntry.getTotalCount();
			this.expression = nonTrackEntry.getExpression();
			
			return this;
		}
		
		@Override
		public ExpressionTrackBuilder endNonTrackExpression() {
			// Name and expression are required, but totalCount may still be null and is passed on
			// as null: a builder given only name "x" and expression 2.5 yields an entry with no
			// total count.
			if (this.name == null) {
				throw new IllegalStateException("Name must be set");
			}
			if (this.expression == null) {
				throw new IllegalStateException("Expression must be set");
			}
			
			ExpressionTrackBuilderImpl.this.nonTrackExpressionEntries.add(
					new NonTrackExpressionEntryImpl(this.name, this.totalCount, this.expression.doubleValue(), this.annotationKeyValues));
			// Returns the outer builder so the caller can go on building the track or begin
			// another entry.
			return ExpressionTrackBuilderImpl.this;
		}
	}

}
