/*
 * A full feature container whose per-type sub containers keep their feature lists behind
 * conditional lazy references, so lists at or above a size threshold can be handled lazily. Each
 * feature type in subContainerMap maps to a tree of LazySubFeatureContainer nodes, and this
 * container is the LazyReferenceUser for every node's list. setLazyReferenceParent pushes this
 * container down to all nodes. Deleting a type first discards the cached lists of its whole tree,
 * then lets the base class drop the type. Persistence goes through a value object: writeReplace
 * fills it, and the private constructor plus restoreState rebuild the container.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.PerishableReferencedObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.LazyFullFeatureContainerValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LazyFullFeatureContainer extends AbstractFullFeatureContainer implements LazyReferenceUser, PerishableReferencedObject, Replaceable {

    /**
     * Transient, so it stays unset after a restore until setLazyReferenceParent is called.
     */
    transient LazyReference<?> lazyParent;

    public LazyFullFeatureContainer(int length) {
        super(length);
    }

    @Override
    SubFeatureContainer createContainer(int startPosition, int endPosition) {
        return new LazySubFeatureContainer(startPosition, endPosition, this);
    }

    @Override
    public boolean deleteFeaturesOfType(String featureType) {
        // Null when the type has no container; discardFeaturesFromCache then returns at once.
        LazySubFeatureContainer sub = (LazySubFeatureContainer) subContainerMap.get(featureType);
        discardFeaturesFromCache(sub);
        return super.deleteFeaturesOfType(featureType);
    }

    /**
     * Walks the node tree depth-first, discarding each node's list reference from the shared cache
     * before recursing into both children.
     */
    private void discardFeaturesFromCache(LazySubFeatureContainer sub) {
        if (sub == null) return;
        LazyReferenceCache.INSTANCE.discardDirtyWithChildren(sub.featureList, null);
        if (sub.hasChildren()) {
            discardFeaturesFromCache((LazySubFeatureContainer) sub.getLeftChild());
            discardFeaturesFromCache((LazySubFeatureContainer) sub.getRightChild());
        }
    }

    public LazyReference<?> getLazyReferenceParent() {
        return lazyParent;
    }

    @Override
    public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
        // Returning early on the same parent avoids re-walking every sub container tree.
        if (lazyParent == lazyReferenceParent) return;
        lazyParent = lazyReferenceParent;
        // Each top-level node re-points itself, its children and their list references at this
        // container.
        for (SubFeatureContainer subFeatureContainer : subContainerMap.values()) {
            LazySubFeatureContainer sub = (LazySubFeatureContainer) subFeatureContainer;
            sub.setLazyFullFeatureContainer(this);
        }
    }

    /**
     * Collects only references that are currently lazy; eager lists are skipped, but their
     * children are still visited, and a null child ends that branch.
     */
    private void getSubContainerReferences(List<LazyReference<?>> references, SubFeatureContainer container) {
        if (container == null) return;

        ConditionalLazyReference<?> clr = ((LazySubFeatureContainer) container).featureList;
        if (clr.isLazy()) {
            references.add(clr);
        }

        getSubContainerReferences(references, (SubFeatureContainer) ((LazySubFeatureContainer) container).leftChild);
        getSubContainerReferences(references, (SubFeatureContainer) ((LazySubFeatureContainer) container).rightChild);
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        List<LazyReference<?>> children = new ArrayList<LazyReference<?>>();
        for (SubFeatureContainer subFeatureContainer : subContainerMap.values()) {
            getSubContainerReferences(children, subFeatureContainer);
        }
        return children;
    }

    /**
     * Empty means no feature type has a sub container.
     */
    public boolean referenceIsEmpty() {
        return subContainerMap.isEmpty();
    }

    // ***************************** Persistence *****************************

    final static Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Class<?> getValueObjectClass() {
            return LazyFullFeatureContainerValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            // Uses the private no-argument constructor; the state arrives later through
            // restoreState.
            return new LazyFullFeatureContainer();
        }
    };

    private LazyFullFeatureContainer() {
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        final LazyFullFeatureContainerValue val = (LazyFullFeatureContainerValue) value;
        super.restoreState(val);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final LazyFullFeatureContainerValue val = new LazyFullFeatureContainerValue();
        super.writeReplace(val);
        return val;
    }

    @Override
    public void cleanup() {

        // Deletes each type through the overridden method, so every tree's cached lists are
        // discarded as well.
        Set<String> featureTypes = this.getFeatureTypes();
        for (String type : featureTypes){
            deleteFeaturesOfType(type);
        }

    }
}
