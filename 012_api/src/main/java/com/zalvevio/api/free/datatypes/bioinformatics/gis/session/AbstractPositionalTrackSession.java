/*
 * Adds a shared integer formatter and human-readable bucket locations, printed 1-based, to a track
 * session.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.text.NumberFormat;
import java.util.concurrent.Executor;

public abstract class AbstractPositionalTrackSession<D, I> extends AbstractTrackSession<D> implements PositionalTrackSession<D, I> {


	protected final NumberFormat nf = NumberFormat.getIntegerInstance();
	
	public AbstractPositionalTrackSession(Tracklet<?> tracklet,
			Granularity granularity, Executor executor) 
	{
		super(tracklet, granularity, executor);
	}


	protected String getBucketLocationDescription(int seqOffset)
	{
		Granularity g = getGranularity();
		if(g == Granularity.ONE) return " at " + nf.format(seqOffset+1);
		// The final bucket may be shorter: with THOUSAND, length 1005 and offset 1000, 2000
		// exceeds 1005, so the text reports a 5bp region starting at position 1001.
		if(seqOffset + g.level <= getLength()) 
		{

			return " in "+g.abbreviation+"bp region starting at " + nf.format(seqOffset+1);
		}
		else 
		{

			return " in " + nf.format(getLength() - seqOffset) + "bp region starting at " + nf.format(seqOffset+1);
		}
	}

}
