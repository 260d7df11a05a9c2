/*
 * Parameter key over string values that exposes them as exclude units and carries the strategies
 * that list the combined report's items and order the report.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategy;

import java.util.Collection;

public interface CombinedSectionsKey extends Key<String> {
    Collection<? extends CombinedSectionExcludeUnit> getExcludeUnits();
    void setExcludeUnits(Collection<? extends CombinedSectionExcludeUnit> excludeUnits);

    CombinedSectionItemsStrategy getItemsStrategy();

    OrderedReportStrategy getOrderedReportStrategy();


}
