/*
 * Lists the names of groups a command's results are shared with.
 */
package com.zalvevio.client.thin.model.command;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SharingPreferences implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A HashSet, so adding a name twice keeps it once and iteration order is not insertion order;
     * it starts empty.
     */
    private Set<String> nameOfGrantedGroups = new HashSet<>();

    public SharingPreferences() {
    }

    public Set<String> getNameOfGrantedGroups() {
        return nameOfGrantedGroups;
    }

    public void setNameOfGrantedGroups(Set<String> nameOfGrantedGroups) {
        this.nameOfGrantedGroups = nameOfGrantedGroups;
    }
}
