/*
 * Wraps a persistence container so it can be browsed but not changed. Ids, names, icons, export,
 * lazy fetches and index rebuilds go straight to the wrapped container. Creating, inserting,
 * moving, sorting, updating, writing objects and setting permissions throw
 * OperationNotAllowedException, while renameChild quietly does nothing. Children returned by list
 * and search pass through wrapAsReadOnly, so the read-only view spreads down the tree as it is
 * navigated. Read checks always pass, write checks always fail, and the permission list is empty.
 */
package com.zalvevio.api.clc.persistence.readonly;

import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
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

import org.apache.lucene.document.Document;

/**
 * A read only substitution for any Location or data folder.
 */
public class ReadOnlyPersistenceContainer extends AbstractPersistenceContainer {

	/**
	 * The real container behind this view. Subclasses cast it to their own interface before
	 * delegating.
	 */
	protected PersistenceContainer wrapped;
	/**
	 * Create a read only version of a container. If it's a root, it's parent will be null
	 *
	 * @param wrapped The content
	 * @param parent  This containers parent
	 */
	public ReadOnlyPersistenceContainer(PersistenceContainer wrapped, ReadOnlyPersistenceContainer parent) {
		this.wrapped = wrapped;
		// A wrapped root has no parent, so the passed parent is ignored for it and the parent
		// field is not assigned here.
		if (wrapped.getParent() != null)
			this.parent = parent;
	}

	public String getId() {
		return wrapped.getId();
	}

	public String getName() {
		return wrapped.getName();
	}

	/**
	 * Picks a wrapper by type, testing model and recycle bin before the general container case. A
	 * model maps to this tree's own model. A recycle bin gets a ReadOnlyRecycleBin tied to that
	 * model. A container is wrapped after its parent is wrapped first, recursing up to the root.
	 * Any other structure is returned itself with its parent replaced. A null structure, such as a
	 * root's parent, ends the recursion with null.
	 */
	protected PersistenceStructure wrapAsReadOnly(PersistenceStructure s){
		if(s == null)
			return null;
		else if(s instanceof PersistenceModel)
			return getPersistenceModel();
		else if(s instanceof RecycleBin)
			return new ReadOnlyRecycleBin((RecycleBin) s, (ReadOnlyPersistenceModel) getPersistenceModel());
		else if (s instanceof PersistenceContainer){
			ReadOnlyPersistenceContainer ps = (ReadOnlyPersistenceContainer) wrapAsReadOnly(s.getParent());
			return new ReadOnlyPersistenceContainer((PersistenceContainer) s, ps);
		}else{
			// This changes the passed structure itself, so the caller's object now points at a
			// read-only parent.
			s.setParent((PersistenceContainer) wrapAsReadOnly(s.getParent()));
			return s;
		}
	}

	/**
	 * Id allocation still reaches the wrapped container even though writes are refused.
	 */
	public int allocateObjectId(PersistenceElement ce, Object source) throws IOException {
		return wrapped.allocateObjectId(ce, source);
	}

	public PersistenceContainer createContainerBefore(String name, PersistenceTransaction transaction,
	                                                  PersistenceStructure before) throws PersistenceException {
		throw new OperationNotAllowedException("Location is read only.");
	}

	public File export(PersistenceStructure ce, File dir, PersistenceTransaction listener) throws PersistenceException {
		return wrapped.export(ce, dir, listener);
	}

	public Object fetchLazyObject(LazyReference<?> ref) throws PersistenceExceptionUnchecked {
		return wrapped.fetchLazyObject(ref);
	}

	public PersistenceStructure insertFileBefore(File file, PersistenceTransaction transaction, PersistenceStructure before,	Activity a) throws PersistenceException {
		throw new OperationNotAllowedException("Location is read only.");
	}

	/**
	 * Copies the wrapped iterator into a list so every child is wrapped before the caller sees it.
	 * An empty container yields an empty iterator.
	 */
	public Iterator<PersistenceStructure> list() throws PersistenceException {
		List<PersistenceStructure> list = new ArrayList<PersistenceStructure>();
		Iterator<PersistenceStructure> it = wrapped.list();
		while(it.hasNext()) {
			list.add(wrapAsReadOnly(it.next()));
		}
		return list.iterator();
	}

	public void moveBefore(PersistenceStructure ps, PersistenceTransaction transaction, PersistenceStructure before)
			throws PersistenceException {
		throw new OperationNotAllowedException("Location is read only.");
	}

	/**
	 * Always false, so no name is treated as already present.
	 */
	protected boolean persistenceModelContains(String name) {
		return false;
	}

	/**
	 * Renaming is ignored instead of throwing like the other write operations.
	 */
	public void renameChild(PersistenceStructure ce, String name) {
		//Does nothing...
	}

	public void sort(PersistenceTransaction listener) throws PersistenceException {
		throw new OperationNotAllowedException("Location is read only.");
	}

	public void update(PersistenceElement ce, PersistenceTransaction transaction, Activity a) throws PersistenceException {
		throw new OperationNotAllowedException("Location is read only.");
	}

	protected void writeObjectToMedia(ClcObject mobject, PersistenceStructure ps, Activity a) throws PersistenceException {
		throw new OperationNotAllowedException("Location is read only.");
	}

	public Icon getOpenIcon() {
		return wrapped.getOpenIcon();
	}

	public Icon getIcon() {
		return wrapped.getIcon();
	}

	/**
	 * Applies the same wrapping as list to the page of hits chosen by start and length.
	 */
	public Iterator<PersistenceStructure> search(String query, int start, int length) throws PersistenceException {
		List<PersistenceStructure> result = new ArrayList<PersistenceStructure>();
		Iterator<PersistenceStructure> it = wrapped.search(query, start, length);
		while(it.hasNext()){
			result.add(wrapAsReadOnly(it.next()));
		}
		return result.iterator();
	}

	public int rebuildIndex(Activity a, RebuildIndexProcess process) throws PersistenceException, InterruptedException {
		return wrapped.rebuildIndex(a, process);
	}

	/**
	 * These four commit and start calls cast wrapped to PersistenceModel. They only work when the
	 * wrapped object is a model, as it is for ReadOnlyPersistenceModel; otherwise the cast throws
	 * ClassCastException.
	 */
	public void commitInsert(String prefixedId, Document doc, int timeout) throws PersistenceException {
		((PersistenceModel)wrapped).commitInsert(prefixedId, doc, timeout);
	}

	public void commitUpdate(String prefixedId, Document doc, int timeout) throws PersistenceException {
		((PersistenceModel)wrapped).commitUpdate(prefixedId, doc, timeout);
	}

	public boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure beforeThis) throws PersistenceException {
		return ((PersistenceModel)wrapped).startInsertBefore(holder, beforeThis);
	}

	public void startUpdate(ClcObjectHolder holder) throws PersistenceException {
		((PersistenceModel)wrapped).startUpdate(holder);
	}

	/**
	 * Reading is always allowed here; the write check below always refuses.
	 */
	public void checkReadPermission() throws PersistenceException {
	}

	public void checkWritePermission() throws PersistenceException {
		throw new OperationNotAllowedException("This container is not writeable.");
	}

	public List<PersistencePermissions> getPermissions() throws PersistenceException {
		return new ArrayList<PersistencePermissions>();
	}

	public void setPermission(String principal, boolean read, boolean write, boolean admin) throws PersistenceException {
		throw new OperationNotAllowedException("This container does not support setting permissions.");
	}
}
