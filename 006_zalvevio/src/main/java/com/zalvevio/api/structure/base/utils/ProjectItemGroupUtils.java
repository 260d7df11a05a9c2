/*
 * Finds or removes the groups of a project item that match a requested type, using the same match
 * test in both cases.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.ProjectItemGroup;

import java.util.ArrayList;
import java.util.List;

public class ProjectItemGroupUtils {
    /**
     * gets all the records of a given type in a project item
     */

    public static <T extends ProjectItemGroup> List<T> getAllRecords(ProjectItem pi, Class<T> type) {
        List<T> projectItemGroupList = new ArrayList<T>();
        for (ProjectItemGroup pig : pi.getProjectItemGroupList()) {
            // Matches when the requested type is the group's runtime class or a subclass of it.
            // Asking for a base class therefore returns no groups whose runtime class is a
            // subclass.
            if (pig.getClass().isAssignableFrom(type)) {
                projectItemGroupList.add(type.cast(pig));
            }
        }
        return projectItemGroupList;
    }

    public static <T extends ProjectItemGroup> void removeAllRecords(ProjectItem pi, Class<T> type) {
        for (ProjectItemGroup pig : pi.getProjectItemGroupList()) {
            if (pig.getClass().isAssignableFrom(type)) {
                pi.removeProjectItemGroup(pig);
            }
        }
    }
}
