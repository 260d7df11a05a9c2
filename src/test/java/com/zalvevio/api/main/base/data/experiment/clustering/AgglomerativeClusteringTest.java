package com.zalvevio.api.main.base.data.experiment.clustering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.math.basicstats.Distance;

/**
 * Hierarchical clustering (AGNES) of four one-value features a=0, b=1, c=5, d=11 with Manhattan distance, built
 * as the heat map and sample clustering tools build it: one singleton cluster per row.
 */
class AgglomerativeClusteringTest {

    private static Dendrogram cluster(Linkage linkage) throws InterruptedException {
        double[] values = { 0, 1, 5, 11 };
        String[] names = { "a", "b", "c", "d" };
        List<Cluster> clusters = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            List<ClusterElement> element = Collections.singletonList(new SimpleClusterElement(names[i], new double[] { values[i] }, i));
            clusters.add(new Cluster(names[i], element));
        }
        Agglomerative agglomerative = new Agglomerative(clusters, linkage, Distance.MANHATTAN, NullActivity.INSTANCE);
        return agglomerative.calculate(NullActivity.INSTANCE);
    }

    /** The child of a root that is itself a merge (which side it takes is not part of the result). */
    private static DendrogramNode innerChild(DendrogramNode node) {
        return node.getLeftChild().getLeftChild() != null ? node.getLeftChild() : node.getRightChild();
    }

    /**
     * Single linkage: a+b at 1, c joins at min(5,4)=4, d at min(11,10,6)=6. Leaves 0-3, merges 4-6; the root is its
     * own parent.
     */
    @Test
    void singleLinkageMergesNearestFirst() throws InterruptedException {
        Dendrogram dendrogram = cluster(Linkage.SINGLE);
        DendrogramNode root = dendrogram.getRoot();
        assertEquals(6.0, root.getDistanceBetweenChildren(), 1e-12);
        DendrogramNode abc = innerChild(root);
        DendrogramNode ab = innerChild(abc);
        assertEquals(4.0, abc.getDistanceBetweenChildren(), 1e-12);
        assertEquals(1.0, ab.getDistanceBetweenChildren(), 1e-12);
        // half the merge height less half the child's own height: 6/2 - 4/2 for a+b+c, 4/2 - 1/2 for a+b, 6/2 for d
        assertEquals(1.0, abc.getDistanceToParent(), 1e-12);
        assertEquals(1.5, ab.getDistanceToParent(), 1e-12);
        DendrogramNode d = root.getLeftChild() == abc ? root.getRightChild() : root.getLeftChild();
        assertEquals(3.0, d.getDistanceToParent(), 1e-12);
        assertEquals(0.5, ab.getLeftChild().getDistanceToParent(), 1e-12);
        assertArrayEquals(new int[] { 4, 4, 5, 6, 5, 6, 6 }, dendrogram.getParentInfoArray());
    }

    /** Complete linkage: c joins a+b at max(5,4)=5, then d at max(11,10,6)=11. */
    @Test
    void completeLinkageUsesFarthestPair() throws InterruptedException {
        DendrogramNode root = cluster(Linkage.COMPLETE).getRoot();
        assertEquals(11.0, root.getDistanceBetweenChildren(), 1e-12);
        assertEquals(5.0, innerChild(root).getDistanceBetweenChildren(), 1e-12);
    }

    /** Average linkage: c joins a+b at (5+4)/2=4.5, then d at (11+10+6)/3=9. */
    @Test
    void averageLinkageUsesMeanOfPairs() throws InterruptedException {
        DendrogramNode root = cluster(Linkage.AVERAGE).getRoot();
        assertEquals(9.0, root.getDistanceBetweenChildren(), 1e-12);
        assertEquals(4.5, innerChild(root).getDistanceBetweenChildren(), 1e-12);
    }
}
