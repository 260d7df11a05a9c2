/*
 * Exports a report as JSON. Besides the identifying key, version 1.0, display name, .json file
 * filter and help id, its only work is in export. That method takes the metadata lookup from the
 * export context and passes it, with the report, the application context and the stream, to
 * ReportJsonGenerator.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Optional;

public class ReportJsonExportPlugin extends AbstractReportExportPlugin {

    public static final String CLASS_KEY = "export_report_json";

    @Override
    public double getVersion() {
        return VERSION;
    }
    public static final double VERSION = 1.0;

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        return "JSON reports";
    }

    /**
     * Offers files with the json extension, shown to the user as 'JSON Format (.json)'.
     */
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"json"}, "JSON Format (.json)");
    }

    @Override
    protected void export(final Report report, final BufferedOutputStream os, final ClcExportContext ctx,
            final Activity activity) throws IOException, InterruptedException, ExportException {
        MetadataLookup metadataLookup = ctx.getMetadataLookup();
        ReportJsonGenerator.export(report, getApplicationContext(), metadataLookup, os);
    }

    @Override
    public Optional<String> getHelpID() {
        return Optional.of("JSON_export");
    }
}
