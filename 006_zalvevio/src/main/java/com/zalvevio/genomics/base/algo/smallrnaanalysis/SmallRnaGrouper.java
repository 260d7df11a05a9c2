/*
 * Extends the sample annotator contract with access to a Grouping value.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;

public interface SmallRnaGrouper extends SmallRnaSampleAnnotator {
	Grouping getGrouping();
}
