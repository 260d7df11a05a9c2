/*
 * Parses a comma-separated GeneChip expression annotation table into annotation arrays, using an
 * AnnotationArrayBuilder obtained from ExperimentFactory. Lines starting with '#' are skipped. The
 * next line must be a header of exactly 41 quoted fields whose names match a fixed list in a fixed
 * order, and any mismatch aborts with an IOException before any data is read. Every later line
 * becomes one row of a single array named after the second field of the first data row. That
 * second field is dropped from each row, so the 41 file columns map onto 40 builder columns, and
 * the builder creates the arrays only after the whole input has been consumed.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a static entry point, so no state is kept between calls.
 */
public class GeneChipExpressionAnnotationArrayReader {

    /**
     * Reads from the reader's current position to the end of input and does not close the reader.
     * Throws IOException when the header does not match and ParseException when no data line
     * follows the header.
     */
    public static List<AnnotationArray> parse(BufferedReader bufferedReader, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
        // PROBE_ID is handed to the factory with the builder request, and it is also the first
        // entry of the column list built below.
        AnnotationArrayBuilder builder = ExperimentFactory.getInstance().createAnnotationArrayBuilder(ExpressionAnnotationColumnEnum.PROBE_ID);

        String line = bufferedReader.readLine();
        // Skips leading comment lines that start with '#', and the first line without that prefix
        // is taken as the header. A blank line before the header is not skipped; it splits into
        // one field and fails the column count.
        while (line.startsWith("#"))
            line = bufferedReader.readLine();
        // read file header, should be at the top of the file
        String[] splitInput = line.split("\",\"");
        // The split above uses the three-character separator quote-comma-quote, so a comma inside
        // a quoted field does not break it. The first field still keeps its opening quote and the
        // last field its closing one: "\"Probe Set ID\",\"GeneChip Array\"" gives "\"Probe Set ID"
        // and "GeneChip Array\"". For that reason every quote is stripped before a field is
        // compared or stored.
        String[] columnHeaders = new String[splitInput.length];
        for (int i=0; i<columnHeaders.length; i++) {
            columnHeaders[i] = splitInput[i].replaceAll("\"", "");;
        }
        // check that the columns are as expected
        int columns_to_read = splitInput.length;
        // The header must have exactly 41 fields, so a line that used a different separator comes
        // back as a single field and is rejected here.
        if (columns_to_read != 41)
            throw new IOException("Expected 41 columns but found " + columns_to_read);
        // Each header is checked by position, with quotes removed and case ignored. So 'probe set
        // id' passes, but a column moved to another position fails even if every name is present,
        // and the first mismatch stops the parse.
        if (splitInput[0].replaceAll("\"", "").compareToIgnoreCase("Probe Set ID") != 0)
            throw new IOException("Did not find expected column header 'Probe Set ID' in column 0");
        if (splitInput[1].replaceAll("\"", "").compareToIgnoreCase("GeneChip Array") != 0)
            throw new IOException("Did not find expected column header 'GeneChip Array' in column 1 - found: " + splitInput[1]);
        if (splitInput[2].replaceAll("\"", "").compareToIgnoreCase("Species Scientific Name") != 0)
            throw new IOException("Did not find expected column header 'Species Scientific Name' in column 2 - found: " + splitInput[2]);
        if (splitInput[3].replaceAll("\"", "").compareToIgnoreCase("Annotation Date") != 0)
            throw new IOException("Did not find expected column header 'Annotation Date' in column 3 - found: " + splitInput[3]);
        if (splitInput[4].replaceAll("\"", "").compareToIgnoreCase("Sequence Type") != 0)
            throw new IOException("Did not find expected column header 'Sequence Type' in column 4 - found: " + splitInput[4]);
        if (splitInput[5].replaceAll("\"", "").compareToIgnoreCase("Sequence Source") != 0)
            throw new IOException("Did not find expected column header 'Sequence Source' in column 5 - found: " + splitInput[5]);
        if (splitInput[6].replaceAll("\"", "").compareToIgnoreCase("Transcript ID(Array Design)") != 0)
            throw new IOException("Did not find expected column header 'Transcript ID(Array Design)' in column 6 - found: " + splitInput[6]);
        if (splitInput[7].replaceAll("\"", "").compareToIgnoreCase("Target Description") != 0)
            throw new IOException("Did not find expected column header 'Target Description' in column 7 - found: " + splitInput[7]);
        if (splitInput[8].replaceAll("\"", "").compareToIgnoreCase("Representative Public ID") != 0)
            throw new IOException("Did not find expected column header 'Representative Public ID' in column 8 - found: " + splitInput[8]);
        if (splitInput[9].replaceAll("\"", "").compareToIgnoreCase("Archival UniGene Cluster") != 0)
            throw new IOException("Did not find expected column header 'Archival UniGene Cluster' in column 9 - found: " + splitInput[9]);
        if (splitInput[10].replaceAll("\"", "").compareToIgnoreCase("UniGene ID") != 0)
            throw new IOException("Did not find expected column header 'UniGene ID' in column 10 - found: " + splitInput[10]);
        if (splitInput[11].replaceAll("\"", "").compareToIgnoreCase("Genome Version") != 0)
            throw new IOException("Did not find expected column header 'Genome Version' in column 11 - found: " + splitInput[11]);
        if (splitInput[12].replaceAll("\"", "").compareToIgnoreCase("Alignments") != 0)
            throw new IOException("Did not find expected column header 'Alignments' in column 12 - found: " + splitInput[12]);
        if (splitInput[13].replaceAll("\"", "").compareToIgnoreCase("Gene Title") != 0)
            throw new IOException("Did not find expected column header 'Gene Title' in column 13 - found: " + splitInput[13]);
        if (splitInput[14].replaceAll("\"", "").compareToIgnoreCase("Gene Symbol") != 0)
            throw new IOException("Did not find expected column header 'Gene Symbol' in column 14 - found: " + splitInput[14]);
        if (splitInput[15].replaceAll("\"", "").compareToIgnoreCase("Chromosomal Location") != 0)
            throw new IOException("Did not find expected column header 'Chromosomal Location' in column 15 - found: " + splitInput[15]);
        if (splitInput[16].replaceAll("\"", "").compareToIgnoreCase("Unigene Cluster Type") != 0)
            throw new IOException("Did not find expected column header 'Unigene Cluster Type' in column 16 - found: " + splitInput[16]);
        if (splitInput[17].replaceAll("\"", "").compareToIgnoreCase("Ensembl") != 0)
            throw new IOException("Did not find expected column header 'Ensembl' in column 17 - found: " + splitInput[17]);
        if (splitInput[18].replaceAll("\"", "").compareToIgnoreCase("Entrez Gene") != 0)
            throw new IOException("Did not find expected column header 'Entrez Gene' in column 18 - found: " + splitInput[18]);
        if (splitInput[19].replaceAll("\"", "").compareToIgnoreCase("SwissProt") != 0)
            throw new IOException("Did not find expected column header 'SwissProt' in column 19 - found: " + splitInput[19]);
        if (splitInput[20].replaceAll("\"", "").compareToIgnoreCase("EC") != 0)
            throw new IOException("Did not find expected column header 'EC' in column 20 - found: " + splitInput[20]);
        if (splitInput[21].replaceAll("\"", "").compareToIgnoreCase("OMIM") != 0)
            throw new IOException("Did not find expected column header 'OMIM' in column 21 - found: " + splitInput[21]);
        if (splitInput[22].replaceAll("\"", "").compareToIgnoreCase("RefSeq Protein ID") != 0)
            throw new IOException("Did not find expected column header 'RefSeq Protein ID' in column 22 - found: " + splitInput[22]);
        if (splitInput[23].replaceAll("\"", "").compareToIgnoreCase("RefSeq Transcript ID") != 0)
            throw new IOException("Did not find expected column header 'RefSeq Transcript ID' in column 23 - found: " + splitInput[23]);
        if (splitInput[24].replaceAll("\"", "").compareToIgnoreCase("FlyBase") != 0)
            throw new IOException("Did not find expected column header 'FlyBase' in column 24 - found: " + splitInput[24]);
        if (splitInput[25].replaceAll("\"", "").compareToIgnoreCase("AGI") != 0)
            throw new IOException("Did not find expected column header 'AGI' in column 25 - found: " + splitInput[25]);
        if (splitInput[26].replaceAll("\"", "").compareToIgnoreCase("WormBase") != 0)
            throw new IOException("Did not find expected column header 'WormBase' in column 26 - found: " + splitInput[26]);
        if (splitInput[27].replaceAll("\"", "").compareToIgnoreCase("MGI Name") != 0)
            throw new IOException("Did not find expected column header 'MGI Name' in column 27 - found: " + splitInput[27]);
        if (splitInput[28].replaceAll("\"", "").compareToIgnoreCase("RGD Name") != 0)
            throw new IOException("Did not find expected column header 'RGD Name' in column 28 - found: " + splitInput[28]);
        if (splitInput[29].replaceAll("\"", "").compareToIgnoreCase("SGD accession number") != 0)
            throw new IOException("Did not find expected column header 'SGD accession number' in column 29 - found: " + splitInput[29]);
        if (splitInput[30].replaceAll("\"", "").compareToIgnoreCase("Gene Ontology Biological Process") != 0)
            throw new IOException("Did not find expected column header 'Gene Ontology Biological Process' in column 30 - found: " + splitInput[30]);
        if (splitInput[31].replaceAll("\"", "").compareToIgnoreCase("Gene Ontology Cellular Component") != 0)
            throw new IOException("Did not find expected column header 'Gene Ontology Cellular Component' in column 31 - found: " + splitInput[31]);
        if (splitInput[32].replaceAll("\"", "").compareToIgnoreCase("Gene Ontology Molecular Function") != 0)
            throw new IOException("Did not find expected column header 'Gene Ontology Molecular Function' in column 32 - found: " + splitInput[32]);
        if (splitInput[33].replaceAll("\"", "").compareToIgnoreCase("Pathway") != 0)
            throw new IOException("Did not find expected column header 'Pathway' in column 33 - found: " + splitInput[33]);
        if (splitInput[34].replaceAll("\"", "").compareToIgnoreCase("InterPro") != 0)
            throw new IOException("Did not find expected column header 'InterPro' in column 34 - found: " + splitInput[34]);
        if (splitInput[35].replaceAll("\"", "").compareToIgnoreCase("Trans Membrane") != 0)
            throw new IOException("Did not find expected column header 'Trans Membrane' in column 35 - found: " + splitInput[35]);
        if (splitInput[36].replaceAll("\"", "").compareToIgnoreCase("QTL") != 0)
            throw new IOException("Did not find expected column header 'QTL' in column 36 - found: " + splitInput[36]);
        if (splitInput[37].replaceAll("\"", "").compareToIgnoreCase("Annotation Description") != 0)
            throw new IOException("Did not find expected column header 'Annotation Description' in column 37 - found: " + splitInput[37]);
        if (splitInput[38].replaceAll("\"", "").compareToIgnoreCase("Annotation Transcript Cluster") != 0)
            throw new IOException("Did not find expected column header 'Annotation Transcript Cluster' in column 38 - found: " + splitInput[38]);
        if (splitInput[39].replaceAll("\"", "").compareToIgnoreCase("Transcript Assignments") != 0)
            throw new IOException("Did not find expected column header 'Transcript Assignments' in column 39 - found: " + splitInput[39]);
        if (splitInput[40].replaceAll("\"", "").compareToIgnoreCase("Annotation Notes") != 0)
            throw new IOException("Did not find expected column header 'Annotation Notes' in column 40 - found: " + splitInput[40]);

        // These are the builder columns for the array: 40 entries, one fewer than the file,
        // because the GeneChip Array column is not stored. A list position is the column index
        // later passed to addData, so the order of these adds has to stay in step with the i-1
        // mapping in the data loop.
        List<AnnotationColumnEnum> columnEnums = new ArrayList<AnnotationColumnEnum>(columns_to_read - 1);
        columnEnums.add(ExpressionAnnotationColumnEnum.PROBE_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.SPECIES);
        columnEnums.add(ExpressionAnnotationColumnEnum.ANNOTATION_DATE);
        columnEnums.add(ExpressionAnnotationColumnEnum.SEQ_TYPE);
        columnEnums.add(ExpressionAnnotationColumnEnum.SEQ_SOURCE);
        columnEnums.add(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.TARGET_DESCRIPTION);
        columnEnums.add(ExpressionAnnotationColumnEnum.PUBLIC_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.ARCH_UNIGENE_CLUSTER);
        columnEnums.add(ExpressionAnnotationColumnEnum.UNIGENE_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.GENOME_VERSION);
        columnEnums.add(ExpressionAnnotationColumnEnum.ALIGNMENTS);
        columnEnums.add(ExpressionAnnotationColumnEnum.GENE_TITLE);
        columnEnums.add(ExpressionAnnotationColumnEnum.GENE_SYMBOL);
        columnEnums.add(ExpressionAnnotationColumnEnum.CHROM_LOC);
        columnEnums.add(ExpressionAnnotationColumnEnum.UNIGENE_CLUSTER_TYPE);
        columnEnums.add(ExpressionAnnotationColumnEnum.ENSEMBL);
        columnEnums.add(ExpressionAnnotationColumnEnum.ENTREZ_GENE);
        columnEnums.add(ExpressionAnnotationColumnEnum.SWISS_PROT);
        columnEnums.add(ExpressionAnnotationColumnEnum.OMIM);
        columnEnums.add(ExpressionAnnotationColumnEnum.EC);
        columnEnums.add(ExpressionAnnotationColumnEnum.REF_SEQ_PROT_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.FLY_BASE);
        columnEnums.add(ExpressionAnnotationColumnEnum.AGI);
        columnEnums.add(ExpressionAnnotationColumnEnum.WORM_BASE);
        columnEnums.add(ExpressionAnnotationColumnEnum.MGI_NAME);
        columnEnums.add(ExpressionAnnotationColumnEnum.RGD_NAME);
        columnEnums.add(ExpressionAnnotationColumnEnum.SGD_ACC_NUMBER);
        columnEnums.add(ExpressionAnnotationColumnEnum.GO_BIO_PROC);
        columnEnums.add(ExpressionAnnotationColumnEnum.GO_CELL_COMP);
        columnEnums.add(ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
        columnEnums.add(ExpressionAnnotationColumnEnum.PATHWAY);
        columnEnums.add(ExpressionAnnotationColumnEnum.INTER_PRO);
        columnEnums.add(ExpressionAnnotationColumnEnum.TRANS_MEMB);
        columnEnums.add(ExpressionAnnotationColumnEnum.QTL);
        columnEnums.add(ExpressionAnnotationColumnEnum.ANNOT_DESCR);
        columnEnums.add(ExpressionAnnotationColumnEnum.ANNOT_TRANSCRIPT_CLUSTER);
        columnEnums.add(ExpressionAnnotationColumnEnum.TRANSCRIPT_ASSIGNM);
        columnEnums.add(ExpressionAnnotationColumnEnum.ANNOT_NOTES);


        // read data
        line = bufferedReader.readLine();
        // check that there's something there
        if (line == null)
            throw new ParseException("table has no contents", 1);
        // The first data line is split once here only to name the array; the loop below splits it
        // again and stores it as row 0.
        splitInput = line.split("\",\"");
        // The GeneChip Array value of the first row becomes the array name. That column is not
        // read on later rows, so every row goes into this one array.
        String arrayName = splitInput[1].replaceAll("\"", "");
        // The array must be registered with its column list before any addData call refers to its
        // name.
        builder.addAnnotationArray(arrayName, columnEnums);
        int row = 0;
        // Runs until readLine returns null, and each pass stores one file line as the next row.
        while (line != null) {
            // go through line and read data
            splitInput = line.split("\",\"");
            //TODO - check for correct number of columns
            builder.addData(arrayName, row, 0, splitInput[0].replaceAll("\"", ""));
            // Starting at 2 skips the GeneChip Array field, and i-1 closes the gap: file column 2
            // lands in builder column 1, and file column 40 in builder column 39. The bound is the
            // row's own field count, so a row with fewer fields passes fewer values.
            for (int i=2; i<splitInput.length; i++) {
                // A field that is exactly '---' after quote removal is stored as an empty string.
                if (splitInput[i].replaceAll("\"", "").equals("---"))
                    builder.addData(arrayName, row, i-1, "");
                else
                    builder.addData(arrayName, row, i-1, splitInput[i].replaceAll("\"", ""));
            }
            // go on to next line
            line = bufferedReader.readLine();
            // Row numbers count data lines from 0, which matches the row index given to addData.
            row++;
        }
        line = bufferedReader.readLine();
        // no errors, go to work
        return builder.createAnnotationArrays("Imported from GeneChip annotation file");
    }
}
