/*
 * Imports a VCF file against a reference that the same TracksImporter builds from a FASTA file,
 * then checks the resulting variants and the skipped-line count. Files are written into a JUnit
 * temporary directory shared by the class. The messenger given to both imports discards every
 * status, message and posted object. The reference track has to be created first, because both its
 * genome and the track itself are passed to the VCF import.
 */
package com.zalvevio.base.algo.gis.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters.FileImportType;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The VCF track import (TracksImporter with the VCF type, as ImportVcfTrackAlgo runs it) on a reference made by the FASTA track import.
 */
class VcfTrackImportTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /**
     * Swallows everything the importer reports, so the test depends only on the returned tracks
     * and counters.
     */
    private static final AlgoMessenger MESSENGER = new AlgoMessenger() {
        @Override
        public void postStatus(String statusMsg) {
        }

        @Override
        public void postMessage(String message) {
        }

        @Override
        public void postObjects(List<? extends ClcObject> objs, OutputPostingInfo info) {
        }
    };

    private static File file(String name, String text) throws Exception {
        // Files.writeString returns the path it wrote, which is turned into a File for the
        // importer.
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    @Test
    void snvInsertionDeletionImportedAndUnknownChromosomeSkipped() throws Exception {
        TracksImporter importer = new TracksImporter();
        // The reference is one 10-base chromosome, chr1 with ACGTACGTAC, and the first returned
        // track is used as the reference.
        SymbolTrack reference = (SymbolTrack) importer.createTracks(NullActivity.INSTANCE, FileImportType.FASTA,
                List.of(file("ref.fa", ">chr1\nACGTACGTAC\n")), MESSENGER).get(0);
        // Four calls with 1-based positions that match the reference: C at 2, T at 4 and CGT at 6
        // to 8. The chrZ call names a chromosome the reference lacks.
        File vcf = file("calls.vcf", "##fileformat=VCFv4.1\n"
                + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\ts1\n"
                + "chr1\t2\t.\tC\tT\t50\tPASS\t.\tGT\t1/1\n"
                + "chr1\t4\t.\tT\tTGG\t50\tPASS\t.\tGT\t1/1\n"
                + "chr1\t6\t.\tCGT\tC\t50\tPASS\t.\tGT\t1/1\n"
                + "chrZ\t3\t.\tA\tG\t50\tPASS\t.\tGT\t1/1\n");

        List<Track<?>> tracks = importer.createTracks(NullActivity.INSTANCE, FileImportType.VCF, reference.getGenome(),
                List.of(vcf), null, MESSENGER, reference, false);

        // All kept variants land in a single variant track.
        assertEquals(1, tracks.size());
        assertTrue(tracks.get(0) instanceof VariantTrack);
        List<String> variants = new ArrayList<>();
        for (Variant variant : ((VariantTrack) tracks.get(0)).getTracklets().get(0)) {
            SequenceAlteration alteration = variant.getSequenceAlteration();
            // Each variant is written as start-end ref>alt. For example, VCF POS 2 C>T becomes 1-2
            // C>T. T>TGG at POS 4 loses its shared T, leaving the empty span 4-4 with GG inserted.
            // CGT>C at POS 6 loses its C, leaving GT deleted on 6-8.
            variants.add(alteration.getStart() + "-" + alteration.getEnd() + " "
                    + AlphabetTools.convertToString(alteration.getReferenceSymbols(), AlphabetTools.getDnaAlphabet()).toUpperCase() + ">"
                    + AlphabetTools.convertToString(alteration.getAlternativeSymbols(), AlphabetTools.getDnaAlphabet()).toUpperCase());
        }
        // 0-based half-open, padding base dropped: C>T at 2, GG after 4, GT deleted at 7-8
        assertEquals(List.of("1-2 C>T", "4-4 >GG", "6-8 GT>"), variants);
        // Only the chrZ line is counted as skipped.
        assertEquals(1, importer.getNumberOfSkippedLines());
    }
}
