/*
 * File filter for CHP expression array files, built from the chp extension and a description.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;

public class AffymetrixChpFilter extends ClcFileFilter {
    public AffymetrixChpFilter() {
        super(new String[]{"chp"}, "Expression array data: Affymetrix .CHP file  (.chp)");
    }
}
