/*
 * Names a statistical comparison table as its own type while adding no members to
 * StatisticalComparison.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.smallRna;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;

public interface StatisticalComparisonTable extends StatisticalComparison {

}
