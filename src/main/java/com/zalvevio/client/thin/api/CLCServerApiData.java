/*
 * Declares the synchronous GWT RPC contract for data access: querying and browsing the object
 * tree, thin object views, import and export plugin references, and a persistence layer addressed
 * by a path string. That layer covers containers, recycle bins, attributes, permissions, users and
 * groups, lazy byte arrays, and start and commit calls for inserts and updates.
 * CLCServerApiDataAsync mirrors every method for client use. Most calls carry a session string,
 * getServerInformation takes none, and every method declares ServiceException.
 */
package com.zalvevio.client.thin.api;

import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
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
import java.util.List;
import com.google.gwt.user.client.rpc.RemoteService;

public interface CLCServerApiData extends RemoteService {

    /**
     * This call, getImportPluginReferences, getExportPluginReferences and getClcObjectThin name
     * the session sessionKey; the later calls name it sessionId.
     */
    ModelQueryResults query(String query, String sessionKey) throws ServiceException;

    CLCTreeItem getTreeItems(CLCObjectReference clcObjectReference, ClcObjectTypeConstraints constraint, String sessionId) throws ServiceException;

    /**
     * Plugin references come back as arrays, not lists; getExportPluginReferencesSuitable does the
     * same for a given selection of objects.
     */
    ImportPluginReference[] getImportPluginReferences(String sessionKey) throws ServiceException;

    ExportPluginReference[] getExportPluginReferences(String sessionKey) throws ServiceException;

    ClcObjectThin getClcObjectThin(CLCObjectReference ref, String sessionKey) throws ServiceException;

    EditableCLCObject updateObject(EditableCLCObject model, String sessionId) throws ServiceException;

    List<CLCTreeItem> getTreeItem(List<ClcUrlParameter> path, String sessionId) throws ServiceException;

    CLCObjectPath getTreeItemPath(ClcUrlParameter referenceUrl, String sessionId) throws ServiceException;

    CLCObjectReference createContainerBefore(String path, CLCObjectReference id, CLCObjectReference before, String sessionId) throws ServiceException;

    void removeContainers(CLCObjectReferences references, String sessionId) throws ServiceException;

    ExportPluginReference[] getExportPluginReferencesSuitable(List<CLCObjectReference> ref, String sessionId) throws ServiceException;

    TransportPersistenceContainer createContainer(String path, String typeId, String parentId, String name, String sessionId) throws ServiceException;

    /**
     * Seven arguments, six of them strings, with isFile the only boolean, so a slip in the order
     * of the strings still compiles.
     */
    String moveBefore(String path, String typeId, String parentId, String parent, String id, boolean isFile,String sessionId) throws ServiceException;

    void removeFromRecycleBin(String path, String id, String sessionId) throws ServiceException;

    TransportRecycleBin getRecycleBin(String id , String sessionId) throws ServiceException;

    List<TransportPersistenceContainer> listPersistenceModels(String sessionId) throws ServiceException;

    void emptyRecycleBin(String id, String sessionId) throws ServiceException;

    /**
     * includeDeleted is passed through to the server; fetch is the variant with a parent argument
     * and no such flag.
     */
    List<TransportPersistenceStructure> list(String path, String id,boolean includeDeleted, String sessionId) throws ServiceException;

    String renameChild(String path, String id,String childId,String sessionId,String newName) throws ServiceException;

    void sort(String path, String id, String sessionId) throws ServiceException;

    /**
     * Returns a primitive int, which the async twin receives boxed as an Integer.
     */
    int allocateObjectId(String path, String id,String persistentId,String sessionId) throws ServiceException;

    boolean exists(String path, String id, String sessionId) throws ServiceException;

    TransportPersistenceElement insertFileObjectBefore(String path, String id, ThinBinaryData data,String parentId,String sessionId) throws ServiceException;

    List<TransportPersistenceStructure> fetch(String path, String parent,String sessionId) throws ServiceException;

    /**
     * The parameters can be told apart only by position: six strings with a boolean in fourth
     * place, returning a TransportPersistenceStructure.
     */
    TransportPersistenceStructure insertCopyBefore(String string, String string2, String string3,boolean string4, String string5, String string6, String string7) throws ServiceException;

    List<TransportPersistenceStructureScore> searchWithScore(String path, String query, int maxHits,int timeoutInSeconds,String sessionId) throws ServiceException;

    /**
     * Attributes cross the wire as raw byte arrays in both directions, so callers convert them on
     * their own side.
     */
    byte[] getAttribute(String path, String id, String sessionId) throws ServiceException;

    byte[] getAllAttributes(String path, String sessionId) throws ServiceException;

    void insertAttribute(String path, byte[] transportAttribute, String sessionId) throws ServiceException;

    void removeAttribute(String path, byte[] attribute, String sessionId) throws ServiceException;

    List<TransportPermissionObject> getPermissions(String path, String id,String sessionId) throws ServiceException;

    /**
     * Three booleans in a row follow the object name, so passing them in the wrong order compiles
     * without warning.
     */
    void setPermissions(String path, String id,String object,boolean isUser,boolean isAdministrator,boolean cascadeLower,String sessionId) throws ServiceException;

    List<String> getAllGroups(String sessionId) throws ServiceException;

    List<String> getGroups(String group,String sessionId) throws ServiceException;

    List<String> getUsersInGroup(String group,String sessionId) throws ServiceException;

    List<String> getUsers(String sessionId) throws ServiceException;

    void waitForIndexThreadsToFinish(String object,String sessionId) throws ServiceException;

    byte[] fetchLazyByteArray(String path, String id, int objectId,String sessionId) throws ServiceException;

    void addLazyObject(String path, byte[] bytes, String typeId,int id, String sessionId) throws ServiceException;

    /**
     * commitUpdate and commitInsert share one signature, with the int encoding argument between
     * the bytes and the session.
     */
    void commitUpdate(String path,String id,String parent,byte[] bytes,int encoding,String sessionId) throws ServiceException;

    void commitInsert(String path,String id,String parent,byte[] bytes,int encoding,String sessionId) throws ServiceException;

    /**
     * Both start calls pass a TransportPersistenceElement, but only this insert variant returns a
     * result; startUpdate returns nothing.
     */
    TransportInsertResult startInsertBefore(String path,String id,TransportPersistenceElement element,String parentId,String sessionId) throws ServiceException;

    void startUpdate(String path,String id,TransportPersistenceElement element,String sessionId) throws ServiceException;

    boolean permissionsSupport(String path, String sessionId) throws ServiceException;

    /**
     * The one call with no session argument, so it needs no session in hand.
     */
    ServerInformation getServerInformation() throws ServiceException;
}
