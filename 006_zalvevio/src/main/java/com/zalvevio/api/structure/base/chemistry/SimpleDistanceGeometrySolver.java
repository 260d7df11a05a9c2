/*
 * Relaxes points toward target pairwise distances. Each iteration applies plane constraints first,
 * then nudges every pair with a nonzero entry along its connecting line. During the first third of
 * the iterations, points that are not fixed also get random jitter.
 */
package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.List;
import java.util.Random;

/**
 * A simple implementation of a distance geometry solver.
 */
public class SimpleDistanceGeometrySolver extends AbstractDistanceGeometrySolver {

    /**
     * The fixed seed makes the jitter, and so the solved positions, repeat for identical input.
     */
    protected Random random = new Random(0);


    /**
     * Create a solver with an initial set of points.
     *
     * @param positions the initial positions.
     */
    public SimpleDistanceGeometrySolver(List<MutableVector3> positions) {
        super(positions);
    }

    @Override
    public void solve() {
        solve(50);
    }

    public void solve(int iterations) {

        for (int i = 0; i < iterations; i++) {
            if (i < (iterations / 3)) {
                jitter(i);
            }
            doIteration();
        }

    }

    private void jitter(int i) {
        for (int j = 0; j < n; j++) {
            if (!fixed[j]) {
                // With the default 50 iterations, jitter runs for i = 0..15, and its strength
                // decays from 0.1 to 0.1/16.
                float strength = 0.1f / (i + 1);
                this.pos.get(j).add(new Vector3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5), strength);
            }
        }
    }

    private void doIteration() {

        optimizePlaneConstraints();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double entry = getEntry(j, i);
                if (entry != 0) {
                    optimize(j, i);
                }
            }
        }
    }

    protected void optimize(int i, int j) {
        double factor = -0.45;
        double entry = getEntry(i, j);
        double diff = getDistance(i, j) - entry;
        // With both points free, each moves 0.45·diff, closing 90% of the gap. If one point is
        // fixed, the other moves 0.9·diff alone.
        if (fixed[j] || fixed[i]) {
            factor *= 2;
        }
        Vector3 d = pos.get(i).subtractBy(pos.get(j)).normalized();
        if (!fixed[j]) {
            pos.get(j).add(d, -diff * factor);
        }
        if (!fixed[i]) {
            pos.get(i).add(d, diff * factor);
        }
    }


}
