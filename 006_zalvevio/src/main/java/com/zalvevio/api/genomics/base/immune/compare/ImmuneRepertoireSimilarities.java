/*
 * Gives the distance between two clonotype sources, rejecting unknown sources.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public interface ImmuneRepertoireSimilarities {

    double getDistance(ComparableClonotypesSource lhs, ComparableClonotypesSource rhs) throws IllegalArgumentException;

}
