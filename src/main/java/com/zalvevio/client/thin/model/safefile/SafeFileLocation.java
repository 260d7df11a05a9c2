package com.zalvevio.client.thin.model.safefile;

public class SafeFileLocation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter clcUrlParameter;
    private long creationTime;
    private java.lang.String ETag;
    private String itemName;
    private long lastModifiedTime;
    private java.lang.String pathname;
    private java.lang.String serverIconRelativePath;
    private long size;
    private int traversalDepth;
    private java.lang.Object traversalParents;
    private boolean directory;
    private boolean permissionRead;
    private boolean permissionWrite;
    private boolean directoryCreationAllowed;

    public SafeFileLocation() {
    }

    public com.zalvevio.client.thin.model.clcurl.ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public java.lang.String getETag() {
        return ETag;
    }

    public String getItemName() {
        return itemName;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public java.lang.String getPathname() {
        return pathname;
    }

    public java.lang.String getServerIconRelativePath() {
        return serverIconRelativePath;
    }

    public long getSize() {
        return size;
    }

    public int getTraversalDepth() {
        return traversalDepth;
    }

    public java.lang.Object getTraversalParents() {
        return traversalParents;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isPermissionRead() {
        return permissionRead;
    }

    public boolean isPermissionWrite() {
        return permissionWrite;
    }

    public void setClcUrlParameter(com.zalvevio.client.thin.model.clcurl.ClcUrlParameter arg0) {
        this.clcUrlParameter = arg0;
    }

    public void setCreationTime(long arg0) {
        this.creationTime = arg0;
    }

    public void setDirectory(boolean arg0) {
        this.directory = arg0;
    }

    public void setDirectoryCreationAllowed(boolean arg0) {
        this.directoryCreationAllowed = arg0;
    }

    public void setETag(java.lang.String arg0) {
        this.ETag = arg0;
    }

    public void setItemName(java.lang.String arg0) {
        this.itemName = arg0;
    }

    public void setLastModifiedTime(long arg0) {
        this.lastModifiedTime = arg0;
    }

    public void setPathname(java.lang.String arg0) {
        this.pathname = arg0;
    }

    public void setPermissionRead(boolean arg0) {
        this.permissionRead = arg0;
    }

    public void setPermissionWrite(boolean arg0) {
        this.permissionWrite = arg0;
    }

    public void setServerIconRelativePath(java.lang.String arg0) {
        this.serverIconRelativePath = arg0;
    }

    public void setSize(long arg0) {
        this.size = arg0;
    }

    public void setTraversalDepth(int arg0) {
        this.traversalDepth = arg0;
    }
}
