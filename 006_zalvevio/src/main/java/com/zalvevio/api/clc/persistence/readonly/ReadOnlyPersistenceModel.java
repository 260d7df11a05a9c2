/*
 * Read-only view of a whole PersistenceModel built on ReadOnlyPersistenceContainer. Most model
 * queries are forwarded to the wrapped model, including existence, transactions, listeners,
 * searches, attributes, lazy byte data and index status. Changing attributes throws
 * OperationNotAllowedException. fetch passes its result through wrapAsReadOnly, and the recycle
 * bin is wrapped once and cached. Icons combine the wrapped model's icon with PAD_LOCK.
 * getArgumentsToStaticCreate and create together rebuild the view from a description bean of the
 * wrapped model.
 */
package com.zalvevio.api.clc.persistence.readonly;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.icon.MixedIcon;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ReadOnlyPersistenceModel extends ReadOnlyPersistenceContainer implements PersistenceModel {

    /**
     * Created on the first getRecycleBin call and reused afterwards.
     */
    private RecycleBin rBin = null;

    public ReadOnlyPersistenceModel(PersistenceModel wrapped) {
        // A null parent is passed because getParent is overridden to return the manager.
        super(wrapped, null);
    }
    @Override
    public void addListener(PersistenceStructure struct, PersistenceListener listener) {
        ((PersistenceModel)wrapped).addListener(struct, listener);
    }

    @Override
    public Authenticator getAuthenticator() {
        return wrapped.getAuthenticator();
    }

    @Override
    public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
        return ((PersistenceModel)wrapped).getPersistenceModelDescriptionBean();
    }

    @Override
    public PersistenceTransaction beginTransaction() {
        return ((PersistenceModel)wrapped).beginTransaction();
    }

    @Override
    public boolean exists(String id) {
        return ((PersistenceModel)wrapped).exists(id);
    }

    @Override
    public PersistenceStructure fetch(String id) throws PersistenceException {
        // The fetched structure gets read-only parents, up to this model.
        PersistenceStructure res = ((PersistenceModel)wrapped).fetch(id);
        return wrapAsReadOnly(res);
    }

    @Override
    public String getLongDescription() {
        // Wrapping MemoryPersistenceModel, whose description is "cache", gives "cache (read
        // only)".
        return ((PersistenceModel)wrapped).getLongDescription() + " (read only)";
    }

    @Override
    public RecycleBin getRecycleBin() {
        if (rBin == null)
            rBin = new ReadOnlyRecycleBin( ((PersistenceModel)wrapped).getRecycleBin(), this);
        return rBin;
    }

    @Override
    public ClcObject getObject() {
        // folderObject is created once, as a LocationObject of this view, but its parent is reset
        // on every call.
        if (folderObject == null)
            folderObject = new LocationObject(this);
        folderObject.setParent(getParent());
        return folderObject;
    }

    @Override
    public boolean isActive() {
        return ((PersistenceModel)wrapped).isActive();
    }

    @Override
    public void removeListener(PersistenceStructure struct, PersistenceListener listener) {
        ((PersistenceModel)wrapped).removeListener(struct, listener);
    }

    @Override
    public void updateActive() {
        ((PersistenceModel)wrapped).updateActive();
    }

    public Object[] getArgumentsToStaticCreate() {
        // A single-element array with a fresh description bean of the wrapped model; create reads
        // it back from index 0.
        return new Object[]{new PersistenceModelDescriptionBean((PersistenceModel)wrapped)};
    }

    public static PersistenceModel create(Object[] args) {
        // args[0] must be a PersistenceModelDescriptionBean, or the cast fails. A null from
        // PersistenceUtil, meaning no model could be built, is returned as null rather than
        // wrapped.
        PersistenceModelDescriptionBean description = (PersistenceModelDescriptionBean) args[0];
        PersistenceModel pm = PersistenceUtil.createPersistenceModel(description);
        if (pm != null)
            return new ReadOnlyPersistenceModel(pm);
        return null;
    }

    @Override
    public PersistenceModel getPersistenceModel() {
        // Returning this makes wrapAsReadOnly map every model to this view, and makes its cast to
        // ReadOnlyPersistenceModel succeed.
        return this;
    }



    /**
     * Holder class, so the icon is loaded only on the first getIcon or getOpenIcon call, once,
     * during class initialisation.
     */
    private static final class LazyInitialized {
        private static final Icon PAD_LOCK = IconLoader.loadIcon("navigator/haengelaas.png");
    }

    @Override
    public Icon getIcon() {
        // A new MixedIcon is built on each call, over whatever icon the wrapped model currently
        // returns.
        return new MixedIcon(wrapped.getIcon(), LazyInitialized.PAD_LOCK);
    }

    @Override
    public Icon getOpenIcon() {
        return new MixedIcon(wrapped.getOpenIcon(), LazyInitialized.PAD_LOCK);
    }

    @Override
    public PersistenceContainer getParent() {
        return PersistenceModelManager.getInstance();
    }

    @Override
    public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int max) throws PersistenceException {
        // Search results are returned as the wrapped model gives them, without wrapAsReadOnly.
        return ((PersistenceModel)wrapped).searchWithScore(query, start, max);
    }

    @Override
    public Iterator<SearchResult> searchForProperties(String query, int start, int max) throws PersistenceException {
        return ((PersistenceModel)wrapped).searchForProperties(query, start, max);
    }

    @Override
    public List<PersistenceListener> getListeners(PersistenceStructure struct) {
        return ((PersistenceModel)wrapped).getListeners(struct);
    }

    @Override
    public IndexStatus getIndexStatus() {
        return ((PersistenceModel)wrapped).getIndexStatus();
    }

    @Override
    public void list(IteratorResultHandler handler) {
        // When the wrapped model is inactive, the handler receives an empty iterator instead of a
        // listing.
        if (!isActive())
            handler.callHandler(IteratorTools.<PersistenceStructure>getEmptyIterator());
        else
            super.list(handler);
    }

    @Override
    public CustomAttribute[] getAllAttributes() throws PersistenceException {
        return ((PersistenceModel)wrapped).getAllAttributes();
    }

    @Override
    public CustomAttribute getAttribute(String attributeId) throws PersistenceException {
        return ((PersistenceModel)wrapped).getAttribute(attributeId);
    }

    public void insertAttribute(CustomAttribute attribute) throws PersistenceException {
        throw new OperationNotAllowedException("Cannot change attributes on read-only location");
    }

    public void removeAttribute(CustomAttribute attribute) throws PersistenceException {
        throw new OperationNotAllowedException("Cannot change attributes on read-only location");
    }

    @Override
    public byte[] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
        // The bytes come from the wrapped model unchanged.
        byte[] res = ((PersistenceModel)wrapped).fetchLazyByteArray(mainId, objId);
        return res;
    }

    @Override
    public void addLazyObject(byte[] lazyObject, String mainId, int objId) throws PersistenceException {
        ((PersistenceModel)wrapped).addLazyObject(lazyObject, mainId, objId);
    }

    @Override
    public boolean permissionsSupport() {
        return ((PersistenceModel)wrapped).permissionsSupport();
    }

    @Override
    public boolean isRemote() {
        return ((PersistenceModel)wrapped).isRemote();
    }

    @Override
    public PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException {
        // Unlike fetch, the structure found by path is returned without wrapAsReadOnly.
        return ((PersistenceModel)wrapped).getObjectFromPath(path);
    }

}
