/*
 * Implements PrepareReportContext with no fields or methods of its own.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.clc.report.combine.PrepareReportContext;

public class PrepareReportContextImpl implements PrepareReportContext {
    
    public PrepareReportContextImpl() {
    }
    
}
