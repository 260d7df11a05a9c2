/*
 * One node of a feature tree whose feature list lives in a ConditionalLazyReference. Each local
 * edit checks the list out, changes it and checks it back in. The private FeatureListLazyReference
 * creates new lists as LazyFeatureBlock and treats lists at or above
 * SequenceSettings.blockThreshold as lazy. The transient parent is the LazyFullFeatureContainer
 * used as the reference's user; it is passed to new child nodes and pushed down the tree by
 * setLazyFullFeatureContainer. Serialization writes the reference's ids and, only when it is not
 * lazy, the list itself.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.LazySubFeatureContainerValue;
import com.zalvevio.datatypes.bioinformatics.sequence.SequenceSettings;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LazySubFeatureContainer extends FeatureContainerBase implements Replaceable, SizeEstimateable {

    private static final long serialVersionUID = 4671669126227293842L;
     
    protected ConditionalLazyReference<List<Feature>> featureList;
    
    private transient LazyFullFeatureContainer parent = null;
        
    /**
     * The list is checked out only when its id is nonzero and it is not lazy, so estimating never
     * loads a lazy list; in every other case just one object overhead is counted. A
     * LazyFeatureBlock gives its own estimate, and any other list sums its features, e.g. two
     * features of 40 and 60 bytes give 100 plus SizeUnit.OBJECTS.toBytes(1).
     */
    public int getEstimatedSizeInBytes() {
        List<Feature> list = null;
        int result = 0;
        if (featureList.getId() != 0 && ! featureList.isLazy()) {
            list = featureList.checkOut();
        }
        if (list instanceof LazyFeatureBlock) {
            result = ((LazyFeatureBlock) list).getEstimatedSizeInBytes();
        } else if (list == null) {
            return result + SizeUnit.OBJECTS.toBytes(1);
        } else {
            for (Feature feature : list) {
                result += feature.getEstimatedSizeInBytes();
            }
        }
        result += SizeUnit.OBJECTS.toBytes(1);
        return result;
    }
    
    /**
     * Children are updated before this node's reference, and hasChildren is taken to mean both
     * children are present.
     */
    void setLazyFullFeatureContainer(LazyFullFeatureContainer parent) {
        this.parent = parent;
        if (hasChildren()) {
            ((LazySubFeatureContainer) getLeftChild()).setLazyFullFeatureContainer(parent);
            ((LazySubFeatureContainer) getRightChild()).setLazyFullFeatureContainer(parent);
        }
        featureList.setUser(parent);
    }
    
    public LazySubFeatureContainer(int low, int high, LazyFullFeatureContainer parent) {
        super(low, high);
        this.parent = parent;
        // Each new node gets a fresh unique id for its list reference.
        featureList = new FeatureListLazyReference(parent, LazyReference.getNewUniqueId());
    }

    @Override
    protected void cloneFeatures() {
        List<Feature> features = featureList.checkOut();
        featureList.checkIn(new LazyFeatureBlock(features));
    }

    @Override
    protected List<Feature> getFeaturesLocal() {
        return featureList.checkOut();
    }

    @Override
    protected List<Feature> getFeaturesLocalClone() {
        // The ArrayList copy lets callers change the result without touching the stored list.
        return new ArrayList<Feature>(featureList.checkOut());
    }

    @Override
    protected void deleteContainer() {
        // A fresh LazyFeatureBlock is checked in instead of clearing the current list in place as
        // deleteAllFeatures does.
        featureList.checkIn(new LazyFeatureBlock(0));
    }

    @Override
    protected void addFeatureLocal(Feature f) {
        // Checking the changed list back in hands it to the reference again, so handleLazily can
        // judge it by its new size.
        List<Feature> features = featureList.checkOut();
        features.add(f);
        featureList.checkIn(features);
    }

    @Override
    protected void addFeaturesLocal(List<Feature> fs) {
        List<Feature> features = featureList.checkOut();
        features.addAll(fs);
        featureList.checkIn(features);
    }

    @Override
    protected boolean deleteFeatureLocal(Feature f) {
        List<Feature> features = featureList.checkOut();
        // The list is checked in even when f was absent and nothing changed; the result says
        // whether f was removed.
        boolean result =  features.remove(f);
        featureList.checkIn(features);
        return result;
    }

    @Override
    protected void deleteAllFeatures() {
        List<Feature> features = featureList.checkOut();
        features.clear();
        featureList.checkIn(features);
    }

    @Override
    protected FeatureContainerBase createNewContainer(int low, int high) {
        // New children share this node's owner, so the whole tree reports to one user.
        return new LazySubFeatureContainer(low, high, parent);
    }

    private final static class FeatureListLazyReference extends ConditionalLazyReference<List<Feature>> {
        private static final long serialVersionUID = 1L;

        FeatureListLazyReference(LazyReferenceUser user, String uniqueId) {
            super(user, uniqueId);
        }
        
        FeatureListLazyReference(LazyReferenceUser user, String uniqueId, int objectId, boolean isPreloaded,
                List<Feature> features) {
           super(user, uniqueId, objectId, isPreloaded, features);
        }

        @Override
        protected List<Feature> createObject() {
            return new LazyFeatureBlock(10);
        }

        // Lists at or above the threshold size are handled lazily
        @Override
        protected boolean handleLazily(List<Feature> features) {
            // A null list counts as size 0; with a threshold of 100, a list of 100 features is
            // lazy and one of 99 is not.
            int size = (features == null) ? 0 : features.size();
            return SequenceSettings.blockThreshold <= size;
        }
        
    }
    
    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        LazySubFeatureContainerValue value = (LazySubFeatureContainerValue) obj;
        super.restoreFromValue(value);
        // A plain eager list is wrapped in a LazyFeatureBlock, so restored nodes hold the same
        // list type that createObject produces.
        if (value.featureList_eager != null) {
            if (! (value.featureList_eager instanceof LazyFeatureBlock)) {
                value.featureList_eager = new LazyFeatureBlock(value.featureList_eager);
            }
        }
        // The user passed here is whatever parent holds at restore time;
        // setLazyFullFeatureContainer later sets the reference's user again from the owning
        // container.
        featureList = new FeatureListLazyReference(parent, value.featureList_uniqueId, value.featureList_objId,
                value.featureList_isEager, value.featureList_eager);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LazySubFeatureContainerValue value = new LazySubFeatureContainerValue();
        super.writeToValue(value);
        // Both ids are always written; the eager flag and list follow only when the reference is
        // not lazy.
        value.featureList_objId = featureList.getId();
        value.featureList_uniqueId = featureList.getUniqueId();
        if (! featureList.isLazy()) {
            value.featureList_isEager = true;
            // A zero id is written as a null list rather than checking out a list that was never
            // stored.
            value.featureList_eager = (featureList.getId() == 0 ? null : featureList.checkOut());
        }
        return value;
    }

}
