package com.zalvevio.baseimplementation.importplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.exportplugins.FastaExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GenBankExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.NewickExportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Import of FASTA, GenBank and Newick files with the program's import plugins, and FASTA, GenBank
 * and Newick export read back by them.
 */
class SequenceAndTreeImportPluginsTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static ClcObject[] read(ImportPlugin plugin, String text, String fileName) throws Exception {
        return plugin.doImport(new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))),
                fileName, NullActivity.INSTANCE);
    }

    @Test
    void fastaRecordsBecomeANamedSequenceList() throws Exception {
        ClcObject[] read = read(new FastaImportPlugin(), ">seq1 first one\nACGTAC\nGTT\n>seq2\nttgca\n", "reads.fa");
        SequenceList list = (SequenceList) read[0];
        assertEquals("reads", list.getName());
        assertEquals(2, list.size());
        assertEquals("seq1", list.getSequence(0).getName());
        assertEquals("first one", list.getSequence(0).getDescription());
        assertEquals("ACGTACGTT", list.getSequence(0).getString().toUpperCase());
        assertEquals("TTGCA", list.getSequence(1).getString().toUpperCase());
    }

    @Test
    void singleFastaRecordIsReturnedAsTheSequence() throws Exception {
        ClcObject[] read = read(new FastaImportPlugin(), ">only\nAAAACCCC\n", "one.fa");
        assertEquals(1, read.length);
        assertEquals("only", ((Sequence) read[0]).getName());
        assertEquals(8, ((Sequence) read[0]).getLength());
    }

    @Test
    void emptyFastaFileGivesNothing() throws Exception {
        assertNull(read(new FastaImportPlugin(), "", "empty.fa"));
    }

    private static final String GENBANK = String.join("\n",
            "LOCUS       AB000001                  20 bp    DNA     linear   PLN 01-JAN-2000",
            "DEFINITION  test record.",
            "ACCESSION   AB000001",
            "FEATURES             Location/Qualifiers",
            "     gene            3..11",
            "                     /gene=\"xyz\"",
            "     CDS             complement(12..17)",
            "ORIGIN",
            "        1 aaccggttaa ccggttaacc",
            "//",
            "");

    private static void assertRecord(Sequence sequence) {
        assertEquals("AB000001", sequence.getName());
        assertEquals("AACCGGTTAACCGGTTAACC", sequence.getString().toUpperCase());
        Feature gene = sequence.getFeatures().stream().filter(f -> f.getType().equals(FeatureTypes.GENE)).findFirst().orElseThrow();
        // positions lie between residues: 3..11 runs from 2 (before residue 3) to 11 (after residue 11)
        assertEquals(2, gene.getRegion().getFirstPos().getMin());
        assertEquals(11, gene.getRegion().getLastPos().getMax());
        assertEquals("xyz", String.valueOf(gene.getFirstAnnotation("gene")));
        Feature cds = sequence.getFeatures().stream().filter(f -> f.getType().equals("CDS")).findFirst().orElseThrow();
        assertEquals(Region.STRAND_MINUS, cds.getRegion().getStrand());
        assertEquals(11, cds.getRegion().getFirstPos().getMin());
        assertEquals(17, cds.getRegion().getLastPos().getMax());
    }

    @Test
    void genBankRecordWithFeatures() throws Exception {
        assertRecord((Sequence) read(new GenBankImportPlugin(), GENBANK, "ab.gb")[0]);
    }

    @Test
    void genBankExportReadsBack() throws Exception {
        Sequence sequence = (Sequence) read(new GenBankImportPlugin(), GENBANK, "ab.gb")[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(new GenBankExportPlugin().doExport(new ClcObject[] { sequence }, new BufferedOutputStream(bytes), new HashMap<>(), NullActivity.INSTANCE));
        assertRecord((Sequence) read(new GenBankImportPlugin(), bytes.toString(StandardCharsets.UTF_8), "back.gb")[0]);
    }

    @Test
    void fastaExportReadsBack() throws Exception {
        SequenceList list = (SequenceList) read(new FastaImportPlugin(), ">a desc a\nACGT\n>b\nGGGGCCCC\n", "two.fa")[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new FastaExportPlugin().doExport(new ClcObject[] { list }, new BufferedOutputStream(bytes), new HashMap<>(), NullActivity.INSTANCE);
        SequenceList back = (SequenceList) read(new FastaImportPlugin(), bytes.toString(StandardCharsets.UTF_8), "back.fa")[0];
        assertEquals(2, back.size());
        assertEquals("a", back.getSequence(0).getName());
        assertEquals("desc a", back.getSequence(0).getDescription());
        assertEquals("GGGGCCCC", back.getSequence(1).getString().toUpperCase());
    }

    @Test
    void newickTreeWithBranchLengths() throws Exception {
        PhyloTree tree = (PhyloTree) read(new NewickImportPlugin(), "((A:0.1,B:0.2):0.3,C:0.4);", "t")[0];
        PhyloNode root = tree.getRoot();
        assertEquals(2, root.getChildCount());
        assertEquals(3, root.getLeafCountBelow());
        PhyloNode ab = root.getChildAt(0);
        assertEquals(0.3, ab.getBranchLength(), 1e-12);
        assertEquals("B", ab.getChildAt(1).getSeqName());
        assertEquals(0.2, ab.getChildAt(1).getBranchLength(), 1e-12);
        assertEquals("C", root.getChildAt(1).getSeqName());
    }

    @Test
    void newickExportReadsBack() throws Exception {
        PhyloTree tree = (PhyloTree) read(new NewickImportPlugin(), "((A:0.1,'B b':0.2):0.3,C:0.4);", "t")[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(new NewickExportPlugin().doExport(new ClcObject[] { tree }, new BufferedOutputStream(bytes), new HashMap<>(), NullActivity.INSTANCE));
        PhyloTree back = (PhyloTree) read(new NewickImportPlugin(), bytes.toString(StandardCharsets.UTF_8), "t")[0];
        assertEquals("B b", back.getRoot().getChildAt(0).getChildAt(1).getSeqName());
        assertEquals(0.4, back.getRoot().getChildAt(1).getBranchLength(), 1e-12);
        assertEquals(3, back.getRoot().getLeafCountBelow());
    }

    @Test
    void newickRefusesALoneLeafAndABadBranchLength() {
        assertThrows(ParseException.class, () -> read(new NewickImportPlugin(), "A;", "t"));
        assertThrows(ParseException.class, () -> read(new NewickImportPlugin(), "(A:x1,B:0.2);", "t"));
        assertThrows(ParseException.class, () -> read(new NewickImportPlugin(), "(A:0.1,B:0.2)", "t"));
    }
}
