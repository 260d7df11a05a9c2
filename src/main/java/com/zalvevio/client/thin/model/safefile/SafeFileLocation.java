/*
 * Describes one file system entry, with its name, pathname, size, creation and modification times,
 * ETag, icon path, directory flag, read, write and directory creation permissions, and its
 * ClcUrlParameter. Its position in a traversal is kept as an int depth and a list of parent
 * ClcUrlParameter values. It is a plain bean with a no-argument constructor and a getter and
 * setter per field, so Java serialization and GWT RPC can both move it between server and client.
 */
package com.zalvevio.client.thin.model.safefile;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SafeFileLocation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParameter clcUrlParameter;
    /**
     * Times and size are primitive longs, so an unset value reads as 0 rather than null, and a
     * real zero cannot be told apart from an unset one.
     */
    private long creationTime;
    /**
     * The field is named ETag with a capital E, so its accessors are getETag and setETag.
     */
    private String ETag;
    private String itemName;
    private long lastModifiedTime;
    private String pathname;
    private String serverIconRelativePath;
    private long size;
    private int traversalDepth;
    /**
     * Starts as an empty list, so getTraversalParents returns a non-null list unless
     * setTraversalParents is given null; the getter hands back the list itself, so adding to it
     * changes this object.
     */
    private List<ClcUrlParameter> traversalParents = new ArrayList<>();
    /**
     * The four flags default to false, so a location built without setting them reports no
     * directory and no read, write or directory creation permission.
     */
    private boolean directory;
    private boolean directoryCreationAllowed;
    private boolean permissionRead;
    private boolean permissionWrite;

    public SafeFileLocation() {
    }

    public ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getETag() {
        return ETag;
    }

    public String getItemName() {
        return itemName;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getPathname() {
        return pathname;
    }

    public String getServerIconRelativePath() {
        return serverIconRelativePath;
    }

    public long getSize() {
        return size;
    }

    public int getTraversalDepth() {
        return traversalDepth;
    }

    public List<ClcUrlParameter> getTraversalParents() {
        return traversalParents;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isDirectoryCreationAllowed() {
        return directoryCreationAllowed;
    }

    public boolean isPermissionRead() {
        return permissionRead;
    }

    public boolean isPermissionWrite() {
        return permissionWrite;
    }

    public void setClcUrlParameter(ClcUrlParameter clcUrlParameter) {
        this.clcUrlParameter = clcUrlParameter;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setDirectoryCreationAllowed(boolean directoryCreationAllowed) {
        this.directoryCreationAllowed = directoryCreationAllowed;
    }

    public void setETag(String ETag) {
        this.ETag = ETag;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    public void setPermissionRead(boolean permissionRead) {
        this.permissionRead = permissionRead;
    }

    public void setPermissionWrite(boolean permissionWrite) {
        this.permissionWrite = permissionWrite;
    }

    public void setServerIconRelativePath(String serverIconRelativePath) {
        this.serverIconRelativePath = serverIconRelativePath;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTraversalDepth(int traversalDepth) {
        this.traversalDepth = traversalDepth;
    }

    public void setTraversalParents(List<ClcUrlParameter> traversalParents) {
        this.traversalParents = traversalParents;
    }
}
