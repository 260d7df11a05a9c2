/*
 * Holds one node's feature list behind a conditional lazy reference and works as a sub-container
 * of a lazy full feature container. Each local operation checks the list out of the reference,
 * works on it, and checks the result back in. The reference keeps a list lazily only when its size
 * reaches a configured threshold. For persistence, writeReplace and restoreState turn the node
 * into a value object and back. A restored node has no parent until setLazyFullFeatureContainer is
 * called, and that call also passes the parent down to both children.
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

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class LazySubFeatureContainer extends
        AbstractMatchConsumer implements Replaceable, SizeEstimateable {

    /**
     * Transient, so it is null after restoreState; restoreState passes this null as the
     * reference's user until setLazyFullFeatureContainer sets the real parent.
     */
    private transient LazyFullFeatureContainer parent = null;
    protected ConditionalLazyReference<List<Feature>> featureList;

    /**
     * The serial version UID of the class.
     */
    private static final long serialVersionUID = 4671669126227293842L;

    /**
     * Pairs the value class with a blank instance, built by the private constructor, on which
     * restoreState is then called.
     */
    static final Resolvable RESOLVABLE = new Resolvable() {
        public Class<?> getValueObjectClass() {
            return LazySubFeatureContainerValue.class;
        }

        public Replaceable getReplaceable() {
            return new LazySubFeatureContainer();
        }
    };

    public int getEstimatedSizeInBytes() {
        List<Feature> list = null;
        
        // Features are counted only when the reference has a nonzero id and is not lazy; otherwise
        // only the one-object base size is returned.
        if (this.featureList.getId() != 0) {
            if (!this.featureList.isLazy()) {
                list = this.featureList.checkOut();
            }
        }
        
        int size = 0;
        
        if (list instanceof LazyFeatureBlock) {
            size = ((LazyFeatureBlock)list).getEstimatedSizeInBytes();
        } else if (list != null) {
            for (Feature d : list) {
                size += d.getEstimatedSizeInBytes();
            }
        }
        
        return SizeEstimateable.SizeUnit.OBJECTS.toBytes(1) + size;
    }
    
    /**
     * Called when this feature container is added to a lazy full container.
     * Replaces the parent reference so this container points to the actual parent.
     * @param parent
     */
    void setLazyFullFeatureContainer(LazyFullFeatureContainer parent) {
        this.parent = parent;
        // Casts both children to this class, since createNewContainer only ever builds
        // LazySubFeatureContainer nodes.
        if (hasChildContainers()) {
            ((LazySubFeatureContainer)getFirstChildContainer()).setLazyFullFeatureContainer(parent);
            ((LazySubFeatureContainer)getSecondChildContainer()).setLazyFullFeatureContainer(parent);
        }
        // Makes the parent the user of the reference, replacing the one given at restore time.
        this.featureList.setUser(parent);
    }


    /**
     * Creates a new container.
     * @param parentStart
     * @param parentEnd
     * @param parentFeatureContainer
     */
    public LazySubFeatureContainer(int parentStart, int parentEnd, LazyFullFeatureContainer parentFeatureContainer) {
        super(parentStart, parentEnd);
        this.parent = parentFeatureContainer;
        
        this.featureList = new FeatureListLazyReference(
                parentFeatureContainer, LazyReference.getNewUniqueId());
    }

    protected void cloneFeatures() {
        // Checks in a new LazyFeatureBlock built from the current list in place of that list.
        List<Feature> fl = this.featureList.checkOut();
        this.featureList.checkIn(new LazyFeatureBlock(fl));
    }

    protected List<Feature> getFeaturesLocal() {
        return this.featureList.checkOut();
    }

    protected List<Feature> getFeaturesLocalClone() {
        // Returns an ArrayList copy, so changes the caller makes to it do not reach the stored
        // list.
        return new ArrayList<Feature>(this.featureList.checkOut());
    }

    protected void deleteContainer() {
        // Replaces the stored list with a new LazyFeatureBlock(0) instead of clearing the current
        // list.
        this.featureList.checkIn(new LazyFeatureBlock(0));
    }

    protected void addFeatureLocal(Feature feat) {
        // The changed list is checked back in so the reference holds the new contents.
        List<Feature> fl = this.featureList.checkOut();
        fl.add(feat);
        this.featureList.checkIn(fl);
    }

    protected void addFeaturesLocal(List<Feature> featureList) {
        List<Feature> fl = this.featureList.checkOut();
        fl.addAll(featureList);
        this.featureList.checkIn(fl);
    }

    protected boolean deleteFeatureLocal(Feature feat) {
        List<Feature> fl = this.featureList.checkOut();
        // Returns true only if the list held the feature; the list is checked in either way.
        boolean r = fl.remove(feat);
        this.featureList.checkIn(fl);
        return r;
    }

    protected void deleteAllFeatures() {
        List<Feature> fl = this.featureList.checkOut();
        fl.clear();
        this.featureList.checkIn(fl);
    }

    protected AbstractMatchConsumer createNewContainer(int start, int end) {
        // Children share this node's parent, so setLazyFullFeatureContainer can later reach them
        // all.
        return new LazySubFeatureContainer(start, end, this.parent);
    }
    
    private static final class FeatureListLazyReference extends 
        ConditionalLazyReference<List<Feature>> {
        
        /**
         * The serial version UID of the class.
         */
        private static final long serialVersionUID = 1L;

        FeatureListLazyReference(LazyReferenceUser user, String uniqueId) {
            super(user, uniqueId);
        }
        
        FeatureListLazyReference(LazyReferenceUser user, String uniqueId, 
                int objId, boolean isEager, List<Feature> eagerObject) {
            super(user, uniqueId, objId, isEager, eagerObject);
        }

        protected boolean handleLazily(List<Feature> objectToTest) {
            // A null list counts as size 0; the list is handled lazily once its size reaches
            // lazyListThreshold.
            int size = (objectToTest == null) ? 0 : objectToTest.size();
            
            return com.zalvevio.datatypes.bioinformatics.sequence.LazyFeatureThresholds.lazyListThreshold <= size;
        }

        protected List<Feature> createObject() {
            // Empty lists are created as a LazyFeatureBlock built with 10.
            return new LazyFeatureBlock(10);
        }
        
    }

    private LazySubFeatureContainer() {}
    
    public void restoreState(Object value) throws ObjectStreamException {
        LazySubFeatureContainerValue lsfcv = (LazySubFeatureContainerValue) value;
        
        super.restoreContainerState(lsfcv);
        
        // An eager list of any other type is wrapped in a LazyFeatureBlock, so the stored list is
        // a LazyFeatureBlock.
        if (lsfcv.featureList_eager != null) {
            if (!(lsfcv.featureList_eager instanceof LazyFeatureBlock)) {
                lsfcv.featureList_eager = new LazyFeatureBlock(lsfcv.featureList_eager);
            }
        }
        
        // Uses this.parent, which is still null here; setLazyFullFeatureContainer must be called
        // afterwards to attach the real parent.
        this.featureList = new FeatureListLazyReference(this.parent, 
                lsfcv.featureList_uniqueId, lsfcv.featureList_objId, 
                lsfcv.featureList_isEager, lsfcv.featureList_eager);
    }
    
    public Object writeReplace() throws ObjectStreamException {
        LazySubFeatureContainerValue lsfcv = new LazySubFeatureContainerValue();
        
        super.writeContainerState(lsfcv);
        
        lsfcv.featureList_objId = this.featureList.getId();
        lsfcv.featureList_uniqueId = this.featureList.getUniqueId();
        
        // Only an eager reference stores its list in the value, and only when its id is nonzero; a
        // lazy reference stores just its id and unique id.
        if (!this.featureList.isLazy()) {
            lsfcv.featureList_isEager = true;
            lsfcv.featureList_eager = this.featureList.getId() != 0 ? 
            		this.featureList.checkOut() : null;
        }
        
        return lsfcv;
    }
}
