/*
 * Runs the metadata import through AlgoExecutor on an in-memory sample report and a CSV file
 * written to a temporary directory, then checks the messages it posted and the metadata left on
 * the report. The run helper fills the parameters through their typed view, supplies the inputs
 * through an iterator provider and returns the collected messages. It also asserts that no
 * exception was collected, so a refusal has to show up as a message. The first test traces a file
 * line by line; the second checks the two refusals and that neither changes the report.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Import Report Metadata tool (ImportSampleReportMetadataAlgo, as ImportSampleReportMetadataAction makes it) run
 * by AlgoExecutor on a sample report with a CSV file, and the inputs it refuses with a message.
 */
class ImportSampleReportMetadataAlgoTest {

    /**
     * Because the field is static, JUnit gives every test in the class the same temporary
     * directory; each test uses its own file name inside it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static SampleReport report() {
        SampleReportFactory factory = FactoryManager.getInstance().getSampleReportFactory();
        SampleReportBuilder builder = factory.createReportBuilder();
        SampleReportItemType type = factory.createReportItemType("type", "Type", "a type");
        DataItemsBuilder items = builder.createDataItemsBuilder();
        // The counter only gives the single s1 data item some content; the import never looks at
        // the counts.
        IndexedCounter counter = FactoryManager.getInstance().getStatisticsFactory().createIndexedCounter(0L, 2L);
        counter.add(0L, 3L);
        items.add(factory.createDataItemFromData("s1", type, factory.createIndexedCountsItem(
                factory.createPositionAxis("pos", "", ""), factory.createCountAxis("count", "", ""), counter.finish())));
        builder.createSectionBuilder("section", "category");
        return builder.done();
    }

    /** Runs the tool on the inputs with the file; the messages it posted. */
    private static List<String> run(File file, ClcObject... input) throws Exception {
        ImportSampleReportMetadataAlgo algo = new ImportSampleReportMetadataAlgo(null);
        AlgoParameters parameters = algo.createNewDefaultParameterObject();
        // The typed view writes into the same AlgoParameters object, so settings made through p
        // reach the algorithm when setParameters is called.
        ImportSampleReportMetadataParameters p = new ImportSampleReportMetadataParameters(parameters);
        p.file.putLocalFile(file);
        // Index 1 picks the sample column of the header age,sample,tissue, so column indices count
        // from zero.
        p.nameColumnIndex.put(1);
        // Each mapping pairs a metadata key with a column index: tissue:2 and age:0 point at real
        // columns, while batch:5 lies past the end of every row.
        p.mappings.putAll(List.of("tissue:2", "age:0", "batch:5"));
        algo.setParameters(parameters);
        // The provider is told the input count up front and builds a fresh iterator over the
        // varargs each time one is requested.
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        // Failures during the run are collected in the list instead of being thrown, which is why
        // the next line asserts the list is empty.
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(List.of(), exceptions);
        return handler.getMessages();
    }

    @Test
    void rowsAfterTheHeaderBecomeTheMetadataOfTheirSample() throws Exception {
        File file = dir.resolve("meta.csv").toFile();
        Files.writeString(file.toPath(), "age,sample,tissue\n40, s1 ,liver\n7\n3,s2,lung\n",
                StandardCharsets.UTF_8);
        // The report holds data only for s1, yet the assertions below show s2 from the file still
        // receives metadata.
        SampleReport report = report();
        List<String> messages = run(file, report);
        // the third line has no name column
        assertEquals(List.of("Ignoring line 3 - too few columns.", "Added metadata to sample report"), messages);
        assertEquals("liver", report.getMetadata().getValue("s1", "tissue"));
        assertEquals("40", report.getMetadata().getValue("s1", "age"));
        assertEquals("lung", report.getMetadata().getValue("s2", "tissue"));
        // column 5 is beyond every row
        assertNull(report.getMetadata().getValue("s2", "batch"));
        // The import also appends a history entry, which is checked here as the newest one.
        assertEquals("Imported metadata",
                report.getHistory().getEntries().get(report.getHistory().getEntries().size() - 1).getDescription());
    }

    @Test
    void aMissingFileOrTwoReportsAreRefusedWithAMessage() throws Exception {
        File missing = dir.resolve("none.csv").toFile();
        SampleReport report = report();
        // The missing file stops the run with a single message that names its absolute path.
        assertEquals(List.of("Error: the file '" + missing.getAbsolutePath() + "' does not exist."), run(missing, report));
        // With two reports and the same missing file, the only message is the input-count one, so
        // that check happens before the file's existence is checked.
        assertEquals(List.of("The input must consists of precisely one sample report"), run(missing, report, report()));
        // Neither refused run wrote any metadata to the report.
        assertNull(report.getMetadata().getValue("s1", "tissue"));
    }
}
