package com.zalvevio.api.structure.base.datatypes;

/**
 * Groups the Project Items under a given name.
 */
public interface ProjectItemGroup {
    /**
     * Name shared by every item placed in this group.
     */
    String getGroupName();

}
