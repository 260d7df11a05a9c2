/*
 * Implements the factory hook by returning a new, empty StatisticalComparisonTableBuilderImpl on
 * each call, so callers of the abstract factory get that builder type.
 */
package com.zalvevio.datatypes.bioinformatics.expression;

import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableFactory;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.base.algo.rnaseq.StatisticalComparisonTableBuilderImpl;

@ClcObfuscationExclude
public class StatisticalComparisonTableFactoryImpl extends StatisticalComparisonTableFactory
{
  @Override
  public StatisticalComparisonTableBuilder createStatisticalComparisonTable()
  {
    return new StatisticalComparisonTableBuilderImpl();
  }
}
