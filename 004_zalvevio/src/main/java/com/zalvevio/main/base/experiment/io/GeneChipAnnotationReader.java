/*
 * Parses a quoted, comma-separated GeneChip probe annotation table into annotation arrays. It
 * skips leading "#" lines and treats the next line as a header, which must have exactly 41 fields
 * with fixed names in a fixed order; any mismatch aborts with an IOException. Each data row is
 * then fed cell by cell into an AnnotationArrayBuilder obtained from ExperimentFactory, all under
 * one array name taken from the GeneChip Array field of the first data row. The code registers
 * that array with its 40 column types before adding any cell, and calls createAnnotationArrays
 * only after the last row has been read.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single static parse method and no state, so separate calls share nothing but the factory
 * singleton.
 */
public class GeneChipAnnotationReader {

    /**
     * Reads AnnotationArrays from the specified CSV file.
     *
     * @param reader   The reader to read content from.
     * @param activity The activity of the import.
     * @return The annotation arrays contained in the file.
     */
    public static List<AnnotationArray> parseGeneChipAnnotation(
            final BufferedReader reader,
            final Activity activity
    ) throws IOException, ParseException, PersistenceException
    {
        // The builder is created with PROBE_ID as its argument, matching the probe id that every
        // row stores at column index 0 below.
        final AnnotationArrayBuilder builder = ExperimentFactory.getInstance().createAnnotationArrayBuilder(ExpressionAnnotationColumnEnum.PROBE_ID);

        String inputLine;
        // The loop body is empty; all the work happens in the update clause. It keeps reading
        // until the first line that does not start with "#", and that line is taken as the header.
        for (inputLine = reader.readLine(); inputLine.startsWith("#"); inputLine = reader.readLine()) {
        }
        // Splitting on the three characters quote-comma-quote keeps commas inside quoted values,
        // but the first field keeps its leading quote and the last its trailing quote. For
        // example, "Probe Set ID","GeneChip Array" splits into "Probe Set ID (with its opening
        // quote) and GeneChip Array" (with its closing quote). That is why every comparison below
        // strips double quotes first.
        final String[] parts = inputLine.split("\",\""); // This assumes the first non-comment line is the header
        String[] parts_cleaned = new String[parts.length];
        for (int i = 0; i < parts_cleaned.length; i++) {
            parts_cleaned[i] = parts[i].replaceAll("\"", "");
        }

        // before doing anything, check that the header has the expected columns
        if (parts.length != 41) {	throw new IOException("Expected 41 columns but found " + parts.length);	}
        // Each of the 41 checks strips quotes and compares case-insensitively; compareToIgnoreCase
        // returns 0 only on a match, so "probe set id" also passes. Any other return value aborts
        // the import before a single row is added to the builder.
        if (parts[0].replaceAll("\"", "").compareToIgnoreCase("Probe Set ID") != 0)
        {
            throw new IOException("Did not find expected column header 'Probe Set ID' in column 0");
        }
        // Column 1 is validated but gets no entry in the column list below. Its first-row value
        // becomes the array name instead.
        if (parts[1].replaceAll("\"", "").compareToIgnoreCase("GeneChip Array") != 0)
        {
            throw new IOException("Did not find expected column header 'GeneChip Array' in column 1 - found: " + parts[1]);
        }
        if (parts[2].replaceAll("\"", "").compareToIgnoreCase("Species Scientific Name") != 0)
        {
            throw new IOException("Did not find expected column header 'Species Scientific Name' in column 2 - found: " + parts[2]);
        }
        if (parts[3].replaceAll("\"", "").compareToIgnoreCase("Annotation Date") != 0)
        {
            throw new IOException("Did not find expected column header 'Annotation Date' in column 3 - found: " + parts[3]);
        }
        if (parts[4].replaceAll("\"", "").compareToIgnoreCase("Sequence Type") != 0)
        {
            throw new IOException("Did not find expected column header 'Sequence Type' in column 4 - found: " + parts[4]);
        }
        if (parts[5].replaceAll("\"", "").compareToIgnoreCase("Sequence Source") != 0)
        {
            throw new IOException("Did not find expected column header 'Sequence Source' in column 5 - found: " + parts[5]);
        }
        if (parts[6].replaceAll("\"", "").compareToIgnoreCase("Transcript ID(Array Design)") != 0)
        {
            throw new IOException("Did not find expected column header 'Transcript ID(Array Design)' in column 6 - found: " + parts[6]);
        }
        if (parts[7].replaceAll("\"", "").compareToIgnoreCase("Target Description") != 0)
        {
            throw new IOException("Did not find expected column header 'Target Description' in column 7 - found: " + parts[7]);
        }
        if (parts[8].replaceAll("\"", "").compareToIgnoreCase("Representative Public ID") != 0)
        {
            throw new IOException("Did not find expected column header 'Representative Public ID' in column 8 - found: " + parts[8]);
        }
        if (parts[9].replaceAll("\"", "").compareToIgnoreCase("Archival UniGene Cluster") != 0)
        {
            throw new IOException("Did not find expected column header 'Archival UniGene Cluster' in column 9 - found: " + parts[9]);
        }
        if (parts[10].replaceAll("\"", "").compareToIgnoreCase("UniGene ID") != 0)
        {
            throw new IOException("Did not find expected column header 'UniGene ID' in column 10 - found: " + parts[10]);
        }
        if (parts[11].replaceAll("\"", "").compareToIgnoreCase("Genome Version") != 0)
        {
            throw new IOException("Did not find expected column header 'Genome Version' in column 11 - found: " + parts[11]);
        }
        if (parts[12].replaceAll("\"", "").compareToIgnoreCase("Alignments") != 0)
        {
            throw new IOException("Did not find expected column header 'Alignments' in column 12 - found: " + parts[12]);
        }
        if (parts[13].replaceAll("\"", "").compareToIgnoreCase("Gene Title") != 0)
        {
            throw new IOException("Did not find expected column header 'Gene Title' in column 13 - found: " + parts[13]);
        }
        if (parts[14].replaceAll("\"", "").compareToIgnoreCase("Gene Symbol") != 0)
        {
            throw new IOException("Did not find expected column header 'Gene Symbol' in column 14 - found: " + parts[14]);
        }
        if (parts[15].replaceAll("\"", "").compareToIgnoreCase("Chromosomal Location") != 0)
        {
            throw new IOException("Did not find expected column header 'Chromosomal Location' in column 15 - found: " + parts[15]);
        }
        if (parts[16].replaceAll("\"", "").compareToIgnoreCase("Unigene Cluster Type") != 0)
        {
            throw new IOException("Did not find expected column header 'Unigene Cluster Type' in column 16 - found: " + parts[16]);
        }
        if (parts[17].replaceAll("\"", "").compareToIgnoreCase("Ensembl") != 0)
        {
            throw new IOException("Did not find expected column header 'Ensembl' in column 17 - found: " + parts[17]);
        }
        if (parts[18].replaceAll("\"", "").compareToIgnoreCase("Entrez Gene") != 0)
        {
            throw new IOException("Did not find expected column header 'Entrez Gene' in column 18 - found: " + parts[18]);
        }
        if (parts[19].replaceAll("\"", "").compareToIgnoreCase("SwissProt") != 0)
        {
            throw new IOException("Did not find expected column header 'SwissProt' in column 19 - found: " + parts[19]);
        }
        if (parts[20].replaceAll("\"", "").compareToIgnoreCase("EC") != 0)
        {
            throw new IOException("Did not find expected column header 'EC' in column 20 - found: " + parts[20]);
        }
        if (parts[21].replaceAll("\"", "").compareToIgnoreCase("OMIM") != 0)
        {
            throw new IOException("Did not find expected column header 'OMIM' in column 21 - found: " + parts[21]);
        }
        if (parts[22].replaceAll("\"", "").compareToIgnoreCase("RefSeq Protein ID") != 0)
        {
            throw new IOException("Did not find expected column header 'RefSeq Protein ID' in column 22 - found: " + parts[22]);
        }
        if (parts[23].replaceAll("\"", "").compareToIgnoreCase("RefSeq Transcript ID") != 0)
        {
            throw new IOException("Did not find expected column header 'RefSeq Transcript ID' in column 23 - found: " + parts[23]);
        }
        if (parts[24].replaceAll("\"", "").compareToIgnoreCase("FlyBase") != 0)
        {
            throw new IOException("Did not find expected column header 'FlyBase' in column 24 - found: " + parts[24]);
        }
        if (parts[25].replaceAll("\"", "").compareToIgnoreCase("AGI") != 0)
        {
            throw new IOException("Did not find expected column header 'AGI' in column 25 - found: " + parts[25]);
        }
        if (parts[26].replaceAll("\"", "").compareToIgnoreCase("WormBase") != 0)
        {
            throw new IOException("Did not find expected column header 'WormBase' in column 26 - found: " + parts[26]);
        }
        if (parts[27].replaceAll("\"", "").compareToIgnoreCase("MGI Name") != 0)
        {
            throw new IOException("Did not find expected column header 'MGI Name' in column 27 - found: " + parts[27]);
        }
        if (parts[28].replaceAll("\"", "").compareToIgnoreCase("RGD Name") != 0)
        {
            throw new IOException("Did not find expected column header 'RGD Name' in column 28 - found: " + parts[28]);
        }
        if (parts[29].replaceAll("\"", "").compareToIgnoreCase("SGD accession number") != 0)
        {
            throw new IOException("Did not find expected column header 'SGD accession number' in column 29 - found: " + parts[29]);
        }
        if (parts[30].replaceAll("\"", "").compareToIgnoreCase("Gene Ontology Biological Process") != 0)
        {
            throw new IOException("Did not find expected column header 'Gene Ontology Biological Process' in column 30 - found: " + parts[30]);
        }
        if (parts[31].replaceAll("\"", "").compareToIgnoreCase("Gene Ontology Cellular Component") != 0)
        {
            throw new IOException("Did not find expected column header 'Gene Ontology Cellular Component' in column 31 - found: " + parts[31]);
        }
        if (parts[32].replaceAll("\"", "").compareToIgnoreCase("Gene Ontology Molecular Function") != 0)
        {
            throw new IOException("Did not find expected column header 'Gene Ontology Molecular Function' in column 32 - found: " + parts[32]);
        }
        if (parts[33].replaceAll("\"", "").compareToIgnoreCase("Pathway") != 0)
        {
            throw new IOException("Did not find expected column header 'Pathway' in column 33 - found: " + parts[33]);
        }
        if (parts[34].replaceAll("\"", "").compareToIgnoreCase("InterPro") != 0)
        {
            throw new IOException("Did not find expected column header 'InterPro' in column 34 - found: " + parts[34]);
        }
        if (parts[35].replaceAll("\"", "").compareToIgnoreCase("Trans Membrane") != 0)
        {
            throw new IOException("Did not find expected column header 'Trans Membrane' in column 35 - found: " + parts[35]);
        }
        if (parts[36].replaceAll("\"", "").compareToIgnoreCase("QTL") != 0)
        {
            throw new IOException("Did not find expected column header 'QTL' in column 36 - found: " + parts[36]);
        }
        if (parts[37].replaceAll("\"", "").compareToIgnoreCase("Annotation Description") != 0)
        {
            throw new IOException("Did not find expected column header 'Annotation Description' in column 37 - found: " + parts[37]);
        }
        if (parts[38].replaceAll("\"", "").compareToIgnoreCase("Annotation Transcript Cluster") != 0)
        {
            throw new IOException("Did not find expected column header 'Annotation Transcript Cluster' in column 38 - found: " + parts[38]);
        }
        if (parts[39].replaceAll("\"", "").compareToIgnoreCase("Transcript Assignments") != 0)
        {
            throw new IOException("Did not find expected column header 'Transcript Assignments' in column 39 - found: " + parts[39]);
        }
        // Index 40 is the last field, whose trailing quote is removed by the replaceAll just like
        // the leading quote of field 0.
        if (parts[40].replaceAll("\"", "").compareToIgnoreCase("Annotation Notes") != 0)
        {
            throw new IOException("Did not find expected column header 'Annotation Notes' in column 40 - found: " + parts[40]);
        }

        // And finally... Time to register columns and build the arrays
        List arrayColumns = new ArrayList<>(40);
        // Builds 40 column types in header order, leaving out GeneChip Array. Builder index 0 is
        // the probe id, and file column i (for i from 2 up) maps to builder index i - 1. For
        // example, file column 2, Species Scientific Name, lands at index 1 (SPECIES), and file
        // column 40, Annotation Notes, lands at index 39 (ANNOT_NOTES). Reordering this list
        // without changing the i - 1 mapping in the row loop would put values under the wrong
        // column.
        arrayColumns.add(ExpressionAnnotationColumnEnum.PROBE_ID);
        arrayColumns.add(ExpressionAnnotationColumnEnum.SPECIES);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ANNOTATION_DATE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.SEQ_TYPE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.SEQ_SOURCE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
        arrayColumns.add(ExpressionAnnotationColumnEnum.TARGET_DESCRIPTION);
        arrayColumns.add(ExpressionAnnotationColumnEnum.PUBLIC_ID);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ARCH_UNIGENE_CLUSTER);

        arrayColumns.add(ExpressionAnnotationColumnEnum.UNIGENE_ID);
        arrayColumns.add(ExpressionAnnotationColumnEnum.GENOME_VERSION);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ALIGNMENTS);
        arrayColumns.add(ExpressionAnnotationColumnEnum.GENE_TITLE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.GENE_SYMBOL);
        arrayColumns.add(ExpressionAnnotationColumnEnum.CHROM_LOC);
        arrayColumns.add(ExpressionAnnotationColumnEnum.UNIGENE_CLUSTER_TYPE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ENSEMBL);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ENTREZ_GENE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.SWISS_PROT);
        arrayColumns.add(ExpressionAnnotationColumnEnum.EC);
        arrayColumns.add(ExpressionAnnotationColumnEnum.OMIM);

        arrayColumns.add(ExpressionAnnotationColumnEnum.REF_SEQ_PROT_ID);
        arrayColumns.add(ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
        arrayColumns.add(ExpressionAnnotationColumnEnum.FLY_BASE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.AGI);
        arrayColumns.add(ExpressionAnnotationColumnEnum.WORM_BASE);
        arrayColumns.add(ExpressionAnnotationColumnEnum.MGI_NAME);
        arrayColumns.add(ExpressionAnnotationColumnEnum.RGD_NAME);
        arrayColumns.add(ExpressionAnnotationColumnEnum.SGD_ACC_NUMBER);
        arrayColumns.add(ExpressionAnnotationColumnEnum.GO_BIO_PROC);

        arrayColumns.add(ExpressionAnnotationColumnEnum.GO_CELL_COMP);
        arrayColumns.add(ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
        arrayColumns.add(ExpressionAnnotationColumnEnum.PATHWAY);
        arrayColumns.add(ExpressionAnnotationColumnEnum.INTER_PRO);
        arrayColumns.add(ExpressionAnnotationColumnEnum.TRANS_MEMB);
        arrayColumns.add(ExpressionAnnotationColumnEnum.QTL);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ANNOT_DESCR);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ANNOT_TRANSCRIPT_CLUSTER);
        arrayColumns.add(ExpressionAnnotationColumnEnum.TRANSCRIPT_ASSIGNM);
        arrayColumns.add(ExpressionAnnotationColumnEnum.ANNOT_NOTES);

        String annotationName;
        // The first data line is read here, both to name the array and as row 0; the while loop
        // below starts from this same line rather than reading a new one.
        String line = reader.readLine();
        if (line == null) {
            // A header with no data rows after it is rejected with error offset 1.
            throw new ParseException("table has no contents", 1);
        }
        String[] parts_2 = line.split("\",\"");
        // The array name is the quote-stripped field 1 (GeneChip Array) of the first data row
        // only. Later rows are stored under this name whatever their own field 1 holds, so every
        // row ends up in a single array.
        annotationName = parts_2[1].replaceAll("\"", "");
        // Registers the array and its 40 column types before any addData call uses the name.
        builder.addAnnotationArray(annotationName, arrayColumns);
        // Row indices are zero-based and count data lines only; the comment lines and the header
        // are not counted.
        int arrayRowIndex = 0;
        // Runs until readLine returns null at end of stream. Each pass re-splits the current line,
        // which for the first pass is the line already split above.
        while (line != null) {
            parts_2 = line.split("\",\"");
            // The following line assumes that the first column is the probe id
            builder.addData(annotationName, arrayRowIndex, 0, parts_2[0].replaceAll("\"", ""));
            // Starts at 2 to skip the GeneChip Array field and stores each field at i - 1. The
            // bound is the row's own field count, not the 41 header columns. A row that splits
            // into fewer fields therefore adds fewer cells, for example 10 fields fill indices 0
            // to 8 only.
            for (int i = 2; i < parts_2.length; i++) {
                // Loop through the parts. Check if they are equal to "---" and set the contents to an empty string.. else add the contents.
                if (parts_2[i].replaceAll("\"", "").equals("---")) {
                    builder.addData(annotationName, arrayRowIndex, i - 1, "");
                } else {
                    // replaceAll removes every double quote, including any inside the value
                    // itself, not just the surrounding ones.
                    builder.addData(annotationName, arrayRowIndex, i - 1, parts_2[i].replaceAll("\"", ""));
                }
            }

            // The next line is read before the row index is advanced, so the index always matches
            // the line being processed on the next pass.
            line = reader.readLine();
            arrayRowIndex++;
        }
        reader.readLine();
        // Only after every row has been added are the arrays built, all with the same fixed
        // description text.
        return builder.createAnnotationArrays("Imported from GeneChip annotation file");
    }
}
