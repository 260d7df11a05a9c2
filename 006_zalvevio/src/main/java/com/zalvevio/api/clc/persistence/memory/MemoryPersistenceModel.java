/*
 * Keeps persistence structures in memory as a tree of containers, with this model as its own root
 * and model. Lookups by id walk that tree depth first, taking each container's read lock only
 * briefly. Listener, search and attribute-changing methods throw
 * UnsupportedMemoryPersistenceModelOperationException. The remaining model queries return fixed
 * answers: no recycle bin, always active, index FINISHED, no listeners and no attributes.
 * Transactions are PersistenceTransactionImpl objects bound to this model.
 */
package com.zalvevio.api.clc.persistence.memory;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MemoryPersistenceModel extends MemoryPersistenceContainer implements PersistenceModel{

    public MemoryPersistenceModel(String name) {
        // Java forbids passing this to the super constructor, so the self-references are assigned
        // after super returns. The parent field points at this model, while getParent reports the
        // PersistenceModelManager instead.
        super(name, null, null);
        parent = this;
        this.model = this;
    }

    @Override
    public PersistenceStructure fetch(String id) throws PersistenceException {
        // fetchRecursive signals a miss with null; this turns that null into a
        // PersistenceException naming the id.
        PersistenceStructure s = fetchRecursive(this, id);
        if (s != null)
            return s;
        else
            throw new PersistenceException(id + " not found");
    }

    /**
     * Checks the container's own content map first, then descends into each child container in
     * snapshot order and returns the first match. For an id held by a grandchild, the root check
     * fails and the search recurses into the root's child containers until one of them holds it.
     * Entries that are not containers are never descended into.
     */
    public PersistenceStructure fetchRecursive(MemoryPersistenceContainer pc, String id) throws PersistenceException {
        pc.lockForRead();
        try {
            if (pc.content.containsKey(id))
                return pc.content.get(id);
        } finally {
            pc.unlockForRead();
        }
        // The values are copied under the lock so the loop can run after the lock is released.
        // Descending into a child therefore never holds the parent's lock, and concurrent changes
        // cannot disturb the iteration.
        pc.lockForRead();
        final Collection<PersistenceStructure> snapshot;
        try {
            snapshot = new ArrayList<PersistenceStructure>(pc.content.values());
        } finally {
            pc.unlockForRead();
        }
        for (PersistenceStructure ps : snapshot) {
            if (ps instanceof MemoryPersistenceContainer) {
                PersistenceStructure res = fetchRecursive((MemoryPersistenceContainer) ps, id);
                if (res != null)
                    return res;
            }
        }
        // Reached when the id is absent from this container and from every nested container,
        // including when the container is empty.
        return null;
    }

    @Override
    public boolean exists(final String id) {
        lockForRead();
        try {
            // Only this model's direct content is checked, so an id that fetch finds deeper in the
            // tree gives false here.
            return this.content.containsKey(id);
        } finally {
            unlockForRead();
        }
    }


    public Object[] getArgumentsToStaticCreate() {
        // No arguments are needed to recreate this model.
        return new Object[0];
    }

    @Override
    public RecycleBin getRecycleBin() {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void updateActive() {

    }

    @Override
    public PersistenceTransaction beginTransaction() {
        return new PersistenceTransactionImpl(this);
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public PersistenceContainer getParent() {
        // The manager is returned instead of the parent field set in the constructor.
        return PersistenceModelManager.getInstance();
    }

    @Override
    public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
        return new PersistenceModelDescriptionBean(this);
    }

    @Override
    public String getLongDescription() {
        return "cache";
    }

    @Override
    public IndexStatus getIndexStatus() {
        return IndexStatus.FINISHED;
    }

    @Override
    public List<PersistenceListener> getListeners(PersistenceStructure struct) {
        return Collections.<PersistenceListener>emptyList();
    }

    @Override
    public CustomAttribute[] getAllAttributes() throws PersistenceException {
        return new CustomAttribute[0];
    }

    @Override
    public void addListener(PersistenceStructure struct, PersistenceListener listener) {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("addListener");
    }

    @Override
    public void removeListener(PersistenceStructure struct, PersistenceListener listener) {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("removeListener");
    }

    @Override
    public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int max) throws PersistenceException {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("searchWithScore");
    }

    @Override
    public Iterator<SearchResult> searchForProperties(String query, int start, int max) throws PersistenceException {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("searchForProperties");
    }

    @Override
    public CustomAttribute getAttribute(String attributeId) throws PersistenceException {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("getAttribute");
    }

    public void insertAttribute(CustomAttribute attribute) throws PersistenceException {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("insertAttribute");
    }

    public void removeAttribute(CustomAttribute attribute) throws PersistenceException {
        throw UnsupportedMemoryPersistenceModelOperationException.operation("removeAttribute");
    }

    @Override
    public String toString() {
        return getName();
    }
}
