/*
 * A sub feature container node that keeps its features in a conditional lazy reference instead of
 * a plain list, and the reference decides by list size whether the list is held eagerly or handled
 * lazily. Every edit follows a check-out, change, check-in pattern so the reference holds the
 * changed list. The parent full container is the reference's user; it is handed to nodes made by
 * createNewContainer and re-set through setLazyFullFeatureContainer. For persistence the node
 * writes its reference's ids and, when eager, the list itself into a value object, and
 * restoreState rebuilds the reference from it.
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
import com.zalvevio.datatypes.bioinformatics.sequence.LazyThresholds;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class LazySubFeatureContainer extends AbstractSubFeatureContainer implements Replaceable, SizeEstimateable {
    private static final long serialVersionUID = 4671669126227293842L;


    /**
     * Reference type that supplies a new LazyFeatureBlock as the empty list and decides laziness
     * from the list size.
     */
    private static final class FeatureListLazyReference
            extends ConditionalLazyReference<List<Feature>> {

        private final static long serialVersionUID = 1;

        FeatureListLazyReference(final LazyReferenceUser user,
                                 final String uniqueId) {
            super(user, uniqueId);
        }

        FeatureListLazyReference(final LazyReferenceUser user,
                                 final String uniqueId,
                                 final int objId,
                                 final boolean isEager,
                                 final List<Feature> value) {
            super(user, uniqueId, objId, isEager, value);
        }

        @Override
        protected List<Feature> createObject() {
            return new LazyFeatureBlock(10);
        }

        @Override
        protected boolean handleLazily(final List<Feature> object) {
            // A list goes lazy once its size reaches LazyThresholds.FEATURES; a null list counts
            // as size 0.
            return LazyThresholds.FEATURES <= ((object == null) ? 0 : object.size());
        }
    }

    /**
     * Counts one object for the node plus the eager list's own estimate; a lazy list, or one whose
     * id is 0, adds nothing.
     */
    @Override
    public int getEstimatedSizeInBytes() {
        // calculate list size
        List<Feature> eagerList = (featureList.getId() != 0)
                && !featureList.isLazy() ? featureList.checkOut() : null;

        int eagerListSize = 0;
        // A LazyFeatureBlock estimates itself; any other list is summed feature by feature.
        if (eagerList instanceof LazyFeatureBlock) {
            eagerListSize = ((LazyFeatureBlock) eagerList).getEstimatedSizeInBytes();
        } else if (eagerList != null) {
            for (Feature f : eagerList) {
                eagerListSize += f.getEstimatedSizeInBytes();
            }
        }


        return SizeEstimateable.SizeUnit.OBJECTS.toBytes(1) + eagerListSize;
    }


    /**
     * Not final, because restoreState replaces the whole reference.
     */
    protected ConditionalLazyReference<List<Feature>> featureList;


    /**
     * Transient; after a restore it is set only when the parent calls setLazyFullFeatureContainer.
     */
    private transient LazyFullFeatureContainer parent = null;

    /**
     * Recurses into both children before switching this node's list reference to the new user.
     */
    void setLazyFullFeatureContainer(LazyFullFeatureContainer parent) {
        this.parent = parent;
        if (hasChildren()) {
            ((LazySubFeatureContainer) getLeftChild()).setLazyFullFeatureContainer(parent);
            ((LazySubFeatureContainer) getRightChild()).setLazyFullFeatureContainer(parent);
        }
        featureList.setUser(parent);
    }

    public LazySubFeatureContainer(int startPosition, int endPosition, LazyFullFeatureContainer parent) {
        super(startPosition, endPosition);
        this.parent = parent;
        // A new reference with a newly requested unique id, with the parent as its user.
        this.featureList = new FeatureListLazyReference(parent, LazyReference.getNewUniqueId());
    }

    @Override
    protected void cloneFeatures() {
        List<Feature> featuresLocal = featureList.checkOut();
        featureList.checkIn(new LazyFeatureBlock(featuresLocal));
    }

    @Override
    protected List<Feature> getFeaturesLocal() {
        return featureList.checkOut();
    }

    @Override
    protected List<Feature> getFeaturesLocalClone() {
        // Copies into an ArrayList, so callers can change the result without touching the stored
        // list.
        return new ArrayList<Feature>(featureList.checkOut());
    }

    @Override
    protected void deleteContainer() {
        // Empties the node by checking in a new empty block rather than clearing the old list.
        featureList.checkIn(new LazyFeatureBlock(0));
    }

    @Override
    protected void addFeatureLocal(Feature feature) {
        // Checking the list back in after the change hands the edited list to the reference.
        List<Feature> featuresLocal = featureList.checkOut();
        featuresLocal.add(feature);
        featureList.checkIn(featuresLocal);
    }

    @Override
    protected void addFeaturesLocal(List<Feature> features) {
        List<Feature> featuresLocal = featureList.checkOut();
        featuresLocal.addAll(features);
        featureList.checkIn(featuresLocal);
    }

    @Override
    protected boolean deleteFeatureLocal(Feature feature) {
        List<Feature> featuresLocal = featureList.checkOut();
        // remove drops only the first equal feature and returns false when none matches.
        boolean res = featuresLocal.remove(feature);
        featureList.checkIn(featuresLocal);
        return res;
    }

    @Override
    protected void deleteAllFeatures() {
        List<Feature> featuresLocal = featureList.checkOut();
        featuresLocal.clear();
        featureList.checkIn(featuresLocal);
    }

    @Override
    protected AbstractSubFeatureContainer createNewContainer(int startPosition, int endPosition) {
        // New nodes share this node's parent as the user of their lists.
        return new LazySubFeatureContainer(startPosition, endPosition, parent);
    }

    // ************************* Persistence *************************

    final static Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Class<?> getValueObjectClass() {
            return LazySubFeatureContainerValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            return new LazySubFeatureContainer();
        }
    };

    // used by RESOLVABLE; state is filled in by restoreState
    private LazySubFeatureContainer() {
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        final LazySubFeatureContainerValue val = (LazySubFeatureContainerValue) value;
        // Base state comes first; the reference below is built with this.parent, which is still
        // null here, so its user is set later through setLazyFullFeatureContainer.
        super.restoreState(val);

        // wrap eager lists that are not LazyFeatureBlocks
        if ((val.featureList_eager != null) && !(val.featureList_eager instanceof LazyFeatureBlock)) {
            val.featureList_eager = new LazyFeatureBlock(val.featureList_eager);
        }

        this.featureList = new FeatureListLazyReference(this.parent, val.featureList_uniqueId,
                val.featureList_objId, val.featureList_isEager, val.featureList_eager);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final LazySubFeatureContainerValue val = new LazySubFeatureContainerValue();
        super.writeReplace(val);

        // Ids are always written; the eager flag and list only when the reference is not lazy, and
        // an id of 0 writes a null list.
        val.featureList_objId = featureList.getId();
        val.featureList_uniqueId = featureList.getUniqueId();
        if (!featureList.isLazy()) {
            val.featureList_isEager = true;
            val.featureList_eager = (featureList.getId() == 0) ? null : featureList.checkOut();
        }
        return val;
    }


}
