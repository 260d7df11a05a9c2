/*
 * Asynchronous twin of CLCServerApiData, called by GWT client code through a generated proxy. Each
 * method keeps its synchronous name and arguments in order, returns void, and appends an
 * AsyncCallback typed with the synchronous return type, boxed where that type was primitive. Void
 * calls take a raw callback whose onSuccess receives null, and a ServiceException reaches
 * onFailure. The two interfaces must change together.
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
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface CLCServerApiDataAsync {

    /**
     * Nothing comes back at the call site; the ModelQueryResults arrive later in onSuccess, so
     * code that depends on them belongs there.
     */
    void query(String query, String sessionKey, AsyncCallback<ModelQueryResults> callback);

    void getTreeItems(CLCObjectReference clcObjectReference, ClcObjectTypeConstraints constraint, String sessionId, AsyncCallback<CLCTreeItem> callback);

    /**
     * Array results stay arrays in the callback type, as in the synchronous interface.
     */
    void getImportPluginReferences(String sessionKey, AsyncCallback<ImportPluginReference[]> callback);

    void getExportPluginReferences(String sessionKey, AsyncCallback<ExportPluginReference[]> callback);

    void getClcObjectThin(CLCObjectReference ref, String sessionKey, AsyncCallback<ClcObjectThin> callback);

    void updateObject(EditableCLCObject model, String sessionId, AsyncCallback<EditableCLCObject> callback);

    void getTreeItem(List<ClcUrlParameter> path, String sessionId, AsyncCallback<List<CLCTreeItem>> callback);

    void getTreeItemPath(ClcUrlParameter referenceUrl, String sessionId, AsyncCallback<CLCObjectPath> callback);

    void createContainerBefore(String path, CLCObjectReference id, CLCObjectReference before, String sessionId, AsyncCallback<CLCObjectReference> callback);

    /**
     * Raw callback, because the synchronous removeContainers returns void.
     */
    void removeContainers(CLCObjectReferences references, String sessionId, AsyncCallback callback);

    void getExportPluginReferencesSuitable(List<CLCObjectReference> ref, String sessionId, AsyncCallback<ExportPluginReference[]> callback);

    void createContainer(String path, String typeId, String parentId, String name, String sessionId, AsyncCallback<TransportPersistenceContainer> callback);

    void moveBefore(String path, String typeId, String parentId, String parent, String id, boolean isFile,String sessionId, AsyncCallback<String> callback);

    void removeFromRecycleBin(String path, String id, String sessionId, AsyncCallback callback);

    void getRecycleBin(String id , String sessionId, AsyncCallback<TransportRecycleBin> callback);

    void listPersistenceModels(String sessionId, AsyncCallback<List<TransportPersistenceContainer>> callback);

    void emptyRecycleBin(String id, String sessionId, AsyncCallback callback);

    void list(String path, String id,boolean includeDeleted, String sessionId, AsyncCallback<List<TransportPersistenceStructure>> callback);

    void renameChild(String path, String id,String childId,String sessionId,String newName, AsyncCallback<String> callback);

    void sort(String path, String id, String sessionId, AsyncCallback callback);

    /**
     * int becomes Integer in the callback, since generic type arguments cannot be primitive.
     */
    void allocateObjectId(String path, String id,String persistentId,String sessionId, AsyncCallback<Integer> callback);

    /**
     * boolean likewise becomes Boolean, and permissionsSupport follows the same rule.
     */
    void exists(String path, String id, String sessionId, AsyncCallback<Boolean> callback);

    void insertFileObjectBefore(String path, String id, ThinBinaryData data,String parentId,String sessionId, AsyncCallback<TransportPersistenceElement> callback);

    void fetch(String path, String parent,String sessionId, AsyncCallback<List<TransportPersistenceStructure>> callback);

    /**
     * Positional twin of insertCopyBefore: the seven arguments keep their declared order and
     * types, including the boolean in fourth place, before the callback.
     */
    void insertCopyBefore(String string, String string2, String string3,boolean string4, String string5, String string6, String string7, AsyncCallback<TransportPersistenceStructure> callback);

    /**
     * maxHits and timeoutInSeconds stay primitive ints, because only return types are boxed for
     * the callback.
     */
    void searchWithScore(String path, String query, int maxHits,int timeoutInSeconds,String sessionId, AsyncCallback<List<TransportPersistenceStructureScore>> callback);

    /**
     * byte[] can be a type argument without boxing, because arrays are objects.
     */
    void getAttribute(String path, String id, String sessionId, AsyncCallback<byte[]> callback);

    void getAllAttributes(String path, String sessionId, AsyncCallback<byte[]> callback);

    void insertAttribute(String path, byte[] transportAttribute, String sessionId, AsyncCallback callback);

    void removeAttribute(String path, byte[] attribute, String sessionId, AsyncCallback callback);

    void getPermissions(String path, String id,String sessionId, AsyncCallback<List<TransportPermissionObject>> callback);

    /**
     * The three booleans keep their synchronous order, isUser, isAdministrator and cascadeLower,
     * before the session and callback.
     */
    void setPermissions(String path, String id,String object,boolean isUser,boolean isAdministrator,boolean cascadeLower,String sessionId, AsyncCallback callback);

    void getAllGroups(String sessionId, AsyncCallback<List<String>> callback);

    void getGroups(String group,String sessionId, AsyncCallback<List<String>> callback);

    void getUsersInGroup(String group,String sessionId, AsyncCallback<List<String>> callback);

    void getUsers(String sessionId, AsyncCallback<List<String>> callback);

    void waitForIndexThreadsToFinish(String object,String sessionId, AsyncCallback callback);

    /**
     * The int objectId stays a primitive parameter; only the byte array result travels through the
     * callback.
     */
    void fetchLazyByteArray(String path, String id, int objectId,String sessionId, AsyncCallback<byte[]> callback);

    void addLazyObject(String path, byte[] bytes, String typeId,int id, String sessionId, AsyncCallback callback);

    /**
     * commitUpdate and commitInsert keep identical argument lists, so only the method name tells
     * them apart.
     */
    void commitUpdate(String path,String id,String parent,byte[] bytes,int encoding,String sessionId, AsyncCallback callback);

    void commitInsert(String path,String id,String parent,byte[] bytes,int encoding,String sessionId, AsyncCallback callback);

    /**
     * The only start call with a typed callback; startUpdate takes a raw one because its
     * synchronous form returns void.
     */
    void startInsertBefore(String path,String id,TransportPersistenceElement element,String parentId,String sessionId, AsyncCallback<TransportInsertResult> callback);

    void startUpdate(String path,String id,TransportPersistenceElement element,String sessionId, AsyncCallback callback);

    void permissionsSupport(String path, String sessionId, AsyncCallback<Boolean> callback);

    /**
     * The callback is the only argument, as the synchronous method takes none.
     */
    void getServerInformation(AsyncCallback<ServerInformation> callback);
}
