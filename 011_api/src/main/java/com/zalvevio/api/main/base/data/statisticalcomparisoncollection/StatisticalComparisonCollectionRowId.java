/*
 * Row identifier that pairs a name, inherited from Named, with an int row index.
 */
package com.zalvevio.api.main.base.data.statisticalcomparisoncollection;

import com.zalvevio.api.base.util.Named;

public interface StatisticalComparisonCollectionRowId extends Named {

    int getIndex();
}
