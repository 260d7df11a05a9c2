/*
 * Serialises a report to JSON in two steps: ReportMapGenerator first builds a nested map of the
 * whole report, and Jackson then writes that map, pretty-printed, to the given stream.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

class ReportJsonGenerator {

    public static void export(Report report, ApplicationContext applicationContext, MetadataLookup metadataLookup,
            OutputStream outputStream) throws IOException {
        doExportViaMap(report, applicationContext, metadataLookup, outputStream);
    }

    private static void doExportViaMap(Report report, ApplicationContext applicationContext,
            MetadataLookup metadataLookup, OutputStream outputStream) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        // ALWAYS keeps entries whose value is null, such as cells that Converter turned into null
        // or empty tables, so they appear as JSON null instead of being dropped.
        ObjectMapper objectMapper = JsonMapper.builder().serializationInclusion(JsonInclude.Include.ALWAYS).build();

        ReportMapGenerator generator = new ReportMapGenerator();
        Map<String, Object> reportMap = generator.createReportMap(report, applicationContext, metadataLookup);
        // Closing the generator at the end of the block flushes the output and, under Jackson's
        // default settings, also closes outputStream.
        try (JsonGenerator jgen = jsonFactory.createGenerator(outputStream);) {
            jgen.useDefaultPrettyPrinter();
            objectMapper.writeValue(jgen, reportMap);
        }
    }
}
