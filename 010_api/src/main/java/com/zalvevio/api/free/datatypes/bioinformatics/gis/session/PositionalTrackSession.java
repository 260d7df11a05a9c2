/*
 * Track session whose data D can be read item by item as I, with a text description for each item.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

public interface PositionalTrackSession<D, I> extends TrackSession<D> {

    I getItem(D data, int index, int thorough);

    String getItemDescription(I item, int i);

}
