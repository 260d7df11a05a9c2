/*
 * Serializes a report to pretty-printed JSON on the given stream. ReportDocumentBuilder first
 * assembles the whole document in memory as nested maps. A Jackson ObjectMapper configured with
 * the NON_NULL inclusion rule then writes that document through a generator set to default
 * indentation.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

class JsonReportWriter {
    public static void writeJson(Report report, ApplicationContext context, 
            MetadataLookup metadataLookup, OutputStream outStream) throws IOException {
        writeJsonDocument(report, context, metadataLookup, outStream);
    }
    
    private static void writeJsonDocument(Report report, ApplicationContext context,
            MetadataLookup metadataLookup, OutputStream outStream) throws IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationConfig(mapper.getSerializationConfig()
                .withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL));
        
        // The document is built completely before the generator is created, so an exception while
        // building leaves the stream untouched.
        Map<String, Object> reportDocument = new ReportDocumentBuilder().buildDocument(report, context, metadataLookup);
        // try-with-resources closes the generator once writing ends, also when writeValue throws,
        // which flushes any buffered output.
        try (JsonGenerator generator = factory.createJsonGenerator(outStream)) {
            generator.useDefaultPrettyPrinter();
            mapper.writeValue(generator, reportDocument);
        }
    }
}
