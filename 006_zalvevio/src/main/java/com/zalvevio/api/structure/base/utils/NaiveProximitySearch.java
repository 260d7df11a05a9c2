/*
 * Finds the references whose positions lie within a radius of a point by checking every stored
 * position in turn.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Naive implementation
 *
 * @param <T> the type of the reference
 */
public class NaiveProximitySearch<T> implements ProximitySearch<T> {
    private List<Vector3> positions;
    private List<T> references;

    @Override
    public void setPositions(List<Vector3> positions, List<T> references) {
        assert positions.size() == references.size();
        // Stores the caller's lists themselves, so later changes to them show up in searches.
        this.positions = positions;
        this.references = references;
    }

    @Override
    public List<T> findApproximate(Vector3 position, double radius) {
        final double radiusSqr = radius * radius;
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < positions.size(); i++) {
            // Squared distances avoid a square root, and the test is strict, so a point exactly at
            // the radius is not returned.
            if (positions.get(i).subtractBy(position).sqrLength() < radiusSqr) {
                found.add(references.get(i));
            }
        }
        return found;
    }
}
