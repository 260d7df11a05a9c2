package com.zalvevio.api.server.facade.model;

import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.legacy.CLCObjectReferences;
import com.zalvevio.client.thin.model.persistence.TransportInsertResult;
import com.zalvevio.client.thin.model.persistence.TransportNeighborhoodMap;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModelFeature;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;

import java.util.Date;
import java.util.List;

/**
 * Server Facade that provides access to server data.
 */
public interface CLCServerFacadeData {

    /**
     * Used in Admin UI -> Recycle bin
     */
    void emptyRecycleBin(String sessionId) throws ServiceException;

    /**
     * Used in Admin UI -> Recycle bin
     */
    void emptyRecycleBinById(String sessionId, String recycleBinId) throws ServiceException;

    /**
     * Used in Admin UI -> Recycle bin
     */
    void emptyAllRecycleBins(String sessionId) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Empties user recycle bin
     *
     * @param containers
     * @throws ServiceException
     */
    void removeContainers(CLCObjectReferences containers) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Similar to Rna Server Admin Interface
     */
    CLCObjectReference createContainerBefore(
        final String sessionId,
        final CLCObjectReference parentInfoPtr,
        final CLCObjectReference beforeInfoPtr
    ) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Similar to Legacy Command RemoteDeleteWorker
     */
    List<ExportPluginReference> getExportPluginReferences() throws ServiceException;

    /**
     * Similar to previous getExportPluginReferences but allows to provide information for a specific class of object
     * ExportPluginReference was: ExportPlugin
     */
    List<ExportPluginReference> getExportPluginReferencesSuitable(final List<CLCObjectReference> suitableObjectRef) throws ServiceException;

    /**
     * Similar to Legacy Command RemoteDeleteWorker
     */
    List<ImportPluginReference> getImportPluginReferences() throws ServiceException;

    /**
     * Used by the PluginsAdministration interface as well as the LegacyLevelCompatibilityHandler
     * similar to createContainerBefore(String, CLCObjectReference, CLCObjectReference) but allows to provide the before field
     */
    TransportPersistenceContainer createContainerBefore(
        final String sessionId,
        final String parentId,
        final String containerName,
        final String beforeId
    ) throws ServiceException;

    /**
     * moves an object to another container. containerActual may specify insertBefore relative to another object - where previously this was only allowed relative to the containerTarget.
     * In practice, this method should be used for all tasks where an object needs to be moved. For example, this method should be used for moving:
     *  - objects to another folder
     *  - objects to the recycle bin
     *  - objects to the root to make them a documents (in lieu of using the auth/document path)
     * The method can be called with containerActual as null, containerTarget as the recycle bin id, insertBefore as the previous relationship of the item removed and recursive should be "true" (the last parameter).
     */
    String moveBefore(
        final String sessionId,
        final String objectId,
        final String containerActual,
        final String containerTarget,
        final String insertBefore,
        final boolean recursive)
        throws ServiceException;

    /**
     * Similar to Rna Server Admin Interface
     */
    void removeFromRecycleBin(final String sessionId, final String objectId, final String containerId) throws ServiceException;

    /**
     * Similar to Rna Server Admin Interface
     */
    TransportRecycleBin getRecycleBin(final String sessionId) throws ServiceException;

    /**
     * Unlike most methods here, takes no session id.
     */
    List<TransportPersistenceModel> listPersistenceModels() throws ServiceException;

    /**
     * Returns list of objects in a container.
     */
    List<TransportPersistenceStructure> list(
        final String sessionId,
        final String containerId,
        boolean fetchNext
    ) throws ServiceException;

    /**
     * Needs both the container and the object id. Besides a ServiceException, the returned String
     * is the caller's only feedback.
     */
    String renameChild(String sessionId, String containerId, String objectId, String newName) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Used by the PluginsAdministration interface as well as the LegacyLevelCompatibilityHandler
     * Used by the BioBenchAdmin interface as well as the LegacyLevelCompatibilityHandler
     */
    TransportPersistenceElement insertFileBefore(
        String sessionId,
        String containerId,
        ThinBinaryData binaryData,
        String beforeId
    ) throws ServiceException;

    /**
     * The whole ordering is passed as one String. Its format is set by the implementation, not by
     * this signature.
     */
    void sort(String sessionId, String dataOrderList) throws ServiceException;

    /**
     * Similar to Legacy Command RemoteJobSchedulerWorker#allocateObjectId(String, CLCObjectReference)
     */
    int allocateObjectId(
        String sessionId,
        String containerId,
        String comparater
    ) throws ServiceException;

    /**
     * Indicates whether object exists in persistence.
     * Similar to Legacy Command RemoteJobSchedulerWorker#validateExists(String, String)
     */
    boolean exists(String sessionId, String objectId) throws ServiceException;

    /**
     * Fetch object in persistence.
     */
    List<TransportPersistenceStructure> fetch(String sessionId, String objectId) throws ServiceException;

    /**
     * This method uses Solr Search Index to search objects by metadata content
     */
    List<TransportPersistenceStructureScore> searchWithScore(
        final String sessionId,
        final String queryStr,
        final int resultStart,
        final int resultCount
    ) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Used by Rna Server Admin Interface
     */
    ThinBinaryData export(final String sessionId, final String objectId, String mimeType) throws ServiceException;

    /**
     * Here name comes before sessionId, while the other attribute methods put sessionId first.
     * Both are Strings, so swapped arguments still compile.
     */
    byte[] getAttribute(final String name, final String sessionId) throws ServiceException;

    /**
     * Returns every attribute as one byte array, not a list, so the caller must split the combined
     * form itself.
     */
    byte[] getAllAttributes(final String sessionId) throws ServiceException;

    /**
     * The attribute arrives already serialized as bytes. No name is passed separately, so whatever
     * identifies it must be inside that encoding.
     */
    void insertAttribute(final String sessionId, final byte[] attribute) throws ServiceException;

    /**
     * The attribute to remove is given as bytes, not by the name getAttribute takes. Callers must
     * pass the encoded attribute itself.
     */
    void removeAttribute(final String sessionId, final byte[] attribute) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Waits for all indexing threads to finish. Similar to Admin page > Debug > Reindex
     */
    void waitForIndexThreadsToFinish(final String sessionId) throws ServiceException;

    /**
     * This method is restricted to permissible identities
     * Similar to DataView/Model in Rna Server Admin Interface
     */
    List<TransportPermissionObject> getPermissions(final String sessionId, final String objectId) throws ServiceException;

    /**
     * This method is restricted to permissible identities
     * Similar to DataView/Model in Rna Server Admin Interface
     */
    void setPermissions(
        final String sessionId,
        final String objectId,
        final String groupId,
        final boolean ownerAllowed,
        final boolean groupAllowed,
        final boolean othersAllowed) throws ServiceException;

    // Supports legacy GetGroupFromUserWorker, GetGroupsWorker and IdentitySourcesWorker(inner class IdentitySources).getGroups(String)

    List<String> getGroups(final String sessionId) throws ServiceException;

    /**
     * Unlike getGroups above, takes no session id. Its result cannot be narrowed by a session
     * passed in.
     */
    List<String> getAllGroups() throws ServiceException;

    /**
     * Looks up members by group name, while addUserToGroup and removeUserFromGroup take a groupId.
     * Keep the two kinds of key apart.
     */
    List<String> getUsersInGroup(final String groupName) throws ServiceException;

    /**
     * Takes no session id, like getAllGroups.
     */
    List<String> getUsers() throws ServiceException;

    /**
     * sessionId is the last argument here, unlike most methods in this interface. The path arrives
     * already split into segments.
     */
    TransportPersistenceStructure getObjectFromPath(final String[] path, final String basePathContainer, final String sessionId) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void removeUser(final String userName) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void addUser(final String userName, final String password, final UserMetainformation metainformation) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void setPassword(final String userName, final String password) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void addUserToGroup(final String userName, final String groupId) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void removeUserFromGroup(final String userName, final String groupId) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void removeGroup(final String groupId) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    void addGroup(final String groupName) throws ServiceException;

    /**
     * This method is restricted to administrators exclusively
     * Similar to Rna Server Admin Interface
     */
    boolean canEditUsersAndGroups() throws ServiceException;

    /**
     * Similar to Rna Server Admin Interface
     */
    String getAdminGroupID() throws ServiceException;

    /**
     * Takes no session id, so it can only answer from state the facade already holds.
     */
    boolean isAdmin() throws ServiceException;

    /**
     * Similar to Rna Server Admin Interface
     */
    void setRootPassword(String currentPassword, String newPassword) throws ServiceException;

    /**
     * index is 0-based! (the first field = 0)
     */
    byte[] fetchLazyByteArray(String sessionId, String objectId, int index) throws ServiceException;

    /**
     * index is an int but length is a long, so the requested span may exceed the int range even
     * though field indexes cannot.
     */
    TransportNeighborhoodMap fetchLazyByteArrayNeighborhood(String sessionId, String objectId, int index, long length) throws ServiceException;

    /**
     * length is passed separately from data. Nothing in this signature ties it to data.length.
     */
    void addLazyObject(String sessionId, byte[] data, String modelName, int length) throws ServiceException;

    /**
     * Commits changed fields to an object in persistence.
     */
    void commitUpdate(String sessionId, String id, String modelName, byte[] data, int bytesSent) throws ServiceException;

    /**
     * used by DiskBasedTransportPersistenceContainer#commitInsert(String, String, byte[], int)
     */
    void commitInsert(String sessionId, String id, String modelName, byte[] data, int bytesSent) throws ServiceException;

    /**
     * Stashes new object in temporary storage
     */
    TransportInsertResult startInsertBefore(
        String sessionId,
        String containerId,
        TransportPersistenceElement data,
        String insertBefore
    ) throws ServiceException;

    /**
     * used by DiskBasedTransportPersistenceContainer#startUpdate(String, TransportPersistenceElement)
     * Stashes changed object in temporary storage
     */
    void startUpdate(String sessionId, String id, TransportPersistenceElement data) throws ServiceException;

    /**
     * similar to legacy CopyHandler
     */
    TransportPersistenceStructure insertCopyBefore(
        final String sessionId,
        final String containerId,
        final String ptrString,
        final boolean copyChildren,
        final String insertBefore,
        final String name
    ) throws ServiceException;

    /**
     * Similar to PermissionSupportWorker
     */
    boolean permissionsSupport(final String sessionId) throws ServiceException;

    /**
     * Count of persistency objects and recursive, all available to sessionId user.
     */
    int getCount(final String sessionId, final String containerId, final boolean recursive) throws NotAuthorizedException, ServiceException;

    /*
     * Fetch persistence model features supported by given model name
     */
    List<TransportPersistenceModelFeature> getFeatureSupportForPersistenceModel(String modelName) throws NotAuthorizedException, ServiceException;

    /**
     * This and the two getters below address one removed structure in one recycle bin, so both ids
     * are required.
     */
    String recycleBinGetUser(final String sessionId, final String recycleBinId, String structureId) throws NotAuthorizedException, ServiceException;

    Date recycleBinGetRemoveTime(final String sessionId, final String recycleBinId, final String structureId) throws NotAuthorizedException, ServiceException;

    TransportPersistenceContainer recycleBinGetOriginalContainer(final String sessionId, final String recycleBinId, final String structureId) throws NotAuthorizedException, ServiceException;

    /**
     * recycleBinId is the last argument here, but second in the recycle bin getters above. Check
     * the order when calling these side by side.
     */
    void recycleBinEmptyStructuresOlderThan(final String sessionId, final long offsetSeconds, final String recycleBinId) throws NotAuthorizedException, ServiceException;

    /**
     * Returns every recycle bin visible to the session, where getRecycleBin returns a single one.
     */
    List<TransportRecycleBin> listRecycleBins(final String sessionId) throws NotAuthorizedException, ServiceException;

}
