/*
 * Declares the persistence-level operations of the facade: recycle bins, container creation and
 * ordering, listing, search, export, attributes, permissions, users and groups, lazy byte-array
 * fetches, and the insert and update calls. Most arguments and results are plain String ids, byte
 * arrays or Transport value objects. Start and commit methods come in matching insert and update
 * pairs, but the interface itself enforces no order between them. Every method declares
 * ServiceException, and the members from getCount onward also declare NotAuthorizedException.
 */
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
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainerPathList;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModelFeature;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.persistence.TransportSearchResult;

import java.util.Date;
import java.util.List;

public interface CLCServerFacadeData {
  /**
   * emptyRecycleBin takes only a persisMod, emptyRecycleBinById narrows that to one recycleBinId,
   * and emptyAllRecycleBins takes an objectRef instead.
   */
  void emptyRecycleBin(final String persisMod) throws ServiceException;

  void emptyRecycleBinById(final String persisMod, final String recycleBinId) throws ServiceException;

  void emptyAllRecycleBins(final String objectRef) throws ServiceException;

  /**
   * Takes a CLCObjectReferences, so several containers are removed in one call.
   */
  void removeContainers(final CLCObjectReferences objectRefs) throws ServiceException;

  /**
   * These two methods use the CLCObjectReference form and return a CLCObjectReference; the String
   * overloads further down take right and path and return a TransportPersistenceContainer.
   */
  CLCObjectReference createContainerBefore(String new_name, CLCObjectReference object, CLCObjectReference before)
      throws ServiceException;

  CLCObjectReference createContainerBeforeIfNotExist(String new_name, CLCObjectReference parent, CLCObjectReference before)
      throws ServiceException;

  List<ExportPluginReference> getExportPluginReferences() throws ServiceException;

  /**
   * Unlike getExportPluginReferences, this variant takes the list of object references that the
   * results are matched against.
   */
  List<ExportPluginReference> getExportPluginReferencesSuitable(List<CLCObjectReference> objectRefs) throws ServiceException;

  List<ImportPluginReference> getImportPluginReferences() throws ServiceException;

  TransportPersistenceContainer createContainerBefore(String newName, String container, String right, String path)
      throws ServiceException;

  TransportPersistenceContainer createContainerBeforeIfNotExist(String newName, String container, String right, String path)
      throws ServiceException;

  /**
   * Returns a String rather than void; noParentNumber is the only argument that is not a String.
   */
  String moveBefore(String id, String container, String left, String right, String path, boolean noParentNumber)
      throws ServiceException;

  /**
   * removeDirect and removeFromRecycleBin share the all-String order (container, id, path), so
   * swapped arguments still compile and can only fail at run time.
   */
  void removeDirect(String container, String id, String path) throws ServiceException;

  void removeFromRecycleBin(String container, String id, String path) throws ServiceException;

  TransportRecycleBin getRecycleBin(String container) throws ServiceException;

  List<TransportPersistenceModel> listPersistenceModels() throws ServiceException;

  /**
   * The directOnly flag is the only difference from a plain list(container, path) call.
   */
  List<TransportPersistenceStructure> list(String container, String path, boolean directOnly) throws ServiceException;

  /**
   * The modules list and the int limit are passed along with the persistenceId and the path.
   */
  TransportPersistenceContainerPathList getAllContainers(String persistenceId, String path, List<String> modules, int limit)
      throws ServiceException;

  String renameChild(String container, String id, String name, String path) throws ServiceException;

  /**
   * Unlike the other insert methods, placeBefore comes first here, ahead of objectId.
   */
  TransportPersistenceElement insertFileBefore(String placeBefore, String objectId, ThinBinaryData file, String path)
      throws ServiceException;

  void sort(String sort_template, String containerRef) throws ServiceException;

  /**
   * Returns an int id, while most other methods identify objects by String.
   */
  int allocateObjectId(String persisMod, String path, String attributes) throws ServiceException;

  /**
   * exists and fetch take the same (objectRef, objectOrParent) pair; one returns a boolean and the
   * other a list of structures.
   */
  boolean exists(String objectRef, String objectOrParent) throws ServiceException;

  List<TransportPersistenceStructure> fetch(String objectRef, String objectOrParent) throws ServiceException;

  /**
   * searchWithScore and searchForProperties take identical parameters and differ only in the
   * element type of the result.
   */
  List<TransportPersistenceStructureScore> searchWithScore(String container, String queryString, int order, int maxHits)
      throws ServiceException;

  List<TransportSearchResult> searchForProperties(String container, String queryString, int order, int maxHits) throws ServiceException;

  ThinBinaryData export(String objectRef, String exportPluginId, String format) throws ServiceException;

  /**
   * Attribute data crosses this interface as byte arrays: getAttribute selects by a String
   * indexInfo, while insertAttribute and removeAttribute take one combined objectAndInfo array.
   */
  byte[] getAttribute(String container, String indexInfo) throws ServiceException;

  byte[] getAllAttributes(String container) throws ServiceException;

  void insertAttribute(String container, byte[] objectAndInfo) throws ServiceException;

  void removeAttribute(String container, byte[] objectAndInfo) throws ServiceException;

  void waitForIndexThreadsToFinish(String stupid) throws ServiceException;

  List<TransportPermissionObject> getPermissions(String container, String id) throws ServiceException;

  /**
   * The three booleans are positional (owner, readwrite, leafPermission), so swapping two of them
   * still compiles.
   */
  void setPermissions(String container, String id, String name, boolean owner, boolean readwrite, boolean leafPermission)
      throws ServiceException;

  /**
   * getGroups takes one String argument, while getAllGroups takes none.
   */
  List<String> getGroups(String stupid) throws ServiceException;

  List<String> getAllGroups() throws ServiceException;

  List<String> getUsersInGroup(String group) throws ServiceException;

  List<String> getUsers() throws ServiceException;

  TransportPersistenceStructure getObjectFromPath(String[] structures, String nameTail, String startPath) throws ServiceException;

  void removeUser(String username) throws ServiceException;

  void addUser(final String newUsername, final String password, final UserMetainformation userMetainformation) throws ServiceException;

  void setPassword(String name, String new_password) throws ServiceException;

  void addUserToGroup(String username, String groupname) throws ServiceException;

  void removeUserFromGroup(String username, String groupname) throws ServiceException;

  void removeGroup(String id) throws ServiceException;

  void addGroup(String id) throws ServiceException;

  boolean canEditUsersAndGroups() throws ServiceException;

  String getAdminGroupID() throws ServiceException;

  boolean isAdmin() throws ServiceException;

  /**
   * Takes the old and new password, whereas setPassword takes a user name and only the new
   * password.
   */
  void setRootPassword(String oldPassword, String newPassword) throws ServiceException;

  /**
   * fetchLazyByteArray returns a raw byte array, while the method below returns the same kind of
   * query result wrapped in a TransportObjectByteArray.
   */
  byte[] fetchLazyByteArray(String persisMod, String query, int maxHits) throws ServiceException;

  TransportObjectByteArray fetchLazyObjectByteArray(String persisMod, String queryString,
      int maxHits) throws ServiceException;

  /**
   * dist is an int and start is a long; the result is a TransportNeighborhoodMap rather than a
   * byte array.
   */
  TransportNeighborhoodMap fetchLazyByteArrayNeighborhood(String persisMod, String objectRef, int dist,
      long start) throws ServiceException;

  void addLazyObject(String key, byte[] objectBytes, String query, int maxHits) throws ServiceException;

  /**
   * commitUpdate and commitInsert have the same parameter list except the first id, which is an
   * object id here and a container id below; contentChecksum is an int that travels next to
   * contentBytes.
   */
  void commitUpdate(String persistenceObjectId, String name, String typeId, byte[] contentBytes, int contentChecksum)
      throws ServiceException;

  void commitInsert(String containerId, String name, String typeId, byte[] contentBytes, int contentChecksum)
      throws ServiceException;

  /**
   * startInsertBefore returns a TransportInsertResult, while startUpdate returns nothing.
   */
  TransportInsertResult startInsertBefore(String objectRef, String beforeRef, TransportPersistenceElement persistenceElement,
      String path) throws ServiceException;

  void startUpdate(String objectRef, String container, TransportPersistenceElement persistenceElement) throws ServiceException;

  /**
   * useSameId is the only flag, and name and path follow it.
   */
  TransportPersistenceStructure insertCopyBefore(String objectRef, String toCopy, String beforeRef, boolean useSameId,
      String name, String path) throws ServiceException;

  boolean permissionsSupport(final String containerRef) throws ServiceException;

  /**
   * From here on, every method also declares NotAuthorizedException.
   */
  int getCount(String container, String query, boolean containerType)
      throws NotAuthorizedException, ServiceException;

  List<TransportPersistenceModelFeature> getFeatureSupportForPersistenceModel(String objectRef)
      throws NotAuthorizedException, ServiceException;

  /**
   * The three recycleBinGet methods take the same (objectRef, container, structRef) triple and
   * differ only in the return type.
   */
  String recycleBinGetUser(String objectRef, String container, String structRef)
      throws NotAuthorizedException, ServiceException;

  Date recycleBinGetRemoveTime(String objectRef, String container, String structRef)
      throws NotAuthorizedException, ServiceException;

  TransportPersistenceContainer recycleBinGetOriginalContainer(String objectRef, String container, String structRef)
      throws NotAuthorizedException, ServiceException;

  /**
   * The age is a long in milliseconds and sits between objectRef and container.
   */
  void recycleBinEmptyStructuresOlderThan(String objectRef, long milliSeconds, String container)
      throws NotAuthorizedException, ServiceException;

  List<TransportRecycleBin> listRecycleBins(String objectRef)
      throws NotAuthorizedException, ServiceException;

  /**
   * The compressed and uncompressed conversions have identical signatures, so only the method name
   * picks the format.
   */
  void convertToCompressedPackedFile(final String objectRef, final String targetPath)
      throws NotAuthorizedException, ServiceException;

  void convertToUncompressedPackedFile(final String objectRef, final String targetPath)
      throws NotAuthorizedException, ServiceException;
}
