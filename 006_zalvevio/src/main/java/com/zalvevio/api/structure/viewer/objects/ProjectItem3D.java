package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.ProjectItem;

/**
 * Interface for Object3Ds with an associated ProjectItem.
 */
public interface ProjectItem3D extends Object3D {

    /**
     * The project item this 3D object belongs to.
     */
    ProjectItem getProjectItem();

}
