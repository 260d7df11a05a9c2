/*
 * Supplies a single numeric weight.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

public interface WeightSource
{
    double weight();
}
