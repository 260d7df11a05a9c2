package com.zalvevio.baseimplementation.importplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Import of a UniProt/Swiss-Prot flat-file record with the SwissProt import plugin.
 */
class SwissProtImportPluginTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /** A feature line in the fixed columns: key from column 6, start from 15, end from 22, description from 35. */
    private static String ft(String key, int start, int end, String description) {
        return String.format("FT   %-8s %6d %6d       %s", key, start, end, description);
    }

    private static String record(String... body) {
        return String.join("\n", body) + "\n";
    }

    private static final String ENTRY = record(
            "ID   TEST_HUMAN              Reviewed;          10 AA.",
            "AC   P12345;",
            "DE   Test protein.",
            "OS   Homo sapiens (Human).",
            "OC   Eukaryota; Metazoa.",
            ft("TRANSMEM", 2, 5, "Helical."),
            ft("DISULFID", 3, 9, ""),
            "SQ   SEQUENCE   10 AA;  1234 MW;  0000000000000000 CRC64;",
            "     MKTAYIAKQR",
            "//");

    private static Sequence read(String text) throws Exception {
        ClcObject[] read = new SwissProtImportPlugin().doImport(
                new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), "sp.txt", NullActivity.INSTANCE);
        assertEquals(1, read.length);
        return (Sequence) read[0];
    }

    @Test
    void recordBecomesAnAnnotatedProteinSequence() throws Exception {
        Sequence protein = read(ENTRY);
        assertEquals("TEST_HUMAN", protein.getName());
        assertEquals(AlphabetTools.PROTEINTYPE, protein.getAlphabetType());
        assertEquals("MKTAYIAKQR", protein.getString().toUpperCase());
        assertEquals("P12345", protein.getAccession());
        assertEquals("Test protein", protein.getDescription());
        assertEquals("Homo sapiens", protein.getLatinName());
        assertEquals("Human", protein.getCommonName());

        Feature membrane = protein.getFeatures().stream().filter(f -> f.getType().equals(FeatureTypes.TRANSMEMBRANE))
                .findFirst().orElseThrow();
        // residues 2..5 run from position 1 (before residue 2) to 5 (after residue 5)
        assertEquals(1, membrane.getRegion().getFirstPos().getMin());
        assertEquals(5, membrane.getRegion().getLastPos().getMax());
    }

    @Test
    void aDisulfideBondLinksTwoSingleResidues() throws Exception {
        List<Feature> bonds = read(ENTRY).getFeatures().stream()
                .filter(f -> !f.getType().equals(FeatureTypes.TRANSMEMBRANE) && !f.getType().equals("source"))
                .collect(Collectors.toList());
        assertEquals(1, bonds.size());
        Region region = bonds.get(0).getRegion();
        assertEquals(2, region.numIntervals());
        assertEquals(2, region.getIntervalAt(0).getFirstPos().getMin());
        assertEquals(3, region.getIntervalAt(0).getLastPos().getMax());
        assertEquals(8, region.getIntervalAt(1).getFirstPos().getMin());
        assertEquals(9, region.getIntervalAt(1).getLastPos().getMax());
    }

    @Test
    void refusesARecordWithoutAccessionBadResiduesOrEnd() {
        assertThrows(ParseException.class, () -> read(ENTRY.replace("AC   P12345;\n", "")));
        assertThrows(ParseException.class, () -> read(ENTRY.replace("     MKTAYIAKQR", "     MKTAY#IAKQR")));
        assertThrows(ParseException.class, () -> read(ENTRY.replace("//\n", "")));
    }
}
