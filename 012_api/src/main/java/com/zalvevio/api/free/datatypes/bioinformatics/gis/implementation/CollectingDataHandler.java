/*
 * Handler that keeps the latest exception and the latest result part it receives. Each call
 * overwrites the previous value, so afterwards a caller can check whether a failure was reported
 * and read the last result.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

public class CollectingDataHandler<D> implements TrackSessionDataHandler<D> {

    TrackDataAccessException exception = null;
    ResultPart<D> resultPart = null;

    public boolean failed(){
        return exception!=null;
    }

    public void handleException(TrackDataAccessException exception) {
        this.exception = exception;
    }

    /**
     * Earlier parts are dropped, and only the most recently delivered one stays available.
     */
    public void handleResult(ResultPart<D> resultPart) {
        this.resultPart = resultPart;
    }

    public TrackDataAccessException getException(){
        return exception;
    }

    public ResultPart<D> getLastResultPart(){
        return resultPart;
    }
}
