/*
 * A feature container whose per-type trees are built from LazySubFeatureContainer nodes, each
 * keeping its feature list behind a ConditionalLazyReference. createContainer makes those nodes
 * with this object as owner, and setLazyReferenceParent pushes that ownership down every tree
 * again when the parent reference changes. getLazyChildren walks all trees and collects only the
 * references currently held lazily. Deleting a type first discards that tree's lists from the
 * global lazy cache, and cleanup does this for every type. Serialization goes through a
 * LazyFullFeatureContainerValue via writeReplace and restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.GlobalLazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.PerishableReferencedObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.LazyFullFeatureContainerValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class LazyFullFeatureContainer extends AbstractFeatureContainer
        implements LazyReferenceUser, PerishableReferencedObject, Replaceable {

    public LazyFullFeatureContainer(int maxBucketContent) {
        super(maxBucketContent);
    }

    @Override
    protected FeatureContainerNode createContainer(int low, int high) {
        return new LazySubFeatureContainer(low, high, this);
    }

    @Override
    public boolean deleteFeaturesOfType(String type) {
        // For an unknown type the lookup gives null, so nothing is discarded and the deletion is
        // left to super.
        LazySubFeatureContainer sc = (LazySubFeatureContainer) containerMap.get(type);
        // The cache discard must run before super removes the tree from containerMap, since
        // afterwards its nodes can no longer be found by type.
        discardFeaturesFromCache(sc);
        return super.deleteFeaturesOfType(type);
    }

    private void discardFeaturesFromCache(LazySubFeatureContainer sc) {
        if (sc == null) {
            return;
        }
        GlobalLazyReferenceCache.getInstance().discardDirtyWithChildren(sc.featureList, null);
        // Both children are visited only when hasChildren is true; the casts hold because
        // createContainer and createNewContainer build only LazySubFeatureContainer nodes.
        if (sc.hasChildren()) {
            discardFeaturesFromCache((LazySubFeatureContainer) sc.getLeftChild());
            discardFeaturesFromCache((LazySubFeatureContainer) sc.getRightChild());
        }
    }
    // -------------------------------------------------------------------------
    // Interface LazyReferenceUser
    // -------------------------------------------------------------------------

    transient LazyReference<?> lazyParent;

    public LazyReference<?> getLazyReferenceParent() {
        return lazyParent;
    }

    public void setLazyReferenceParent(LazyReference<?> parent) {
        // The identity check skips the full tree walk when the same parent is set again.
        if (lazyParent == parent) {
            return;
        }
        lazyParent = parent;
        // Sub-containers keep their owner in a transient field, so this walk re-links every node
        // to this container and makes it their references' user.
        for (FeatureContainerNode node : containerMap.values()) {
            LazySubFeatureContainer sfc = (LazySubFeatureContainer) node;
            sfc.setLazyFullFeatureContainer(this);
        }
    }

    /**
     * Pre-order walk that reads the left and right fields directly; leaves end on the null check
     * at the top.
     */
    private void getSubContainerReferences(List<LazyReference<?>> list, FeatureContainerNode node) {
        if (node == null) {
            return;
        }
        LazySubFeatureContainer sfc = (LazySubFeatureContainer) node;
        ConditionalLazyReference<List<Feature>> listLazyRef = sfc.featureList;
        if (listLazyRef.isLazy()) {
            list.add(listLazyRef);
        }
        getSubContainerReferences(list, (((LazySubFeatureContainer) node).left));
        getSubContainerReferences(list, (((LazySubFeatureContainer) node).right));
    }

    public List<LazyReference<?>> getLazyChildren() {
        List<LazyReference<?>> list = new ArrayList<LazyReference<?>>();
        for (FeatureContainerNode node : containerMap.values()) {
            getSubContainerReferences(list, node);
        }
        return list;
    }

    /**
     * Empty means no feature type has a tree at all.
     */
    public boolean referenceIsEmpty() {
        return containerMap.isEmpty();
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        LazyFullFeatureContainerValue value = (LazyFullFeatureContainerValue) obj;
        super.restoreFromValue(value);

    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LazyFullFeatureContainerValue value = new LazyFullFeatureContainerValue();
        super.writeToValue(value);
        return value;
    }

    @Override
    public void cleanup() {
        // Each type goes through deleteFeaturesOfType, so its cached lists are discarded as well
        // as its tree.
        for (String type : getFeatureTypes()) {
            deleteFeaturesOfType(type);
        }
    }
}
