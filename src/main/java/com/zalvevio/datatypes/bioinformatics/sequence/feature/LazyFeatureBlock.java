/*
 * Keeps features in an ArrayList that also serves as its own persisted form: writeReplace copies
 * the list into a LazyFeatureBlockValue, and RESOLVABLE supplies an empty block whose restoreState
 * refills it from such a value. The size estimate adds up the list overhead and each feature's own
 * estimate.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.LazyFeatureBlockValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The list of features that a lazy sub-container keeps behind its reference. It can estimate its
 * own size and is stored as a {@link LazyFeatureBlockValue}.
 */
final class LazyFeatureBlock extends ArrayList<Feature> implements SizeEstimateable, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Pairs the value class with a factory; the empty block it creates holds nothing until
     * restoreState is called on it.
     */
    static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Class<?> getValueObjectClass() {
            return LazyFeatureBlockValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            return new LazyFeatureBlock(0);
        }
    };

    LazyFeatureBlock(int initialCapacity) {
        super(initialCapacity);
    }

    LazyFeatureBlock(Collection<? extends Feature> features) {
        super(features);
    }

    /**
     * One object for the list, one reference per slot and the features themselves.
     */
    @Override
    public int getEstimatedSizeInBytes() {
        // For three features, this is one object plus three references, and then each feature's
        // own estimate is added.
        int size = SizeEstimateable.SizeUnit.OBJECTS.toBytes(1) + SizeEstimateable.SizeUnit.REFERENCES.toBytes(size());
        for (Feature feature : this) {
            size += feature.getEstimatedSizeInBytes();
        }
        return size;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final LazyFeatureBlockValue value = new LazyFeatureBlockValue();
        // Copying the list means later edits to this block leave the saved value unchanged.
        value.features = new ArrayList<Feature>(this);
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        final List<Feature> features = ((LazyFeatureBlockValue) value).features;
        // Clearing first makes a restore replace the contents rather than append to them; a null
        // feature list leaves the block empty.
        clear();
        if (features != null) {
            addAll(features);
        }
    }
}
