/*
 * Describes one node of a tree: title, description, HTML, icon path and size, object id and
 * CLCObjectReference, a ClcUrlParameter, flags for folder, recycled, unknown CLC file object and
 * user access, and an array of child nodes. Nodes nest through that array, so a tree is walked by
 * recursing into getChildren. A node is built empty, from an object id, or as a field-by-field
 * copy of another node.
 */
package com.zalvevio.client.thin.model.tree;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;

public class CLCTreeItem implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set rather than an empty array, so code walking the tree must treat null as no
     * children before iterating.
     */
    private CLCTreeItem[] children;
    private ClcUrlParameter clcUrlParameter;
    private String description;
    private String html;
    /**
     * Icon width and height are ints that read 0 when never set.
     */
    private int iconHeight;
    private String iconPath;
    private int iconWidth;
    private String objectId;
    private CLCObjectReference objectReference;
    private String title;
    private boolean folder;
    private boolean recycled;
    private boolean unknownClcFileObject;
    private boolean userHasAccess;

    public CLCTreeItem() {
    }

    /**
     * Sets objectId and builds a CLCObjectReference from that same id with null as its second
     * argument, so both name one object; every other field keeps its default of null, 0 or false.
     */
    public CLCTreeItem(String objectId) {
        this.objectId = objectId;
        this.objectReference = new CLCObjectReference(objectId, null);
    }

    /**
     * Copies each field by assignment, so the new item shares the children array, ClcUrlParameter
     * and CLCObjectReference with other; replacing an element of the children array through one
     * item is seen by the other, while setters on the copy replace only its own fields. Passing
     * null throws NullPointerException at the first field read.
     */
    public CLCTreeItem(CLCTreeItem other) {
        this.children = other.children;
        this.clcUrlParameter = other.clcUrlParameter;
        this.description = other.description;
        this.html = other.html;
        this.iconHeight = other.iconHeight;
        this.iconPath = other.iconPath;
        this.iconWidth = other.iconWidth;
        this.objectId = other.objectId;
        this.objectReference = other.objectReference;
        this.title = other.title;
        this.folder = other.folder;
        this.recycled = other.recycled;
        this.unknownClcFileObject = other.unknownClcFileObject;
        this.userHasAccess = other.userHasAccess;
    }

    public CLCTreeItem[] getChildren() {
        return children;
    }

    public ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }

    public String getDescription() {
        return description;
    }

    public String getHtml() {
        return html;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public String getObjectId() {
        return objectId;
    }

    public CLCObjectReference getObjectReference() {
        return objectReference;
    }

    public String getTitle() {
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

    public void setChildren(CLCTreeItem[] children) {
        this.children = children;
    }

    public void setClcUrlParameter(ClcUrlParameter clcUrlParameter) {
        this.clcUrlParameter = clcUrlParameter;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    /**
     * Sets only objectId and leaves objectReference as it was, so after this call the two may name
     * different objects.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setObjectReference(CLCObjectReference objectReference) {
        this.objectReference = objectReference;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnknownClcFileObject(boolean unknownClcFileObject) {
        this.unknownClcFileObject = unknownClcFileObject;
    }

    public void setUserHasAccess(boolean userHasAccess) {
        this.userHasAccess = userHasAccess;
    }
}
