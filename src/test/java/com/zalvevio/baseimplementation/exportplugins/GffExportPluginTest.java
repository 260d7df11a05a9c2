package com.zalvevio.baseimplementation.exportplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.tools.GffTools.GffImportResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Export of a sequence's annotations as GFF, read back with the program's own GFF reader.
 */
class GffExportPluginTest {

    @Test
    void exportedAnnotationsReadBack(@TempDir Path dir) throws Exception {
        FactoryManager.setInstance(new FactoryManagerImpl());
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("chr1", "ACGT".repeat(25), AlphabetTools.DNATYPE);
        Feature gene = new Feature("g1", new Region(9, 30, Region.STRAND_MINUS), FeatureTypes.GENE);
        gene.addAnnotation("note", "first");
        sequence.addFeature(gene);
        sequence.addFeature(new Feature("c1", new Region(40, 52, Region.STRAND_PLUS), FeatureTypes.CDS));

        File file = dir.resolve("chr1.gff").toFile();
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            new GffExportPlugin().doExport(new ClcObject[] { sequence }, out, new HashMap<>(), NullActivity.INSTANCE);
        }

        GffImportResult result = GffTools.getFeatures(file, NullActivity.INSTANCE);
        List<Feature> features = result.getFeatures("chr1");
        assertEquals(2, features.size());
        Feature read = features.stream().filter(f -> f.getType().equals(FeatureTypes.GENE)).findFirst().orElseThrow();
        assertEquals(new Region(9, 30, Region.STRAND_MINUS).toString(), read.getRegion().toString());
        assertEquals("first", String.valueOf(read.getFirstAnnotation("note")).replace("\"", ""));
        Feature cds = features.stream().filter(f -> f.getType().equals(FeatureTypes.CDS)).findFirst().orElseThrow();
        assertEquals(new Region(40, 52, Region.STRAND_PLUS).toString(), cds.getRegion().toString());
    }
}
