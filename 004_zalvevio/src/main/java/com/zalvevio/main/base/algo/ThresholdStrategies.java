/*
 * Finds stretches of a numeric graph where a sliding-window average lies within optional lower and
 * upper bounds, and turns each stretch into a feature. The factory returns one strategy. For each
 * chromosome it first picks a search region: the region track's features, their complement, or the
 * whole graph. It then slides a fixed-size window across each region interval and merges
 * overlapping passing windows into one feature. createTrackBuilder makes the feature track builder
 * that finishTrack later casts back and finishes.
 */
package com.zalvevio.main.base.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.main.base.algo.graphthreshold.IdentifyGraphThresholdAreasParametersBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public final class ThresholdStrategies
{

	private ThresholdStrategies()
	{

	}

	/**
	 * Each call returns a new strategy bound to the given context, which is later used to resolve
	 * the region track.
	 */
	public static ThresholdStrategy createStrategy( final ApplicationContext context )
	{
		return new GraphThresholdStrategy( context );
	}

	private static class GraphThresholdStrategy implements ThresholdStrategy
	{

		private final ApplicationContext context;

		public GraphThresholdStrategy( ApplicationContext context )
		{
			this.context = context;
		}

		@Override
		public String getId()
		{
			return "graph_threshold_strategy";
		}

		@Override
		public FeatureTracklet extractTracklet( AlgoParameters parameters, Chromosome chromosome,
				GraphTracklet graphTracklet, @SuppressWarnings( "unused" )
				Activity activity ) throws InterruptedException
		{

			DoubleSource dodoSrc = graphTracklet.asDoubleSource();

			IdentifyGraphThresholdAreasParametersBase igtap = new IdentifyGraphThresholdAreasParametersBase( parameters );
			int windowSize = igtap.window_size.get();
			boolean useLowerThreshold = igtap.useLowerThreshold.get();
			boolean useUpperThreshold = igtap.useUpperThreshold.get();
			double lowerThreshold = igtap.lower_threshold.get();
			double upperThreshold = igtap.upper_threshold.get();

			Region thresholdRegion = this.getThresholdRegion( chromosome, dodoSrc, igtap );

			// Extract Tracklet
			FeatureTrackletBuilder ftb = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder( chromosome );

			if( thresholdRegion != null )
			{
				for( Interval regInt : thresholdRegion )
				{

					// Window state is reset for each region interval, so a window never spans two
					// intervals and no run of passing windows carries across a gap.
					Queue<Double> queue = new ArrayDeque<Double>( windowSize );
					int posOfInterval_ = regInt.getFirstPos().getMin();
					int lastPosOfInterval_ = regInt.getLastPos().getMax();

					double sum = 0;
					int countNaN = 0;

					Integer maxVal = null;
					Integer minVal = null;

					// Scans positions from the interval's first-position minimum up to, but not
					// including, its last-position maximum; no window is tested until windowSize
					// values have been queued.
					for( int i = posOfInterval_; i < lastPosOfInterval_; i++ )
					{
						double x = dodoSrc.get( i );
						queue.add( x );
						if( Double.isFinite( x ) )
							sum += x;
						else
							countNaN++;
						// From here the queue holds exactly windowSize values, covering positions
						// i-windowSize+1 through i.
						if( i >= posOfInterval_ + windowSize - 1 )
						{
							int lowerSlidingWindowPos_ = i - ( windowSize - 1 );
							int higherSlidingWindowPos_ = i;
							// Non-finite values are left out of both the sum and the divisor; a
							// window made only of such values is rejected by the countNaN check
							// below.
							double average_ = sum / ( windowSize - countNaN );
							// A disabled bound always passes, so with both bounds off every window
							// with at least one finite value passes.
							if( countNaN != windowSize && ( !useLowerThreshold || average_ >= lowerThreshold ) && ( !useUpperThreshold || average_ <= upperThreshold ) )
							{
								if( minVal == null )
								{
									minVal = lowerSlidingWindowPos_;
								}
								// A passing window after a failing one, while the run is still
								// pending, reopens it, so overlapping passing windows merge into
								// one run.
								if( maxVal != null )
								{
									maxVal = null;
								}
							}
							else if( minVal != null && maxVal == null )
								maxVal = higherSlidingWindowPos_ - 1;
							// The run is emitted only once the window has slid fully past its end.
							// Example with windowSize 3: windows ending at 2 to 5 pass and the one
							// ending at 6 fails, so maxVal is 5; at i = 8 the window starts at 6,
							// which is past 5, so the feature covers 0 to 6.
							if( minVal != null && maxVal != null && lowerSlidingWindowPos_ > maxVal )
							{
								Interval interval_ = new SimpleInterval( minVal, maxVal + 1 );
								ftb.add( createThresholdFeature( ftb, interval_, graphTracklet, windowSize, useLowerThreshold, lowerThreshold, useUpperThreshold,
										upperThreshold ) );
								minVal = null;
								maxVal = null;
							}

							// Drops the oldest value so the next iteration's window again holds
							// windowSize values; sum and countNaN stay matched to the queue
							// contents.
							Double obsolete = queue.remove();
							if( Double.isFinite( obsolete ) )
								sum -= obsolete;
							else
								countNaN--;
						}

					}
					// A run still open at the end of the interval is closed at the interval's last
					// scanned position.
					if( minVal != null )
					{
						if( maxVal == null )
							maxVal = ( lastPosOfInterval_ - 1 );
						Interval interval_ = new SimpleInterval( minVal, maxVal + 1 );
						ftb.add( createThresholdFeature( ftb, interval_, graphTracklet, windowSize, useLowerThreshold, lowerThreshold, useUpperThreshold,
								upperThreshold ) );
					}
				}
			}

			return ftb.finish();
		}

		/**
		 * Returns null when the chosen mode yields no positions, and extractTracklet then emits no
		 * features for the chromosome.
		 */
		private Region getThresholdRegion( Chromosome chromosome, DoubleSource dodoSrc, IdentifyGraphThresholdAreasParametersBase igtap )
				throws AssertionError
		{

			// The region track is resolved for every mode, including NO_REGION.
			FeatureTrack regionTrack = igtap.regionTrack.getClcObject( this.context );

			Region res;
			switch( igtap.regionMode.get() )
			{
			case INCLUDE:
				res = getFeatureTrackletAsNonOverlappingRegion( regionTrack.getTracklet( chromosome ) );
				break;
			case EXCLUDE:
				Region ovlRegion_ = getFeatureTrackletAsNonOverlappingRegion( regionTrack.getTracklet( chromosome ) );
				res = getComplementRegion( ovlRegion_, chromosome.getLength() );
				break;
			case NO_REGION:
				res = new Region( 0, dodoSrc.length() );
				break;
			default:
				throw new AssertionError();
			}
			return res;
		}

		/**
		 * Returns null when the tracklet has no features; otherwise the feature regions are
		 * flattened and reduced to ordered, non-overlapping intervals.
		 */
		private static Region getFeatureTrackletAsNonOverlappingRegion( FeatureTracklet regionTracklet )
		{
			Iterator<Feature> it_ = regionTracklet.asFeatureIterable().getFeatureIterator();
			if( it_.hasNext() )
			{
				Iterator<Region> mappedIterator = IteratorTools.getMappedIterator( it_, ( Feature t ) -> t.getRegion() );
				Region regionBitSet_ = new Region( Comprehension.flatten( mappedIterator ) );

				return RegionTools.getOrderedRegionWithoutOverlaps( regionBitSet_ );
			}
			else
				return null;
		}

		/**
		 * Builds the gaps between ordered intervals across the chromosome. Example: length 100
		 * with intervals 10 to 20 and 30 to 40 gives 0 to 10, 20 to 30 and 40 to 100. A null input
		 * means no features, so the whole chromosome is returned.
		 */
		private static Region getComplementRegion( Region overlappingRegion, int chromosomeLength )
		{
			if( overlappingRegion == null )
				return new Region( 0, chromosomeLength );
			else
			{
				List<Interval> acc = new ArrayList<Interval>();
				int lastPosSeen = 0;
				for( Interval iv : overlappingRegion )
				{
					// External intervals are skipped and do not advance lastPosSeen.
					if( ( Object ) iv instanceof ExternalInterval )
						continue;
					int iv_ivMin = iv.getFirstPos().getMin();
					// The gap logic depends on intervals arriving sorted by start, so an interval
					// starting before the previous end stops processing.
					if( iv_ivMin < lastPosSeen )
						throw new AssertionError( "Region was not ordered as expected" );
					if( lastPosSeen < iv_ivMin )
						acc.add( Interval.createSimple( lastPosSeen, iv_ivMin ) );
					lastPosSeen = iv.getLastPos().getMax();
				}
				if( lastPosSeen < chromosomeLength )
					acc.add( Interval.createSimple( lastPosSeen, chromosomeLength ) );
				// Returns null when the intervals cover the whole chromosome, so no positions are
				// searched.
				return acc.isEmpty() ? null : new Region( acc );
			}
		}

		/**
		 * Builds the output feature for one merged run and records the settings used to find it.
		 */
		private Feature createThresholdFeature( FeatureTrackletBuilder ftb, Interval threshold, GraphTracklet graphTracklet,
				final int windowSize, boolean useLowerThreshold, double lowerThreshold, boolean useUpperThreshold, double upperThreshold )
		{

			DoubleSource dodoSrc = graphTracklet.asDoubleSource();

			double sum = 0;
			int firstPosOfInterval_ = threshold.getFirstPos().getMin();
			int lastPosOfInterval_ = threshold.getLastPos().getMax();

			// here you want to compute the average in threshold region
			for( int i = firstPosOfInterval_; i < lastPosOfInterval_; i++ )
			{
				double x = dodoSrc.get( i );
				sum += x;
			}
			// Unlike the windowed average, this one covers the whole emitted interval, divided by
			// its maximum length.
			double average = sum / ( threshold.getMaxLength() );

			Feature f = new Feature( "threshold", new Region( threshold ), "Graph Threshold" );
			f.addAnnotation( "Origin graph", graphTracklet.getTrack().getName() );
			f.addAnnotation( "Window size", windowSize );
			f.addAnnotation( "Lower threshold", useLowerThreshold ? lowerThreshold : "(none)" );
			f.addAnnotation( "Upper threshold", useUpperThreshold ? upperThreshold : "(none)" );
			f.addAnnotation( "Average value in window", average );

			return f;
		}

		@Override
		public String getActivityDescription( AlgoParameters parameters_, @SuppressWarnings( "unused" )
		ClcObject inputObj )
		{
			return "Extracting threshold";
		}

		@Override
		public TrackBuilder<Feature, FeatureTrack, FeatureTracklet> createTrackBuilder( @SuppressWarnings( "unused" )
		AlgoParameters parameters_, Genome genome )
		{
			return FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder( "threshold", genome );
		}

		@Override
		public FeatureTrack finishTrack( @SuppressWarnings( "unused" )
		AlgoParameters parameters_, TrackBuilder<Feature, FeatureTrack, FeatureTracklet> trackBuilder )
		{
			// The cast holds only for a builder made by createTrackBuilder, which returns a
			// feature track builder.
			return ( ( FeatureTrackBuilder ) trackBuilder ).finish( CreateSet.of( "Graph Threshold" ) );
		}

		@Override
		public long getMemorySize( ClcObject input )
		{
			// Estimates four bytes per graph position; for example, a tracklet of length 1000
			// gives 4000.
			return 4L * ( ( GraphTracklet ) input ).getLength();
		}

	}

	public interface ThresholdStrategy
	{
		String getId();

		long getMemorySize( ClcObject input );

		FeatureTrack finishTrack( AlgoParameters parameters, TrackBuilder<Feature, FeatureTrack, FeatureTracklet> trackBuilder );

		TrackBuilder<Feature, FeatureTrack, FeatureTracklet> createTrackBuilder( AlgoParameters parameters, Genome genome );

		String getActivityDescription( AlgoParameters parameters, ClcObject inputObj );

		FeatureTracklet extractTracklet( AlgoParameters parameters, Chromosome chromosome, GraphTracklet graphTracklet, Activity activity ) throws InterruptedException;
	}

}
