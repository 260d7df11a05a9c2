package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Polygon3;

import java.util.List;

/**
 * Triangulatable is an interface for Object3D instances that can deliver a number of triangles.
 */
public interface Triangulatable {
    /**
     * Gives a List of all the triangles in the Object3D.
     *
     * @return a List of triangles.
     */
    List<Polygon3> getTriangles();
}
