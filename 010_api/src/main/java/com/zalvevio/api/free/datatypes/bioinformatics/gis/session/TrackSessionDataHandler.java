/*
 * Result handler that receives data as ResultPart pieces of type D.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

public interface TrackSessionDataHandler<D> extends TrackSessionResultHandler<ResultPart<D>> {

}
