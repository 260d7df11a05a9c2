/*
 * TSV table export parameters, inheriting all table-combining options unchanged from
 * MultipleTablesExportParameters.
 */
package com.zalvevio.api.clc.base.algo.export.table;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

public class TsvExportParameters extends MultipleTablesExportParameters {

    public TsvExportParameters(AlgoParameters parameters) {
        super(parameters);
    }
    
}
