/*
 * Contract for turning a filtered Window into a scored DifferentiallyMethylatedRegion.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

public interface WindowStatistic {

	DifferentiallyMethylatedRegion calculate(Window window);

}
