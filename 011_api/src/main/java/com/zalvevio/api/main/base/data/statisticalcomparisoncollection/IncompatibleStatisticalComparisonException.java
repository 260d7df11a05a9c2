/*
 * Checked exception that carries only a message. Both StatisticalComparisonCollectionFactory
 * create methods declare it.
 */
package com.zalvevio.api.main.base.data.statisticalcomparisoncollection;

public class IncompatibleStatisticalComparisonException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompatibleStatisticalComparisonException(String message) {
        super(message);
    }
}
