package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a lazy tracklet's feature data: it checks the data out on construction, adds features in
 * batches of 1000, and checks the data back in on finish. Only one of finish or discard may be
 * called; after either, every call throws IllegalStateException.
 */
class TrackletFeatureBuilder<T, TT extends AbstractLazyTracklet<FeatureContainer, T>>
{
	private final TT tracklet;
	/** current data */
	private FeatureContainer data;
	/** buffered features */
	private List<Feature> buffer;
	/** set once finish or discard has been called */
	private boolean finished;
	/**
	 * Used to get a feature from the elements added to this builder
	 */
	private FeatureProvider<T> converter;
	
	TrackletFeatureBuilder(TT tracklet, FeatureProvider<T> converter)
	{
		super();
		buffer = new ArrayList<Feature>(1000);
		finished = false;
		
		this.tracklet = tracklet;
		this.converter = converter;
		data = tracklet.checkOutData();
	}
	
	/**
	 * Throw an exception if the builder is finished.
	 */
	private void ensureNotFinished()
	{
		if (finished)
			throw new IllegalStateException("builder is finished/cleaned up");
	}
	
	/**
	 * Flush the buffer if required - if <code>force</code> is true or
	 * the buffer holds at least 1000 features
	 */
	private void flush(boolean force)
	{
		// For example, with 2500 adds, batches are written at the 1000th and 2000th add, and the
		// last 500 on finish.
		if (!force && buffer.size() < 1000)
			return;
		data.addAll(buffer);
		buffer.clear();
	}

	/**
	 * Will add the element's feature to a list that is later flushed to the actual data
	 */
	public void add(T element)
	{
		ensureNotFinished();
		buffer.add(converter.toFeature(element));
		flush(false);
	}

	/**
	 * Will finish the data building and return the tracklet it is building
	 * 
	 * @return the tracklet holding the built data
	 */
	public TT finish()
	{
		ensureNotFinished();
		
		flush(true); // clear out the last data;
		// Clearing the references releases the buffered data; the finished flag keeps later calls
		// from reaching the null fields.
		buffer = null;
		tracklet.checkInData(data);
		data = null;
		finished = true;
		return tracklet;
	}

	/**
	 * Will discard the currently collected data. The builder cannot be used
	 * after this.
	 */
	public void discard()
	{
		ensureNotFinished();
		
		buffer.clear();
		buffer = null;

		// Discarded data is cleaned up and never checked back in to the tracklet.
		data.cleanup();
		tracklet.increaseUsage();
		tracklet.decreaseUsage();
		finished = true;
	}
}
