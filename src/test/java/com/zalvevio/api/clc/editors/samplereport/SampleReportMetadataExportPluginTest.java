/*
 * Builds a small sample report in memory, attaches a per-sample metadata map, runs the CSV export
 * into a byte buffer and compares the exact text written. Both tests share the report helper, and
 * the factory lookups that helper makes depend on the FactoryManager instance set once before all
 * tests. The second test also checks which arrays of classes the plugin agrees to export.
 */
package com.zalvevio.api.clc.editors.samplereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Sample Report Metadata CSV export (SampleReportMetadataExportPlugin, listed in the free plugins): one row per
 * sample of the report's items, a column per metadata axis.
 */
class SampleReportMetadataExportPluginTest {

    @BeforeAll
    static void factories() {
        // Fixing the default locale before any test runs means any locale-dependent text the code
        // produces comes out the same on every machine.
        Locale.setDefault(Locale.US);
        // Every factory lookup below goes through this static instance, so it must be set before
        // report() is first called.
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /** A report with data items for the samples s1, s2, s1, and the given metadata. */
    private static SampleReport report(Map<String, Map<String, String>> metadata) {
        SampleReportFactory factory = FactoryManager.getInstance().getSampleReportFactory();
        SampleReportBuilder builder = factory.createReportBuilder();
        SampleReportItemType type = factory.createReportItemType("type", "Type", "a type");
        DataItemsBuilder items = builder.createDataItemsBuilder();
        // Sample s1 gets two data items, so the expected output, which lists s1 once, shows the
        // export collapsing duplicate samples into one row.
        for (String sample : new String[] { "s1", "s2", "s1" }) {
            // The counter spans 0 to 2 and gets a count of 3 at position 0, so each data item
            // carries real counts; the tests never check these values.
            IndexedCounter counter = FactoryManager.getInstance().getStatisticsFactory().createIndexedCounter(0L, 2L);
            counter.add(0L, 3L);
            items.add(factory.createDataItemFromData(sample, type, factory.createIndexedCountsItem(
                    factory.createPositionAxis("pos", "", ""), factory.createCountAxis("count", "", ""), counter.finish())));
        }
        // The section is created but given no content; the assertions depend only on the data
        // items and the metadata.
        builder.createSectionBuilder("section", "category");
        SampleReport report = builder.done();
        // The metadata goes onto the finished report returned by done(), not onto the builder.
        report.setMetadataMap(metadata);
        return report;
    }

    @Test
    void eachSampleOnceWithItsMetadata() throws Exception {
        Map<String, Map<String, String>> metadata = new HashMap<>();
        // The outer map is a HashMap, so its iteration order is not fixed; the expected rows come
        // out s1 then s2, which matches the order of the data items.
        metadata.put("s1", new LinkedHashMap<>(Map.of("tissue", "liver")));
        metadata.put("s2", new LinkedHashMap<>(Map.of("tissue", "lung")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The plugin only gets a BufferedOutputStream wrapped around the buffer, so the text
        // compared below reaches out only if the plugin flushes or closes that stream.
        assertTrue(new SampleReportMetadataExportPlugin().doExport(new ClcObject[] { report(metadata) },
                new BufferedOutputStream(out), new HashMap<>(), NullActivity.INSTANCE));
        // Every cell, header cells included, is wrapped in double quotes, and each row ends with a
        // bare newline.
        assertEquals("\"Sample\",\"tissue\"\n\"s1\",\"liver\"\n\"s2\",\"lung\"\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void aSampleWithoutAValueGivesAnEmptyCellAndOnlyReportsAreTaken() throws Exception {
        Map<String, Map<String, String>> metadata = new HashMap<>();
        metadata.put("s1", new LinkedHashMap<>(Map.of("tissue", "liver")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SampleReportMetadataExportPlugin().doExport(new ClcObject[] { report(metadata) }, new BufferedOutputStream(out),
                new HashMap<>(), NullActivity.INSTANCE);
        // s2 has no metadata entry but still gets its own row, with an empty quoted cell under the
        // tissue column that s1 supplies.
        assertEquals("\"Sample\",\"tissue\"\n\"s1\",\"liver\"\n\"s2\",\"\"\n", out.toString(StandardCharsets.UTF_8));

        SampleReportMetadataExportPlugin plugin = new SampleReportMetadataExportPlugin();
        // canExport accepts an array whose classes are all SampleReport; the array mixed with
        // Sequence and the empty array are both refused.
        assertTrue(plugin.canExport(new Class<?>[] { SampleReport.class, SampleReport.class }));
        assertFalse(plugin.canExport(new Class<?>[] { SampleReport.class, Sequence.class }));
        assertFalse(plugin.canExport(new Class<?>[0]));
    }
}
