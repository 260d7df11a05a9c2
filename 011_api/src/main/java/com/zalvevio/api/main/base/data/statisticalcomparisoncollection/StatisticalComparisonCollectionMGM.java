/*
 * Adds no members of its own, so an implementation needs only the methods of
 * StatisticalComparisonCollection.
 */
package com.zalvevio.api.main.base.data.statisticalcomparisoncollection;

@SuppressWarnings( "unused" )
public interface StatisticalComparisonCollectionMGM extends StatisticalComparisonCollection {
}
