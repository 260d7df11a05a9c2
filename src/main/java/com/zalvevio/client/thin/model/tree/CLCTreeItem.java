package com.zalvevio.client.thin.model.tree;

public class CLCTreeItem implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object children;
    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter clcUrlParameter;
    private java.lang.Object description;
    private java.lang.Object html;
    private java.lang.Object iconHeight;
    private java.lang.Object iconPath;
    private java.lang.Object iconWidth;
    private String objectId;
    private com.zalvevio.client.thin.model.CLCObjectReference objectReference;
    private java.lang.Object title;
    private boolean folder;
    private boolean recycled;
    private boolean unknownClcFileObject;
    private boolean userHasAccess;
    private java.lang.String string;
    private com.zalvevio.client.thin.model.tree.CLCTreeItem CLCTreeItem;

    public CLCTreeItem() {
    }

    public CLCTreeItem(java.lang.String arg0) {
        this.string = arg0;
    }

    public CLCTreeItem(com.zalvevio.client.thin.model.tree.CLCTreeItem arg0) {
        this.CLCTreeItem = arg0;
    }

    public com.zalvevio.client.thin.model.tree.CLCTreeItem[] getChildren() {
        return (com.zalvevio.client.thin.model.tree.CLCTreeItem[]) children;
    }

    public com.zalvevio.client.thin.model.clcurl.ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }

    public java.lang.Object getDescription() {
        return description;
    }

    public java.lang.Object getHtml() {
        return html;
    }

    public java.lang.Object getIconHeight() {
        return iconHeight;
    }

    public java.lang.Object getIconPath() {
        return iconPath;
    }

    public java.lang.Object getIconWidth() {
        return iconWidth;
    }

    public String getObjectId() {
        return objectId;
    }

    public com.zalvevio.client.thin.model.CLCObjectReference getObjectReference() {
        return objectReference;
    }

    public java.lang.Object getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public boolean isUnknownClcFileObject() {
        return unknownClcFileObject;
    }

    public boolean isUserHasAccess() {
        return userHasAccess;
    }

    public void setChildren(java.lang.Object arg0) {
        this.children = arg0;
    }
}
