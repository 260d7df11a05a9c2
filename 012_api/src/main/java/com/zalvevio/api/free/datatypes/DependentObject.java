package com.zalvevio.api.free.datatypes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * An object depending on the data in the workbench. This object may start to
 * carry around a lot of data (e.g. caches, mirrors) which are no longer
 * relevant to hold in memory if the user is not viewing the data or not using
 * this object for computation.
 *
 */
public abstract class DependentObject {

    protected String id;
    /**
     * The id of the enclosing project.
     */
    protected String project_id;

    private transient Set users;

    private transient boolean dirty = false;

    protected transient ClcObject container = null;

    public ClcObject getRootContainerObject() {
        ClcObject obj = this.container;
        while (obj != null && obj.getContainerObject() != null) {
            obj = obj.getContainerObject();
        }
        return obj;
    }

    public void setContainerObject(ClcObject obj) {
        this.container = obj;
    }

    public DependentObject(String id) {
        this.id = id;
        users = Collections.EMPTY_SET;
    }

    /**
     * For the block objects that only stand in for their value classes; they have no id.
     */
    public DependentObject() {
        this(null);
    }

    /**
     * Deregister usage. When no users remain and the object is not dirty, the
     * cached data is cleared.
     *
     * @param user the object no longer using this object
     */
    public void deregisterUsage(Object user) {
        users.remove(user);
        if (users.size() == 0 && !dirty) {
            users = Collections.EMPTY_SET;
            clearCache();
        }

    }

    /**
     * Register an object as a user of this object.
     *
     * @param owner the object using this object
     */
    public void registerUsage(Object owner) {
        if (users == Collections.EMPTY_SET) {
            users = new HashSet(1);
        }
        users.add(owner);

    }

    /**
     * Clears cached data; the block objects hold none, so nothing is done by default.
     */
    protected void clearCache() {
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Gets the id of this object.
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id.
     *
     * @param id The id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Force an id in an object. Allow null values.
     *
     * @param id the id to set
     */
    public void forceId(String id) {
        setId(id);
    }

    /**
     * Gets the id of the parent project.
     *
     * @return projectId
     */
    public String getProjectId() {
        return project_id;
    }

    /**
     * The id of the enclosing project.
     *
     * @param project_id the project id
     */
    public void setProjectId(String project_id) {
        this.project_id = project_id;
    }
}
