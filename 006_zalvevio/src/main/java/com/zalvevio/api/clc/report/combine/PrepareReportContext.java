/*
 * Declares an empty interface that asks nothing of its implementers.
 */
package com.zalvevio.api.clc.report.combine;

public interface PrepareReportContext { }
