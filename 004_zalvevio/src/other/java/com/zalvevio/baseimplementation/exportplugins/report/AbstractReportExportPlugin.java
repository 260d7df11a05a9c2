/*
 * Base class for exporters of reports. canExport accepts exactly one object whose class is
 * AbstractReport or a subclass of it, and it advertises a "Reports" input channel for Report
 * objects. doExport takes the first listed object as a Report and the export context as a
 * ClcExportContext, then passes both to the subclass's writeReport. Subclasses supply only the
 * writing in their own format.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ExportContext;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Applies to report export plugins.
 * Simply a convenience class that can be extended by any exporter handling
 * reports.
 */
public abstract class AbstractReportExportPlugin extends ExportPlugin {
    /** Ensures that this class can export reports */
    @Override
    public boolean canExport(Class<?>[] childClasses) {
        if (childClasses == null) {
            return false;
        }
        if (childClasses.length == 0) {
            return false;
        }
        // Only single-object exports are accepted; null and empty arrays are already rejected
        // above.
        if (childClasses.length != 1) {
            return false;
        }
        
        for (Class<?> childClass : childClasses) {
            // isAssignableFrom accepts AbstractReport itself and any of its subclasses.
            if (!AbstractReport.class.isAssignableFrom(childClass)) {
                return false;
            }
        }
        return true;
    }
    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<Report>("Reports", "Reports", Report.class, "input-elements"); 
    }   
    
    /**
     * Writes the given report to the stream in the format of the concrete exporter.
     */
    protected abstract void writeReport(Report report, BufferedOutputStream stream,
            ClcExportContext context, Activity caller) throws IOException, InterruptedException, ExportException;
    
    @Override
    public boolean doExport(List<ClcObject> list, BufferedOutputStream stream, ExportContext context, Activity activity)
        throws IOException, PersistenceException, InterruptedException, ExportException {

        // Only the first object is exported, which matches the one-object limit in canExport. The
        // casts below throw ClassCastException for any other object or context type.
        ClcObject obj = list.get(0);
        
        Report pdfReprt = (Report) obj;
        ClcExportContext clcContext = (ClcExportContext) context;
        writeReport(pdfReprt, stream, clcContext, activity);
        // Returns true once writeReport returns; any failure surfaces as one of the declared
        // exceptions.
        return true;
    }
    
}
