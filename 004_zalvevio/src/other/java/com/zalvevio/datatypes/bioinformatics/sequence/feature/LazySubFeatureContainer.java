/*
 * Keeps one bin's feature list behind a conditional lazy reference, which handles a list lazily
 * only once it reaches a size threshold. Each change to the list checks it out, changes it and
 * checks it back in. Child bins are made as this same class and share the same parent container,
 * which is also the user of each bin's reference. Serialization goes through a value object:
 * writeReplace fills it, RESOLVABLE supplies an empty instance, and restoreState rebuilds the
 * reference from it.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.LazySubFeatureContainerValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.sequence.SequenceLimits;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A feature bin whose list of Feature-objects is held by a lazy reference,
 * so that large lists can be handled lazily.
 */
public class LazySubFeatureContainer extends FeatureBin implements Replaceable, SizeEstimateable
{
    private static final long serialVersionUID = 4671669126227293842L;

    private static final class FeatureListLazyReference extends ConditionalLazyReference<List<Feature>>
    {
        private static final long serialVersionUID = 1L;

        FeatureListLazyReference (LazyReferenceUser user, String uniqueId)
        {
            super(user, uniqueId);
        }

        FeatureListLazyReference(LazyReferenceUser user,
                String uniqueId, int objId,
                boolean isEager,
                List<Feature> eager)
        {
            super(user, uniqueId, objId, isEager, eager);
        }

        protected List<Feature> createObject()
        {
            // Gives the reference an empty LazyFeatureBlock whenever it has to create the list
            // itself.
            return new LazyFeatureBlock(10); //create an empty, optimized list
        }

        @Override
        protected boolean handleLazily(List<Feature> eager)
        {
            // A null list counts as size 0. With threshold T, a list of T features is handled
            // lazily and a list of T-1 is not.
            return SequenceLimits.lazyFeatureThreshold <= (eager != null ? eager.size() : 0);
        }
    }

    public int getEstimatedSizeInBytes() {
        List<Feature> featureList_local = null;
        // The list is only checked out when the reference has a non-zero id and is not lazy;
        // otherwise the estimate is just the one object unit added below.
        if (featureList.getId() != 0) {
            if (!featureList.isLazy())
                featureList_local = featureList.checkOut();
        }

        int size = 0;

        // A LazyFeatureBlock estimates its own size; any other list is summed feature by feature,
        // so three features of 40 bytes each give 120 plus one object unit.
        if (featureList_local instanceof LazyFeatureBlock) {
            size += ((LazyFeatureBlock)featureList_local).getEstimatedSizeInBytes();
        }
        else if (featureList_local != null) {
            for (Iterator<Feature> it = featureList_local.iterator(); it.hasNext();) {
                Feature f = it.next();
                size += f.getEstimatedSizeInBytes();
            }
        }

        size += SizeEstimateable.SizeUnit.OBJECTS.toBytes(1);

        return size;
    }

    /**
     * Transient, so it is not saved; an instance built through RESOLVABLE starts with it null
     * until setLazyFullFeatureContainer is called.
     */
    private transient LazyFullFeatureContainer parent = null;
    void setLazyFullFeatureContainer(LazyFullFeatureContainer parent) {
        this.parent = parent;
        // Pushes the parent down the whole subtree; the casts hold because createNewContainer only
        // makes LazySubFeatureContainer children.
        if (this.hasChildren()) {
            ((LazySubFeatureContainer)this.getLeftChild()).setLazyFullFeatureContainer(parent);
            ((LazySubFeatureContainer)this.getRightChild()).setLazyFullFeatureContainer(parent);
        }
        // The parent is also the user of this bin's reference, so both are replaced together.
        this.featureList.setUser(parent);
    }

    public LazySubFeatureContainer(int start, int end, LazyFullFeatureContainer parent) {
        super(start, end);
        this.parent = parent;
        featureList = new FeatureListLazyReference(parent, LazyReference.getNewUniqueId());
    }

    protected ConditionalLazyReference<List<Feature>> featureList;

    protected void cloneFeatures() {
        List<Feature> theFeatureList = featureList.checkOut();
        // Checks back in a LazyFeatureBlock copy in place of the checked-out list.
        featureList.checkIn(new LazyFeatureBlock(theFeatureList));
    }

    protected List<Feature> getFeaturesLocal()
    {
        return featureList.checkOut();
    }

    protected List<Feature> getFeaturesLocalClone()
    {
        // Copies into a new ArrayList, so changes to the result do not reach the stored list.
        return new ArrayList<Feature>(featureList.checkOut());
    }


    protected void deleteContainer() {
        // Replaces the stored list with a new empty block rather than clearing the old list.
        featureList.checkIn(new LazyFeatureBlock(0));
    }

    protected void addFeatureLocal(Feature feature) {
        // Same check-out, change, check-in pattern as the other mutators below.
        List<Feature> theFeatureList = featureList.checkOut();
        theFeatureList.add(feature);
        featureList.checkIn(theFeatureList);
    }

    protected void addFeaturesLocal(List<Feature> features) {
        List<Feature> theFeatureList = featureList.checkOut();
        theFeatureList.addAll(features);
        featureList.checkIn(theFeatureList);
    }

    protected boolean deleteFeatureLocal(Feature feature) {
        List<Feature> theFeatureList = featureList.checkOut();
        boolean ret = theFeatureList.remove(feature);
        featureList.checkIn(theFeatureList);
        return ret;
    }

    protected void deleteAllFeatures() {
        List<Feature> theFeatureList = featureList.checkOut();
        theFeatureList.clear();
        featureList.checkIn(theFeatureList);
    }

    /**
     * Children share this bin's parent, which setLazyFullFeatureContainer relies on.
     */
    protected FeatureBin createNewContainer(int start, int end) {
        return new LazySubFeatureContainer(start, end, parent);
    }

    final static Resolvable RESOLVABLE = new Resolvable() {
        public Class<?> getValueObjectClass( ) {return LazySubFeatureContainerValue.class;}
        public Replaceable getReplaceable( ) {return new LazySubFeatureContainer();}
    };

    private LazySubFeatureContainer()
    {
    }

    public void restoreState(Object obj) throws ObjectStreamException {
        LazySubFeatureContainerValue state = (LazySubFeatureContainerValue) obj;

        super.restoreState2(state);

        // Any restored list that is not already a LazyFeatureBlock is wrapped into one, so the
        // stored list is a LazyFeatureBlock whenever it is not null.
        if (state.featureList_eager != null && !(state.featureList_eager instanceof LazyFeatureBlock)) {
            state.featureList_eager = new LazyFeatureBlock(state.featureList_eager);
        }
        // The reference is built with the current parent, which is null here, so
        // setLazyFullFeatureContainer must run afterwards to attach the user.
        featureList = new FeatureListLazyReference(parent, state.featureList_uniqueId, state.featureList_objId, state.featureList_isEager, state.featureList_eager);
    }

    public Object writeReplace() throws ObjectStreamException {
        LazySubFeatureContainerValue state = new LazySubFeatureContainerValue();

        super.saveState(state);

        state.featureList_objId = featureList.getId();
        state.featureList_uniqueId = featureList.getUniqueId();

        // Only a list that is not lazy is written inline; a lazy one is saved by its id and unique
        // id alone.
        if (!featureList.isLazy()) {
            state.featureList_isEager = true;

            List<Feature> featureList_local = null;

            // With an id of 0 nothing is checked out and featureList_eager stays null, though
            // featureList_isEager is still true.
            if (featureList.getId() != 0) {
                featureList_local = featureList.checkOut();
            }

            state.featureList_eager = featureList_local;
        }

        return state;
    }
}
