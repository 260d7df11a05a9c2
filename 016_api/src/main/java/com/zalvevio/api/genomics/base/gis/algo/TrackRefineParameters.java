/*
 * Interprets algorithm parameters whose keys are held in one KeyContainer, and resolves object
 * keys to tracks. Subclasses decide which keys exist and which tracks getTracks returns.
 */
package com.zalvevio.api.genomics.base.gis.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base implementation for parameters that provide a list of Tracks
 */
public abstract class TrackRefineParameters extends AlgoParametersInterpreter {
    protected final KeyContainer keys = new KeyContainer();

    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public final Set<String> getKeys() {
        // A new HashSet is returned, so changing it does not change the container's key set.
        return new HashSet<>(keys.getKeySet());
    }

    public TrackRefineParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public final Track<?> getTrack(ApplicationContext applicationContext, ClcObjectKey trackKey) {
        // Throws ClassCastException if the key refers to an object that is not a Track.
        return (Track<?>) trackKey.getClcObject(applicationContext);
    }

    public abstract List<Track<?>> getTracks(ApplicationContext applicationContext) throws PersistenceException;
}
