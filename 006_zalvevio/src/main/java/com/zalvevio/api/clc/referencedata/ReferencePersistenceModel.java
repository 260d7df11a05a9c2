/*
 * Presents a wrapped persistence model as a read-only reference data location, and as a subclass
 * of ReferencePersistenceContainer it acts as both the model and its root container. Most model
 * calls are forwarded by casting `wrapped` to PersistenceModel. Fetched structures and the recycle
 * bin are given read-only views, attribute changes are refused, and icons get a reference overlay.
 * The removal methods delete through the wrapped model directly and then empty its recycle bin.
 * File-system, index and Lucene calls reach the wrapped model only when it implements the matching
 * interface; otherwise they do nothing or return null.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerPathList;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.graphics.OverlayIconBuilder;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.filemodel.AbstractFileSystemPersistenceContainer;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemAwarePersistenceModel;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.persistence.fulltextsearch.LocalLuceneEnabled;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneEnabled;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFront;
import com.zalvevio.api.clc.persistence.readonly.ReadOnlyPersistenceModel;
import com.zalvevio.api.clc.persistence.readonly.ReadOnlyRecycleBin;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.slf4j.Logger;

public class ReferencePersistenceModel extends ReferencePersistenceContainer implements PersistenceModel, LocalLuceneEnabled, FileSystemAwarePersistenceModel {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ReferencePersistenceModel");

	public static final String NAME = "CLC_References";

	/**
	 * Built on the first getRecycleBin call and reused after that.
	 */
	private RecycleBin rBin;
	/**
	 * The overlay icons are loaded once per class; addReferenceIcon picks the server variant when
	 * isRemote is true.
	 */
	private static final Icon REFERENCE_ICON = IconLoader.loadIcon("navigator/ref_data_container_overlay.png");
	private static final Icon REFERENCE_SERVER_ICON = IconLoader.loadIcon("navigator/ref_data_container_overlay_server.png");

	/**
	 * Every cast of `wrapped` to PersistenceModel in this class relies on this constructor being
	 * given a PersistenceModel.
	 */
	public ReferencePersistenceModel(PersistenceModel wrapped) {
		super(wrapped, null);
	}

	@Override
	public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
		// A server-backed wrapped model yields null; otherwise the bean describes this wrapper,
		// whereas getArgumentsToStaticCreate describes the wrapped model.
		if (wrapped instanceof ServerPersistenceModel) {
			return null;
		} else {
			return new PersistenceModelDescriptionBean(this);
		}
	}

	@Override
	public void addListener(PersistenceStructure struct, PersistenceListener listener) {
		((PersistenceModel) wrapped).addListener(struct, listener);
	}

	@Override
	public Authenticator getAuthenticator() {
		return wrapped.getAuthenticator();
	}

	@Override
	public PersistenceTransaction beginTransaction() {
		return ((PersistenceModel) wrapped).beginTransaction();
	}

	@Override
	public boolean exists(String id) {
		return ((PersistenceModel) wrapped).exists(id);
	}

	@Override
	public PersistenceStructure fetch(String id) throws PersistenceException {
		// Results fetched by id pass through wrapAsReadOnly, while getObjectFromPath returns the
		// wrapped model's structure unchanged.
		PersistenceStructure res = ((PersistenceModel) wrapped).fetch(id);
		return wrapAsReadOnly(res);
	}

	@Override
	public String getLongDescription() {
		return ((PersistenceModel) wrapped).getLongDescription();
	}

	@Override
	public RecycleBin getRecycleBin() {
		if (rBin == null) {
			// The read-only bin wraps both the inner model's bin and a ReadOnlyPersistenceModel
			// over that same inner model.
			rBin = new ReadOnlyRecycleBin(((PersistenceModel) wrapped).getRecycleBin(),
							new ReadOnlyPersistenceModel((PersistenceModel) wrapped));
		}
		return rBin;
	}

	@Override
	public boolean isActive() {
		return ((PersistenceModel) wrapped).isActive();
	}

	@Override
	public void removeListener(PersistenceStructure struct, PersistenceListener listener) {
		((PersistenceModel) wrapped).removeListener(struct, listener);
	}

	@Override
	public void updateActive() {
		((PersistenceModel) wrapped).updateActive();
	}

	/**
	 * Supplies the single argument that create expects, a description of the inner model. create
	 * can then rebuild the inner model and wrap it again.
	 */
	public Object[] getArgumentsToStaticCreate() {
		return new Object[ ]{new PersistenceModelDescriptionBean((PersistenceModel) wrapped)};
	}

	@Override
	public PersistenceModel getPersistenceModel() {
		// The wrapper reports itself as its own model, so structures under it resolve to this
		// instance rather than to the inner model.
		return this;
	}

	@Override
	public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int max) throws PersistenceException {
		return ((PersistenceModel) wrapped).searchWithScore(query, start, max);
	}

	@Override
	public Iterator<SearchResult> searchForProperties(String query, int start, int max) throws PersistenceException {
		return ((PersistenceModel) wrapped).searchForProperties(query, start, max);
	}

	@Override
	public List<PersistenceListener> getListeners(PersistenceStructure struct) {
		return ((PersistenceModel) wrapped).getListeners(struct);
	}

	@Override
	public IndexStatus getIndexStatus() {
		return ((PersistenceModel) wrapped).getIndexStatus();
	}

	@Override
	public void list(IteratorResultHandler handler) {
		// When the model is inactive, the handler gets an empty iterator and the inherited
		// container listing is never reached.
		if (!isActive()) {
			handler.callHandler(IteratorTools.<PersistenceStructure>getEmptyIterator());
		} else {
			super.list(handler);
		}
	}

	@Override
	public CustomAttribute[ ] getAllAttributes() throws PersistenceException {
		return ((PersistenceModel) wrapped).getAllAttributes();
	}

	@Override
	public CustomAttribute getAttribute(String attributeId) throws PersistenceException {
		return ((PersistenceModel) wrapped).getAttribute(attributeId);
	}

	/**
	 * Attribute reads pass through to the inner model, but both attribute writes always throw
	 * OperationNotAllowedException.
	 */
	public void insertAttribute(CustomAttribute attribute) throws PersistenceException {
		throw new OperationNotAllowedException("Cannot change attributes on read-only location");
	}

	public void removeAttribute(CustomAttribute attribute) throws PersistenceException {
		throw new OperationNotAllowedException("Cannot change attributes on read-only location");
	}

	@Override
	public byte[ ] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
		byte[ ] res = ((PersistenceModel) wrapped).fetchLazyByteArray(mainId, objId);
		return res;
	}

	@Override
	public void addLazyObject(byte[ ] lazyObject, String mainId, int objId) throws PersistenceException {
		((PersistenceModel) wrapped).addLazyObject(lazyObject, mainId, objId);
	}

	@Override
	public boolean permissionsSupport() {
		return ((PersistenceModel) wrapped).permissionsSupport();
	}

	@Override
	public boolean isRemote() {
		return ((PersistenceModel) wrapped).isRemote();
	}

	/**
	 * args[0] must be a PersistenceModelDescriptionBean, or the cast throws ClassCastException. If
	 * PersistenceUtil cannot build the inner model, the result is null instead of a wrapper.
	 */
	public static PersistenceModel create(Object[ ] args) {
		PersistenceModelDescriptionBean description = (PersistenceModelDescriptionBean) args[0];
		PersistenceModel pm = PersistenceUtil.createPersistenceModel(description);
		return pm == null ? null : new ReferencePersistenceModel(pm);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public PersistenceStructure getObjectFromPath(String[ ] path) throws PersistenceException {
		return ((PersistenceModel) wrapped).getObjectFromPath(path);
	}

	/**
	 * Lists the siblings under the version's parent and deletes either that version or the whole
	 * parent through the wrapped model, with no transaction. On success it empties the inner
	 * recycle bin and calls the handler with null. Failures in either step are only logged, and
	 * the handler is then never called.
	 */
	public void removeReferenceVersion(final ReferencePersistenceContainer container, final VoidResultHandler handler) {
		final ReferencePersistenceContainer parent = (ReferencePersistenceContainer) container.getParent();

		parent.list(new IteratorResultHandler() {
			@Override
			protected void handleResult(Iterator<PersistenceStructure> res) {
				// skip the first entry; if no other entry remains, the parent is deleted instead
				res.next();
				// For example, a parent listing versions A and B still has an entry after the
				// first, so only container is removed. A parent listing one version has none left,
				// so the parent is removed. An empty listing would make the preceding next() throw
				// NoSuchElementException. getInner() makes the delete act on the underlying
				// structure, not on the reference view.
				ReferencePersistenceContainer toDelete = res.hasNext() ? container : parent;
				wrapped.remove(new VoidResultHandler() {
					@Override
					protected void handleResult() {
						((PersistenceModel) wrapped).getRecycleBin().empty();
						// This is the only path that completes the caller's handler.
						handler.callHandler(null);
					}

					@Override
					protected void handleException(PersistenceException e) {
						LOGGER.error("", e);
					}

				}, toDelete.getInner(), null);
			}

			@Override
			protected void handleException(PersistenceException e) {
				LOGGER.error("", e);
			}
		});
	}

	/**
	 * The object's parent must belong to a ReferencePersistenceModel, or the cast fails. The
	 * object is looked up by its name alone at the root of that model's inner model. Lookup errors
	 * propagate to the caller; removal errors inside the handler are only logged. The removal runs
	 * in the caller's transaction t.
	 */
	public void removeReferenceFromRoot(PersistenceStructure object, PersistenceTransaction t) throws PersistenceException {
		ReferencePersistenceModel rpm = (ReferencePersistenceModel) object.getParent().getPersistenceModel();
		PersistenceStructure objectFromPath =
						rpm.wrapped.getObjectFromPath(new String[ ]{object.getName()});
		wrapped.remove(new VoidResultHandler() {
			@Override
			protected void handleResult() {
				((PersistenceModel) wrapped).getRecycleBin().empty();
			}

			@Override
			protected void handleException(PersistenceException e) {
				LOGGER.error("", e);
			}
		}, objectFromPath, t);
	}

	/**
	 * The method is final and delegates with the same object and transaction.
	 */
	public final void removeDownloadedReferencesFile(PersistenceStructure object, PersistenceTransaction t) throws PersistenceException {
		removeReferenceFromRoot(object, t);
	}

	@Override
	public Icon getOpenIcon() {
		Icon baseIcon = super.getOpenIcon();
		return addReferenceIcon(baseIcon);
	}

	@Override
	public Icon getIcon() {
		Icon baseIcon = super.getIcon();
		return addReferenceIcon(baseIcon);
	}

	/**
	 * For example, when the wrapped model reports isRemote true, the server overlay is drawn on
	 * the base icon; otherwise the local overlay is used.
	 */
	private Icon addReferenceIcon(Icon icon) {
		Icon referenceIcon = isRemote() ? REFERENCE_SERVER_ICON : REFERENCE_ICON;
		return OverlayIconBuilder.createOverlayIcon(icon, referenceIcon);
	}

	@Override
	public PersistenceContainer getParent() {
		// The parent is always the model manager singleton, so this location sits directly under
		// the manager whatever the inner model's parent is.
		return PersistenceModelManager.getInstance();
	}

	public PersistenceContainer getWrapped() {
		return wrapped;
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void refresh(VoidResultHandler handler) {
		super.refresh(handler);
	}

	@Override
	public void setLuceneFront(LuceneFront luceneFront) {
		// When the inner model is not LocalLuceneEnabled, setting is a no-op and getting returns
		// null. waitForIndexThreadsToFinish checks the broader LuceneEnabled interface instead.
		if (wrapped instanceof LocalLuceneEnabled) {
			((LocalLuceneEnabled) wrapped).setLuceneFront(luceneFront);
		}
	}

	@Override
	public LuceneFront getLuceneFront() {
		if (wrapped instanceof LocalLuceneEnabled) {
			return ((LocalLuceneEnabled) wrapped).getLuceneFront();
		}
		return null;
	}

	@Override
	public void waitForIndexThreadsToFinish() throws PersistenceException {
		if (wrapped instanceof LuceneEnabled) {
			((LuceneEnabled) wrapped).waitForIndexThreadsToFinish();
		}
	}

	public void createAndRebuildIndexIfNecessary(ApplicationContext applicationContext) {
		// Index creation and rebuild only happen for file-system inner models; for any other model
		// the call does nothing.
		if (wrapped instanceof FileSystemPersistenceModel) {
			((FileSystemPersistenceModel) wrapped).createAndRebuildIndexIfNecessary(applicationContext);
		}
	}

	@Override
	public ClcObject getObject() {
		// The location object is created lazily, but its parent is reset on every call so it
		// always matches getParent.
		if (folderObject == null) {
			folderObject = new LocationObject(this);
		}
		folderObject.setParent(getParent());
		return folderObject;
	}

	@Override
	public boolean isFileSystemPersistenceModel() {
		return wrapped instanceof FileSystemPersistenceModel;
	}

	@Override
	public File getFile(PersistenceStructure object) {
		// isFileSystemPersistenceModel must be true before calling, or this throws
		// IllegalStateException.
		if (!isFileSystemPersistenceModel()) {
			throw new IllegalStateException("Must only be called for wrapped file system based models");
		}

		// A reference container maps to its own directory. Any other object is resolved by name
		// inside its parent's directory, so that parent must be a ReferencePersistenceContainer.
		if (object instanceof ReferencePersistenceContainer) {
			return getDir(object);
		}
		return ContainerUtils.getFile(getDir(object.getParent()), object.getName(), true);
	}

	@Override
	public PersistenceContainerPathList getAllContainers(List<String> exclude, int level) throws PersistenceException {
		// When the inner model is an AbstractPersistenceContainer it does the traversal; otherwise
		// the inherited container traversal runs.
		if (wrapped instanceof AbstractPersistenceContainer) {
			return ((AbstractPersistenceContainer) wrapped).getAllContainers(exclude, level);
		}
		return super.getAllContainers(exclude, level);
	}

	private File getDir(PersistenceStructure object) {
		// Both casts must hold: the object is a ReferencePersistenceContainer whose inner
		// structure is an AbstractFileSystemPersistenceContainer, or a ClassCastException follows.
		return ((AbstractFileSystemPersistenceContainer) ((ReferencePersistenceContainer) object).getInner()).getDir();
	}
}
