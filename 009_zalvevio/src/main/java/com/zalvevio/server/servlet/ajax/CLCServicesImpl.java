/*
 * Exposes the thin client's data API as a servlet by resolving a server-side application session
 * for each call and forwarding the call to the ModelService singleton. The session comes from
 * getAdminSession, which combines the caller's key with the current thread's HTTP request and the
 * servlet context. All methods except getServerInformation run inside the same try block: a
 * ServiceException is passed to ClientExceptionHelper.applyStringStackTrace and the same instance
 * is rethrown. Results come back as the service returns them, except listPersistenceModels, which
 * copies its result into a new ArrayList. No state is shared between calls other than the lazily
 * filled modelService field.
 */
package com.zalvevio.server.servlet.ajax;

import com.zalvevio.client.thin.api.CLCServerApiData;
import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.legacy.CLCObjectReferences;
import com.zalvevio.client.thin.model.persistence.TransportInsertResult;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.query.ModelQueryResults;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ClientExceptionHelper;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.services.ModelService;

import java.util.ArrayList;
import java.util.List;

/**
 * Servlet implementation of {@link CLCServerApiData}; each call resolves the session and delegates to {@link ModelService}.
 */
public class CLCServicesImpl extends XtraExceptionInfoToClient implements CLCServerApiData {

	/**
	 * Fixed serialization identifier for this servlet class, which the servlet type makes
	 * Serializable.
	 */
	private static final long serialVersionUID = 770766688892476450L;
	
	/**
	 * Cached service instance, filled on first use by getModelService; methods that call
	 * ModelService.getInstance() directly do not read or set it.
	 */
	ModelService modelService;

	
	/**
	 * Returns the cached service, fetching the singleton only while the field is still null, so
	 * later calls skip the lookup.
	 */
	private ModelService getModelService(){
		if (modelService == null)
			modelService = ModelService.getInstance();
		return modelService;
	}

	/**
	 * Resolves the session and servlet context for the query and returns the service's results
	 * unchanged; the getThreadLocalRequest result on the next line is not stored.
	 */
	public ModelQueryResults query(String query, String sessionKey) throws ServiceException {
		try {
			getThreadLocalRequest();
			return getModelService().query(query, getAdminSession(sessionKey), getServletConfig().getServletContext());
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	/**
	 * Resolves the session once on its own and again as the argument to the service call, so both
	 * lookups take place inside the try block before the tree is read.
	 */
	public CLCTreeItem getTreeItems(CLCObjectReference clcObjectReference,
			ClcObjectTypeConstraints constraint, String sessionId)
			throws ServiceException {
		try {
			getAdminSession(sessionId);
			return getModelService().getTreeItems(clcObjectReference, constraint, getAdminSession(sessionId), getServletConfig().getServletContext());
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public ImportPluginReference[] getImportPluginReferences(String sessionKey)
			throws ServiceException {
		try {
			// The returned session is discarded; the call only makes the request go through
			// AdminHelper before the session-independent plugin list is returned.
			getAdminSession(sessionKey);
			return getModelService().getImportPluginReferences();
		} catch (ServiceException e) {
			// Writes the trace to standard error before the exception is passed to
			// ClientExceptionHelper; the other methods skip this step.
			e.printStackTrace();
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Same check-then-list pattern as the import variant, but without the standard-error trace.
	 */
	@Override
	public ExportPluginReference[] getExportPluginReferences(String sessionKey)
			throws ServiceException {
		try {
			getAdminSession(sessionKey);
			return getModelService().getExportPluginReferences();
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * The receiver getModelService() is evaluated before the argument getAdminSession(sessionKey),
	 * so the service is fetched even when the session lookup then fails.
	 */
	@Override
	public ClcObjectThin getClcObjectThin(CLCObjectReference ref,
			String sessionKey) throws ServiceException {
		try {
			return getModelService().getClcObjectThin(ref, getAdminSession(sessionKey));
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Single place where a session key becomes a session; NotAuthorizedException from AdminHelper
	 * propagates to the calling method unchanged.
	 */
	private CLCServerApplicationSession getAdminSession(String sessionKey) throws NotAuthorizedException {
		return AdminHelper.getSession(sessionKey, getThreadLocalRequest(), getServletConfig().getServletContext());
	}

    /**
     * Passes the edited object and the resolved session to the service and returns the object it
     * hands back.
     */
    @Override
    public EditableCLCObject updateObject(EditableCLCObject model, String sessionId) throws ServiceException {
        try {
            return getModelService().updateObject(model, getAdminSession(sessionId));
        } catch (ServiceException e) {
            ClientExceptionHelper.applyStringStackTrace(e);
            throw e;
        }
    }

    /**
     * Looks up tree items for a path given as a list of URL parameters, using the session and the
     * servlet context.
     */
    @Override
    public List<CLCTreeItem> getTreeItem(List<ClcUrlParameter> path, String sessionId) throws ServiceException {
        try {
            return getModelService().getTreeItem(path, getAdminSession(sessionId), getServletConfig().getServletContext());
        } catch (ServiceException e) {
            ClientExceptionHelper.applyStringStackTrace(e);
            throw e;
        }
    }

	/**
	 * Resolves a single URL parameter to an object path through the service, using the session and
	 * servlet context.
	 */
	@Override
	public CLCObjectPath getTreeItemPath(ClcUrlParameter referenceUrl, String sessionId) throws ServiceException {
		try {
			return getModelService().getTreeItemPath(referenceUrl, getAdminSession(sessionId), getServletConfig().getServletContext());
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	
	/**
	 * Calls ModelService.getInstance() directly, as do all methods from here to the end, so the
	 * cached modelService field is not used.
	 */
	@Override
	public CLCObjectReference createContainerBefore(String path, CLCObjectReference id, CLCObjectReference before, String sessionId) throws ServiceException {
		try {
			return ModelService.getInstance().createContainerBefore(path, id, before, getAdminSession(sessionId));
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	@Override
	public void removeContainers(CLCObjectReferences references, String sessionId) throws ServiceException {
		try {
			// The session is resolved once before the loop and reused for every removal.
			CLCServerApplicationSession session = getAdminSession(sessionId);
			// References are removed one by one in list order; if removeNode throws, the nodes
			// already removed stay removed here and the remaining ones are not attempted; an empty
			// collection removes nothing.
			for (CLCObjectReference reference : references.getCLCObjectReferences()) {
				ModelService.getInstance().removeNode(session , reference);
			}
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Unlike getExportPluginReferences, passes the chosen references and the session so the
	 * service can pick matching plugins.
	 */
	@Override
	public ExportPluginReference[] getExportPluginReferencesSuitable(List<CLCObjectReference> ref, String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getExportPluginReferences(ref , session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	/**
	 * Delegates to the string-based createContainerBefore overload, passing type, parent and name
	 * as given.
	 */
	@Override
	public TransportPersistenceContainer createContainer(String path, String typeId, String parentId, String name, String sessionId) throws ServiceException {
		try {
			return ModelService.getInstance().createContainerBefore(path, typeId, parentId, name, getAdminSession(sessionId));
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Forwards every move argument unchanged, including the isFile flag, and returns the string
	 * the service produces.
	 */
	@Override
	public String moveBefore(String path, String typeId, String parentId, String parent, String id, boolean isFile,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().moveBefore(path, typeId, parentId, parent, id, isFile, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	@Override
	public void removeFromRecycleBin(String path, String id, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			// Looks up the recycle bin for the same path first and passes its id as the last
			// argument; a null bin would raise NullPointerException, which this catch does not
			// handle.
			ModelService.getInstance().removeFromRecycleBin(path, id, session, ModelService.getInstance().getRecycleBin(path, session).getId());
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}		
	}

	/**
	 * The first argument is the value removeFromRecycleBin passes as its path.
	 */
	@Override
	public TransportRecycleBin getRecycleBin(String id , String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getRecycleBin(id, session );
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}		
		}

	@Override
	public List<TransportPersistenceContainer> listPersistenceModels(String sessionId)throws ServiceException {
		try {
			// Copies the service's collection into a new ArrayList, a shallow copy of the same
			// elements; a null result would make the ArrayList constructor throw.
			return new ArrayList<TransportPersistenceContainer>(ModelService.getInstance().listPersistenceModels(getAdminSession(sessionId)));
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}	}

	/**
	 * Passes the recycle-bin id and session to the service and returns nothing.
	 */
	@Override
	public void emptyRecycleBin(String id, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().emptyRecycleBin(id, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * includeDeleted is forwarded as is.
	 */
	@Override
	public List<TransportPersistenceStructure> list(String path, String id,boolean includeDeleted, String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().list(path, id ,includeDeleted ,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * The signature takes sessionId before newName, while the service receives the session before
	 * newName; both keep that order.
	 */
	@Override
	public String renameChild(String path, String id,String childId,String sessionId,String newName) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().renameChild(path, id ,childId , session, newName);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Forwards the path and id with the resolved session and returns nothing.
	 */
	@Override
	public void sort(String path, String id, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().sort(path, id ,  session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the int id the service allocates for the given path, id and persistentId.
	 */
	@Override
	public int allocateObjectId(String path, String id,String persistentId,String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().allocateObjectId(path, id,persistentId ,  session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the service's boolean for the path and id unchanged.
	 */
	@Override
	public boolean exists(String path, String id, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().exists(path, id ,  session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Forwards to the service's insertFileBefore, passing the binary payload and parent id
	 * unchanged.
	 */
	@Override
	public TransportPersistenceElement insertFileObjectBefore(String path, String id, ThinBinaryData data,String parentId,String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().insertFileBefore(path, id , data ,parentId, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the service's list for the given parent unchanged.
	 */
	@Override
	public List<TransportPersistenceStructure> fetch(String path, String parent,String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().fetch(path, parent , session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public TransportPersistenceStructure insertCopyBefore(String string, String string2, String string3,boolean string4, String string5, String string6, String string7) throws ServiceException {
		try {
			// The seventh argument is the session key; the first six pass through in their
			// declared order.
			CLCServerApplicationSession session = getAdminSession(string7);
			// The trailing argument is always null when the copy starts from this method.
			return ModelService.getInstance().insertCopyBefore(string, string2, string3,string4, string5,string6,session, null);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * maxHits and timeoutInSeconds are forwarded as given, with no range check here.
	 */
	@Override
	public List<TransportPersistenceStructureScore> searchWithScore(String path, String query, int maxHits,int timeoutInSeconds,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().searchWithScore(path, query, maxHits, timeoutInSeconds, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the attribute as raw bytes; any decoding is left to the caller.
	 */
	@Override
	public byte[] getAttribute(String path, String id, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getAttribute(path, id , session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns all attributes for the path as one byte array from the service.
	 */
	@Override
	public byte[] getAllAttributes(String path, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getAllAttributes(path, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * The encoded attribute bytes go to the service unchanged.
	 */
	@Override
	public void insertAttribute(String path, byte[] transportAttribute, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().insertAttribute(path,transportAttribute, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Passes the attribute bytes to be removed, unchanged, together with the path.
	 */
	@Override
	public void removeAttribute(String path, byte[] attribute, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().removeAttribute(path,attribute, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the permission list for the object identified by path and id.
	 */
	@Override
	public List<TransportPermissionObject> getPermissions(String path, String id,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getPermissions(path, id, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void setPermissions(String path, String id,String object,boolean isUser,boolean isAdministrator,boolean cascadeLower,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().setPermissions(path, id, object, isUser, isAdministrator, cascadeLower,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the service's list of all group names for this session.
	 */
	@Override
	public List<String> getAllGroups(String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getAllGroups(session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	/**
	 * Passes the group name through and returns the service's list of names.
	 */
	@Override
	public List<String> getGroups(String group,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getGroups(group,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	/**
	 * Returns the names of the users in the named group as listed by the service.
	 */
	@Override
	public List<String> getUsersInGroup(String group,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getUsersInGroup(group,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	/**
	 * Returns the service's list of user names for this session.
	 */
	@Override
	public List<String> getUsers(String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().getUsers(session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	/**
	 * Forwards the object name and session and returns once the service call returns.
	 */
	@Override
	public void waitForIndexThreadsToFinish(String object,String sessionId)throws ServiceException {		
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().waitForIndexThreadsToFinish(object, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * objectId selects the lazily stored object whose bytes the service returns.
	 */
	@Override
	public byte[] fetchLazyByteArray(String path, String id, int objectId,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().fetchLazyByteArray(path, id, objectId, session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	/**
	 * Forwards the bytes, type id and int id to the service and returns nothing.
	 */
	@Override
	public void addLazyObject(String path, byte[] bytes, String typeId,int id, String sessionId) throws ServiceException{
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			 ModelService.getInstance().addLazyObject(path, bytes, typeId , id,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	/**
	 * encoding is an int passed straight to the service; its meaning is defined there.
	 */
	@Override
	public void commitUpdate(String path,String id,String parent,byte[] bytes,int encoding,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().commitUpdate(path, id , parent , bytes, encoding,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	/**
	 * Same argument order as commitUpdate, forwarded to the service's commitInsert.
	 */
	@Override
	public void commitInsert(String path,String id,String parent,byte[] bytes,int encoding,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			ModelService.getInstance().commitInsert(path, id , parent , bytes, encoding,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the service's TransportInsertResult for the element inserted under parentId.
	 */
	@Override
	public TransportInsertResult startInsertBefore(String path,String id,TransportPersistenceElement element,String parentId,String sessionId) throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().startInsertBefore(path, id , element , parentId,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	
	/**
	 * Forwards the element and session to the service's startUpdate and returns nothing.
	 */
	@Override
	public void startUpdate(String path,String id,TransportPersistenceElement element,String sessionId) throws ServiceException{
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			 ModelService.getInstance().startUpdate(path, id , element ,session);
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns the service's answer for the given path unchanged.
	 */
	@Override
	public boolean permissionsSupport(String path, String sessionId)throws ServiceException {
		try {
			CLCServerApplicationSession session = getAdminSession(sessionId);
			return ModelService.getInstance().permissionsSupport(path , session );
		} catch (ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Needs no session key and has no try block, so exceptions from InformationService reach the
	 * caller without passing through ClientExceptionHelper.
	 */
	@Override
	public ServerInformation getServerInformation() throws ServiceException {
		return InformationService.getServerInformation();
	}

}
