/*
 * Lists the two ways sections can be ordered, each with its display name and description.
 * ReportOrderParametersHelper.getOrdered keeps the input order for BY_INPUT and sorts by the
 * configured order key for EXPLICIT.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum ReportOrderMode implements Named, Described {

    BY_INPUT {
        @Override
        public String getName() {
            return "Order of inputs";
        }

        @Override
        public String getDescription() {
            return "The sections' order is determined by the order of the input reports";
        }
    },
    
    EXPLICIT {
        @Override
        public String getName() {
            return "Define order";
        }

        @Override
        public String getDescription() {
            return "Manually determine the sections' order";
        }
    }
    
}
