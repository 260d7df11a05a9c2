package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.math.Vector3;

/**
 * Interface for distance geometry problems. Be aware that the class implementing it is dealing with a unitless type of
 * distance geometry.
 * 
 */
interface DistanceGeometrySolver {

    public abstract void solve();

    /**
     * Marks a point that plane projection must not move.
     */
    public abstract void setFixed(int i);

    /**
     * Adds a target distance between i and j. It is stored once per pair, regardless of the order of i and j.
     */
    public abstract void addDistanceConstraint(int i, int j, double d);

    /**
     * Like the method of Blaney and Dixon. But this is deterministic.
     */
    public abstract void addPlaneConstraint(int a, int b, int c1, int c2);

    /**
     * Keeps point b in the plane through point a. The normal should be unit length.
     */
    public abstract void addPlaneConstraint(int a, int b, Vector3 normal);

}
