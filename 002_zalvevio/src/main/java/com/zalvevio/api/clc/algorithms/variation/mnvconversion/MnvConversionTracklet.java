/*
 * Presents another variant tracklet through a wrapper. The chromosome and the track sessions come
 * straight from the wrapped tracklet. The cursor is the wrapped tracklet's cursor passed through
 * an MnvConversionCursor together with this tracklet, and getTrack reports the wrapping track
 * rather than the original one. MnvConversionTrack.getTracklet builds these and hands in itself as
 * the track, so the two wrappers stay paired.
 */
package com.zalvevio.api.clc.algorithms.variation.mnvconversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.concurrent.Executor;

public class MnvConversionTracklet extends AbstractTracklet<Variant> implements VariantTracklet {
	private static final long serialVersionUID = 1L;
	/**
	 * Source of the chromosome, the sessions and the raw cursor; it is never reassigned after
	 * construction.
	 */
	private final VariantTracklet originalTracklet;
	private final VariantTrack variantTrack;

	/**
	 * Package-private, so only code in this package creates tracklets; the chromosome is read from
	 * the wrapped tracklet once, here.
	 */
	MnvConversionTracklet(VariantTracklet originalTracklet, VariantTrack variantTrack) {
		super(originalTracklet.getChromosome());
		this.originalTracklet = originalTracklet;
		this.variantTrack = variantTrack;
	}

	@Override
	public VariantTrack getTrack() {
		return variantTrack;
	}

	@Override
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		return originalTracklet.createTrackSession(executor, granularity);
	}

	@Override
	public TrackCursor<Variant> getCursor() {
		// Each call builds a new cursor object around a fresh cursor from the original tracklet.
		return new MnvConversionCursor(originalTracklet.getCursor(), this);
	}

	@Override
	public String getClassKey() {
		return "MnvConversionTracklet";
	}

	/**
	 * Callers get null rather than a number, so any code showing a count must handle a missing
	 * value.
	 */
	@Override
	public Integer getVariantCount() {
		// Won't know!
		return null;
	}

	/**
	 * The copy shares the same wrapped tracklet and track instances; nothing is deep-copied.
	 */
	@Override
	protected Tracklet<Variant> createObjectInner(Activity activity) throws InterruptedException {
		return new MnvConversionTracklet(originalTracklet, variantTrack);
	}
}
