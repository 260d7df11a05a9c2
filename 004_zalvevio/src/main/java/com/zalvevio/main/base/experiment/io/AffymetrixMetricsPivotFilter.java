/*
 * File filter offering the txt, text, csv and CSV extensions with a metrics-or-pivot description;
 * it keeps the inherited accept.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;

public class AffymetrixMetricsPivotFilter extends ClcFileFilter {

    public AffymetrixMetricsPivotFilter() {
        super(new String[]{"txt", "text", "csv", "CSV"}, "Expression array data: Affymetrix metrics or pivot file (.txt/.text, .csv)");

    }

}
