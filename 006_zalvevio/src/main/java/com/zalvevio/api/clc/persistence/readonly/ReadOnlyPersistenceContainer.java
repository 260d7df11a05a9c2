/*
 * Presents another PersistenceContainer as read-only. Identity, icons, count, export, lazy object
 * fetches and index rebuilds are forwarded to the wrapped container. Creating, inserting, moving,
 * sorting, updating and setting permissions throw OperationNotAllowedException. The list and
 * search methods copy the wrapped results into new lists and pass each entry through
 * wrapAsReadOnly, so anything reached by browsing carries read-only parents. The commit and start
 * methods cast the wrapped container to PersistenceModel and forward to it.
 */
package com.zalvevio.api.clc.persistence.readonly;

import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ReadOnlyPersistenceContainer extends AbstractPersistenceContainer {

    protected PersistenceContainer wrapped;

    public ReadOnlyPersistenceContainer(PersistenceContainer wrapped, ReadOnlyPersistenceContainer parent) {
        this.wrapped = wrapped;
        // The parent is stored only when the wrapped container has one. A root container, whose
        // getParent is null, leaves the inherited field untouched.
        if (wrapped.getParent() != null) {
            this.parent = parent;
        }
    }

    @Override
    public String getId() {
        return wrapped.getId();
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    /**
     * Models and recycle bins are tested before the general container case, because both are also
     * containers and need their own handling. Any model maps to this view's getPersistenceModel()
     * rather than to a fresh wrapper. Every call builds new wrapper objects; nothing is cached.
     */
    protected PersistenceStructure wrapAsReadOnly(PersistenceStructure s) {
        if (s == null)
            return null;
        if (s instanceof PersistenceModel)
            return getPersistenceModel();
        if (s instanceof RecycleBin)
            return new ReadOnlyRecycleBin((RecycleBin) s, (ReadOnlyPersistenceModel) getPersistenceModel());
        if (s instanceof PersistenceContainer) {
            // The parent is wrapped first, recursively, up to the model or a null parent. For
            // folder B inside folder A inside model M, wrapping B wraps A, which maps M to the
            // read-only model, and B's wrapper gets A's wrapper as its parent.
            ReadOnlyPersistenceContainer parent = (ReadOnlyPersistenceContainer) wrapAsReadOnly(s.getParent());
            PersistenceStructure res = new ReadOnlyPersistenceContainer((PersistenceContainer) s, parent);
            return res;
        }
        // Plain elements are not wrapped. Instead the passed object itself has its parent replaced
        // with the read-only wrapper of that parent, and is then returned.
        s.setParent((PersistenceContainer) wrapAsReadOnly(s.getParent()));
        return s;
    }

    @Override
    public int allocateObjectId(PersistenceElement main, Object o) throws IOException {
        // Delegated unchanged; the read-only checks do not apply here.
        return wrapped.allocateObjectId(main, o);
    }

    @Override
    public PersistenceContainer createContainerBefore(String name, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    @Override
    public PersistenceContainer createContainerBeforeIfNotExist(String name, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    @Override
    public File export(PersistenceStructure struct, File destination, PersistenceTransaction t) throws PersistenceException {
        return wrapped.export(struct, destination, t);
    }

    @Override
    public Object fetchLazyObject(LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked {
        return wrapped.fetchLazyObject(lazyReference);
    }

    @Override
    public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference, Activity activity) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    @Override
    public Iterator<PersistenceStructure> list() throws PersistenceException {
        // The wrapped iterator is drained completely, so the returned iterator is a snapshot and
        // later changes to the wrapped container do not show in it.
        List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
        Iterator<PersistenceStructure> it = wrapped.list();
        while(it.hasNext()){
            PersistenceStructure s = it.next();
            res.add(wrapAsReadOnly(s));
        }
        return res.iterator();
    }

    @Override
    public void moveBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    protected boolean persistenceModelContains(String id) {
        // Always false, whatever the id.
        return false;
    }

    /**
     * Rename requests are ignored silently rather than rejected.
     */
    @Override
    public void renameChild(PersistenceStructure child, String newName) {
    }

    @Override
    public void sort(PersistenceTransaction t) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    @Override
    public void update(PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    protected void writeObjectToMedia(ClcObject o, PersistenceStructure reference, Activity measurer) throws PersistenceException {
        throw new OperationNotAllowedException("Location is read only.");
    }

    @Override
    public Icon getOpenIcon() {
        return wrapped.getOpenIcon();
    }

    @Override
    public Icon getIcon() {
        return wrapped.getIcon();
    }

    @Override
    public int count() {
        return wrapped.count();
    }

    @Override
    public Iterator<PersistenceStructure> search(String query, int start, int max) throws PersistenceException {
        // start and max go to the wrapped search unchanged; only the returned hits are wrapped.
        List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
        Iterator<PersistenceStructure> it = wrapped.search(query, start, max);
        while(it.hasNext()){
            PersistenceStructure s = it.next();
            res.add(wrapAsReadOnly(s));
        }
        return res.iterator();
    }

    @Override
    public int rebuildIndex(Activity progress, RebuildIndexProcess process) throws PersistenceException, InterruptedException {
        return wrapped.rebuildIndex(progress, process);
    }

    /**
     * This and the next three methods need the wrapped container to be a PersistenceModel, or the
     * cast throws ClassCastException.
     */
    public void commitInsert(String id, LuceneDocument doc, int elementCount) throws PersistenceException {
        ((PersistenceModel)wrapped).commitInsert(id, doc, elementCount);
    }

    public void commitUpdate(String id, LuceneDocument doc, int elementCount) throws PersistenceException {
        ((PersistenceModel)wrapped).commitUpdate(id, doc, elementCount);
    }

    public boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure reference) throws PersistenceException {
        return ((PersistenceModel)wrapped).startInsertBefore(holder, reference);
    }

    public void startUpdate(ClcObjectHolder holder) throws PersistenceException {
        ((PersistenceModel)wrapped).startUpdate(holder);
    }

    @Override
    public void checkReadPermission() throws PersistenceException {
        //everybody can read.
    }

    @Override
    public void checkWritePermission() throws PersistenceException {
        // Always throws, so callers that check write permission before acting are stopped here.
        throw new OperationNotAllowedException("This container is not writeable.");
    }

    public List<PersistencePermissions> getPermissions() throws PersistenceException {
        //no access control on a read-only container
        return new ArrayList<PersistencePermissions>();
    }

    @Override
    public void setPermission(String groupId, boolean canRead, boolean canWrite, boolean recurse) throws PersistenceException {
        throw new OperationNotAllowedException("This container does not support setting permissions.");
    }

}
