/*
 * Makes lazily stored full feature containers for a given sequence length. It also lists the
 * resolvables of the three lazy classes, each of which pairs a value class with a way to build a
 * blank instance for restoring state.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainerFactory;
import com.zalvevio.data.persistence.Resolvable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LazyFeatureContainerFactory implements FeatureContainerFactory {

    public FeatureContainer createFeatureContainer(int sequenceLength) {
        return new LazyFullFeatureContainer(sequenceLength);
    }
    
    public static Collection<Resolvable> getResolvables() {
        List<Resolvable> resolvables = new ArrayList<Resolvable>();
        
        resolvables.add(LazyFullFeatureContainer.RESOLVABLE);
        resolvables.add(LazySubFeatureContainer.RESOLVABLE);
        // The returned list is newly built on each call, so callers may change it freely.
        resolvables.add(LazyFeatureBlock.RESOLVABLE);
        
        return resolvables;
    }
}
