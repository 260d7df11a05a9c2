/*
 * Offers either plot contents or table contents, and callers test which getter returns non-null.
 */
package com.zalvevio.api.clc.report.combine.support;

public interface PlotOrTableContents {

    SubsectionPlotContents getPlotContents();

    SubsectionTableContents getTableContents();

}
