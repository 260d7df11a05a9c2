/*
 * Creates feature containers for a given sequence length, always as the lazily persisted variant.
 * It also lists the resolvables the persistence layer needs to rebuild those lazy container
 * objects.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainerFactory;
import com.zalvevio.data.persistence.Resolvable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FeatureContainerFactoryImpl implements FeatureContainerFactory{


    @Override
    public FeatureContainer createFeatureContainer(final int sequenceLength){
        return new LazyFullFeatureContainer(sequenceLength);
    }

    /**
     * @return Returns a list of resolvables needed for storing and
     *         loading the lazy feature container objects.
     */
    public static Collection<Resolvable> getResolvables(){
        // All three lazy classes are listed because a full container holds sub containers whose
        // lists are LazyFeatureBlocks, and each class has its own value object to restore.
        final List<Resolvable> result = new ArrayList<Resolvable>();
        result.add(LazyFullFeatureContainer.RESOLVABLE);
        result.add(LazySubFeatureContainer.RESOLVABLE);
        result.add(LazyFeatureBlock.RESOLVABLE);
        return result;
    }

}
