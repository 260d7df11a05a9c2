/*
 * Serves client calls on the server's persistence models and on its users and groups, on behalf of
 * a logged-in session. Most model operations go through asUser. It looks the model up by id, binds
 * the session's user to the thread on the shared authenticator, and runs the work. It rewords
 * persistence failures as ServiceException and ends the session in a finally block. Other methods
 * pair beginSessionOnThread and endSessionOnThread by hand, or bind the model's own authenticator
 * with beginSession and endSession. The single instance comes from initialize, and the static
 * session helpers reach its authenticator through getInstance, so initialize must run first.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.CompressionEnabledPersistenceModel;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.framework.HistoryEntryValue;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.SearchResultMetadataAssociation;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneEnabled;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.persistence.TransportInsertResult;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;
import com.zalvevio.client.thin.model.persistence.TransportNeighborhoodMap;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceFile;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModelFeature;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.persistence.TransportSearchResult;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserConfiguration;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.PersistenceModelNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainerPathList;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;
import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
import com.zalvevio.client.thin.model.viewer.HistoryEntryThin;
import com.zalvevio.client.thin.model.query.ModelQueryResults;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;

import org.slf4j.Logger;

/**
 * The server's service layer over the persistence models: it holds the server's application
 * context and the authenticator the persistence models check their users with, binds a user's
 * session to the working thread, and manages users and groups on behalf of a session.
 */
public class ModelService {

	/**
	 * Logs under the persistence category: rejected logins, refused non-admin edits, wrong root
	 * passwords and history entries that could not be rewritten.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, ModelService.class);

	/**
	 * Gives the state of the index server the persistence models use.
	 */
	public interface IndexServerStatusRetriever {
		/**
		 * Asked afresh on each getIndexServerStatus call, so the answer is not cached here.
		 */
		IndexServerStatus getIndexServerStatus();
	}

	/**
	 * Written by initialize and read through getInstance. Both are synchronized on the class, so a
	 * thread sees the instance another thread stored. It stays null until initialize runs, and a
	 * later initialize replaces it.
	 */
	private static ModelService instance;

	/**
	 * Gives the import and export plugin managers listed to clients, and is passed to
	 * EditServiceHelper when an edited object is saved.
	 */
	private final ApplicationContext sharedApplicationContext;

	/**
	 * The server-wide authenticator. The static session helpers bind users on it, and the user,
	 * group, admin and password calls below are answered by it.
	 */
	private final Authenticator authenticator;

	/**
	 * Empty when the server gave no retriever; getIndexServerStatus then builds a fixed status
	 * instead of asking.
	 */
	private final Optional<IndexServerStatusRetriever> indexServerStatusRetriever;

	/**
	 * Private, so the only way to get an instance is initialize.
	 */
	private ModelService(ApplicationContext sharedApplicationContext, Authenticator authenticator, Optional<IndexServerStatusRetriever> indexServerStatusRetriever) {
		this.sharedApplicationContext = sharedApplicationContext;
		this.authenticator = authenticator;
		this.indexServerStatusRetriever = indexServerStatusRetriever;
	}

	/**
	 * Called once at server start, after the plugins and the persistence models are loaded.
	 */
	public static synchronized void initialize(ApplicationContext applicationContext, Authenticator authenticator, Optional<IndexServerStatusRetriever> indexServerStatusRetriever) {
		// Replaces any earlier instance; calls made through getInstance afterwards see the new
		// context, authenticator and retriever.
		instance = new ModelService(applicationContext, authenticator, indexServerStatusRetriever);
	}

	/**
	 * @return the service, or null before the server has initialized it.
	 */
	public static synchronized ModelService getInstance() {
		// beginSessionOnThread and endSessionOnThread use this result without a null check, so
		// they need initialize to have run.
		return instance;
	}

	/**
	 * Lets the persistence models act as the session's user on this thread until
	 * {@link #endSessionOnThread()}; each call must be matched by one call of that.
	 */
	public static void beginSessionOnThread(CLCServerApplicationSession session) throws AuthenticationFailureException {
		// The password is held as characters on the session and turned into a String for the
		// authenticator. When the credentials are rejected this throws, and the callers in this
		// class then skip endSessionOnThread, calling it only after this has returned normally.
		getInstance().authenticator.beginSession(session.getUsername(), new String(session.getPassword()));
	}

	/**
	 * Ends the session that the last {@link #beginSessionOnThread(CLCServerApplicationSession)}
	 * began on this thread.
	 */
	public static void endSessionOnThread() {
		// Called from finally blocks throughout the class, so it runs whether the work in between
		// returned or threw.
		getInstance().authenticator.endSession();
	}

	public ApplicationContext getSharedApplicationContext() {
		return sharedApplicationContext;
	}

	public IndexServerStatus getIndexServerStatus() {
		// A present retriever answers for itself, and its status is passed on unchanged.
		if (indexServerStatusRetriever.isPresent()) {
			return indexServerStatusRetriever.get().getIndexServerStatus();
		}
		// Without a retriever the status is made here: a local index whose ping is reported as
		// failed, described as not initialized.
		IndexServerStatus status = new IndexServerStatus();
		status.setLocal(true);
		status.setPingOk(false);
		status.setStatusDescription("Not initialized");
		return status;
	}

	/**
	 * The object that the URL names, read with the session's credentials.
	 */
	public ClcObject getClcObject(ClcUrlParameter clcUrlParameter, CLCServerApplicationSession session) throws ServiceException {
		try {
			// UrlHelper resolves the URL as the session's user. Both of its failure kinds become
			// one ServiceException that repeats the URL and the cause's message.
			PersistenceStructure structure = UrlHelper.getFrom(clcUrlParameter, session);
			return structure.getObject();
		} catch (PersistenceException | AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not read " + clcUrlParameter.getClcUrl() + ": " + e.getMessage());
		}
	}

	/**
	 * The folder that the URL names, read with the session's credentials.
	 */
	public PersistenceContainer getPersistenceContainer(ClcUrlParameter clcUrlParameter, CLCServerApplicationSession session) throws ServiceException {
		PersistenceStructure structure;
		try {
			structure = UrlHelper.getFrom(clcUrlParameter, session);
		} catch (PersistenceException | AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not read " + clcUrlParameter.getClcUrl() + ": " + e.getMessage());
		}
		// A URL that resolves to an element rather than a folder is refused here, so callers such
		// as insertObjects can insert into the result without checking its type.
		if (!(structure instanceof PersistenceContainer)) {
			throw new ServiceException(clcUrlParameter.getClcUrl() + " is not a folder.");
		}
		return (PersistenceContainer) structure;
	}

	/**
	 * Lets the persistence model act as the session's user on this thread until
	 * {@link #endSession(PersistenceModel)}.
	 */
	public void beginSession(PersistenceModel model, CLCServerApplicationSession session) throws ServiceException {
		// Binds on the model's own authenticator, not the shared one. A model without one (null)
		// is used as it is, with no user bound.
		Authenticator modelAuthenticator = model.getAuthenticator();
		if (modelAuthenticator != null) {
			try {
				modelAuthenticator.beginSession(session.getUsername(), new String(session.getPassword()));
			} catch (AuthenticationFailureException e) {
				// A rejected login reaches the client as NotAuthorizedException; in insertObjects
				// this happens before any transaction is begun.
				throw new NotAuthorizedException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Must follow beginSession for the same model. Like it, this does nothing when the model has
	 * no authenticator.
	 */
	public void endSession(PersistenceModel model) {
		Authenticator modelAuthenticator = model.getAuthenticator();
		if (modelAuthenticator != null) {
			modelAuthenticator.endSession();
		}
	}

	/**
	 * History entries made on the server carry the name of the user the server runs as; they are
	 * given the name of the user the work was done for. Entries made by anyone else keep theirs.
	 */
	public void correctHistoryUser(History history, String username) {
		// The operating-system user the JVM runs as, read from the system property. When it is
		// null, no entry matches and the history is left as it is.
		String serverUser = System.getProperty("user.name");
		for (HistoryEntry entry : history.getEntries()) {
			if (serverUser != null && serverUser.equals(entry.getUserName())) {
				try {
					// The entry's state is taken out through its serialization replacement,
					// edited, and written back with restoreState. The cast needs writeReplace to
					// give a HistoryEntryValue.
					HistoryEntryValue value = (HistoryEntryValue) entry.writeReplace();
					value.userName = username;
					entry.restoreState(value);
				} catch (ObjectStreamException e) {
					// A failure on one entry is only logged, and the loop goes on, so the
					// remaining entries are still corrected.
					LOGGER.warn("Could not set the user of a history entry to " + username, e);
				}
			}
		}
	}

	/**
	 * Inserts the objects at the end of the folder that the URL names, in one transaction, as the
	 * session's user.
	 *
	 * @return the inserted structures, in the order of the objects
	 */
	public List<PersistenceStructure> insertObjects(ClcUrlParameter clcUrlParameter, ClcObject[] objects, CLCServerApplicationSession session) throws ServiceException {
		// The folder is resolved before any session is bound, so an unreadable URL or a non-folder
		// fails with no session to end.
		PersistenceContainer container = getPersistenceContainer(clcUrlParameter, session);
		PersistenceModel model = container.getPersistenceModel();
		// Binds on the model's own authenticator. The finally below ends it on every path out,
		// including the rollback path.
		beginSession(model, session);
		try {
			// All the objects share this one transaction, so either all of them are committed or,
			// after the first failure, none are.
			PersistenceTransaction transaction = model.beginTransaction();
			List<PersistenceStructure> inserted = new ArrayList<>();
			try {
				for (ClcObject object : objects) {
					// Passing null as the reference is what places each object after the one
					// inserted before it.
					inserted.add(container.insertBefore(object, transaction, null));
				}
			} catch (PersistenceException | RuntimeException e) {
				// RuntimeException is caught along with PersistenceException, so an unchecked
				// failure of an insert also rolls the transaction back before it is wrapped.
				transaction.rollback();
				throw new ServiceException(e, "Could not insert into " + container.getName() + ": " + e.getMessage());
			}
			// Reached only when every insert succeeded. An empty objects array commits an empty
			// transaction and returns an empty list.
			transaction.commit();
			return inserted;
		} finally {
			endSession(model);
		}
	}

	/**
	 * Whether the persistence model holds an element with this id that the session's user may see.
	 */
	public boolean exists(String modelId, String elementId, CLCServerApplicationSession session) throws ServiceException {
		// The model is looked up before binding, so an unknown model id fails with
		// PersistenceModelNotFoundException and no session has to be ended.
		PersistenceModel model = getPersistenceModel(modelId);
		try {
			// Unlike insertObjects, this binds on the shared authenticator rather than the model's
			// own.
			beginSessionOnThread(session);
		} catch (AuthenticationFailureException e) {
			throw new NotAuthorizedException(e.getMessage(), e);
		}
		try {
			// The check runs while the user is bound, and endSessionOnThread runs in the finally
			// whether exists returns or throws.
			return model.exists(elementId);
		} finally {
			endSessionOnThread();
		}
	}

	public boolean isPersistenceModelActive(String modelId, CLCServerApplicationSession session) throws ServiceException {
		// Reads the model's state without binding the session's user.
		return getPersistenceModel(modelId).isActive();
	}

	/**
	 * Whether the persistence model keeps permissions on its folders.
	 */
	public boolean permissionsSupport(String modelId, CLCServerApplicationSession session) throws ServiceException {
		return getPersistenceModel(modelId).permissionsSupport();
	}

	/**
	 * The paths of the folders below the folder with the given id, down to the given level, with
	 * the number of elements in each; folders whose names are in exclude are left out.
	 */
	public TransportPersistenceContainerPathList getAllContainers(String persistenceId, String containerId, List<String> exclude, int level, CLCServerApplicationSession session) throws ServiceException {
		PersistenceModel model = getPersistenceModel(persistenceId);
		try {
			beginSessionOnThread(session);
		} catch (AuthenticationFailureException e) {
			throw new NotAuthorizedException(e.getMessage(), e);
		}
		try {
			// Fetched as the bound user. A null result and a non-folder result both fall into the
			// same not-a-folder error, because instanceof is false for null.
			PersistenceStructure structure = model.fetch(containerId);
			if (!(structure instanceof AbstractPersistenceContainer)) {
				throw new ServiceException("The element '" + containerId + "' is not a folder.");
			}
			// Example: a result of two paths gives arrays of length 2, where transportPaths[0]
			// holds the names of the first path and counts[0] holds its count. Index i of both
			// arrays describes the same folder.
			List<Pair<List<String>, Integer>> paths = ((AbstractPersistenceContainer) structure).getAllContainers(exclude, level).getPaths();
			// The pairs are split into two parallel arrays because the transport object carries
			// paths and counts as separate properties.
			String[][] transportPaths = new String[paths.size()][];
			int[] counts = new int[paths.size()];
			for (int i = 0; i < paths.size(); i++) {
				transportPaths[i] = paths.get(i).left().toArray(new String[0]);
				counts[i] = paths.get(i).right();
			}
			TransportPersistenceContainerPathList result = new TransportPersistenceContainerPathList();
			result.setPaths(transportPaths);
			result.setCounts(counts);
			return result;
		} catch (PersistenceException e) {
			// The not-a-folder ServiceException thrown above is not caught here; only persistence
			// failures are reworded with the container id.
			throw new ServiceException(e, "Could not list the folders of '" + containerId + "': " + e.getMessage());
		} finally {
			endSessionOnThread();
		}
	}

	private static PersistenceModel getPersistenceModel(String modelId) throws PersistenceModelNotFoundException {
		// The model is looked up in the global PersistenceModelManager. A null lookup becomes
		// PersistenceModelNotFoundException, which the callers here let pass out unchanged.
		PersistenceModel model = PersistenceModelManager.getInstance().getPersistenceModel(modelId);
		if (model == null) {
			throw new PersistenceModelNotFoundException("No persistence model with the id '" + modelId + "'.");
		}
		return model;
	}

	/**
	 * The export plugins of the server.
	 */
	public ExportPluginReference[] getExportPluginReferences() {
		// Lists all export plugins the context's manager holds, regardless of any object.
		return toReferences(sharedApplicationContext.getExportPluginManager().getAllExportPlugins());
	}

	/**
	 * The export plugins that can export all of the referenced objects together.
	 */
	public ExportPluginReference[] getExportPluginReferences(List<CLCObjectReference> clcObjectReferences, CLCServerApplicationSession session) throws ServiceException {
		// One slot for each reference, filled in the same order as the references.
		ClcObject[] objects = new ClcObject[clcObjectReferences.size()];
		try {
			beginSessionOnThread(session);
			try {
				for (int i = 0; i < objects.length; i++) {
					// Fetched through the manager by object id alone, across all models, while the
					// user is bound.
					PersistenceStructure structure = PersistenceModelManager.getInstance().fetch(clcObjectReferences.get(i).getClcObjectId());
					if (structure == null) {
						// This ServiceException passes through the inner finally, so the session
						// still ends. The outer catch does not take it, because that catch rewords
						// only persistence and login failures.
						throw new ServiceException("Object not found: " + clcObjectReferences.get(i).getClcObjectId());
					}
					objects[i] = structure.getObject();
				}
			} finally {
				// The session is ended before the plugins are asked, since the plugin manager
				// works only on the objects already read.
				endSessionOnThread();
			}
		} catch (PersistenceException | AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not read the objects to export: " + e.getMessage());
		}
		// The plugin manager decides from the read objects which export plugins fit them.
		return toReferences(sharedApplicationContext.getExportPluginManager().getSuitablePlugins(objects));
	}

	private static ExportPluginReference[] toReferences(List<ExportPlugin> plugins) {
		List<ExportPluginReference> references = new ArrayList<>();
		for (ExportPlugin plugin : plugins) {
			ExportPluginReference reference = new ExportPluginReference();
			// Only each plugin's class key is carried into its reference, in the manager's order.
			reference.setExportPluginClassKey(plugin.getClassKey());
			references.add(reference);
		}
		return references.toArray(new ExportPluginReference[0]);
	}

	/**
	 * The import plugins of the server.
	 */
	public ImportPluginReference[] getImportPluginReferences() {
		List<ImportPluginReference> references = new ArrayList<>();
		// The import plugin manager needs the context as an argument. As with export plugins, only
		// the class key goes into each reference.
		for (ImportPlugin plugin : sharedApplicationContext.getImportPluginManager().getAllImportPlugins(sharedApplicationContext)) {
			ImportPluginReference reference = new ImportPluginReference();
			reference.setImportPluginClassKey(plugin.getClassKey());
			references.add(reference);
		}
		return references.toArray(new ImportPluginReference[0]);
	}

	/**
	 * Checks the session's credentials with the authenticator, then marks the session as an
	 * administrator's when its user is in the administrators' group and gives it the user's
	 * metainformation. A rejected login throws, so no session is made for it.
	 */
	public void updateSessionPermissions(CLCServerApplicationSession session) throws NotAuthorizedException {
		try {
			beginSessionOnThread(session);
		} catch (AuthenticationFailureException e) {
			// Logged at info level with the authenticator's own message before the login is
			// refused.
			LOGGER.info("Login rejected for user " + session.getUsername() + ": " + e.getMessage());
			throw new NotAuthorizedException(e.getMessage(), e);
		}
		try {
			// isAdmin binds and ends a session of its own while this one is still bound. Each
			// begin there is matched by its own end.
			session.setAdmin(isAdmin(session));
			// The metainformation is read from the shared authenticator by user name.
			session.setUserMetainformation(authenticator.getUserMetainformation(session.getUsername()));
		} catch (ServiceException e) {
			// A failing admin check also refuses the login, rather than leaving the session
			// without its admin flag and metainformation.
			throw new NotAuthorizedException(e.getMessage(), e);
		} finally {
			endSessionOnThread();
		}
	}

	/**
	 * Asks the authenticator's own admin check (the administrators' group, or the built-in
	 * store's root user) for the session's user.
	 */
	public boolean isAdmin(CLCServerApplicationSession session) throws ServiceException {
		try {
			beginSessionOnThread(session);
		} catch (AuthenticationFailureException e) {
			// A rejected login is not read as "not an admin". It is thrown as
			// NotAuthorizedException instead.
			throw new NotAuthorizedException(e.getMessage(), e);
		}
		try {
			// checkAdminPermission signals a non-admin by throwing PersistenceException, which
			// becomes false below. A normal return means the user is an admin.
			authenticator.checkAdminPermission();
			return true;
		} catch (PersistenceException e) {
			// Only the persistence failure of the admin check maps to false; the session is still
			// ended by the finally.
			return false;
		} finally {
			endSessionOnThread();
		}
	}

	public String getAdminGroupID(CLCServerApplicationSession session) {
		// The answer comes from the authenticator alone; the session is not consulted.
		return authenticator.getAdminGroupID();
	}

	public boolean canEditUsersAndGroups(CLCServerApplicationSession session) {
		// The answer is the authenticator's isEditable, whoever the session's user is.
		return authenticator.isEditable();
	}

	/**
	 * The groups of the session's own user.
	 */
	public List<String> getGroups(CLCServerApplicationSession session) throws ServiceException {
		// Delegates with the session's own user name as the account.
		return getGroups(session.getUsername(), session);
	}

	public List<String> getGroups(String accountName, CLCServerApplicationSession session) throws ServiceException {
		try {
			// The group and user queries pass a Session made from the caller's credentials instead
			// of binding the user to the thread. UserGroupException becomes a ServiceException
			// that names the account.
			return authenticator.getGroups(accountName, createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not read the groups of " + accountName + ": " + e.getMessage());
		}
	}

	public List<String> getAllGroups(CLCServerApplicationSession session) throws ServiceException {
		try {
			return authenticator.getAllGroups(createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not read the groups: " + e.getMessage());
		}
	}

	public List<String> getUsersInGroup(String groupName, CLCServerApplicationSession session) throws ServiceException {
		try {
			return authenticator.getUsersInGroup(groupName, createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not read the users of group " + groupName + ": " + e.getMessage());
		}
	}

	public List<String> getUsers(CLCServerApplicationSession session) {
		// The authenticator's getUsers declares no checked exception here, so nothing is wrapped.
		return authenticator.getUsers(createSession(session));
	}

	public void addGroup(String groupName, CLCServerApplicationSession session) throws ServiceException {
		// checkAdmin binds and ends its own session. For a non-admin it throws
		// NotAuthorizedException, so the authenticator is not called at all. The other edit
		// methods below follow the same order.
		checkAdmin(session);
		try {
			authenticator.addGroup(groupName, createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not add group " + groupName + ": " + e.getMessage());
		}
	}

	/**
	 * Adds the user with its first password. The authenticator keeps no more than the account
	 * and the password: the meta information is not stored here.
	 */
	public void addUser(String accountName, String password, UserMetainformation metaInformation, CLCServerApplicationSession session) throws ServiceException {
		checkAdmin(session);
		try {
			// Account changes report failure as AuthenticationFailureException rather than
			// UserGroupException, and that is what is wrapped here and in removeUser.
			authenticator.addUser(accountName, password, createSession(session));
		} catch (AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not add user " + accountName + ": " + e.getMessage());
		}
	}

	public void addUserToGroup(String accountName, String groupName, CLCServerApplicationSession session) throws ServiceException {
		checkAdmin(session);
		try {
			authenticator.addUserToGroup(accountName, groupName, createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not add " + accountName + " to group " + groupName + ": " + e.getMessage());
		}
	}

	public void removeGroup(String groupName, CLCServerApplicationSession session) throws ServiceException {
		checkAdmin(session);
		try {
			authenticator.removeGroup(groupName, createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not remove group " + groupName + ": " + e.getMessage());
		}
	}

	public void removeUser(String accountName, CLCServerApplicationSession session) throws ServiceException {
		checkAdmin(session);
		try {
			authenticator.removeUser(accountName, createSession(session));
		} catch (AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not remove user " + accountName + ": " + e.getMessage());
		}
	}

	public void removeUserFromGroup(String accountName, String groupName, CLCServerApplicationSession session) throws ServiceException {
		checkAdmin(session);
		try {
			authenticator.removeUserFromGroup(accountName, groupName, createSession(session));
		} catch (Authenticator.UserGroupException e) {
			throw new ServiceException(e, "Could not remove " + accountName + " from group " + groupName + ": " + e.getMessage());
		}
	}

	/**
	 * An administrator may set any user's password; other users only their own.
	 */
	public void setPassword(String accountName, String password, CLCServerApplicationSession session) throws ServiceException {
		// Example: user a setting the password of a skips the admin check, while setting the
		// password of b needs checkAdmin to pass. The names are compared with equals, so the
		// comparison is case-sensitive.
		if (!accountName.equals(session.getUsername())) {
			checkAdmin(session);
		}
		try {
			authenticator.setPassword(accountName, password, createSession(session));
		} catch (AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not set the password of " + accountName + ": " + e.getMessage());
		}
	}

	/**
	 * Sets the password of the built-in user store's root user, kept in the users configuration
	 * with the store's other passwords. An administrator may set it; anyone else must give the
	 * current root password.
	 */
	public void setRootPassword(String newPassword, String oldPassword, CLCServerApplicationSession session) throws ServiceException {
		// Locks on the shared subsystem constant, so that two calls of this method cannot both
		// read the same configuration and then overwrite each other's change.
		synchronized (ServerConfigurationModule.SUBSYSTEM_USERS) {
			UserConfiguration conf = (UserConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_USERS);
			String rootPassword = conf.getRootPassword();
			// An empty or unset stored password never matches, so when no root password is set,
			// only an administrator gets through. Example: stored x and given x passes without the
			// admin check; given y falls back to isAdmin.
			boolean oldPasswordRight = !StringTools.isEmptyOrNull(rootPassword) && rootPassword.equals(oldPassword);
			// isAdmin is asked only when the old password is wrong, and it may itself throw
			// NotAuthorizedException for a rejected login.
			if (!oldPasswordRight && !isAdmin(session)) {
				LOGGER.info("User " + session.getUsername() + " gave a wrong root password and is not an administrator");
				throw new NotAuthorizedException("The current root password is not correct");
			}
			// The change is made on a clone, so the configuration instance that was read is not
			// altered. The clone goes back through setServerConfiguration together with the
			// session.
			UserConfiguration changed = BeanCloner.beanClone(conf, BaseImplementationProvider.getCloneContext());
			changed.setRootPassword(newPassword);
			ServerConfigurationHelper.setServerConfiguration(changed, session);
		}
	}

	private void checkAdmin(CLCServerApplicationSession session) throws ServiceException {
		// Used before each user and group change, and before setting another user's password. Each
		// check binds and ends a session through isAdmin.
		if (!isAdmin(session)) {
			LOGGER.info("User " + session.getUsername() + " is not allowed to edit users and groups");
			throw new NotAuthorizedException("Only an administrator may edit users and groups");
		}
	}

	private static Session createSession(CLCServerApplicationSession session) {
		// A new Session on each call, built from the name and the password characters turned into
		// a String. Nothing binds it to the thread.
		return new Session(session.getUsername(), new String(session.getPassword()));
	}

	// ---- the persistence models, on behalf of a session

	/**
	 * Work on a persistence model that runs as the session's user.
	 */
	private interface PersistenceWork<T> {
		/**
		 * Receives the model that asUser has already looked up. asUser rewords a
		 * PersistenceException but lets a ServiceException from the work pass out as it is.
		 */
		T run(PersistenceModel model) throws PersistenceException, ServiceException;
	}

	/**
	 * Runs the work on the model with the session's user bound to the thread; a persistence
	 * failure reaches the client as a ServiceException that names what failed.
	 */
	private static <T> T asUser(String modelId, CLCServerApplicationSession session, String what, PersistenceWork<T> work) throws ServiceException {
		// The model id is resolved before binding, so an unknown id fails with no session to end.
		PersistenceModel model = getPersistenceModel(modelId);
		try {
			beginSessionOnThread(session);
		} catch (AuthenticationFailureException e) {
			throw new NotAuthorizedException(e.getMessage(), e);
		}
		try {
			// The work's result is returned unchanged, whatever its type T is.
			return work.run(model);
		} catch (PersistenceException | PersistenceExceptionUnchecked e) {
			// The unchecked form is caught with the checked one, so both reach the client with the
			// same prefix. Example: what "Could not read 'x'" and message "denied" give "Could not
			// read 'x': denied".
			throw new ServiceException(e, what + ": " + e.getMessage());
		} finally {
			// Runs after the work returns or throws, and matches the beginSessionOnThread above.
			endSessionOnThread();
		}
	}

	/**
	 * The structure with the id in the model; the model itself for its own id, null for a null id.
	 */
	private static PersistenceStructure find(PersistenceModel model, String id) throws PersistenceException {
		if (id == null) {
			// A null id stands for no structure. findContainer then rejects it as not a folder,
			// because instanceof is false for null.
			return null;
		}
		// The model is itself a structure, so its own id lets a client address the top level like
		// a folder.
		if (id.equals(model.getId())) {
			return model;
		}
		PersistenceStructure structure = model.fetch(id);
		// fetch gives null for an unknown id. That becomes an exception, so callers get null back
		// only for a null id.
		if (structure == null) {
			throw new PersistenceException("No element with the id '" + id + "' in " + model.getName());
		}
		return structure;
	}

	private static PersistenceContainer findContainer(PersistenceModel model, String id) throws PersistenceException {
		PersistenceStructure structure = find(model, id);
		// Example: the id of a plain element, or the id of a recycle bin that is not a container,
		// fails here with the not-a-folder message.
		if (!(structure instanceof PersistenceContainer)) {
			throw new PersistenceException("The element '" + id + "' is not a folder.");
		}
		return (PersistenceContainer) structure;
	}

	/**
	 * The structure with the id below the container: found in the container's listing, so that an
	 * element of a recycle bin is found in the bin it lies in.
	 */
	private static PersistenceStructure findIn(PersistenceContainer container, String id) throws PersistenceException {
		// A linear scan of the container's direct children. Its cost grows with the folder's size,
		// and an element further down the tree is not found.
		for (Iterator<PersistenceStructure> it = container.list(); it.hasNext();) {
			PersistenceStructure structure = it.next();
			// The first child whose id equals the one asked for is returned.
			if (structure.getId().equals(id)) {
				return structure;
			}
		}
		throw new PersistenceException("No element with the id '" + id + "' in " + container.getName());
	}

	private static List<TransportPersistenceStructure> toTransport(Iterator<? extends PersistenceStructure> structures) throws PersistenceException {
		// Converted in the iterator's order; the iterator is consumed by the loop.
		List<TransportPersistenceStructure> result = new ArrayList<>();
		while (structures.hasNext()) {
			result.add(TransportStructures.toTransport(structures.next()));
		}
		return result;
	}

	/**
	 * The structure and each folder above it, up to the model (which is left out): the list the
	 * client rebuilds the path from, last to first.
	 */
	private static List<TransportPersistenceStructure> toTransportPath(PersistenceStructure structure) throws PersistenceException {
		List<TransportPersistenceStructure> path = new ArrayList<>();
		// Starts at the structure itself and climbs getParent until it reaches the model or a null
		// parent. Example: model M, folder A, element e gives [e, A].
		for (PersistenceStructure s = structure; s != null && !(s instanceof PersistenceModel); s = s.getParent()) {
			path.add(TransportStructures.toTransport(s));
		}
		return path;
	}

	public List<TransportPersistenceStructure> fetch(String modelId, String id, CLCServerApplicationSession session) throws ServiceException {
		// For the model's own id, find returns the model and the path loop stops at once, which
		// gives an empty list.
		return asUser(modelId, session, "Could not read '" + id + "'", model -> toTransportPath(find(model, id)));
	}

	public List<TransportPersistenceStructure> list(String modelId, String containerId, boolean inRecycleBin, CLCServerApplicationSession session) throws ServiceException {
		// Only the folder's direct children are listed, converted in listing order.
		return asUser(modelId, session, "Could not list '" + containerId + "'", model -> toTransport(findContainer(model, containerId).list()));
	}

	public TransportPersistenceStructure getObjectFromPath(String[] path, String modelId, String containerId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not find " + String.join("/", path), model -> {
			// getObjectFromPath walks the names below the folder. A null answer becomes a
			// PersistenceException, so asUser reports it with the joined path.
			PersistenceStructure structure = findContainer(model, containerId).getObjectFromPath(path);
			if (structure == null) {
				throw new PersistenceException(String.join("/", path) + " was not found in '" + containerId + "'");
			}
			return TransportStructures.toTransport(structure);
		});
	}

	public int getCount(String modelId, String containerId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not count the elements of '" + containerId + "'", model -> findContainer(model, containerId).count());
	}

	public List<TransportPersistenceModel> listPersistenceModels(CLCServerApplicationSession session) throws ServiceException {
		List<TransportPersistenceModel> result = new ArrayList<>();
		// Each model is converted in its own asUser call, so the user is bound and ended once for
		// each model. A failure on one model stops the whole list with a ServiceException that
		// names that model.
		for (PersistenceModel model : PersistenceModelManager.getInstance().getPersistenceModels()) {
			// The cast needs TransportStructures to give a TransportPersistenceModel when it
			// converts a model.
			result.add(asUser(model.getId(), session, "Could not read the location " + model.getName(), m -> (TransportPersistenceModel) TransportStructures.toTransport(m)));
		}
		return result;
	}

	public TransportPersistenceContainer createContainerBefore(String modelId, String containerId, String name, String referenceId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not create the folder " + name, model -> {
			PersistenceContainer container = findContainer(model, containerId);
			// The reference is looked up among the folder's own children. A null referenceId
			// passes null as the reference, as insertObjects does for its inserts at the end.
			return (TransportPersistenceContainer) TransportStructures.toTransport(container.createContainerBefore(name, null, findIn(container, referenceId, true)));
		});
	}

	public TransportPersistenceContainer createContainerBeforeIfNotExist(String modelId, String containerId, String name, String referenceId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not create the folder " + name, model -> {
			PersistenceContainer container = findContainer(model, containerId);
			// Only the call on the folder differs from createContainerBefore. What happens when a
			// folder of that name already exists is up to the container.
			return (TransportPersistenceContainer) TransportStructures.toTransport(container.createContainerBeforeIfNotExist(name, null, findIn(container, referenceId, true)));
		});
	}

	/**
	 * The reference an insertion is placed before: none for a null id.
	 */
	private static PersistenceStructure findIn(PersistenceContainer container, String referenceId, boolean optional) throws PersistenceException {
		// Only a null id skips the search. Any other id must match a direct child of the
		// container, or the call fails with a PersistenceException.
		return referenceId == null ? null : findIn(container, referenceId);
	}

	/**
	 * The web client's form: the new folder's reference, in the parent's model.
	 */
	public CLCObjectReference createContainerBefore(String name, CLCObjectReference parent, CLCObjectReference before, CLCServerApplicationSession session) throws ServiceException {
		// A null before reference sends a null reference id. The new folder is looked for, and its
		// reference made, in the parent's model.
		TransportPersistenceContainer created = createContainerBefore(parent.getPersistenceModelId(), parent.getClcObjectId(), name, before == null ? null : before.getClcObjectId(), session);
		return toReference(created, parent.getPersistenceModelId());
	}

	public CLCObjectReference createContainerBeforeIfNotExist(String name, CLCObjectReference parent, CLCObjectReference before, CLCServerApplicationSession session) throws ServiceException {
		TransportPersistenceContainer created = createContainerBeforeIfNotExist(parent.getPersistenceModelId(), parent.getClcObjectId(), name, before == null ? null : before.getClcObjectId(), session);
		return toReference(created, parent.getPersistenceModelId());
	}

	private static CLCObjectReference toReference(TransportPersistenceStructure structure, String modelId) {
		// The reference takes the transported id and name, paired with the model id the caller
		// gives.
		CLCObjectReference reference = new CLCObjectReference(structure.getId(), modelId);
		reference.setObjectName(structure.getName());
		return reference;
	}

	/**
	 * Removes the referenced element from its folder, as a removal in the workbench does.
	 */
	public void removeNode(CLCServerApplicationSession session, CLCObjectReference reference) throws ServiceException {
		asUser(reference.getPersistenceModelId(), session, "Could not remove '" + reference.getClcObjectId() + "'", model -> {
			PersistenceStructure structure = find(model, reference.getClcObjectId());
			// The parent is read from the structure itself, so the client needs to send only the
			// element's id.
			structure.getParent().remove(structure, null);
			return null;
		});
	}

	/**
	 * Removes the element from its folder without passing the recycle bin.
	 */
	public void removeDirect(String modelId, String parentId, String structureId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not remove '" + structureId + "'", model -> {
			// The element is looked up among the parent's children, so the id must name a direct
			// child of parentId.
			findContainer(model, parentId).removeDirect(findIn(findContainer(model, parentId), structureId));
			return null;
		});
	}

	/**
	 * Moves the element from one folder to another, before the reference; returns the name it
	 * has in the new folder.
	 */
	public String moveBefore(String modelId, String oldParentId, String newParentId, String structureId, String referenceId, boolean recycled, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not move '" + structureId + "'", model -> {
			// The element is found in the old folder's listing, and the reference later in the new
			// folder's listing.
			PersistenceStructure structure = findIn(findContainer(model, oldParentId), structureId);
			PersistenceContainer target = findContainer(model, newParentId);
			target.moveBefore(structure, null, findIn(target, referenceId, true));
			// Read after moveBefore returns, so any renaming done by the move shows in the answer.
			return structure.getName();
		});
	}

	/**
	 * Renames the element of the folder; returns the name it got (the folder may change it to
	 * keep names unique).
	 */
	public String renameChild(String modelId, String containerId, String structureId, CLCServerApplicationSession session, String newName) throws ServiceException {
		return asUser(modelId, session, "Could not rename '" + structureId + "'", model -> {
			PersistenceContainer container = findContainer(model, containerId);
			// Found among the folder's direct children, so an id from elsewhere in the model fails
			// even if it exists there.
			PersistenceStructure structure = findIn(container, structureId);
			container.renameChild(structure, newName);
			return structure.getName();
		});
	}

	public void sort(String modelId, String containerId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not sort '" + containerId + "'", model -> {
			findContainer(model, containerId).sort(null);
			return null;
		});
	}

	public int allocateObjectId(String modelId, String containerId, String elementId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not allocate an object id for '" + elementId + "'", model -> {
			PersistenceContainer container = findContainer(model, containerId);
			// The element may be fetched from anywhere in the model, not only from the folder.
			// Only an element that holds an object gets an id.
			PersistenceStructure element = find(model, elementId);
			if (!(element instanceof PersistenceElement)) {
				throw new PersistenceException("The element '" + elementId + "' holds no object.");
			}
			try {
				return container.allocateObjectId((PersistenceElement) element, null);
			} catch (IOException e) {
				// The IOException is wrapped as a PersistenceException, so asUser reports it like
				// any other persistence failure.
				throw new PersistenceException(e);
			}
		});
	}

	/**
	 * Stores the uploaded file in the folder, before the reference.
	 */
	public TransportPersistenceElement insertFileBefore(String modelId, String containerId, ThinBinaryData data, String referenceId, CLCServerApplicationSession session) throws ServiceException {
		// Declared outside the try so that the finally can delete the directory on every path once
		// it has been made.
		File directory = null;
		try {
			// Each upload gets its own temporary directory, so two uploads with the same file name
			// do not meet.
			directory = Files.createTempDirectory("upload").toFile();
			// Only the last component of the sent name is kept, so a name with folders in it still
			// lands in the directory. Example: a/b/c.fa is stored as c.fa.
			File file = new File(directory, new File(data.getDataName()).getName());
			// The cast needs the data to have arrived as a SOAPBinaryData carrying its
			// attachment's handler. The stream is closed by try-with-resources.
			try (InputStream in = ((SOAPBinaryData) data).dataHandler.getInputStream()) {
				// Files.copy refuses to overwrite an existing target; the fresh directory means
				// there is none.
				Files.copy(in, file.toPath());
			}
			// The copy is made before the user is bound, so the session covers only the insertion
			// into the folder.
			return asUser(modelId, session, "Could not store " + data.getDataName(), model -> {
				PersistenceContainer container = findContainer(model, containerId);
				PersistenceStructure inserted = container.insertFileBefore(file, null, findIn(container, referenceId, true));
				TransportPersistenceStructure result = TransportStructures.toTransport(inserted);
				if (result instanceof TransportPersistenceFile) {
					// a plain file: the element of its file object, as the client reads the answer
					TransportPersistenceElement element = new TransportPersistenceElement();
					element.setId(result.getId());
					element.setName(result.getName());
					element.setType(String.valueOf(((TransportPersistenceFile) result).getType()));
					element.setReadable(result.isReadable());
					element.setWriteable(result.isWriteable());
					result = element;
				}
				// Any other converted result is refused, since the caller expects an element.
				if (!(result instanceof TransportPersistenceElement)) {
					throw new PersistenceException(data.getDataName() + " was not stored as an element.");
				}
				return (TransportPersistenceElement) result;
			});
		} catch (IOException e) {
			throw new ServiceException(e, "Could not receive " + data.getDataName() + ": " + e.getMessage());
		} finally {
			if (directory != null) {
				// The temporary directory is removed after the insert has returned or failed.
				FileUtil.deleteDirectory(directory);
			}
		}
	}

	/**
	 * Exports the element to a file and hands it to the client as an attachment.
	 */
	public ThinBinaryData export(String modelId, String containerId, String structureId, CLCServerApplicationSession session, HttpServletRequest request) throws ServiceException {
		try {
			File directory = Files.createTempDirectory("export").toFile();
			// Removal is deferred to JVM exit, because the DataHandler reads the exported file
			// when the answer is sent, after this method has returned.
			directory.deleteOnExit();
			File exported = asUser(modelId, session, "Could not export '" + structureId + "'", model -> {
				PersistenceContainer container = findContainer(model, containerId);
				// The element must be a direct child of the folder. export writes into the
				// temporary directory and returns the file it wrote.
				return container.export(findIn(container, structureId), directory, null);
			});
			exported.deleteOnExit();
			SOAPBinaryData result = new SOAPBinaryData();
			result.setDataName(exported.getName());
			// A FileDataSource lets the attachment be streamed from the file rather than held in
			// memory.
			result.dataHandler = new DataHandler(new FileDataSource(exported));
			return result;
		} catch (IOException e) {
			throw new ServiceException(e, "Could not export '" + structureId + "': " + e.getMessage());
		}
	}

	/**
	 * Copies an element of this or another model into the folder, before the reference. The
	 * element to copy may lie in a recycle bin.
	 */
	public TransportPersistenceStructure insertCopyBefore(String modelId, String containerId, String sourceModelId, boolean recycled, String structureId, String referenceId, CLCServerApplicationSession session, Activity activity) throws ServiceException {
		PersistenceModel sourceModel = getPersistenceModel(sourceModelId);
		return asUser(modelId, session, "Could not copy '" + structureId + "'", model -> {
			PersistenceContainer container = findContainer(model, containerId);
			// The source is found with find in its own model by id, not among a folder's children.
			PersistenceStructure source = find(sourceModel, structureId);
			try {
				// A null activity is replaced by NullActivity, so insertBefore is given an
				// activity to report to.
				PersistenceStructure copy = container.insertBefore(source, null, findIn(container, referenceId, true), activity == null ? NullActivity.INSTANCE : activity);
				return TransportStructures.toTransport(copy);
			} catch (InterruptedException e) {
				// The interrupt flag is set again before the ServiceException, so code further up
				// can still see that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new ServiceException(e, "The copy of '" + structureId + "' was stopped");
			}
		});
	}

	// ---- saving objects: the client sends the holder, then the index document

	public TransportInsertResult startInsertBefore(String modelId, String containerId, TransportPersistenceElement element, String referenceId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not save " + element.getName(), model -> {
			PersistenceContainer container = findContainer(model, containerId);
			// The holder is built from the transported element; its id and name are read from it
			// after startInsertBefore returns.
			ClcObjectHolder holder = TransportStructures.toHolder(element);
			TransportInsertResult result = new TransportInsertResult();
			// The result's success flag carries what startInsertBefore returned; the misspelled
			// setter is the transport bean's own.
			result.setSucces(container.startInsertBefore(holder, findIn(container, referenceId, true)));
			result.setId(holder.getId());
			result.setName(holder.getName());
			return result;
		});
	}

	public void startUpdate(String modelId, String containerId, TransportPersistenceElement element, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not save " + element.getName(), model -> {
			// The update counterpart of startInsertBefore; the index document follows later
			// through commitUpdate.
			findContainer(model, containerId).startUpdate(TransportStructures.toHolder(element));
			return null;
		});
	}

	public void commitInsert(String modelId, String containerId, String id, byte[] document, int elementCount, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not save '" + id + "'", model -> {
			// The bytes are deserialized by TransportStructures and cast to LuceneDocument;
			// elementCount is passed through unchanged.
			findContainer(model, containerId).commitInsert(id, (LuceneDocument) TransportStructures.deserialize(document), elementCount);
			return null;
		});
	}

	public void commitUpdate(String modelId, String containerId, String id, byte[] document, int elementCount, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not save '" + id + "'", model -> {
			findContainer(model, containerId).commitUpdate(id, (LuceneDocument) TransportStructures.deserialize(document), elementCount);
			return null;
		});
	}

	public void addLazyObject(String modelId, byte[] lazyObject, String mainId, int objectId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not save a part of '" + mainId + "'", model -> {
			// The bytes are stored as sent, under the main object's id and the part's object id.
			model.addLazyObject(lazyObject, mainId, objectId);
			return null;
		});
	}

	public byte[] fetchLazyByteArray(String modelId, String mainId, int objectId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not read a part of '" + mainId + "'", model -> model.fetchLazyByteArray(mainId, objectId));
	}

	/**
	 * The part of the object as it is stored, sent uncompressed; null when the model holds no
	 * such part.
	 */
	public TransportObjectByteArray fetchLazyObjectByteArray(String modelId, String mainId, int objectId, CLCServerApplicationSession session) throws ServiceException {
		// Goes through the public method, so that call binds and ends its own session.
		byte[] data = fetchLazyByteArray(modelId, mainId, objectId, session);
		if (data == null) {
			return null;
		}
		TransportObjectByteArray result = new TransportObjectByteArray();
		// Marked NO_COMPRESSION because the bytes go out exactly as the model returned them.
		result.setCompressionType(TransportObjectByteArray.TransportCompressionType.NO_COMPRESSION);
		result.setData(data);
		return result;
	}

	/**
	 * The requested part of the object and the parts that follow it, as long as they exist and
	 * their bytes together stay within maxSize, so that the client's reads of the next parts need
	 * no call of their own. The requested part is always sent.
	 */
	public TransportNeighborhoodMap fetchLazyByteArrayNeighborhood(String modelId, String mainId, int objectId, long maxSize, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not read a part of '" + mainId + "'", model -> {
			Map<Integer, TransportObjectByteArray> neighborhood = new HashMap<>();
			long size = 0;
			// The loop has no bound of its own. It ends at the first later part that is missing or
			// fails, or that would push the total past maxSize.
			for (int id = objectId;; id++) {
				byte[] data;
				try {
					data = model.fetchLazyByteArray(mainId, id);
				} catch (PersistenceExceptionUnchecked e) {
					// A failure on the requested part is thrown and reworded by asUser. A failure
					// on a later part only ends the neighbourhood.
					if (id == objectId) {
						throw e;
					}
					break;
				}
				// Example: maxSize 100 and parts of 60, 30 and 20 bytes. The 60 is taken because
				// the first part is exempt; 90 stays within 100; 110 does not. So two parts are
				// sent. A null first part gives an empty map.
				if (data == null || (id != objectId && size + data.length > maxSize)) {
					break;
				}
				size += data.length;
				TransportObjectByteArray part = new TransportObjectByteArray();
				part.setCompressionType(TransportObjectByteArray.TransportCompressionType.NO_COMPRESSION);
				part.setData(data);
				neighborhood.put(id, part);
			}
			TransportNeighborhoodMap result = new TransportNeighborhoodMap();
			result.setMap(neighborhood);
			return result;
		});
	}

	// ---- search

	public List<TransportPersistenceStructureScore> searchWithScore(String modelId, String query, int offset, int limit, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not search for " + query, model -> {
			List<TransportPersistenceStructureScore> result = new ArrayList<>();
			// offset and limit are passed to the model as they come. Each hit keeps its score and
			// sends its structure with the folders above it.
			for (Iterator<PersistenceStructureScore> it = model.searchWithScore(query, offset, limit); it.hasNext();) {
				PersistenceStructureScore hit = it.next();
				TransportPersistenceStructureScore score = new TransportPersistenceStructureScore();
				score.setScore(hit.score);
				// Uses the same structure-first path as fetch, which leaves the model out.
				score.setStructures(toTransportPath(hit.s));
				result.add(score);
			}
			return result;
		});
	}

	public List<TransportSearchResult> searchForProperties(String modelId, String query, int offset, int limit, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not search for " + query, model -> {
			List<TransportSearchResult> result = new ArrayList<>();
			for (Iterator<SearchResult> it = model.searchForProperties(query, offset, limit); it.hasNext();) {
				SearchResult hit = it.next();
				TransportSearchResult transport = new TransportSearchResult();
				transport.setId(hit.id);
				transport.setName(hit.name);
				transport.setPath(hit.path);
				transport.setSearchScore(hit.searchScore);
				List<TransportMetadataAssociation> associations = new ArrayList<>();
				// Each hit's metadata associations are copied one by one as row reference and role
				// pairs.
				for (SearchResultMetadataAssociation association : hit.metadataAssociations) {
					associations.add(new TransportMetadataAssociation(association.rowReference, association.role));
				}
				transport.setMetadataAssociations(associations);
				result.add(transport);
			}
			return result;
		});
	}

	/**
	 * Returns when the model's index has taken in every change made so far.
	 */
	public void waitForIndexThreadsToFinish(String modelId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not wait for the index", model -> {
			// A model that is not LuceneEnabled has no index threads to wait for, and the call
			// returns at once.
			if (model instanceof LuceneEnabled) {
				((LuceneEnabled) model).waitForIndexThreadsToFinish();
			}
			return null;
		});
	}

	// ---- attributes: the client sends and receives them serialized

	public byte[] getAttribute(String modelId, String attributeId, CLCServerApplicationSession session) throws ServiceException {
		// The attribute is serialized to bytes for the client; insertAttribute and removeAttribute
		// deserialize through the same TransportStructures.
		return asUser(modelId, session, "Could not read the attribute " + attributeId, model -> TransportStructures.serialize(model.getAttribute(attributeId)));
	}

	public byte[] getAllAttributes(String modelId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not read the attributes", model -> TransportStructures.serialize(model.getAllAttributes()));
	}

	public void insertAttribute(String modelId, byte[] attribute, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not add the attribute", model -> {
			// The deserialized object must be a CustomAttribute for the cast to succeed.
			model.insertAttribute((CustomAttribute) TransportStructures.deserialize(attribute));
			return null;
		});
	}

	public void removeAttribute(String modelId, byte[] attribute, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not remove the attribute", model -> {
			model.removeAttribute((CustomAttribute) TransportStructures.deserialize(attribute));
			return null;
		});
	}

	// ---- permissions

	public List<TransportPermissionObject> getPermissions(String modelId, String containerId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not read the permissions of '" + containerId + "'", model -> {
			List<TransportPermissionObject> result = new ArrayList<>();
			// One transport object for each permission entry of the folder, holding the group id
			// and its read and write flags.
			for (PersistencePermissions permissions : findContainer(model, containerId).getPermissions()) {
				TransportPermissionObject transport = new TransportPermissionObject();
				transport.setGroup(permissions.getGroupId());
				transport.setReadable(permissions.canRead());
				transport.setWritable(permissions.canWrite());
				result.add(transport);
			}
			return result;
		});
	}

	public void setPermissions(String modelId, String containerId, String groupId, boolean canRead, boolean canWrite, boolean recurse, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not set the permissions of '" + containerId + "'", model -> {
			// The group's flags and recurse are handed to the folder as given.
			findContainer(model, containerId).setPermission(groupId, canRead, canWrite, recurse);
			return null;
		});
	}

	// ---- recycle bins

	/**
	 * The session's user's recycle bin of the model.
	 */
	public TransportRecycleBin getRecycleBin(String modelId, CLCServerApplicationSession session) throws ServiceException {
		// The bin is asked for while the user is bound. The cast needs the converted bin to be a
		// TransportRecycleBin.
		return asUser(modelId, session, "Could not read the recycle bin", model -> (TransportRecycleBin) TransportStructures.toTransport(model.getRecycleBin()));
	}

	/**
	 * Every user's recycle bin of the model, where the model keeps one a user.
	 */
	public List<TransportRecycleBin> listRecycleBins(String modelId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not list the recycle bins", model -> {
			List<TransportRecycleBin> result = new ArrayList<>();
			// A model with per-user bins lists all of them; any other model has its single bin
			// sent as a one-element list.
			if (model instanceof HasUserRecycleBins) {
				for (Iterator<RecycleBin> it = ((HasUserRecycleBins) model).listRecycleBins(); it.hasNext();) {
					result.add((TransportRecycleBin) TransportStructures.toTransport(it.next()));
				}
			} else {
				result.add((TransportRecycleBin) TransportStructures.toTransport(model.getRecycleBin()));
			}
			return result;
		});
	}

	public void emptyRecycleBin(String modelId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not empty the recycle bin", model -> {
			// Empties the bin that getRecycleBin gives while this user is bound.
			model.getRecycleBin().empty();
			return null;
		});
	}

	public void emptyRecycleBinById(String modelId, String recycleBinId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not empty the recycle bin", model -> {
			// The id must name a recycle bin in the model; findRecycleBin refuses anything else.
			findRecycleBin(model, recycleBinId).empty();
			return null;
		});
	}

	public void emptyAllRecycleBins(String modelId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not empty the recycle bins", model -> {
			// Chooses between the two cases the same way listRecycleBins does.
			if (model instanceof HasUserRecycleBins) {
				((HasUserRecycleBins) model).emptyAllRecycleBins();
			} else {
				model.getRecycleBin().empty();
			}
			return null;
		});
	}

	/**
	 * Removes the element from the recycle bin for good.
	 */
	public void removeFromRecycleBin(String modelId, String structureId, CLCServerApplicationSession session, String recycleBinId) throws ServiceException {
		asUser(modelId, session, "Could not remove '" + structureId + "' from the recycle bin", model -> {
			RecycleBin bin = findRecycleBin(model, recycleBinId);
			// The element must be a direct child of the bin, found through its listing.
			bin.remove(findIn(bin, structureId), null);
			return null;
		});
	}

	public TransportPersistenceContainer recycleBinGetOriginalContainer(String modelId, String structureId, String recycleBinId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not find where '" + structureId + "' was removed from", model -> {
			RecycleBinRestoreSupport bin = findRestoreSupport(model, recycleBinId);
			// findIn locates the element in the bin where it now lies. A null original folder is
			// sent back as null.
			PersistenceContainer original = bin.getOriginalContainer(findIn((RecycleBin) bin, structureId));
			return original == null ? null : (TransportPersistenceContainer) TransportStructures.toTransport(original);
		});
	}

	public String recycleBinGetUser(String modelId, String structureId, String recycleBinId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not find who removed '" + structureId + "'", model -> {
			RecycleBinRestoreSupport bin = findRestoreSupport(model, recycleBinId);
			return bin.getUser(findIn((RecycleBin) bin, structureId));
		});
	}

	public Date recycleBinGetRemoveTime(String modelId, String structureId, String recycleBinId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not find when '" + structureId + "' was removed", model -> {
			RecycleBinRestoreSupport bin = findRestoreSupport(model, recycleBinId);
			return bin.getRemoveTime(findIn((RecycleBin) bin, structureId));
		});
	}

	public void recycleBinEmptyStructuresOlderThan(String modelId, long milliseconds, String recycleBinId, CLCServerApplicationSession session) throws ServiceException {
		asUser(modelId, session, "Could not empty the recycle bin", model -> {
			// milliseconds is passed on as given; the bin decides what counts as older.
			findRestoreSupport(model, recycleBinId).emptyStructuresOlderThan(milliseconds);
			return null;
		});
	}

	/**
	 * What the model supports beyond the common operations.
	 */
	public List<TransportPersistenceModelFeature> getFeatureSupportForPersistenceModel(String modelId, CLCServerApplicationSession session) throws ServiceException {
		return asUser(modelId, session, "Could not read the features of the location", model -> {
			List<TransportPersistenceModelFeature> features = new ArrayList<>();
			RecycleBin bin = model.getRecycleBin();
			// Only the bound user's bin is checked. The feature is listed when that bin has
			// restore support and has it enabled; otherwise the list stays empty.
			if (bin instanceof RecycleBinRestoreSupport && ((RecycleBinRestoreSupport) bin).isRecycleBinRestoreSupportEnabled()) {
				features.add(TransportPersistenceModelFeature.RECYCLE_BIN_RESTORE_SUPPORT);
			}
			return features;
		});
	}

	private static RecycleBin findRecycleBin(PersistenceModel model, String recycleBinId) throws PersistenceException {
		// Goes through find, so an unknown id, a null id or an id naming anything but a recycle
		// bin fails with a PersistenceException.
		PersistenceStructure structure = find(model, recycleBinId);
		if (!(structure instanceof RecycleBin)) {
			throw new PersistenceException("The element '" + recycleBinId + "' is not a recycle bin.");
		}
		return (RecycleBin) structure;
	}

	private static RecycleBinRestoreSupport findRestoreSupport(PersistenceModel model, String recycleBinId) throws PersistenceException {
		RecycleBin bin = findRecycleBin(model, recycleBinId);
		// A bin without restore support has no removal records, so the recycle-bin queries that
		// need them fail here.
		if (!(bin instanceof RecycleBinRestoreSupport)) {
			throw new PersistenceException("The recycle bin of " + model.getName() + " keeps no record of removed elements.");
		}
		return (RecycleBinRestoreSupport) bin;
	}

	// ---- packed files

	public static void convertToCompressedPackedFile(String modelId, String structureId, CLCServerApplicationSession session) throws PersistenceException, InterruptedException, IOException, ServiceException {
		// Runs with no user bound to the thread and with NullActivity, so no progress is reported.
		getCompressionEnabledModel(modelId).convertToCompressedPackedFile(structureId, NullActivity.INSTANCE);
	}

	public static void convertToUncompressedPackedFile(String modelId, String structureId, CLCServerApplicationSession session) throws PersistenceException, InterruptedException, IOException, ServiceException {
		getCompressionEnabledModel(modelId).convertToUncompressedPackedFile(structureId, NullActivity.INSTANCE);
	}

	private static CompressionEnabledPersistenceModel getCompressionEnabledModel(String modelId) throws ServiceException {
		PersistenceModel model = getPersistenceModel(modelId);
		// A model that is not a CompressionEnabledPersistenceModel fails with a ServiceException
		// that names it.
		if (!(model instanceof CompressionEnabledPersistenceModel)) {
			throw new ServiceException("The location " + model.getName() + " cannot compress its files.");
		}
		return (CompressionEnabledPersistenceModel) model;
	}

	// ---- the web client's folder tree

	/**
	 * The structure that the reference names with its children: for a reference without a
	 * location, the locations themselves. Children whose type the constraints don't allow are left
	 * out; folders always stay, so the user can browse to the allowed objects.
	 */
	public CLCTreeItem getTreeItems(CLCObjectReference reference, ClcObjectTypeConstraints constraints, CLCServerApplicationSession session, ServletContext context) throws ServiceException {
		// A null reference, or one without a model id, asks for the top level: one item for each
		// model, under a root item.
		if (reference == null || reference.getPersistenceModelId() == null) {
			List<CLCTreeItem> models = new ArrayList<>();
			for (PersistenceModel model : PersistenceModelManager.getInstance().getPersistenceModels()) {
				// Each model's item is built inside its own asUser call, so the read-permission
				// check in toTreeItem runs as the user.
				models.add(asUser(model.getId(), session, "Could not read the location " + model.getName(), m -> toTreeItem(m, session)));
			}
			CLCTreeItem root = new CLCTreeItem();
			// The root item is a folder marked as accessible and has no object reference of its
			// own.
			root.setFolder(true);
			root.setUserHasAccess(true);
			root.setChildren(models.toArray(new CLCTreeItem[0]));
			return root;
		}
		// A reference with a model id but no object id names the model itself, which find resolves
		// by the model's own id.
		String id = reference.getClcObjectId() == null ? reference.getPersistenceModelId() : reference.getClcObjectId();
		return asUser(reference.getPersistenceModelId(), session, "Could not list '" + id + "'", model -> {
			PersistenceStructure structure = find(model, id);
			CLCTreeItem item = toTreeItem(structure, session);
			if (structure instanceof PersistenceContainer) {
				List<CLCTreeItem> children = new ArrayList<>();
				for (Iterator<PersistenceStructure> it = ((PersistenceContainer) structure).list(); it.hasNext();) {
					PersistenceStructure child = it.next();
					// Constraints are applied only to the children, never to the structure that
					// was asked for.
					if (child instanceof PersistenceContainer || isAllowed(child, constraints)) {
						children.add(toTreeItem(child, session));
					}
				}
				// Only a container gets its children set; for an element, the item's children stay
				// as CLCTreeItem starts them.
				item.setChildren(children.toArray(new CLCTreeItem[0]));
			}
			return item;
		});
	}

	/**
	 * One tree item for each URL, in the order of the URLs.
	 */
	public List<CLCTreeItem> getTreeItem(List<ClcUrlParameter> urls, CLCServerApplicationSession session, ServletContext context) throws ServiceException {
		List<CLCTreeItem> result = new ArrayList<>();
		for (ClcUrlParameter url : urls) {
			// Resolved through UrlHelper as the user. The model id for asUser then comes from the
			// structure's model.
			PersistenceStructure structure = getStructure(url, session);
			// toTreeItem runs inside asUser, so its read-permission check sees the bound user.
			result.add(asUser(structure.getPersistenceModel().getId(), session, "Could not read " + url.getClcUrl(), model -> toTreeItem(structure, session)));
		}
		return result;
	}

	/**
	 * The structure that the URL names, with the folders above it up to its location as its
	 * fathers.
	 */
	public CLCObjectPath getTreeItemPath(ClcUrlParameter url, CLCServerApplicationSession session, ServletContext context) throws ServiceException {
		PersistenceStructure structure = getStructure(url, session);
		CLCObjectPath path = null;
		CLCObjectPath son = null;
		// Climbs from the structure through its parents, and each new node becomes the father of
		// the one before, so the returned head is the structure itself. Example: element e in
		// folder A in model M gives e, then A, then M.
		for (PersistenceStructure s = structure; s != null; s = s.getParent()) {
			CLCObjectPath father = new CLCObjectPath();
			father.setClcObjectId(s.getId());
			father.setObjectName(s.getName());
			// Every node gets the model id of the starting structure, the model the whole chain
			// lies in.
			father.setPersistenceModelId(structure.getPersistenceModel().getId());
			if (son == null) {
				path = father;
			} else {
				son.setFather(father);
			}
			son = father;
			// The loop stops after the model's node has been added, so the chain ends at the
			// location; a null parent also ends it.
			if (s instanceof PersistenceModel) {
				break;
			}
		}
		return path;
	}

	/**
	 * The hits of the query in every location the session may search, as tree items.
	 */
	public ModelQueryResults query(String query, CLCServerApplicationSession session, ServletContext context) throws ServiceException {
		ModelQueryResults results = new ModelQueryResults();
		for (PersistenceModel model : PersistenceModelManager.getInstance().getPersistenceModels()) {
			// A search failure in any one model stops the whole query with a ServiceException.
			results.getTreeItems().addAll(asUser(model.getId(), session, "Could not search for " + query, m -> {
				List<CLCTreeItem> items = new ArrayList<>();
				boolean more = true;
				// Example: with 250 hits, and the model honouring offset and limit, pages are read
				// at offsets 0, 100, 200 and 300, and the empty last page ends the loop.
				for (int offset = 0; more; offset += QUERY_PAGE) {
					more = false;
					for (Iterator<PersistenceStructureScore> it = m.searchWithScore(query, offset, QUERY_PAGE); it.hasNext();) {
						items.add(toTreeItem(it.next().s, session));
						more = true;
					}
				}
				return items;
			}));
		}
		return results;
	}

	/**
	 * Hits are read this many at a time, until a page comes back empty.
	 */
	private static final int QUERY_PAGE = 100;

	/**
	 * What the web client shows of the object: its element info, its history, its type and, for a
	 * sequence, the sequence in GenBank format.
	 */
	public ClcObjectThin getClcObjectThin(CLCObjectReference reference, CLCServerApplicationSession session) throws ServiceException {
		return asUser(reference.getPersistenceModelId(), session, "Could not read '" + reference.getClcObjectId() + "'", model -> {
			PersistenceStructure structure = find(model, reference.getClcObjectId());
			ClcObject object = structure.getObject();
			ClcObjectThin thin = new ClcObjectThin();
			thin.setObjectReference(reference);
			thin.setClcUrlParameter(UrlHelper.createClcUrlParameter(structure, session));
			thin.setObjectType(object.getObjectHolder().getTypeString());
			// The name is HTML-escaped because it is set as an HTML description.
			thin.setHtmlDescription(StringEscapeUtils.escapeHtml4(structure.getName()));
			thin.setElementInfo(EditServiceHelper.createElementInfo(object));
			List<HistoryEntryThin> history = new ArrayList<>();
			// Each history entry is sent only as its toString text.
			for (HistoryEntry entry : object.getHistory().getEntries()) {
				HistoryEntryThin entryThin = new HistoryEntryThin();
				entryThin.setStringRepresentation(entry.toString());
				history.add(entryThin);
			}
			thin.setHistoryEntryThin(history.toArray(new HistoryEntryThin[0]));
			if (object instanceof Sequence) {
				// Only sequences are rendered, into GenBank text held in memory and written with
				// NullActivity. Other objects get no sequence string.
				ByteArrayOutputStream genbank = new ByteArrayOutputStream();
				try {
					SeqInputOutputTools.writeGenbank((Sequence) object, genbank, NullActivity.INSTANCE);
				} catch (IOException e) {
					throw new ServiceException(e, "Could not write " + structure.getName() + " in GenBank format: " + e.getMessage());
				}
				// ByteArrayOutputStream.toString decodes the bytes with the platform's default
				// charset.
				thin.setSequenceAsGBString(genbank.toString());
			}
			return thin;
		});
	}

	/**
	 * Stores the edited name, description, sequence fields and custom attributes; invalid
	 * attribute values are sent back with their edit history.
	 */
	public EditableCLCObject updateObject(EditableCLCObject editable, CLCServerApplicationSession session) throws ServiceException {
		// The structure is found before the session is bound. Its model id chooses the model for
		// asUser, and the object is read and updated inside it.
		PersistenceStructure structure = getStructure(editable.getObjectReference(), session);
		return asUser(structure.getPersistenceModel().getId(), session, "Could not save " + structure.getName(),
				model -> EditServiceHelper.updateModel(sharedApplicationContext, editable, structure.getObject()));
	}

	private static PersistenceStructure getStructure(ClcUrlParameter url, CLCServerApplicationSession session) throws ServiceException {
		// Used where a URL, rather than a model id and an element id, names the structure. Both
		// lookup failures become one ServiceException.
		try {
			return UrlHelper.getFrom(url, session);
		} catch (PersistenceException | AuthenticationFailureException e) {
			throw new ServiceException(e, "Could not read " + url.getClcUrl() + ": " + e.getMessage());
		}
	}

	/**
	 * The tree item of the structure; the user has access where the folder holding it (or the
	 * folder itself) lets the user read.
	 */
	private static CLCTreeItem toTreeItem(PersistenceStructure structure, CLCServerApplicationSession session) {
		CLCTreeItem item = new CLCTreeItem();
		CLCObjectReference reference = new CLCObjectReference(structure.getId(), structure.getPersistenceModel().getId());
		reference.setObjectName(structure.getName());
		item.setObjectId(structure.getId());
		item.setObjectReference(reference);
		item.setClcUrlParameter(UrlHelper.createClcUrlParameter(structure, session));
		item.setTitle(structure.getName());
		item.setHtml(StringEscapeUtils.escapeHtml4(structure.getName()));
		if (structure instanceof ClcObjectHolder) {
			item.setDescription(((ClcObjectHolder) structure).getDescription());
		}
		item.setFolder(structure instanceof PersistenceContainer);
		// The type may be null. Only a type that is UnknownClcFileObject, or a subtype of it,
		// marks the item.
		item.setUnknownClcFileObject(structure.getType() != null && UnknownClcFileObject.class.isAssignableFrom(structure.getType()));
		boolean recycled = false;
		// Climbs the parents until a RecycleBin is met, so the bin itself and anything anywhere
		// inside it count as recycled.
		for (PersistenceStructure s = structure; s != null && !recycled; s = s.getParent()) {
			recycled = s instanceof RecycleBin;
		}
		item.setRecycled(recycled);
		// A folder is checked itself, and any other structure through its parent. A non-folder
		// with no parent keeps access true.
		PersistenceContainer readFrom = structure instanceof PersistenceContainer ? (PersistenceContainer) structure : structure.getParent();
		boolean access = true;
		if (readFrom != null) {
			try {
				// checkReadPermission signals a denial by throwing. The item is then shown as not
				// accessible, rather than failing the whole listing.
				readFrom.checkReadPermission();
			} catch (PersistenceException e) {
				access = false;
			}
		}
		item.setUserHasAccess(access);
		return item;
	}

	/**
	 * Allowed as an algorithm's object parameter allows it: no constraints, or a constraint whose
	 * class the structure's type extends and whose subtypes are empty, or name the structure's
	 * subtype (a structure without a subtype passes).
	 */
	private static boolean isAllowed(PersistenceStructure structure, ClcObjectTypeConstraints constraints) {
		// Null or empty constraints let every structure through.
		if (constraints == null || constraints.getObjectTypeConstraints().isEmpty()) {
			return true;
		}
		// Only holders have a subtype. Example: for a constraint on class X with subtypes [s1], an
		// X holder with s2 fails, one with s1 or no subtype passes, and a constraint with no
		// subtypes passes any subtype.
		String subtype = structure instanceof ClcObjectHolder ? ((ClcObjectHolder) structure).getSubType() : null;
		for (ClcObjectTypeConstraint constraint : constraints.getObjectTypeConstraints()) {
			if (extendsClassNamed(structure.getType(), constraint.getAllowedObjectClassName())
					&& (subtype == null || constraint.getAllowedSubtypeNames().isEmpty() || constraint.getAllowedSubtypeNames().contains(subtype))) {
				return true;
			}
		}
		return false;
	}

	private static boolean extendsClassNamed(Class<?> type, String className) {
		// The recursion ends at null: getSuperclass gives null above Object and for interfaces.
		if (type == null) {
			return false;
		}
		// Names are compared up the superclass chain and through each implemented interface, so a
		// match on any ancestor counts. Because names are compared rather than Class objects,
		// same-named classes from different class loaders also match.
		if (type.getName().equals(className) || extendsClassNamed(type.getSuperclass(), className)) {
			return true;
		}
		for (Class<?> implemented : type.getInterfaces()) {
			if (extendsClassNamed(implemented, className)) {
				return true;
			}
		}
		return false;
	}
}
