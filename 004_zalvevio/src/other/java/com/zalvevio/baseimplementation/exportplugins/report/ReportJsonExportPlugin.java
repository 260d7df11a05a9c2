/*
 * Exports reports as JSON files. The plugin identifies itself by class key, name, version and a
 * file filter for the "json" extension. For each report it passes the report, the application
 * context and the export context's metadata lookup to JsonReportWriter.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class ReportJsonExportPlugin extends AbstractReportExportPlugin {
    public static final String CLASS_KEY = "export_report_json";
    /**
     * The same constant is written into every document header under "json_exporter_version".
     */
    public static final double VERSION = 1.0;
    
    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }
    
    @Override
    public String getName() {
        return "JSON reports";
    }
    
    /**
     * Export files get the "json" extension and are shown under the description "JSON Format".
     */
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"json"}, "JSON Format");
    }
    
    @Override
    protected void writeReport(Report report, BufferedOutputStream s, ClcExportContext context, Activity caller)
            throws IOException, InterruptedException, ExportException {
        // The lookup is read from the export context and handed on unchanged to the writer and the
        // document builders.
        MetadataLookup lookup = context.getMetadataLookup();

        JsonReportWriter.writeJson(report, getApplicationContext(), lookup, s);
    }
}
