/*
 * Reads a delimited annotation text file into annotation arrays keyed by a probe identifier
 * column. parse skips leading blank and "#" lines and treats the first other line as the header.
 * It guesses the delimiter from that header and matches each header name, ignoring case, against
 * the static headerStringToEnumMap built by getHeaderToEnumMap. validateColumns then requires one
 * probe ID column, or promotes a single transcript ID column to that role, and reorders the
 * mapping so that column comes first. Every later line is split the same way, and its recognized
 * fields are cleaned, checked and passed to an AnnotationArrayBuilder row by row, while
 * unrecognized headers only produce a warning string.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;
import com.zalvevio.baseimplementation.importplugins.parsers.CsvParseStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for generic expression annotation.
 */
public class ExpressionAnnotationArrayReader {

    /*Specific column set, representing Affymetrix annotation*/
    private static final String PROBE_SET_ID = "Probe Set ID";
    private static final String GENE_CHIP_ARRAY = "GeneChip Array";
    private static final String SPECIES_SCIENTIFIC_NAME = "Species Scientific Name";
    private static final String ANNOTATION_DATE = "Annotation Date";
    private static final String SEQUENCE_TYPE = "Sequence Type";
    private static final String SEQUENCE_SOURCE = "Sequence Source";
    private static final String TRANSCRIPT_ID_ARRAY_DESIGN = "Transcript ID(Array Design)";
    private static final String TARGET_DESCRIPTION = "Target Description";
    private static final String REPRESENTATIVE_PUBLIC_ID = "Representative Public ID";
    private static final String ARCHIVAL_UNIGENE_CLUSTER = "Archival UniGene Cluster";
    private static final String UNIGENE_ID = "UniGene ID";
    private static final String GENOME_VERSION = "Genome Version";
    private static final String ALIGNMENTS = "Alignments";
    private static final String GENE_TITLE = "Gene Title";
    private static final String GENE_SYMBOL = "Gene Symbol";
    private static final String CHROMOSOMAL_LOCATION = "Chromosomal Location";
    private static final String UNIGENE_CLUSTER_TYPE = "Unigene Cluster Type";
    private static final String ENSEMBL = "Ensembl";
    private static final String ENTREZ_GENE = "Entrez Gene";
    private static final String SWISSPROT = "SwissProt";
    private static final String EC = "EC";
    private static final String OMIM = "OMIM";
    private static final String REFSEQ_PROTEIN_ID = "RefSeq Protein ID";
    private static final String REFSEQ_TRANSCRIPT_ID = "RefSeq Transcript ID";
    private static final String FLYBASE = "FlyBase";
    private static final String AGI = "AGI";
    private static final String WORMBASE = "WormBase";
    private static final String MGI_NAME = "MGI Name";
    private static final String RGD_NAME = "RGD Name";
    private static final String SGD_ACCESSION_NUMBER = "SGD accession number";
    private static final String GO_BIOLOGICAL_PROCESS = "Gene Ontology Biological Process";
    private static final String GO_CELLULAR_COMPONENT = "Gene Ontology Cellular Component";
    private static final String GO_MOLECULAR_FUNCTION = "Gene Ontology Molecular Function";
    private static final String PATHWAY = "Pathway";
    private static final String INTERPRO = "InterPro";
    private static final String TRANS_MEMBRANE = "Trans Membrane";
    private static final String QTL = "QTL";
    private static final String ANNOTATION_DESCRIPTION = "Annotation Description";
    private static final String ANNOTATION_TRANSCRIPT_CLUSTER = "Annotation Transcript Cluster";
    private static final String TRANSCRIPT_ASSIGNMENTS = "Transcript Assignments";
    private static final String ANNOTATION_NOTES = "Annotation Notes";
    /**
     * Lower-case header names like these still match, because getHeaderToEnumMap upper-cases every
     * key and getColumnIndexMap upper-cases every header before lookup.
     */
    private static final String TRANSCRIPT_CLUSTER_ID = "transcript_cluster_id";
    private static final String PROBESET_ID = "probeset_id";
    private static final String SEQNAME = "seqname";
    private static final String STRAND = "strand";
    private static final String STOP = "stop";
    private static final String TOTAL_PROBES = "total_probes";
    private static final String GENE_ASSIGNMENT = "gene_assignment";
    private static final String MRNA_ASSIGNMENT = "mrna_assignment";
    private static final String UNIGENE = "unigene";
    private static final String GO_BIOLOGICAL_PROCESS2 = "GO_biological_process";
    private static final String GO_CELLULAR_COMPONENT2 = "GO_cellular_component";
    private static final String GO_MOLECULAR_FUNCTION2 = "GO_molecular_function";
    private static final String PROTEIN_DOMAINS = "protein_domains";
    private static final String CROSSHYB_TYPE = "crosshyb_type";
    private static final String CATEGORY = "category";
    /*Specific column set, representing Agilent annotation*/
    private static final String FEATURE_ID = "Feature ID";
    private static final String PROBE_ID2 = "ProbeID";
    private static final String SPECIES_NAME = "Species Name";
    private static final String PUBLIC_IDENTIFIER_TAG = "Public identifier tag";
    private static final String GENBANK_ACC = "GenbankAccession";
    private static final String PRIMARY_ACC = "PrimaryAccession";
    private static final String REF_SEQ_ACC = "RefSeqAccession";
    private static final String UNIGENE_ID2 = "UniGeneID";
    private static final String ENTREZ_GENE_ID = "EntrezGeneID";
    private static final String GENE_SYMBOL2 = "GeneSymbol";
    private static final String GENE_NAME = "GeneName";
    private static final String ENSEMBLE_ID = "EnsemblID";
    private static final String TIGR_ID = "TIGRID";
    private static final String GO = "GO";
    private static final String DESCRIPTION = "Description";
    private static final String GENOMIC_COORDINATES = "GenomicCoordinates";
    private static final String CYTOBAND = "Cytoband";
    private static final String GO_BIOLOGICAL_PROCESS_AGILENT = "GO Biological Process";
    private static final String GO_CELLULAR_COMPONENT_AGILENT = "GO Cellular Component";
    private static final String GO_MOLECULAR_FUNCTION_AGILENT = "GO Molecular Function";
    /*CGI annotation */
    private static final String TRANSCRIPT_ID = "Transcript ID";
    private static final String SEARCH_KEY = "Search_key";
    private static final String TARGET = "Target";
    private static final String GID = "Gid";
    private static final String TRANSCRIPT = "Transcript";
    private static final String ACCESSION = "Accession";
    private static final String SYMBOL = "Symbol";
    private static final String PROBE_TYPE = "Type";
    private static final String START = "Start";
    private static final String DEFINITION = "Definition";
    private static final String ONTOLOGY = "Ontology";
    private static final String SYNONYM = "Synonym";    
    private static final String SPECIES = "Species";
    private static final String SOURCE = "Source";    
    
    /*Illumina gene expression annotation*/
    private static final String ILMN_GENE = "ILMN_Gene";
    private static final String SOURCE_REFERENCE_ID = "Source_Reference_ID";
    private static final String REF_SEQ_ID = "RefSeq_ID";
    private static final String UNIGENE_ID3 = "Unigene_ID";
    private static final String ENTREZ_GENE_ID2 = "Entrez_Gene_ID";
    private static final String GI = "GI";
    private static final String PROTEIN_PRODUCT = "Protein_Product";
    
    /*Illumina methylation annotation*/
    private static final String PROBE_ID3 = "Probe_Id";
    private static final String ARRAY_ADRESS_ID = "Array_Address_Id";
    private static final String PROBE_TYPE2 = "Probe_Type";
    private static final String PROBE_START = "Probe_Start";
    private static final String PROBE_SEQUENCE = "Probe_Sequence";
    private static final String CHROMOSOME = "Chromosome";
    private static final String PROBE_CHROMOSOME_ORIENTATION = "Probe_Chr_Orientation";
    private static final String PROBE_COORDINATES = "Probe_Coordinates";
    
    /**
     * These ontology headers are mapped onto the three GO enums, so their values go through the
     * same parenthesis check as the other GO columns.
     */
    private static final String ONTOLOGY_COMPONENT ="Ontology_Component";
    private static final String ONTOLOGY_PROCESS ="Ontology_Process";
    private static final String ONTOLOGY_FUNCTION = "Ontology_Function";
    private static final String SYNONYMS = "Synonyms";
    private static final String OBSOLETE_PROBE_ID = "Obsolete_Probe_Id";

    /**
     * Built once when the class loads. Keys are upper-cased header names, and several spellings
     * share one enum; for example "Probe Set ID", "Feature ID", "ProbeID", "Probe_Id" and
     * "transcript_cluster_id" all map to PROBE_ID.
     */
    private static Map<String, AnnotationColumnEnum> headerStringToEnumMap = getHeaderToEnumMap();
    /**
     * Each match of this literal sequence in a data field is replaced by a comma before any other
     * cleaning. The pattern is compiled once here, and parse reuses a single matcher for every
     * field by resetting it.
     */
    private static final Pattern REPLACEMENT = Pattern.compile("#!\u00A3@");

    /**
     * @param reader Where to read data from
     * @param templateName Name of the annotation array to create
     * @param progressMeasurer Not used
     * @param warnings will be put here
     * @return A list with annotation arrays
     * @throws IOException If thrown by reader
     * @throws ParseException If unknown content is encountered
     * @throws PersistenceException If we cannot set the name in an array
     */
    public static List<AnnotationArray> parse(BufferedReader reader, String templateName, Activity progressMeasurer, SingleReference<String> warnings) throws IOException, ParseException, PersistenceException {

        // Collects the warning text built by getColumnIndexMap. It is copied into warnings.r only
        // when non-empty, so a header whose names all match leaves the caller's reference
        // untouched.
        StringBuilder messages = new StringBuilder();

        // A null first read means the input has no lines at all, which is reported with error
        // offset 0.
        String line = reader.readLine();
        if (line == null) {
            throw new ParseException("File is empty", 0);
        }

        // Counts lines read so far, starting at 1, including blank and comment lines; it is the
        // offset reported in every ParseException.
        int lineNumber = 1;
        // The body only loops back through the two continue branches. The first line that is
        // neither blank nor a comment becomes the header, and from there the body always returns
        // or throws. If the reader runs out while skipping, the while condition fails and the
        // final exception below reports an empty or comment-only file.
        do {
            if (line.length() == 0) {
                line = reader.readLine();
                lineNumber++;
                continue;
            }
            // Only "#" lines before the header are skipped. After the header, blank and "#" lines
            // are not filtered and are handed to the parser as data rows.
            if (line.startsWith("#")) {
                line = reader.readLine();
                lineNumber++;
                continue;
            }

            CsvParseStrategy parser = null;
            // A header containing this text is rejected with an IOException, not a ParseException,
            // before any delimiter is guessed.
            if (line.contains("? Illumina, Inc.")) {
                throw new IOException("Expression annotation array reader exits because the file resembles a native Illumina Inc. file");
            }
            // The delimiter is chosen from the header alone. The same parser then splits every
            // data row, and rows are never examined for a different delimiter.
            parser = CsvParseStrategy.guessStrategy(line);
            if (parser == null) {
                throw new ParseException("Can parse header, can't find the delimiter of the file format. Accepted delimiters are: Tab, Comma or Semicolon", lineNumber);
            }
            List<String> fields = parser.parse(line);
            // Keys are field positions in the header and values are column enums, in header order.
            // Unmatched headers are left out of the map and listed in messages.
            Map<Integer, AnnotationColumnEnum> indexColumnMap = getColumnIndexMap(fields, messages);
            if (indexColumnMap.isEmpty()) {
                throw new ParseException("None of the header fields is recognized, please see manual for approved headers", lineNumber);
            }
            // At least two recognized columns are required. For example, a file whose only known
            // header is "Probe Set ID" stops here, even though validateColumns would accept it.
            if (indexColumnMap.size() == 1) {
                throw new ParseException("Only one header field is recognized, please see manual for approved headers", lineNumber);
            }
            // Consumes the header, so line now holds the first data row, or null if the file has
            // no data rows, in which case the builder receives no data.
            line = reader.readLine();
            lineNumber++;

            // Besides checking, validateColumns may relabel a transcript ID column as PROBE_ID and
            // reorders indexColumnMap so the probe ID entry comes first. Both the column list
            // given to the builder and the per-row loop below depend on that order.
            String error = validateColumns(indexColumnMap);
            if (error != null) {
                throw new ParseException(error, lineNumber);
            }
            // The builder is created with PROBE_ID, the column that validateColumns guarantees is
            // present once and placed first.
            AnnotationArrayBuilder builder = ExperimentFactory.getInstance().createAnnotationArrayBuilder( ExpressionAnnotationColumnEnum.PROBE_ID);            
            // The column list is taken from indexColumnMap.values() after reordering. So position
            // 0 is the probe ID, and position k matches the k-th key visited in the row loop
            // below.
            builder.addAnnotationArray(templateName, new ArrayList<AnnotationColumnEnum>(indexColumnMap.values()));
            // row is the 0-based index of the data row within the array. It is independent of
            // lineNumber, which also counts the header and skipped lines.
            int row = 0;
            Matcher m = REPLACEMENT.matcher("");
            while (line != null) {
                List<String> fields1 = parser.parse(line);
                // column is the position in the builder's column list, not the position in the
                // file. For example, with keys iterated as 1, 0, 2, file field 1 is stored as
                // column 0 and file field 0 as column 1.
                int column = 0;
                String field = null;
                // Only recognized columns are visited; the other fields of the row are ignored.
                for (Integer index : indexColumnMap.keySet()) {
                    // Short rows are padded. A missing trailing field becomes an empty string, and
                    // it skips both the cleaning steps and the GO check.
                    if (index >= fields1.size()) {
                        field = "";
                    } else {
                        field = fields1.get(index);
                        // The order of steps matters. The marker sequence is replaced first, then
                        // the "---" placeholder becomes empty, and otherwise the GO rewriting
                        // runs; the parenthesis check sees the final value.
                        field = m.reset(field).replaceAll(",");
                        if (field.equals("---")) {
                            field = "";
                        } else {
                            // Applied to every non-placeholder field, not only GO columns, but
                            // only values starting with "GO:" are changed. A rewritten value
                            // contains no parentheses, so it always passes the check below.
                            field = fixModifiedAgilentGOentry(field);
                        } 
                        AnnotationColumnEnum annotationColumnEnum = indexColumnMap.get(index);
                        // Only GO_BIO_PROC, GO_CELL_COMP and GO_MOL_FUNC columns are checked. For
                        // example, "GO:0006915(apoptotic" does not end with ")", so
                        // fixModifiedAgilentGOentry returns it unchanged. It then has one "(" and
                        // no ")", and the import fails here with the current line number.
                        if (isGoAnnotationColumn(annotationColumnEnum) && isMalformedGoAnnotationString(field)) {
                            throw new ParseException("One of the rows contained an invalid value in one of the GO annotation columns. " +
                                    "Check that your file contains valid GO annotations that have not, for example, been truncated to a fixed number of characters.", lineNumber);
                        }
                    }
                    // Every mapped column gets a value in every row, possibly empty, so each row
                    // has exactly as many cells as the builder's column list.
                    builder.addData(templateName, row, column, field);
                    column++;
                }
                line = reader.readLine();
                lineNumber++;
                row++;
            }

            if (messages.length() > 0) {
                warnings.r = messages.toString();
            }
            // Only the first header is used, and all remaining lines were consumed as its data, so
            // at most one array template is built per call.
            return builder.createAnnotationArrays("Imported from Generic expression annotation file");

        } while (line != null);
        // Reached only when the reader ended while blank or comment lines were being skipped
        // before a header.
        throw new ParseException("File is empty, or only contains comment lines", lineNumber);
    }

    /**
     * The combined GO_ALL column, produced by the "GO" header, is not in this set, so its values
     * are never checked for parentheses.
     */
    private static boolean isGoAnnotationColumn(AnnotationColumnEnum annotationColumnEnum) {
        return annotationColumnEnum.equals(ExpressionAnnotationColumnEnum.GO_BIO_PROC) ||
                annotationColumnEnum.equals(ExpressionAnnotationColumnEnum.GO_CELL_COMP) ||
                annotationColumnEnum.equals(ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
    }

    /**
     * Compares counts only, not nesting or order. For example, "a)(b" passes while "x(y" fails,
     * and an empty string passes.
     */
    private static boolean isMalformedGoAnnotationString(String annotationString) {
        return StringTools.countOccurrences(annotationString, '(') != StringTools.countOccurrences(annotationString, ')');
    }

    /**
     * index counts every header field, recognized or not, so the keys stay true positions in a
     * split data row. For example, headers "Foo", "Gene Symbol" give key 1 for GENE_SYMBOL, and
     * "Foo" goes to the warning list.
     */
    private static Map<Integer, AnnotationColumnEnum> getColumnIndexMap(List<String> fields, StringBuilder messages) {
        Map<Integer, AnnotationColumnEnum> columnIndexMap = new LinkedHashMap<Integer, AnnotationColumnEnum>();
        int index = 0;
        Set<String> failures = null;
        for (String field : fields) {
            // Upper-casing here and on the map keys makes matching ignore case, so "gene symbol"
            // and "Gene Symbol" both find GENE_SYMBOL.
            String columnHeader = field.toUpperCase();
            //in case explicit field on the header contains quotes, fix it
            if(columnHeader.length() > 1 && columnHeader.charAt(0) == '"' && columnHeader.charAt(columnHeader.length()-1) == '"'){
                // Only a pair of quotes around the whole header is removed; for example, a quoted
                // Gene Title header becomes GENE TITLE. A header that is a single quote character
                // is left as it is, and spaces around the name are not trimmed here.
                columnHeader = columnHeader.substring(1, columnHeader.length()-1); 
            }
            if (headerStringToEnumMap.keySet().contains(columnHeader)) {
                AnnotationColumnEnum annotColEnum = headerStringToEnumMap.get(columnHeader);
                columnIndexMap.put(index, annotColEnum);
            } else {
                // The set is created on the first failure, so a null set after the loop means
                // every header matched and no warning is written.
                if (failures == null) {
                    failures = CreateSet.<String>of();
                }
                // Stores the header as written, not the upper-cased or unquoted form, so the
                // warning shows what the user actually typed.
                failures.add(field);
            }
            index++;
        }
        if (failures != null) {
            // Appends to messages, which parse later copies to the caller. The failed names follow
            // on one line, separated by commas, with no newline after the last name.
            messages.append("Some headers are ignored, please see manual for a list of approved columns.\n");
            messages.append("Wrong headers : ");
            // The first flag puts the ", " separator only between names, never before the first
            // one.
            boolean first = true;
            for (String s : failures) {
                if (first) {
                    first = false;
                } else {
                    messages.append(", ");
                }
                // An empty header field would be invisible in the list, so it is shown as a fixed
                // placeholder instead.
                messages.append(s.isEmpty() ? "<EMPTY COLUMN>" : s);
            }
        }
        // The result may be empty or have one entry; parse rejects both cases before validation.
        return columnIndexMap;
    }
    
    /**
     * Returns null on success, an error message on failure. If successful, the list will be sorted such that
     * the probe ID column comes first.
     * @param columns the list to validate
     * @return error on failure, null on success
     */
    private static String validateColumns(Map<Integer, AnnotationColumnEnum> columns) {
        // Both kinds are counted, but the transcript ID count only matters when no probe ID column
        // exists.
        int probeIdCount = 0;
        int transcriptidCount = 0;
        for (Entry<Integer, AnnotationColumnEnum> e : columns.entrySet()) {
            if (e.getValue() == ExpressionAnnotationColumnEnum.PROBE_ID) {
                probeIdCount++;
            }
            if (e.getValue() == ExpressionAnnotationColumnEnum.TRANSCRIPT_ID) {
                transcriptidCount++;
            }
        }
        // Several header spellings map to PROBE_ID, so for example "Probe Set ID" together with
        // "transcript_cluster_id" triggers this message even though neither header is literally
        // "Feature ID".
        if (probeIdCount > 1) {
            return "Multiple \"Feature ID\" columns found, only files having one \"Feature ID\" column are allowed.";
        }
        if (probeIdCount == 0) {
            if (transcriptidCount == 0) {
                return "No \"Feature ID\" or \"Transcript ID\" column found. At least one these columns should be present";
            }
            if (transcriptidCount > 1) {
                return "No \"Feature ID\" was found and multiple \"Transcript ID\" columns found.";
            }
            // setValue changes the value without adding or removing entries, so it is allowed
            // during iteration and keeps the map order. For example, {0: GENE_SYMBOL, 1:
            // TRANSCRIPT_ID} becomes {0: GENE_SYMBOL, 1: PROBE_ID} before the reordering below.
            for (Entry<Integer, AnnotationColumnEnum> e : columns.entrySet()) {
                if (e.getValue() == ExpressionAnnotationColumnEnum.TRANSCRIPT_ID) {
                    e.setValue(ExpressionAnnotationColumnEnum.PROBE_ID);
                }
            }
        }
        // Two passes give the new order: probe ID entries first, then all others in their original
        // header order. Continuing the example, {0: GENE_SYMBOL, 1: PROBE_ID} becomes {1:
        // PROBE_ID, 0: GENE_SYMBOL}.
        List<Entry<Integer, AnnotationColumnEnum>> asList = CreateList.<Entry<Integer, AnnotationColumnEnum>>of();
        for (Entry<Integer, AnnotationColumnEnum> e : columns.entrySet()) {
            if (e.getValue() == ExpressionAnnotationColumnEnum.PROBE_ID) {
                asList.add(e);
            }
        }
        for (Entry<Integer, AnnotationColumnEnum> e : columns.entrySet()) {
            if (e.getValue() != ExpressionAnnotationColumnEnum.PROBE_ID) {
                asList.add(e);
            }
        }
        // The map is rebuilt in place because parse keeps using the same object. The map from
        // getColumnIndexMap is a LinkedHashMap, so the order of the re-insertions becomes its
        // iteration order.
        columns.clear();
        for (Entry<Integer, AnnotationColumnEnum> e : asList) {
            columns.put(e.getKey(), e.getValue());
        }
        // Null signals success to parse; any other return value is used as the ParseException
        // message.
        return null;
    }

    /*Agilent provides Gene Ontology (GO) entries as "|"-separated items of the form
    * "GO:0009072(aromatic amino acid family metabolic process)".
    * Each such item is rewritten to "0009072 // aromatic amino acid family metabolic process",
    * with " /// " between items. Entries without such items are returned unchanged.
    */
    private static String fixModifiedAgilentGOentry(String entry){

        // Values not starting with "GO:" pass through untouched; this covers every non-GO column
        // and GO values already in another format.
        if(!entry.startsWith("GO:")){
            return entry;

        }else{
            // Splits on "|" and trims each item. For example, "GO:0001(a) | GO:0002(b)" gives
            // items "GO:0001(a)" and "GO:0002(b)", which become "0001 // a /// 0002 // b " with a
            // single trailing space.
            String[] splitEntry = StringTools.splitAndTrimEntries(entry, '|');
            StringBuilder modEntryBuffer = new StringBuilder();
            for (int i = 0; i< splitEntry.length; i++) {
                // An item is rewritten only if it starts with "GO:", contains "(" and ends with
                // ")"; items that fail this test add nothing to the result. The replace calls act
                // on every occurrence, so parentheses inside a term name also become separators.
                if (splitEntry[i].startsWith("GO:") && splitEntry[i].indexOf("(") > -1 && splitEntry[i].endsWith(")")){
                    // Items before the last end with the " /// " item separator, while the last
                    // item ends with a single space instead.
                    if(i<splitEntry.length-1){//if the not the last in the list
                        modEntryBuffer.append(splitEntry[i].replace("GO:", "").replace("(", " // ").replace(")", " /// "));
                    }else{//if last with )
                        modEntryBuffer.append(splitEntry[i].replace("GO:", "").replace("(", " // ").replace(")", " "));
                    }
                }
            }
            // If no item qualified, for example "GO:0001" with no bracketed name, the original
            // text is kept rather than returning an empty string.
            if(modEntryBuffer.length() == 0) {//no bracketed GO items found, keep the entry as is
                return entry;
            }else{
                return modEntryBuffer.toString();
            }
        }
    }
    
    /**
     * The keys are the constants above, upper-cased to match the upper-cased headers in
     * getColumnIndexMap. Many entries send different vendor spellings to the same enum, so a file
     * can mix naming styles.
     */
    private static Map<String,AnnotationColumnEnum> getHeaderToEnumMap(){
       Map<String,AnnotationColumnEnum> headerStringToEnumMap = new HashMap<String,AnnotationColumnEnum>();
       headerStringToEnumMap.put(PROBE_SET_ID.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
       headerStringToEnumMap.put(REPRESENTATIVE_PUBLIC_ID.toUpperCase(), ExpressionAnnotationColumnEnum.PUBLIC_ID);
       /*Agilent*/
       headerStringToEnumMap.put(FEATURE_ID.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
       headerStringToEnumMap.put(PROBE_ID2.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
       headerStringToEnumMap.put(PUBLIC_IDENTIFIER_TAG.toUpperCase(), ExpressionAnnotationColumnEnum.PUBLIC_ID);
       headerStringToEnumMap.put(GENBANK_ACC.toUpperCase(), ExpressionAnnotationColumnEnum.PUBLIC_ID);
       headerStringToEnumMap.put(SPECIES_SCIENTIFIC_NAME.toUpperCase(), ExpressionAnnotationColumnEnum.SPECIES);
       headerStringToEnumMap.put(GENE_CHIP_ARRAY.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_CHIP_ARRAY);
       headerStringToEnumMap.put(ANNOTATION_DATE.toUpperCase(), ExpressionAnnotationColumnEnum.ANNOTATION_DATE);
       headerStringToEnumMap.put(SEQUENCE_TYPE.toUpperCase(), ExpressionAnnotationColumnEnum.SEQ_TYPE);
       headerStringToEnumMap.put(SEQUENCE_SOURCE.toUpperCase(), ExpressionAnnotationColumnEnum.SEQ_SOURCE);
       // Headers mapped to TRANSCRIPT_ID, such as this one, "Transcript ID" and "Transcript", can
       // stand in as the key column when no probe ID header is present.
       headerStringToEnumMap.put(TRANSCRIPT_ID_ARRAY_DESIGN.toUpperCase(), ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
       headerStringToEnumMap.put(TARGET_DESCRIPTION.toUpperCase(), ExpressionAnnotationColumnEnum.TARGET_DESCRIPTION);
       headerStringToEnumMap.put(ARCHIVAL_UNIGENE_CLUSTER.toUpperCase(), ExpressionAnnotationColumnEnum.ARCH_UNIGENE_CLUSTER);
       headerStringToEnumMap.put(UNIGENE_ID.toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
       headerStringToEnumMap.put(GENOME_VERSION.toUpperCase(), ExpressionAnnotationColumnEnum.GENOME_VERSION);
       headerStringToEnumMap.put(ALIGNMENTS.toUpperCase(), ExpressionAnnotationColumnEnum.ALIGNMENTS);
       headerStringToEnumMap.put(GENE_TITLE.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_TITLE);
       headerStringToEnumMap.put(GENE_SYMBOL.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_SYMBOL);
       headerStringToEnumMap.put(CHROMOSOMAL_LOCATION.toUpperCase(), ExpressionAnnotationColumnEnum.CHROM_LOC);
       headerStringToEnumMap.put(UNIGENE_CLUSTER_TYPE.toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_CLUSTER_TYPE);
       headerStringToEnumMap.put(ENSEMBL.toUpperCase(), ExpressionAnnotationColumnEnum.ENSEMBL);
       headerStringToEnumMap.put(ENTREZ_GENE.toUpperCase(), ExpressionAnnotationColumnEnum.ENTREZ_GENE);
       headerStringToEnumMap.put(SWISSPROT.toUpperCase(), ExpressionAnnotationColumnEnum.SWISS_PROT);
       headerStringToEnumMap.put(EC.toUpperCase(), ExpressionAnnotationColumnEnum.EC);
       headerStringToEnumMap.put(OMIM.toUpperCase(), ExpressionAnnotationColumnEnum.OMIM);
       headerStringToEnumMap.put(REFSEQ_PROTEIN_ID.toUpperCase(), ExpressionAnnotationColumnEnum.REF_SEQ_PROT_ID);
       headerStringToEnumMap.put(REFSEQ_TRANSCRIPT_ID.toUpperCase(), ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
       headerStringToEnumMap.put(FLYBASE.toUpperCase(), ExpressionAnnotationColumnEnum.FLY_BASE);
       headerStringToEnumMap.put(AGI.toUpperCase(), ExpressionAnnotationColumnEnum.AGI);
       headerStringToEnumMap.put(WORMBASE.toUpperCase(), ExpressionAnnotationColumnEnum.WORM_BASE);
       headerStringToEnumMap.put(MGI_NAME.toUpperCase(), ExpressionAnnotationColumnEnum.MGI_NAME);
       headerStringToEnumMap.put(RGD_NAME.toUpperCase(), ExpressionAnnotationColumnEnum.RGD_NAME);
       headerStringToEnumMap.put(SGD_ACCESSION_NUMBER.toUpperCase(), ExpressionAnnotationColumnEnum.SGD_ACC_NUMBER);
       // Each naming style of the three GO headers maps to the same three enums, so every one of
       // them gets the parenthesis check in parse.
       headerStringToEnumMap.put(GO_BIOLOGICAL_PROCESS.toUpperCase(), ExpressionAnnotationColumnEnum.GO_BIO_PROC);
       headerStringToEnumMap.put(GO_CELLULAR_COMPONENT.toUpperCase(), ExpressionAnnotationColumnEnum.GO_CELL_COMP);
       headerStringToEnumMap.put(GO_MOLECULAR_FUNCTION.toUpperCase(), ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
       headerStringToEnumMap.put(PATHWAY.toUpperCase(), ExpressionAnnotationColumnEnum.PATHWAY);
       headerStringToEnumMap.put(INTERPRO.toUpperCase(), ExpressionAnnotationColumnEnum.INTER_PRO);
       headerStringToEnumMap.put(TRANS_MEMBRANE.toUpperCase(), ExpressionAnnotationColumnEnum.TRANS_MEMB);
       headerStringToEnumMap.put(QTL.toUpperCase(), ExpressionAnnotationColumnEnum.QTL);
       headerStringToEnumMap.put(ANNOTATION_DESCRIPTION.toUpperCase(), ExpressionAnnotationColumnEnum.ANNOT_DESCR);
       headerStringToEnumMap.put(ANNOTATION_TRANSCRIPT_CLUSTER.toUpperCase(), ExpressionAnnotationColumnEnum.ANNOT_TRANSCRIPT_CLUSTER);
       headerStringToEnumMap.put(TRANSCRIPT_ASSIGNMENTS.toUpperCase(), ExpressionAnnotationColumnEnum.TRANSCRIPT_ASSIGNM);
       headerStringToEnumMap.put(ANNOTATION_NOTES.toUpperCase(), ExpressionAnnotationColumnEnum.ANNOT_NOTES);
       // Maps to PROBE_ID rather than TRANSCRIPT_ID, so this header counts toward the limit of one
       // probe ID column.
       headerStringToEnumMap.put(TRANSCRIPT_CLUSTER_ID.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
       headerStringToEnumMap.put(PROBESET_ID.toUpperCase(), ExpressionAnnotationColumnEnum.PROBESET_ID);
       headerStringToEnumMap.put(SEQNAME.toUpperCase(), ExpressionAnnotationColumnEnum.SEQNAME);
       headerStringToEnumMap.put(STRAND.toUpperCase(), ExpressionAnnotationColumnEnum.STRAND);
       headerStringToEnumMap.put(STOP.toUpperCase(), ExpressionAnnotationColumnEnum.STOP);
       headerStringToEnumMap.put(TOTAL_PROBES.toUpperCase(), ExpressionAnnotationColumnEnum.TOTAL_PROBES);
       headerStringToEnumMap.put(GENE_ASSIGNMENT.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_ASSIGNMENT);
       headerStringToEnumMap.put(MRNA_ASSIGNMENT.toUpperCase(), ExpressionAnnotationColumnEnum.MRNA_ASSIGNMENT);
       headerStringToEnumMap.put(UNIGENE.toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
       headerStringToEnumMap.put(GO_BIOLOGICAL_PROCESS2.toUpperCase(), ExpressionAnnotationColumnEnum.GO_BIO_PROC);
       headerStringToEnumMap.put(GO_CELLULAR_COMPONENT2.toUpperCase(), ExpressionAnnotationColumnEnum.GO_CELL_COMP);
       headerStringToEnumMap.put(GO_MOLECULAR_FUNCTION2.toUpperCase(), ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
       headerStringToEnumMap.put(PROTEIN_DOMAINS.toUpperCase(), ExpressionAnnotationColumnEnum.PROTEIN_DOMAINS);
       headerStringToEnumMap.put(CROSSHYB_TYPE.toUpperCase(), ExpressionAnnotationColumnEnum.CROSSHYB_TYPE);
       headerStringToEnumMap.put(CATEGORY.toUpperCase(), ExpressionAnnotationColumnEnum.CATEGORY);
       /*Agilent*/
       headerStringToEnumMap.put(SPECIES_NAME.toUpperCase(), ExpressionAnnotationColumnEnum.SPECIES);
       headerStringToEnumMap.put(UNIGENE_ID2.toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
       headerStringToEnumMap.put(ENTREZ_GENE_ID.toUpperCase(), ExpressionAnnotationColumnEnum.ENTREZ_GENE);
       headerStringToEnumMap.put(GENE_SYMBOL2.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_SYMBOL);
       headerStringToEnumMap.put(ENSEMBLE_ID.toUpperCase(), ExpressionAnnotationColumnEnum.ENSEMBL);
       // "GO" maps to GO_ALL, which isGoAnnotationColumn does not include, so this column is
       // rewritten but never checked for parentheses.
       headerStringToEnumMap.put(GO.toUpperCase(), ExpressionAnnotationColumnEnum.GO_ALL);
       headerStringToEnumMap.put(CYTOBAND.toUpperCase(), ExpressionAnnotationColumnEnum.CYTOBAND);
       headerStringToEnumMap.put(PRIMARY_ACC.toUpperCase(), ExpressionAnnotationColumnEnum.PRIMARY_ACC);
       headerStringToEnumMap.put(REF_SEQ_ACC.toUpperCase(), ExpressionAnnotationColumnEnum.REF_SEQ_ACC);
       headerStringToEnumMap.put(GENE_NAME.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_NAME);
       headerStringToEnumMap.put(TIGR_ID.toUpperCase(), ExpressionAnnotationColumnEnum.TIGR_ID);
       headerStringToEnumMap.put(DESCRIPTION.toUpperCase(), ExpressionAnnotationColumnEnum.DESCRIPTION);
       headerStringToEnumMap.put(GENOMIC_COORDINATES.toUpperCase(), ExpressionAnnotationColumnEnum.GENOMIC_COORDINATES);
       headerStringToEnumMap.put(GO_BIOLOGICAL_PROCESS_AGILENT.toUpperCase(), ExpressionAnnotationColumnEnum.GO_BIO_PROC);
       headerStringToEnumMap.put(GO_CELLULAR_COMPONENT_AGILENT.toUpperCase(), ExpressionAnnotationColumnEnum.GO_CELL_COMP);
       headerStringToEnumMap.put(GO_MOLECULAR_FUNCTION_AGILENT.toUpperCase(), ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
        /*CGI*/
       headerStringToEnumMap.put(TRANSCRIPT_ID.toUpperCase(), ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
       headerStringToEnumMap.put(SEARCH_KEY.toUpperCase(), ExpressionAnnotationColumnEnum.SEARCH_KEY);
       headerStringToEnumMap.put(TARGET.toUpperCase(), ExpressionAnnotationColumnEnum.TARGET);
       // Both this header and "GI" map to GENBANK_IDENTIFIER, while "Accession" maps to the
       // separate GENBANK_ACC enum.
       headerStringToEnumMap.put(GID.toUpperCase(), ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);//contains Accession and Gid
       headerStringToEnumMap.put(TRANSCRIPT.toUpperCase(), ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
       headerStringToEnumMap.put(ACCESSION.toUpperCase(), ExpressionAnnotationColumnEnum.GENBANK_ACC);
       headerStringToEnumMap.put(SYMBOL.toUpperCase(), ExpressionAnnotationColumnEnum.GENE_SYMBOL);
       headerStringToEnumMap.put(PROBE_TYPE.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_TYPE);
       headerStringToEnumMap.put(START.toUpperCase(), ExpressionAnnotationColumnEnum.START);
       headerStringToEnumMap.put(DEFINITION.toUpperCase(), ExpressionAnnotationColumnEnum.DEFINITION);
       headerStringToEnumMap.put(GO.toUpperCase(), ExpressionAnnotationColumnEnum.GO_ALL);
       headerStringToEnumMap.put(SYNONYM.toUpperCase(), ExpressionAnnotationColumnEnum.SYNONYMS);
       /*Illumina expression*/
       headerStringToEnumMap.put(SPECIES.toUpperCase(), ExpressionAnnotationColumnEnum.SPECIES);
       headerStringToEnumMap.put(SOURCE.toUpperCase(), ExpressionAnnotationColumnEnum.SOURCE);
       headerStringToEnumMap.put(ENTREZ_GENE_ID2.toUpperCase(), ExpressionAnnotationColumnEnum.ENTREZ_GENE);
       headerStringToEnumMap.put(SOURCE_REFERENCE_ID.toUpperCase(), ExpressionAnnotationColumnEnum.SOURCE_REFERENCE_ID);
       headerStringToEnumMap.put(REF_SEQ_ID.toUpperCase(), ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
       headerStringToEnumMap.put(UNIGENE_ID3.toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
       headerStringToEnumMap.put(ILMN_GENE.toUpperCase(), ExpressionAnnotationColumnEnum.ILMN_GENE);
       headerStringToEnumMap.put(GI.toUpperCase(), ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
       headerStringToEnumMap.put(PROTEIN_PRODUCT.toUpperCase(), ExpressionAnnotationColumnEnum.PROTEIN_PRODUCT);
       /*Illumina methylation*/
       headerStringToEnumMap.put(PROBE_ID3.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
       headerStringToEnumMap.put(ARRAY_ADRESS_ID.toUpperCase(), ExpressionAnnotationColumnEnum.ARRAY_ADRESS_ID);
       headerStringToEnumMap.put(PROBE_TYPE2.toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_TYPE);
       headerStringToEnumMap.put(PROBE_START.toUpperCase(), ExpressionAnnotationColumnEnum.START);
       headerStringToEnumMap.put(PROBE_SEQUENCE.toUpperCase(), ExpressionAnnotationColumnEnum.SEQUENCE);
       headerStringToEnumMap.put(CHROMOSOME.toUpperCase(), ExpressionAnnotationColumnEnum.CHROMOSOME);
       headerStringToEnumMap.put(PROBE_CHROMOSOME_ORIENTATION.toUpperCase(), ExpressionAnnotationColumnEnum.Probe_Chr_Orientation);
       headerStringToEnumMap.put(PROBE_COORDINATES.toUpperCase(), ExpressionAnnotationColumnEnum.Probe_Coordinates);
       headerStringToEnumMap.put(CYTOBAND.toUpperCase(), ExpressionAnnotationColumnEnum.CYTOBAND);       
       headerStringToEnumMap.put(ONTOLOGY_COMPONENT.toUpperCase(), ExpressionAnnotationColumnEnum.GO_CELL_COMP);
       headerStringToEnumMap.put(ONTOLOGY_FUNCTION.toUpperCase(), ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
       headerStringToEnumMap.put(ONTOLOGY_PROCESS.toUpperCase(), ExpressionAnnotationColumnEnum.GO_BIO_PROC);
       headerStringToEnumMap.put(SYNONYMS.toUpperCase(), ExpressionAnnotationColumnEnum.SYNONYMS);
       headerStringToEnumMap.put(OBSOLETE_PROBE_ID.toUpperCase(), ExpressionAnnotationColumnEnum.Obsolete_Probe_Id);
       // "Ontology" maps to ONTOLOGY, which is not one of the three GO enums, so its values skip
       // the parenthesis check.
       headerStringToEnumMap.put(ONTOLOGY.toUpperCase(), ExpressionAnnotationColumnEnum.ONTOLOGY);
       return headerStringToEnumMap;
    }
    
}
