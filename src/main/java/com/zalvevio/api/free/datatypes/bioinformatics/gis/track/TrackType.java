package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

/**
 * The type of a track: what kind of items it holds and which Track interface it implements.
 *
 * @param <I>
 *          type of the annotation item, e.g. a variant or graph value
 */
public interface TrackType<I> {

	/**
	 * The name of the type.
	 */
	public String getName();

	/**
	 * A description of the type, as shown to the user.
	 */
	public String getDescription();

	/**
	 * The Track interface that tracks of this type implement.
	 */
	public Class<? extends Track<I>> getTrackInterface();

	/**
	 * Whether the item may be held by a track of this type.
	 */
	public boolean typeChecks(I trackItem);
}
