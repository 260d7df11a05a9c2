/*
 * Count-valued positional session where the data is an int array with one count per granularity
 * bucket, and item descriptions combine a formatted count with the bucket location.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

public abstract class AbstractCountTrackSession extends AbstractPositionalTrackSession<int[], Integer>	implements CountTrackSession 
{
	
	public AbstractCountTrackSession(Tracklet<?> tracklet, Granularity granularity, Executor executor)
	{
		super(tracklet, granularity, executor);
	}


	@Override
	public Integer getItem(int[] data, int dataSeqStart, int seqPos) 
	{
		Granularity g = getGranularity();
		// Maps a position to its bucket: with TEN, dataSeqStart 100 and seqPos 137, floor gives
		// 130 and the index is (130-100)/10 = 3.
		return data[(g.floor(seqPos)-dataSeqStart)/getGranularity().level];
	}


	@Override
	public String getItemDescription(Integer item, int seqOffset) 
	{
		String itemName = getTracklet().getTrack().getTrackProperty("item name", String.class, "item");

		return StringTools.getCountString(item, itemName, getCountFormatString())+getBucketLocationDescription(seqOffset);
	}

	@Override
	public String getCountFormatString()
	{
		return "%,d";
	}
	
}
