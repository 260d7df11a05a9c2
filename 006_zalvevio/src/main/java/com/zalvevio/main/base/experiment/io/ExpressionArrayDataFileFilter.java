/*
 * Offers .txt, .text, .csv and .CSV files as expression array data, either metrics files or pivot
 * files.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;

public class ExpressionArrayDataFileFilter extends ClcFileFilter {
    public ExpressionArrayDataFileFilter() {
        super(new String[] {"txt", "text","csv", "CSV"}, "Expression array data: Affymetrix metrics or pivot file (.txt/.text, .csv)");
    }
}
