/*
 * Reads an Illumina annotation text file into one annotation array registered under the caller's
 * id. parseAnnotations scans forward to the header row, which is either a line holding an exact
 * registered header name or the line after "[Probes]". It then maps header positions to column
 * enums through the registered table and builds a column layout with PROBE_ID first. Next it
 * copies each data line's mapped fields until "[Controls]" or end of input. The static separator
 * is chosen during header detection and decides how every data line is split, with comma lines
 * split by quote-aware merging, and every field passes through formatGoDescription before it is
 * stored.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * An Illumina annotation reader.
 */
public class IlluminaAnnotationReader {

    /**
     * Maps registered header text to its column enum; keys are case-sensitive, so a lookup
     * succeeds only for the header spelled exactly as registered.
     */
    private static final Map<String, AnnotationColumnEnum> columnsByHeader = new HashMap<String, AnnotationColumnEnum>();
    /**
     * The same names in registration order; containsKnownHeader tests exact membership here, while
     * isKnownHeader tests whether a field occurs inside any of them ignoring case.
     */
    private static final List<String> knownHeaders = new ArrayList<String>();
    /**
     * Column delimiter, either "," or tab, set while the header is detected and then used to split
     * every data line. Being static, it keeps its value between calls until a new header line sets
     * it again.
     */
    private static String separator = null;

    static {
        registerHeader("ProbeId", ExpressionAnnotationColumnEnum.ILMN_PROBE_ID);
        // Both spellings are registered because header matching is case-sensitive; likewise
        // several names, such as "Gid" and "GI", map to one enum.
        registerHeader("Search_key", ExpressionAnnotationColumnEnum.SEARCH_KEY);
        registerHeader("Search_Key", ExpressionAnnotationColumnEnum.SEARCH_KEY);

        registerHeader("Target", ExpressionAnnotationColumnEnum.TARGET);
        registerHeader("Gid", ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
        registerHeader("Transcript",
                ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
        registerHeader("Accession", ExpressionAnnotationColumnEnum.PUBLIC_ID);

        registerHeader("Symbol", ExpressionAnnotationColumnEnum.GENE_SYMBOL);
        registerHeader("Type", ExpressionAnnotationColumnEnum.PROBE_TYPE);
        registerHeader("Start", ExpressionAnnotationColumnEnum.START);
        registerHeader("Definition", ExpressionAnnotationColumnEnum.DEFINITION);
        registerHeader("Ontology", ExpressionAnnotationColumnEnum.GO_ALL);
        registerHeader("Synonym", ExpressionAnnotationColumnEnum.SYNONYMS);
        registerHeader("Species", ExpressionAnnotationColumnEnum.SPECIES);
        registerHeader("Source", ExpressionAnnotationColumnEnum.SEQ_SOURCE);
        registerHeader("Source_Reference_ID",
                ExpressionAnnotationColumnEnum.SOURCE_REFERENCE_ID);

        registerHeader("RefSeq_ID",
                ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
        registerHeader("Unigene_ID", ExpressionAnnotationColumnEnum.UNIGENE_ID);
        registerHeader("ILMN_Gene", ExpressionAnnotationColumnEnum.ILMN_GENE);
        registerHeader("Entrez_Gene_ID", ExpressionAnnotationColumnEnum.ENTREZ_GENE);
        registerHeader("GI", ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
        registerHeader("Protein_Product", ExpressionAnnotationColumnEnum.SWISS_PROT);

        // A second header naming scheme maps onto the same enums as the first, e.g. "Probe_Id" and
        // "ProbeId" both give ILMN_PROBE_ID.
        registerHeader("Probe_Id", ExpressionAnnotationColumnEnum.ILMN_PROBE_ID);
        registerHeader("Array_Address_Id", ExpressionAnnotationColumnEnum.ARRAY_ADRESS_ID);
        registerHeader("Probe_Type", ExpressionAnnotationColumnEnum.PROBE_TYPE);
        registerHeader("Probe_Start", ExpressionAnnotationColumnEnum.START);
        registerHeader("Probe_Sequence", ExpressionAnnotationColumnEnum.SEQUENCE);
        registerHeader("Chromosome", ExpressionAnnotationColumnEnum.CHROM_LOC);
        registerHeader("Probe_Chr_Orientation", ExpressionAnnotationColumnEnum.Probe_Chr_Orientation);
        registerHeader("Probe_Coordinates", ExpressionAnnotationColumnEnum.Probe_Coordinates);
        registerHeader("Cytoband", ExpressionAnnotationColumnEnum.CYTOBAND);

        registerHeader("Ontology_Component", ExpressionAnnotationColumnEnum.GO_CELL_COMP);
        registerHeader("Ontology_Function", ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
        registerHeader("Ontology_Process", ExpressionAnnotationColumnEnum.GO_BIO_PROC);

        registerHeader("Synonyms", ExpressionAnnotationColumnEnum.SYNONYMS);
        registerHeader("Obsolete_Probe_Id",
                ExpressionAnnotationColumnEnum.Obsolete_Probe_Id);
    }

    /**
     * Keeps both tables in step; the list gets the name on every call, even if it is already
     * present.
     */
    private static void registerHeader(String headerName, AnnotationColumnEnum annColEnum) {
        knownHeaders.add(headerName);
        columnsByHeader.put(headerName, annColEnum);
    }

    private IlluminaAnnotationReader() {
    }

	/**
	 * Read Illumina annotation files
     * @param br A BufferedReader wrapping the input file
     * @param id the id of the array whose annotations we are to parse
     * @param process the activity the import runs in
     * @return the annotation arrays, or null if the file cannot be read to produce them
     * @throws IOException if there is a problem reading the file
     * @throws PersistenceException if there is a problem handling the parsed results
     * @throws ParseException if there is a problem parsing the file
	 */
	public static List<AnnotationArray> parseAnnotations(BufferedReader br, String id, Activity process) throws IOException, ParseException, PersistenceException {
		String line = br.readLine();
		if (line == null) {
			return null;
		}
        String[] lineFields = null;
        String[] headerFields = null;
        AnnotationArrayBuilder aaBuilder = ExperimentFactory.getInstance().createAnnotationArrayBuilder(
                ExpressionAnnotationColumnEnum.PROBE_ID);
        boolean probesFound = false;

        // Stops on the first line holding an exact registered header, leaving line on it, or just
        // after a "[Probes]" line, in which case the next line is taken as the header without
        // checking it. Reaching end of input first returns null.
        while (!probesFound) {
            if(line!=null) {
                if (isHeaderLine(line))
                    break;
                if (line.contains("[Probes]"))
                    probesFound = true;
            } else
                return null;
            line = br.readLine();
        }

        // Picks the separator again, this time trying tab before comma, and maps each recognized
        // header position to its enum; unrecognized positions are absent from the map.
        Map<Integer, AnnotationColumnEnum> columnMap = mapColumnsForLine(line);
        if (columnMap.isEmpty())
            return null;

        // Registers the array under id with the layout from columnEnumsFor, so builder column 0 is
        // always PROBE_ID.
        addColumnArray(line, aaBuilder, id, columnMap);

        //Indices of the GO annotation columns
        ArrayList<Integer> GONAMECOLS =new ArrayList<Integer>();
        for(Integer i: columnMap.keySet())
        	if(columnMap.get(i).equals(ExpressionAnnotationColumnEnum.GO_ALL))
        		GONAMECOLS.add(i);
        
        headerFields = line.split(separator);

		if (columnMap.isEmpty()) {
			return null;
		}
		line = br.readLine();
		int row = 0;
		boolean controlsFound = false;

        // Comma files need quote-aware splitting and per-field cleanup below.
        boolean columnSeparatorIsComma = separator.equals(",");

		// Lines after "[Controls]" are never read; every other line becomes one row, and a blank
		// line becomes a row of empty values.
		while (line != null && !controlsFound) {
			if (line.contains("[Controls]")) {
				controlsFound = true;
			} else {
				if (columnSeparatorIsComma) {
					lineFields = splitLine(line, separator);
				} else {
					lineFields = line.split(separator);
				}
				int currentColumn = 0;
                int readColumn = 0;
				boolean probeIdColFound = false;
				// Keys come in ascending file column order because the LinkedHashMap was filled
				// left to right. The probe id goes to builder column 0, columns left of it shift
				// one right, and columns right of it keep their index. Example: Search_Key,
				// Target, ProbeId, Symbol at 0..3 go to builder columns 1, 2, 0, 3, matching the
				// layout [PROBE_ID, SEARCH_KEY, TARGET, GENE_SYMBOL].
				for (Integer col : columnMap.keySet()) {
                   if (columnMap.get(col).equals(ExpressionAnnotationColumnEnum.ILMN_PROBE_ID)) {
                        currentColumn = 0;
                        probeIdColFound = true;
                    } else {
                        if (!probeIdColFound) {
                            currentColumn = col + 1;
                        } else {
                            currentColumn = col;
                        }
                    }
                    // Short lines are padded with "" so each mapped column gets a value in every
                    // row.
                    if (col < lineFields.length) {
                    	String currentLineField = lineFields[col];
                        // Fields without "[goid" come back unchanged.
                        currentLineField = formatGoDescription(currentLineField);
                        if (columnSeparatorIsComma) {
                            // The marker sequence turns back into a comma and all double quotes
                            // are dropped, so a quoted field keeps its inner text only.
                            currentLineField = currentLineField.replaceAll("#!\u00a3@", ",");
                            currentLineField = currentLineField.replaceAll("\"", "");
                        }
                        aaBuilder.addData(id, row, currentColumn, currentLineField);
                    } else {
                    	aaBuilder.addData(id, row, currentColumn, "");
                    }
                }
                line = br.readLine();
                row++;
            }
        }
        List<AnnotationArray> annotationArrays = aaBuilder.createAnnotationArrays("Imported from Illumina Annotation file");
        return annotationArrays;
    }
    
    /**
     * Splits on ";" into terms. Each term holding "[goid" becomes the padded id, " // ", the
     * term's other bracketed parts, and then the text before "[goid", with " /// " after every
     * term but the last. Example: "cell growth [goid 16049] [evidence IEA]" becomes the padded id
     * followed by " //  [evidence IEA] cell growth". Terms without "[goid" add nothing, and if no
     * term has one, the input is returned as is.
     */
    private static String formatGoDescription(String str) { 
    	String[] goNames = str.split(";");
    	StringBuffer strBuffer = new StringBuffer();
    	String goId = null;
    	int magicNumber = -1;
    	int magicNumber1 = -1;
    	for(int i=0;i<goNames.length;i++)
    	{
    		String goNamesStr = goNames[i];
    		// Position of "[goid" in this term; -1 means the term is skipped.
    		magicNumber = goNamesStr.indexOf("[goid");
    		if(magicNumber != -1)
    		{
    			magicNumber1 = goNamesStr.indexOf("]",  magicNumber);
    			goId = goNamesStr.substring(magicNumber+("[goid").length(),magicNumber1);
    			goId = goId.trim();
    			// The prefix count is 7 minus the trimmed id length, e.g. 2 for "16049".
    			goId=StringTools.fillUp("0", 7-goId.length()) + goId;
    			strBuffer.append(goId + " // ");
    			strBuffer.append(" ");
    			int searchFrom = -1;
    			// append every bracketed term except the goid itself
    			while(goNamesStr.indexOf("[", searchFrom) > -1)
    			{
    				int magicNumber3 = goNamesStr.indexOf("[", searchFrom);
    		    	int magicNumber2 = goNamesStr.indexOf("]" , searchFrom);
    		    	// Skips the bracket pair that starts at "[goid" or closes at its "]";
    		    	// searchFrom starts at -1, which indexOf treats as 0.
    		    	if(magicNumber3 == magicNumber || magicNumber2 == magicNumber1)
    		    	{
    		    		searchFrom = magicNumber2+1;
    		    		continue;
    		    	}
    		    	// Each other bracketed part is copied with its brackets, followed by a space.
    		    	String goNameTerm=goNamesStr.substring(magicNumber3, magicNumber2+1);
    		    	goNameTerm = goNameTerm.trim();
    		    	strBuffer.append(goNameTerm);
    		    	strBuffer.append(" ");
    		    	searchFrom = magicNumber2+1;
    		    }
    			// The text before "[goid", usually the term name, comes last.
    			String goNameTerm=goNamesStr.substring(0,magicNumber).trim();
    			strBuffer.append(goNameTerm);
    			if(i<goNames.length-1){
	    			strBuffer.append(" /// ");
    			}
    		}

    	}
    	
    	if(strBuffer.length()>0)
    		return strBuffer.toString();
    	else
    		return str;
    }
        
	/**
	 * Tab is tried first, then comma; a null result means neither delimiter gave a recognized
	 * field. Each successful try runs mapColumns a second time to build the returned map.
	 */
	private static Map<Integer, AnnotationColumnEnum> mapColumnsForLine(String line) {
		Map<Integer, AnnotationColumnEnum> columnMap = null;
		if (!mapColumns(line, "\t").isEmpty()) {
			separator = "\t";
			columnMap = mapColumns(line, "\t");
		} else {
			if (!mapColumns(line, ",").isEmpty()) {
				separator = ",";
				columnMap = mapColumns(line, ",");
			}
		}
		return columnMap;
	}

	/**
	 * A field is kept when isKnownHeader accepts it, and its enum is then fetched from
	 * columnsByHeader using the field exactly as written.
	 */
	private static Map<Integer, AnnotationColumnEnum> mapColumns(String line, String columnDelim) {
		String[] fields = line.split(columnDelim);
		Map<Integer, AnnotationColumnEnum> columnMap = new LinkedHashMap<Integer, AnnotationColumnEnum>();
		for (int col = 0; col < fields.length; col++) {
			if (isKnownHeader(fields[col])) {
				columnMap.put(col, columnsByHeader.get(fields[col]));
			}
		}
		return columnMap;
	}

	/**
	 * True when s occurs, ignoring case, anywhere inside a registered name; e.g. "probe" matches
	 * both "ProbeId" and "Probe_Id".
	 */
	private static boolean isKnownHeader(String s) {
		for (String col : knownHeaders) {
			if (col.toUpperCase().indexOf(s.toUpperCase()) > -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * separator is normally already set by mapColumnsForLine, so the else branch builds the
	 * layout; only a null separator leads to trying comma and then tab.
	 */
	private static void addColumnArray(String line, AnnotationArrayBuilder aaBuilder, String id, Map<Integer, AnnotationColumnEnum> columnMap) {
		List<AnnotationColumnEnum> columnEnums = null;
		if (separator == null) {
			if (!columnEnumsFor(line, ",", columnMap).isEmpty()) {
				columnEnums = columnEnumsFor(line, ",", columnMap);
				separator = ",";
			} else {
				if (!columnEnumsFor(line, "\t", columnMap).isEmpty()) {
					columnEnums = columnEnumsFor(line, "\t", columnMap);
					separator = "\t";
				}
			}
		} else {
			columnEnums = columnEnumsFor(line, separator, columnMap);
		}
		aaBuilder.addAnnotationArray(id, columnEnums);
	}

	/**
	 * Builds the layout in file column order, then removes the first ILMN_PROBE_ID and puts
	 * PROBE_ID at the front. Without ILMN_PROBE_ID, TRANSCRIPT_ID is also replaced in place by
	 * PROBE_ID, e.g. [TARGET, TRANSCRIPT_ID, GENE_SYMBOL] becomes [PROBE_ID, TARGET, PROBE_ID,
	 * GENE_SYMBOL].
	 */
	private static List<AnnotationColumnEnum> columnEnumsFor(String line, String columnDelim, Map<Integer, AnnotationColumnEnum> columnMap) {
		List<AnnotationColumnEnum> columnEnums = new ArrayList<AnnotationColumnEnum>();
		for (Integer col : columnMap.keySet()) {
			columnEnums.add(columnMap.get(col));
		}
        if (!columnEnums.contains(ExpressionAnnotationColumnEnum.ILMN_PROBE_ID) &&
            columnEnums.contains(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID)) {
            columnEnums.add(columnEnums.indexOf(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID),
                    ExpressionAnnotationColumnEnum.PROBE_ID);
            columnEnums.remove(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
        }
        columnEnums.remove(ExpressionAnnotationColumnEnum.ILMN_PROBE_ID);
        columnEnums.add(0, ExpressionAnnotationColumnEnum.PROBE_ID);
        return columnEnums;
	}

    /**
     * Is the current line a 'header line' i.e. does it contain any known
     * header names
     * @return true if the line is a header line
     */
    private static boolean isHeaderLine(String line) {
        // Comma is tried before tab, and a match sets separator as a side effect that
        // parseAnnotations depends on.
        if (containsKnownHeader(line, ",")) {
            separator = ",";
            return true;
        } else if (containsKnownHeader(line, "\t")) {
            separator = "\t";
            return true;
        }
        return false;
    }

    /**
     * Each split field is tested for exact, case-sensitive membership.
     */
    private static boolean containsKnownHeader(String line, String delim) {
        String[] lineEntries = splitLine(line, delim);
        for (int i = 0; i < lineEntries.length; i++) {
            if (knownHeaders.contains(lineEntries[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * For commas, the line is split at every comma, and the pieces from one that opens a quote
     * through the one that ends in a quote are rejoined with ", ". Example: a,"b,c",d gives a, "b,
     * c" and d. Other delimiters go straight to String.split, which reads delim as a regex.
     */
    private static String[] splitLine(String line, String delim) {
        if (!delim.equals(",")) {
            return line.split(delim);
        }
        String[] probeLineCols = line.split(",");
        List<String> lstFormattedProbeLineCols = new ArrayList<String>();
        String mergedString = null;
        boolean foundStartQuotes = false;
        for (int j = 0; j < probeLineCols.length; j++) {
            // A piece that both starts and ends with a quote stands alone and is added as is.
            if (probeLineCols[j].startsWith("\"") && !probeLineCols[j].endsWith("\"")) {
                mergedString = probeLineCols[j];
                foundStartQuotes = true;
            } else {
                if (foundStartQuotes) {
                    mergedString = mergedString.concat(", " + probeLineCols[j]);
                    if (probeLineCols[j].endsWith("\"")) {
                        lstFormattedProbeLineCols.add(mergedString);
                        foundStartQuotes = false;
                    }
                } else {
                    lstFormattedProbeLineCols.add(probeLineCols[j]);
                }
            }
        }
        return lstFormattedProbeLineCols.toArray(new String[]{});
    }
}
