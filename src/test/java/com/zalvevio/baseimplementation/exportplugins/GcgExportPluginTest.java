package com.zalvevio.baseimplementation.exportplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Export of a codon frequency table in the GCG codon table format.
 */
class GcgExportPluginTest {

    /** A table of the standard code in which only lysine (AAA 30 times, AAG 10 times) was counted. */
    private static CodonFrequencyTable lysineTable(int geneticCode) {
        int[][][] counts = new int[4][4][4];
        byte a = AlphabetTools.getDnaAlphabet().getSymbolIndex('A');
        byte g = AlphabetTools.getDnaAlphabet().getSymbolIndex('G');
        counts[a][a][a] = 30;
        counts[a][a][g] = 10;
        CodonFrequencyTable table = new CodonFrequencyTable();
        table.setName("lysine only");
        table.setGenCode(geneticCode);
        table.setCounts(counts);
        table.calcFrequencies(counts, null);
        table.calcFraction(counts, null);
        return table;
    }

    private static String export(ClcObject... objects) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new GcgExportPlugin().doExport(objects, new BufferedOutputStream(bytes), new HashMap<String, Object>(),
                NullActivity.INSTANCE);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void writesOneRowPerCodonWithCountPerThousandAndFraction() throws Exception {
        FactoryManager.setInstance(new FactoryManagerImpl());
        List<String> lines = export(lysineTable(1)).lines().collect(Collectors.toList());
        assertEquals("Name: lysine only", lines.get(0));
        assertEquals("GeneticCode: 1", lines.get(1));
        assertEquals(3 + 64, lines.size());
        Map<String, List<String>> rows = lines.subList(3, lines.size()).stream()
                .map(l -> Arrays.asList(l.trim().split("\\s+")))
                .collect(Collectors.toMap(r -> r.get(1), r -> r));
        assertEquals(List.of("Lys", "AAA", "30.00", "750.00", "0.75"), rows.get("AAA"));
        assertEquals(List.of("Lys", "AAG", "10.00", "250.00", "0.25"), rows.get("AAG"));
        assertEquals(List.of("Met", "ATG", "0.00", "0.00", "0.00"), rows.get("ATG"));
    }

    @Test
    void exportsOnlyOneCodonTableOfAKnownGeneticCode() throws Exception {
        FactoryManager.setInstance(new FactoryManagerImpl());
        GcgExportPlugin plugin = new GcgExportPlugin();
        assertTrue(plugin.canExport(new Class<?>[] { CodonFrequencyTable.class }));
        assertFalse(plugin.canExport(new Class<?>[] { CodonFrequencyTable.class, CodonFrequencyTable.class }));
        assertFalse(plugin.canExport(new Class<?>[] { ClcObject.class }));
        // genetic code 7 was withdrawn: nothing is written for it
        assertEquals("", export(lysineTable(7)));
        assertEquals("", export(lysineTable(1), lysineTable(1)));
    }
}
