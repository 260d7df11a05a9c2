/*
 * Turns the per-bucket count arrays of a distribution count session into stacked bars. layout
 * settles maxCountSum, the largest total count in any bucket. It takes this from the session if
 * already known, computes it at once on a synchronous context, or else starts from 1 and lets
 * renderData raise it and return REVALIDATED. renderMetadata labels the scale from 0 to that
 * value. Bars are laid out per granularity bucket, with positions translated by insPoser between
 * insertion and reference coordinates.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.MultiBarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.DistributionCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.awt.Color;
import java.text.NumberFormat;

public final class MultiBarPlotTrackSessionRendererPresentationModel
		extends AbstractPositionalTrackSessionRendererPresentationModel<int[][], int[], DistributionCountTrackSession, MultiBarPlotTrackSessionRenderer>
		implements TrackSessionRendererPresentationModel<MultiBarPlotTrackSessionRenderer>
{
	static final String CALCULATING_MAX_BAR_HEIGHT = "Calculating max bar height";
	private final NumberFormat nf = NumberFormat.getIntegerInstance();
	private final MultiBarPlotColorModel colorModel;
	private final HeightModel heightModel;
	private final Granularity granularity;
	private final int length;
	private final double barMargin;
	/**
	 * A value of -1 means not yet determined; layout resolves it only while it is negative.
	 */
	private int maxCountSum = -1;
	/**
	 * When false, maxCountSum is only a lower bound that renderData raises from the data it sees.
	 */
	private boolean maxCountSumIsKnown = false;
		

	public MultiBarPlotTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext,
			BackgroundRenderingContext backgroundContext,
			DistributionCountTrackSession session, TrackSessionViewModelProvider viewModelProvider )
	{
		super( activeContext, backgroundContext, session, viewModelProvider );
		colorModel = viewModelProvider.getTrackSessionViewModel( MultiBarPlotColorModel.class, (TrackSession) session );
		heightModel = viewModelProvider.getTrackSessionViewModel( HeightModel.class, (TrackSession) session );
		granularity = session.getGranularity();
		// The session length is expressed in insertion coordinates, so it can clip the last
		// bucket.
		length = insPoser.getInsertionPosition( session.getLength() );
		// The margin is a tenth of the bucket size in sequence units; with a level of 50, each bar
		// loses 5 units on each side.
		barMargin = granularity.level / 10.0;		
	}

	@Override
	protected void layout(MultiBarPlotTrackSessionRenderer renderer, BackgroundRenderingContext backgroundContext) {
		if( maxCountSum < 0 ) {
			Integer n = session.getMaxCountSumIfKnown();
			if( n != null ) {
				this.maxCountSum = n;
				this.maxCountSumIsKnown = true;
			}
			else if( backgroundContext.isSynchronous() ) {
				final Activity a = backgroundContext.startBackgroundActivity( CALCULATING_MAX_BAR_HEIGHT );
				try {
					maxCountSum = session.getMaxCountSum( a );
					maxCountSumIsKnown = true;
					backgroundContext.backgroundActivityEnded( a );					
				} catch (TrackDataAccessException ex) {
					backgroundContext.handleException( a, ex );					
				} catch( InterruptedException ex ) {
					Thread.currentThread().interrupt();
				}
			}
			else {
				// This value is a placeholder for asynchronous contexts; renderData grows it as
				// buckets are drawn.
				maxCountSum = 1;
				maxCountSumIsKnown = false;				
			}
		}
		renderer.setMaxBarHeight( heightModel.getHeight() );
		
	}
	
	@Override
	protected DrawingResult renderMetadata(MultiBarPlotTrackSessionRenderer renderer, boolean redraw,
			DrawingLayer drawingLayer ) 
	{
		if(!DrawingLayer.isBottomMost(drawingLayer) ) {
			// Draw only on the lowest layer
			return DrawingResult.NORMAL;
		}
		renderer.drawBackground( null, colorModel.getBackgroundColor() );
		renderer.drawScale( "0", nf.format( maxCountSum ));
		return DrawingResult.NORMAL;
	}
	
	@Override
	protected DrawingResult renderData(MultiBarPlotTrackSessionRenderer renderer, boolean redraw,
			DrawingLayer drawingLayer, int start, int end,
			int[][] counts, Object meta, int offset, boolean complete )
	{
		int refStart = insPoser.getReferencePosition( start );
		int refEnd = insPoser.getReferencePosition( end );
		double height = heightModel.getHeight();
		if( drawingLayer != DrawingLayer.MOUSE_HOVER ) {
			if( !maxCountSumIsKnown ) {
				// Check that maxCount is consistent with the data being drawn
				int newMax = maxCountSum;
				// counts[k] holds the bucket starting at offset + k * level; for example, with
				// level 10 and offset 100, r = 130 reads counts[3].
				for( int r = granularity.floor( refStart ); r < granularity.ceil( refEnd ); r += granularity.level ) {
					final int sum = ArrayTools.sum( counts[ (r - offset) / granularity.level ] ); 
					if( newMax < sum ) { 
						newMax = sum;
					}
				}
				// REVALIDATED is returned before anything is drawn, so the caller re-renders with
				// a scale that fits the new maximum.
				if( maxCountSum < newMax ) {
					maxCountSum = newMax;
					return DrawingResult.REVALIDATED;					
				}
			}
			// The same heights array is reused across buckets. This works because drawMultiBar
			// uses it before the next bucket overwrites it.
			double[] heights = null;			
			for( int r = granularity.floor( refStart ); r < granularity.ceil( refEnd ); r += granularity.level ) {
				final int start2 = insPoser.getInsertionPosition( r );
				// This clips the last bucket to the track length: with level 10, length 95 and
				// start2 90, the width is 5.
				final int width = Math.min( granularity.level, length - start2 );
				final int[] countArray = counts[ (r - offset) / granularity.level ];
				Color[] colors = getColorVector(complete, countArray);
				heights = getHeightVector( height, heights, countArray );
				final int barInsStart = start2;
				final int barInsEnd = insPoser.getInsertionPosition( r + width );				
				renderer.drawMultiBar( barInsStart, barInsEnd, barMargin, heights, colors, false );
			}
		}
		else {
			// On the hover layer, only the highlighted bucket is redrawn, and only if it lies
			// within [start, end).
			final Integer bucket = getHighlightedBucketStart();
			if( bucket != null && start <= bucket && bucket < end ) {
				final int start2 = bucket;
				// The hovered insertion position is mapped back to the reference and floored to
				// the start of its bucket.
				final int r = granularity.floor( insPoser.getReferencePosition( start2 ) );
				final int width = Math.min( granularity.level, length - start2 );
				final int[] countArray = counts[ (r - offset) / granularity.level ];				
				Color[] colors = getColorVector(complete, countArray);				
				double[] heights = getHeightVector(height, null, countArray);
				final int barInsStart = insPoser.getInsertionPosition( r );
				final int barInsEnd = insPoser.getInsertionPosition( r + width );
				renderer.drawMultiBar( barInsStart, barInsEnd, barMargin, heights, colors, true );				
			}			
		}
		return DrawingResult.NORMAL;
	}

	/**
	 * Each segment is its share of the bucket total times the full height, so every stack reaches
	 * the same height: counts {1, 3} with a height of 40 give 10 and 30. A new array is allocated
	 * only when the given one is null or has the wrong length.
	 */
	private double[] getHeightVector(double height,	double[] heights, final int[] countArray) {
		double total = ArrayTools.sum(countArray);
		if( heights == null || countArray.length != heights.length ) {
			heights = new double[ countArray.length ];
		}
		for( int i=0; i < countArray.length; ++i ) {
			heights[i] = countArray[i] / total * height ;
		}
		return heights;
	}
	
	/**
	 * Partial-data colors mark buckets whose counts are not complete; either way, the array has
	 * one color per count.
	 */
	private Color[] getColorVector(boolean complete, final int[] countArray) {
		return complete
				? colorModel.getFillColors( countArray.length )
				: colorModel.getPartialDataFillColors( countArray.length );
	}

	/**
	 * Each bucket in the range gets one full-height bar in the missing-data color, and its end is
	 * clipped to the track length.
	 */
	@Override
	protected DrawingResult renderMissingData(MultiBarPlotTrackSessionRenderer renderer, boolean redraw,
			DrawingLayer drawingLayer, int start, int end )
	{
		// NOTE: Coordinates are in insertions 
		final Color[] colors = new Color[] { colorModel.getMissingDataFillColor() };
		final double[] heights = new double[] { heightModel.getHeight() };
		for( int r = granularity.floor( start ); r < granularity.ceil( end ); r += granularity.level ) {
			renderer.drawMultiBar( r, Math.min( length, r + granularity.level ), barMargin, heights, colors, false );
		}
		return DrawingResult.NORMAL;
	}
}
