/*
 * Reads a delimited expression annotation file into annotation arrays. Blank and '#' lines are
 * skipped, and the first other line is taken as the header. Its delimiter is detected, and its
 * fields are matched case-insensitively against the static headerToColumn table.
 * checkProbeIdColumns then checks that a single probe id column exists, promoting a lone
 * transcript id column if needed, and reorders the columns so the probe id comes first. Every
 * later line is split with the same delimiter, and its cells go by row and column position into an
 * AnnotationArrayBuilder. GO values are simplified and checked for balanced parentheses, and
 * ignored header names are reported back through infoStringRef.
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
import com.zalvevio.baseimplementation.importplugins.Delimiter;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a generic delimited expression annotation file into annotation arrays.
 */
public class GenericAnnotationArrayReader
{

	/**
	 * Keys are upper-cased header names, and lookups upper-case the field, so matching ignores
	 * case. Several spellings share one column type: "FEATURE ID", "PROBEID", "PROBE SET ID" and
	 * "TRANSCRIPT_CLUSTER_ID" all map to PROBE_ID.
	 */
	private static Map<String, AnnotationColumnEnum> headerToColumn = buildHeaderMap();
	/**
	 * None of these characters is a regex metacharacter, so the sequence is matched literally.
	 * Each occurrence in a cell is replaced by a comma before any other processing.
	 */
	private static final Pattern markerPattern = Pattern.compile("#!"+ '\u00A3'+ '@');

	/**
	 * Returns the arrays the builder creates under attachmentName. infoStringRef.r is written only
	 * when some header fields were ignored. Each rejected input ends in a ParseException, except a
	 * header line containing the vendor marker text, which raises an IOException.
	 */
	public static List<AnnotationArray> readAnnotationArrays(BufferedReader reader, final String attachmentName, Activity activity,
			SingleReference<String> infoStringRef) throws IOException, ParseException, PersistenceException
	{
		// Filled by mapHeaderColumns and copied to infoStringRef only just before returning, so
		// nothing is reported when the method throws.
		StringBuilder infoString = new StringBuilder();

		// the first line that is neither empty nor a comment is the header; its delimiter is detected
		String line = reader.readLine();
		// A null from the first read means the stream has no lines at all, hence error offset 0.
		if (line == null)
		{
			throw new ParseException("File is empty", 0);
		}
		// One-based number of the line held in 'line', used as the error offset of every
		// ParseException below.
		int lineNumber = 1;
		// Only skipped blank or comment lines make this loop repeat. The first other line either
		// returns or throws, so the loop never reads past the header. If every line is skipped,
		// line becomes null and control reaches the final throw.
		do
		{
			// The continue jumps to the while condition, which ends the loop when readLine
			// returned null.
			if (line.length() == 0 || line.startsWith("#"))
			{
				line = reader.readLine();
				lineNumber++;
				continue;
			}
			// To avoid trying to read a Illumina file
			if (line.contains("? Illumina, Inc."))
			{
				// This check only sees the header candidate; comment lines are skipped before it
				// and data lines never pass through it.
				throw new IOException("Expression annotation array reader exits because the file resembles a native Illumina Inc. file");
			}
			// A null result means no accepted delimiter was found, and execution falls through to
			// the ParseException below the if block.
			Delimiter delimiter = Delimiter.detect(line);
			if (delimiter != null)
			{
				// Maps the 0-based field position in the header to its column type, in header
				// order, for recognized fields only. Unrecognized fields leave gaps in the keys.
				Map<Integer, AnnotationColumnEnum> headerColumns =
						mapHeaderColumns(delimiter.split(line), infoString);
				if (headerColumns.isEmpty())
				{
					throw new ParseException(
							"None of the header fields is recognized, please see manual for approved headers",
							lineNumber);
				}
				// At least two recognized fields are required. For example, "ProbeID<tab>Foo"
				// yields one entry and is rejected even though it has a probe id column.
				if (headerColumns.size() == 1)
				{
					throw new ParseException(
							"Only one header field is recognized, please see manual for approved headers",
							lineNumber);
				}

				// read data
				line = reader.readLine();
				// From here lineNumber numbers the first data line, so a probe id error below
				// carries that line's number rather than the header's.
				lineNumber++;

				//check probe id/transcript id colums
				String error = checkProbeIdColumns(headerColumns);
				// checkProbeIdColumns has already rewritten headerColumns in place: a lone
				// TRANSCRIPT_ID may now be PROBE_ID, and PROBE_ID entries come first.
				if (error != null)
				{
					throw new ParseException(error, lineNumber);
				}

				AnnotationArrayBuilder builder =
						ExperimentFactory.getInstance().createAnnotationArrayBuilder(
								ExpressionAnnotationColumnEnum.PROBE_ID);
				// The builder's column list follows the map's iteration order. Iterating the same
				// keys at the loop below is what keeps each stored value aligned with its column
				// type.
				builder.addAnnotationArray(attachmentName, new ArrayList<AnnotationColumnEnum>(headerColumns.values()));
				// Lines after the header are not filtered, so blank or '#' lines here are split
				// and stored as rows too.
				int row = 0;
				// One Matcher is reset for each cell instead of creating a new one per value.
				Matcher removeMatcher = markerPattern.matcher("");
				while (line != null)
				{
					List<String> data = delimiter.split(line);
					int column = 0;
					// Iterates in the reordered key order. For example, header "Gene
					// Symbol,Feature ID,Foo" gives {1:PROBE_ID, 0:GENE_SYMBOL}. The row
					// "ABC,123,x" then stores "123" as column 0 and "ABC" as column 1, and "x" is
					// dropped.
					for (Integer index : headerColumns.keySet())
					{
						String value = "";
						// A row shorter than the header stores "" for each missing cell and skips
						// the GO check for it.
						if (index < data.size())
						{
							removeMatcher.reset(data.get(index));
							String vv = removeMatcher.replaceAll(",");
							// After marker replacement, a cell of exactly "---" is stored as
							// empty.
							if (vv.equals("---"))
							{
								value = "";
							}
							else
							{
								// Applied to every column, not only GO columns. Values not
								// starting with "GO:" come back unchanged.
								value = simplifyGoAnnotation(vv);
							}
							AnnotationColumnEnum columnEnum = headerColumns.get(index);
							// Checks the simplified value. A truncated entry such as
							// "GO:0008150(biological" does not end with ")", so
							// simplifyGoAnnotation returns it unchanged. Its counts are then one
							// "(" against zero ")" and the row is rejected.
							if (isGoColumn(columnEnum) && hasUnbalancedParentheses(value))
							{
								throw new ParseException("One of the rows contained an invalid value in one of "
										+ "the GO annotation columns. Check that your file "
										+ "contains valid GO annotations that have not, for example, "
										+ "been truncated to a fixed number of characters.", lineNumber);
							}
						}
						// column advances for every header key, including missing cells, so
						// positions stay aligned with the builder's column list.
						builder.addData(attachmentName, row, column++, value);
					}
					line = reader.readLine();
					lineNumber++;
					row++;
				}

				// Left untouched when no header was ignored, so the caller's earlier value
				// survives.
				if (infoString.length() > 0)
				{
					infoStringRef.r = infoString.toString();
				}
				return builder.createAnnotationArrays("Imported from Generic expression annotation file");
			}
			// Reached only when the header line has no detectable delimiter.
			throw new ParseException("Can parse header, can't find the delimiter of the file format. Accepted delimiters are: Tab, Comma or Semicolon",
					lineNumber);
		}
		while (line != null);
		// Every line was blank or began with '#'.
		throw new ParseException("File is empty, or only contains comment lines", lineNumber);
	}

	/**
	 * True only for the three GO column types; these alone get the parentheses check while reading
	 * rows.
	 */
	private static boolean isGoColumn(AnnotationColumnEnum columnEnum)
	{
		return columnEnum.equals(ExpressionAnnotationColumnEnum.GO_BIO_PROC)
				|| columnEnum.equals(ExpressionAnnotationColumnEnum.GO_CELL_COMP)
				|| columnEnum.equals(ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
	}

	/**
	 * Compares totals only, not nesting, so ")(" counts as balanced.
	 */
	private static boolean hasUnbalancedParentheses(String value)
	{
				return StringTools.countOccurrences(value, '(') !=
						StringTools.countOccurrences(value, ')');
	}

	/**
	 * Returns an insertion-ordered map from raw field position to column type. A field is
	 * upper-cased, and one pair of enclosing double quotes is stripped only when it is longer than
	 * one character and starts and ends with a quote. Unknown fields are reported in their
	 * original text; a field of two quotes is stripped to empty, matches no key, and is reported
	 * as two quote characters.
	 */
	private static Map<Integer, AnnotationColumnEnum> mapHeaderColumns(List<String> headerFields, StringBuilder infoString)
	{
		Map<Integer, AnnotationColumnEnum> result = new LinkedHashMap<Integer, AnnotationColumnEnum>();
		int column = 0;
		// Created lazily so a header with only known fields leaves infoString empty. As a Set, it
		// lists a repeated unknown name only once.
		Set<String> wrongHeaders = null;
		for (String headerField : headerFields)
		{
			AnnotationColumnEnum c;
			String upperHeader = headerField.toUpperCase();
			if (upperHeader.length() > 1 && upperHeader.charAt(0) == '\"' && upperHeader.charAt(upperHeader.length() - 1) == '\"')
			{
				upperHeader = upperHeader.substring(1, upperHeader.length() - 1);
			}
			if (headerToColumn.keySet().contains(upperHeader))
			{
				c = headerToColumn.get(upperHeader);
				result.put(column, c);
			}
			else
			{
				if (wrongHeaders == null)
					wrongHeaders = CreateSet.of();
				wrongHeaders.add(headerField);
			}
			// Counts every field, recognized or not, so the keys index directly into the split
			// data lines.
			++column;
		}
		if (wrongHeaders != null)
		{
			// The first message ends with a newline, and the list of names that follows has no
			// trailing newline.
			infoString.append("Some headers are ignored, please see manual for a list of approved columns.\n");
			infoString.append("Wrong headers : ");
			boolean first = true;
			for (String header : wrongHeaders)
			{
				if (!first)
				{
					infoString.append(", ");
				}
				else
				{
					first = false;
				}
				// An empty field is reported as "<EMPTY COLUMN>" instead of nothing.
				infoString.append(header.isEmpty() ? "<EMPTY COLUMN>" : header);
			}
		}
		return result;
	}

	/**
	 * Returns an error message, or null when the columns are acceptable, and always reorders the
	 * given map so PROBE_ID entries come first. It rejects more than one PROBE_ID, and with no
	 * PROBE_ID it rejects zero or several TRANSCRIPT_IDs. When a PROBE_ID exists, TRANSCRIPT_ID
	 * columns are kept unchanged.
	 */
	private static String checkProbeIdColumns(Map<Integer, AnnotationColumnEnum> columnEnumToAttach)
	{
		String result = null;
		int probeCnt = 0;
		int transcriptCnt = 0;
		for (Map.Entry<Integer, AnnotationColumnEnum> entry : columnEnumToAttach.entrySet())
		{
			if (entry.getValue() == ExpressionAnnotationColumnEnum.PROBE_ID)
			{
				probeCnt += 1;
			}
			if (entry.getValue() == ExpressionAnnotationColumnEnum.TRANSCRIPT_ID)
			{
				transcriptCnt += 1;
			}
		}
		if (probeCnt > 1)
		{
			result = "Multiple \"Feature ID\" columns found, only files having one \"Feature ID\" column are allowed.";
		}
		else if (probeCnt == 0)
		{
			if (transcriptCnt == 0)
			{
				result
						= "No \"Feature ID\" or \"Transcript ID\" column found. At least one these columns should be present";
			}
			else if (transcriptCnt > 1)
			{
				result = "No \"Feature ID\" was found and multiple \"Transcript ID\" columns found.";
			}
			else
			{
				//Convert transcript to probe id:
				for (Map.Entry<Integer, AnnotationColumnEnum> entry : columnEnumToAttach.entrySet())
				{
					if (entry.getValue() == ExpressionAnnotationColumnEnum.TRANSCRIPT_ID)
					{
						// setValue writes through to the map and is not a structural change, so it
						// is allowed during this iteration.
						entry.setValue(ExpressionAnnotationColumnEnum.PROBE_ID);
					}
				}
			}
		}

		// put the probe_id columns first, keeping the order of the others
		List<Map.Entry<Integer, AnnotationColumnEnum>> sortedEntries = CreateList.of();
		// Collects PROBE_ID entries first, then the rest, each group in header order. For example,
		// {0:GENE_SYMBOL, 1:PROBE_ID, 2:SPECIES} becomes {1:PROBE_ID, 0:GENE_SYMBOL, 2:SPECIES}.
		for (Map.Entry<Integer, AnnotationColumnEnum> entry : columnEnumToAttach.entrySet())
		{
			if (entry.getValue() == ExpressionAnnotationColumnEnum.PROBE_ID)
			{
				sortedEntries.add(entry);
			}
		}
		for (Map.Entry<Integer, AnnotationColumnEnum> entry : columnEnumToAttach.entrySet())
		{
			if (entry.getValue() != ExpressionAnnotationColumnEnum.PROBE_ID)
			{
				sortedEntries.add(entry);
			}
		}
		// The map is cleared before re-inserting because in an insertion-ordered LinkedHashMap,
		// putting an existing key again does not move it.
		columnEnumToAttach.clear();
		for (Map.Entry<Integer, AnnotationColumnEnum> entry : sortedEntries)
		{
			columnEnumToAttach.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Helper method.
	 * @param input -- input string
	 * @return -- for a value starting with "GO:", the '|'-separated entries of the
	 * form "GO:...(...)" with "GO:" removed, "(" replaced by " // " and ")" replaced
	 * by " /// " (by " " for the last entry); otherwise, or if no entry matches, the
	 * input unchanged.
	 */
	private static String simplifyGoAnnotation(String input)
	{
		if (!input.startsWith("GO:"))
		{
			return input;
		}
		String[] strArr = StringTools.splitAndTrimEntries(input, '|');
		StringBuilder res = new StringBuilder();
		// Example: "GO:0008150(biological process)|GO:0005575(cellular component)" gives "0008150
		// // biological process /// 0005575 // cellular component ".
		for (int i = 0; i < strArr.length; i++)
		{
			// Entries not of the form "GO:...(...)" are dropped. If the last array entry is
			// dropped, the last kept entry still ends with " /// ".
			if (strArr[i].startsWith("GO:") && strArr[i].indexOf("(") > -1 && strArr[i].endsWith(")"))
			{
				if (i < strArr.length - 1)
				{
					// replace acts on every occurrence, so any "GO:", "(" or ")" inside the term
					// text is rewritten as well.
					res.append(strArr[i].replace("GO:", "").replace("(", " // ").replace(")", " /// "));
				}
				else
				{
					res.append(strArr[i].replace("GO:", "").replace("(", " // ").replace(")", " "));
				}
			}
		}
		// When no entry matched, the input is returned with its parentheses intact, which lets the
		// caller's balance check see it.
		if (res.length() == 0)
		{
			return input;
		}
		return res.toString();
	}

	/**
	 * Each key is its literal upper-cased, and a later put for the same key replaces the earlier
	 * one. "GO" and "Cytoband" are each put twice with the same value. "Transcript ID",
	 * "Transcript" and "Transcript ID(Array Design)" map to TRANSCRIPT_ID, which
	 * checkProbeIdColumns can promote to PROBE_ID.
	 */
	private static Map<String, AnnotationColumnEnum> buildHeaderMap()
	{
		Map<String, AnnotationColumnEnum> headerMap = new HashMap<String, AnnotationColumnEnum>();
		headerMap.put("Probe Set ID".toUpperCase(),
				ExpressionAnnotationColumnEnum.PROBE_ID);
		headerMap.put("Representative Public ID".toUpperCase(),
				ExpressionAnnotationColumnEnum.PUBLIC_ID);
		headerMap.put("Feature ID".toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
		headerMap.put("ProbeID".toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
		headerMap.put("Public identifier tag".toUpperCase(), ExpressionAnnotationColumnEnum.PUBLIC_ID);
		headerMap.put("GenbankAccession".toUpperCase(), ExpressionAnnotationColumnEnum.PUBLIC_ID);
		headerMap.put("Species Scientific Name".toUpperCase(),
				ExpressionAnnotationColumnEnum.SPECIES);
		headerMap.put("GeneChip Array".toUpperCase(),
				ExpressionAnnotationColumnEnum.GENE_CHIP_ARRAY);
		headerMap.put("Annotation Date".toUpperCase(),
				ExpressionAnnotationColumnEnum.ANNOTATION_DATE);
		headerMap.put("Sequence Type".toUpperCase(), ExpressionAnnotationColumnEnum.SEQ_TYPE);
		headerMap.put("Sequence Source".toUpperCase(),
				ExpressionAnnotationColumnEnum.SEQ_SOURCE);
		headerMap.put("Transcript ID(Array Design)".toUpperCase(),
				ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
		headerMap.put("Target Description".toUpperCase(),
				ExpressionAnnotationColumnEnum.TARGET_DESCRIPTION);
		headerMap.put("Archival UniGene Cluster".toUpperCase(),
				ExpressionAnnotationColumnEnum.ARCH_UNIGENE_CLUSTER);
		headerMap.put("UniGene ID".toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
		headerMap.put("Genome Version".toUpperCase(), ExpressionAnnotationColumnEnum.GENOME_VERSION);
		headerMap.put("Alignments".toUpperCase(), ExpressionAnnotationColumnEnum.ALIGNMENTS);
		headerMap.put("Gene Title".toUpperCase(), ExpressionAnnotationColumnEnum.GENE_TITLE);
		headerMap.put("Gene Symbol".toUpperCase(), ExpressionAnnotationColumnEnum.GENE_SYMBOL);
		headerMap.put("Chromosomal Location".toUpperCase(),
				ExpressionAnnotationColumnEnum.CHROM_LOC);
		headerMap.put("Unigene Cluster Type".toUpperCase(),
				ExpressionAnnotationColumnEnum.UNIGENE_CLUSTER_TYPE);
		headerMap.put("Ensembl".toUpperCase(), ExpressionAnnotationColumnEnum.ENSEMBL);
		headerMap.put("Entrez Gene".toUpperCase(), ExpressionAnnotationColumnEnum.ENTREZ_GENE);
		headerMap.put("SwissProt".toUpperCase(), ExpressionAnnotationColumnEnum.SWISS_PROT);
		headerMap.put("EC".toUpperCase(), ExpressionAnnotationColumnEnum.EC);
		headerMap.put("OMIM".toUpperCase(), ExpressionAnnotationColumnEnum.OMIM);
		headerMap.put("RefSeq Protein ID".toUpperCase(),
				ExpressionAnnotationColumnEnum.REF_SEQ_PROT_ID);
		headerMap.put("RefSeq Transcript ID".toUpperCase(),
				ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
		headerMap.put("FlyBase".toUpperCase(), ExpressionAnnotationColumnEnum.FLY_BASE);
		headerMap.put("AGI".toUpperCase(), ExpressionAnnotationColumnEnum.AGI);
		headerMap.put("WormBase".toUpperCase(), ExpressionAnnotationColumnEnum.WORM_BASE);
		headerMap.put("MGI Name".toUpperCase(), ExpressionAnnotationColumnEnum.MGI_NAME);
		headerMap.put("RGD Name".toUpperCase(), ExpressionAnnotationColumnEnum.RGD_NAME);
		headerMap.put("SGD accession number".toUpperCase(),
				ExpressionAnnotationColumnEnum.SGD_ACC_NUMBER);
		headerMap.put("Gene Ontology Biological Process".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_BIO_PROC);
		headerMap.put("Gene Ontology Cellular Component".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_CELL_COMP);
		headerMap.put("Gene Ontology Molecular Function".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
		headerMap.put("Pathway".toUpperCase(), ExpressionAnnotationColumnEnum.PATHWAY);
		headerMap.put("InterPro".toUpperCase(), ExpressionAnnotationColumnEnum.INTER_PRO);
		headerMap.put("Trans Membrane".toUpperCase(), ExpressionAnnotationColumnEnum.TRANS_MEMB);
		headerMap.put("QTL".toUpperCase(), ExpressionAnnotationColumnEnum.QTL);
		headerMap.put("Annotation Description".toUpperCase(),
				ExpressionAnnotationColumnEnum.ANNOT_DESCR);
		headerMap.put("Annotation Transcript Cluster".toUpperCase(),
				ExpressionAnnotationColumnEnum.ANNOT_TRANSCRIPT_CLUSTER);
		headerMap.put("Transcript Assignments".toUpperCase(),
				ExpressionAnnotationColumnEnum.TRANSCRIPT_ASSIGNM);
		headerMap.put("Annotation Notes".toUpperCase(),
				ExpressionAnnotationColumnEnum.ANNOT_NOTES);

		headerMap.put("transcript_cluster_id".toUpperCase(),
				ExpressionAnnotationColumnEnum.PROBE_ID);
		headerMap.put("probeset_id".toUpperCase(), ExpressionAnnotationColumnEnum.PROBESET_ID);
		headerMap.put("seqname".toUpperCase(), ExpressionAnnotationColumnEnum.SEQNAME);
		headerMap.put("strand".toUpperCase(), ExpressionAnnotationColumnEnum.STRAND);
		headerMap.put("stop".toUpperCase(), ExpressionAnnotationColumnEnum.STOP);
		headerMap.put("total_probes".toUpperCase(), ExpressionAnnotationColumnEnum.TOTAL_PROBES);
		headerMap.put("gene_assignment".toUpperCase(), ExpressionAnnotationColumnEnum.GENE_ASSIGNMENT);
		headerMap.put("mrna_assignment".toUpperCase(),
				ExpressionAnnotationColumnEnum.MRNA_ASSIGNMENT);
		headerMap.put("unigene".toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
		headerMap.put("GO_biological_process".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_BIO_PROC);
		headerMap.put("GO_cellular_component".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_CELL_COMP);
		headerMap.put("GO_molecular_function".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
		headerMap.put("protein_domains".toUpperCase(),
				ExpressionAnnotationColumnEnum.PROTEIN_DOMAINS);
		headerMap.put("crosshyb_type".toUpperCase(),
				ExpressionAnnotationColumnEnum.CROSSHYB_TYPE);
		headerMap.put("category".toUpperCase(), ExpressionAnnotationColumnEnum.CATEGORY);

		headerMap.put("Species Name".toUpperCase(), ExpressionAnnotationColumnEnum.SPECIES);
		headerMap.put("UniGeneID".toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
		headerMap.put("EntrezGeneID".toUpperCase(), ExpressionAnnotationColumnEnum.ENTREZ_GENE);
		headerMap.put("GeneSymbol".toUpperCase(), ExpressionAnnotationColumnEnum.GENE_SYMBOL);
		headerMap.put("EnsemblID".toUpperCase(), ExpressionAnnotationColumnEnum.ENSEMBL);
		headerMap.put("GO".toUpperCase(), ExpressionAnnotationColumnEnum.GO_ALL);
		headerMap.put("Cytoband".toUpperCase(), ExpressionAnnotationColumnEnum.CYTOBAND);
		headerMap.put("PrimaryAccession".toUpperCase(),
				ExpressionAnnotationColumnEnum.PRIMARY_ACC);
		headerMap.put("RefSeqAccession".toUpperCase(),
				ExpressionAnnotationColumnEnum.REF_SEQ_ACC);
		headerMap.put("GeneName".toUpperCase(), ExpressionAnnotationColumnEnum.GENE_NAME);

		headerMap.put("TIGRID".toUpperCase(), ExpressionAnnotationColumnEnum.TIGR_ID);
		headerMap.put("Description".toUpperCase(), ExpressionAnnotationColumnEnum.DESCRIPTION);
		headerMap.put("GenomicCoordinates".toUpperCase(),
				ExpressionAnnotationColumnEnum.GENOMIC_COORDINATES);
		headerMap.put("GO Biological Process".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_BIO_PROC);
		headerMap.put("GO Cellular Component".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_CELL_COMP);
		headerMap.put("GO Molecular Function".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
		headerMap.put("Transcript ID".toUpperCase(), ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);

		headerMap.put("Search_key".toUpperCase(), ExpressionAnnotationColumnEnum.SEARCH_KEY);
		headerMap.put("Target".toUpperCase(), ExpressionAnnotationColumnEnum.TARGET);
		headerMap.put("Gid".toUpperCase(), ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
		headerMap.put("Transcript".toUpperCase(), ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
		headerMap.put("Accession".toUpperCase(), ExpressionAnnotationColumnEnum.GENBANK_ACC);
		headerMap.put("Symbol".toUpperCase(), ExpressionAnnotationColumnEnum.GENE_SYMBOL);
		headerMap.put("Type".toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_TYPE);
		headerMap.put("Start".toUpperCase(), ExpressionAnnotationColumnEnum.START);
		headerMap.put("Definition".toUpperCase(), ExpressionAnnotationColumnEnum.DEFINITION);
		headerMap.put("GO".toUpperCase(), ExpressionAnnotationColumnEnum.GO_ALL);
		headerMap.put("Synonym".toUpperCase(), ExpressionAnnotationColumnEnum.SYNONYMS);

		headerMap.put("Species".toUpperCase(), ExpressionAnnotationColumnEnum.SPECIES);
		headerMap.put("Source".toUpperCase(), ExpressionAnnotationColumnEnum.SOURCE);
		headerMap.put("Entrez_Gene_ID".toUpperCase(), ExpressionAnnotationColumnEnum.ENTREZ_GENE);
		headerMap.put("Source_Reference_ID".toUpperCase(),
				ExpressionAnnotationColumnEnum.SOURCE_REFERENCE_ID);
		headerMap.put("RefSeq_ID".toUpperCase(),
				ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
		headerMap.put("Unigene_ID".toUpperCase(), ExpressionAnnotationColumnEnum.UNIGENE_ID);
		headerMap.put("ILMN_Gene".toUpperCase(), ExpressionAnnotationColumnEnum.ILMN_GENE);

		headerMap.put("GI".toUpperCase(), ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
		headerMap.put("Protein_Product".toUpperCase(), ExpressionAnnotationColumnEnum.PROTEIN_PRODUCT);

		headerMap.put("Probe_Id".toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_ID);
		headerMap.put("Array_Address_Id".toUpperCase(),
				ExpressionAnnotationColumnEnum.ARRAY_ADRESS_ID);
		headerMap.put("Probe_Type".toUpperCase(), ExpressionAnnotationColumnEnum.PROBE_TYPE);
		headerMap.put("Probe_Start".toUpperCase(), ExpressionAnnotationColumnEnum.START);
		headerMap.put("Probe_Sequence".toUpperCase(), ExpressionAnnotationColumnEnum.SEQUENCE);
		headerMap.put("Chromosome".toUpperCase(), ExpressionAnnotationColumnEnum.CHROMOSOME);
		headerMap.put("Probe_Chr_Orientation".toUpperCase(),
				ExpressionAnnotationColumnEnum.Probe_Chr_Orientation);
		headerMap.put("Probe_Coordinates".toUpperCase(),
				ExpressionAnnotationColumnEnum.Probe_Coordinates);
		headerMap.put("Cytoband".toUpperCase(), ExpressionAnnotationColumnEnum.CYTOBAND);
		headerMap.put("Ontology_Component".toUpperCase(),
				ExpressionAnnotationColumnEnum.GO_CELL_COMP);
		headerMap.put("Ontology_Function".toUpperCase(), ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
		headerMap.put("Ontology_Process".toUpperCase(), ExpressionAnnotationColumnEnum.GO_BIO_PROC);
		headerMap.put("Synonyms".toUpperCase(), ExpressionAnnotationColumnEnum.SYNONYMS);
		headerMap.put("Obsolete_Probe_Id".toUpperCase(),
				ExpressionAnnotationColumnEnum.Obsolete_Probe_Id);

		headerMap.put("Ontology".toUpperCase(), ExpressionAnnotationColumnEnum.ONTOLOGY);
		return headerMap;
	}

	/**
	 * Returns the given exception itself, unchanged.
	 */
	private static IOException passThrough(IOException x)
	{
		return x;
	}

}
