/*
 * Presents a whole persistence model, shown as a location, as read-only by adding the model
 * interface to the read-only container. Queries, listeners, transactions, lazy data and attribute
 * reads go to the wrapped model, cast from the inherited field. Attribute changes throw instead.
 * It acts as its own model and hangs under the PersistenceModelManager instance. It caches one
 * recycle bin wrapper, marks its icons with a padlock and adds a read-only suffix to its long
 * description. getArgumentsToStaticCreate and create form a pair that rebuilds the wrapper from a
 * description of the wrapped model.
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
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ReadOnlyPersistenceModel extends ReadOnlyPersistenceContainer implements PersistenceModel {

	/**
	 * Create a read-only Persistencemodel.
	 *
	 * @param wrapped The real PersistenceModel
	 */
	public ReadOnlyPersistenceModel(PersistenceModel wrapped) {
		// Passes no parent, since getParent below always answers with the model manager.
		super(wrapped, null);
	}

	public void addListener(PersistenceStructure structure, PersistenceListener listener) {
		((PersistenceModel)wrapped).addListener(structure, listener);
	}

	public Authenticator getAuthenticator() {
		return wrapped.getAuthenticator();
	}

	public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
		return ((PersistenceModel)wrapped).getPersistenceModelDescriptionBean();
	}

	public PersistenceTransaction beginTransaction() {
		return ((PersistenceModel)wrapped).beginTransaction();
	}

	public boolean exists(String id) {
		return ((PersistenceModel)wrapped).exists(id);
	}

	public PersistenceStructure fetch(String id) throws PersistenceException {
		// Fetched structures are wrapped, so an object reached by id is read-only just like one
		// reached by listing.
		return wrapAsReadOnly(((PersistenceModel)wrapped).fetch(id));
	}

	public String getLongDescription() {
		return((PersistenceModel)wrapped).getLongDescription() + " (read only)";
	}

	/**
	 * Created on the first call and then reused, so every caller gets the same read-only bin for
	 * this model.
	 */
	private RecycleBin rBin = null;
	public RecycleBin getRecycleBin() {
		if (rBin == null)
			rBin = new ReadOnlyRecycleBin(((PersistenceModel)wrapped).getRecycleBin(), this);
		return rBin;
	}

	public ClcObject getObject() {
		// folderObject is created only once, but its parent is set again on every call to the
		// model manager that getParent returns.
		if (folderObject == null)
			folderObject = new LocationObject(this);
		folderObject.setParent(getParent());
		return folderObject;
	}

	public boolean isActive() {
		return ((PersistenceModel)wrapped).isActive();
	}

	public void removeListener(PersistenceStructure cnt, PersistenceListener item) {
		((PersistenceModel)wrapped).removeListener(cnt, item);

	}

	public void updateActive() {
		((PersistenceModel)wrapped).updateActive();
	}

	public Object[] getArgumentsToStaticCreate() {
		// Index 0 carries a description bean of the wrapped model, and create reads it back from
		// there.
		return new Object[]{new PersistenceModelDescriptionBean(((PersistenceModel)wrapped))};
	}

	/**
	 * Rebuilds the real model from the bean and wraps it. If PersistenceUtil returns no model,
	 * null is returned instead of a wrapper.
	 */
	public static PersistenceModel create(Object [] arguments) {
		PersistenceModelDescriptionBean b = (PersistenceModelDescriptionBean) arguments[0];
		PersistenceModel pm = PersistenceUtil.createPersistenceModel(b);
		if (pm != null)
			return new ReadOnlyPersistenceModel(pm);
		else
			return null;

	}

	/**
	 * Returning itself makes wrapAsReadOnly map any model it meets to this read-only model.
	 */
	public PersistenceModel getPersistenceModel() {
		return this;
	}

	public Icon getIcon(){
		// Builds a new MixedIcon on every call from the wrapped icon and the shared padlock image.
		return new MixedIcon(wrapped.getIcon(), LazyInitialized.PAD_LOCK);
	}

	public Icon getOpenIcon(){
		return new MixedIcon(wrapped.getOpenIcon(), LazyInitialized.PAD_LOCK);
	}

	public PersistenceContainer getParent() {
		return PersistenceModelManager.getInstance();
	}

	/**
	 * Holder class: the padlock icon is loaded only when PAD_LOCK is first read, because the JVM
	 * initialises the class on first use.
	 */
	private static final class LazyInitialized{
		private static final Icon PAD_LOCK = IconLoader.loadIcon("navigator/haengelaas.png");
	}


	public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int length) throws PersistenceException {
		return ((PersistenceModel)wrapped).searchWithScore(query, start, length);
	}

	public List<PersistenceListener> getListeners(PersistenceStructure ps) {
		return ((PersistenceModel)wrapped).getListeners(ps);
	}

	public IndexStatus getIndexStatus() {
		return ((PersistenceModel)wrapped).getIndexStatus();
	}

	@Override
	public void list(IteratorResultHandler iteratorResultHandler) {
		// An inactive model reports an empty listing through the handler without consulting the
		// parent class's listing.
		if(!isActive()){
			iteratorResultHandler.callHandler(IteratorTools.<PersistenceStructure>getEmptyIterator());
			return;
		}
		super.list(iteratorResultHandler);
	}

	public CustomAttribute[] getAllAttributes() throws PersistenceException {
		return ((PersistenceModel)wrapped).getAllAttributes();
	}

	public CustomAttribute getAttribute(String name) throws PersistenceException {
		return ((PersistenceModel)wrapped).getAttribute(name);
	}

	public void insertAttribute(CustomAttribute ca) throws PersistenceException {
		// Attribute definitions can be read through the wrapped model but never added or removed
		// here.
		throw new OperationNotAllowedException("Cannot change attributes on read-only location");
	}

	public void removeAttribute(CustomAttribute ca) throws PersistenceException {
		throw new OperationNotAllowedException("Cannot change attributes on read-only location");
	}

	@Override
	public byte[] fetchLazyByteArray(String id, int length) throws PersistenceExceptionUnchecked {
		return ((PersistenceModel)wrapped).fetchLazyByteArray(id, length);
	}

	/**
	 * Unlike the attribute changes, storing lazy bytes is passed through to the wrapped model.
	 */
	public void addLazyObject(byte[] bytes, String id, int length) throws PersistenceException {
		((PersistenceModel)wrapped).addLazyObject(bytes, id, length);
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
		return ((PersistenceModel)wrapped).getObjectFromPath(path);
	}
}
