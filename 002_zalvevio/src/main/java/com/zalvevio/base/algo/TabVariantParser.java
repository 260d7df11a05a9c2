/*
 * Reads a tab-separated variant table line by line and turns each data line into variants passed
 * to a VariantParserCallback. Lines starting with # are header lines that map column names to
 * indices; until one is seen, each UcscSnpTableColumn is taken to sit at its ordinal position.
 * Each data line is checked for a known chromosome, a start position, strand, reference and
 * observed alleles, and a line that fails a check is reported through callback.skippedLine and
 * dropped. Remaining alleles become MappingVariant objects annotated with the line's column values
 * and are handed to the callback as one batch per line, while the Activity receives progress.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TabVariantParser {

	private final static Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

	/**
	 * Keeps only bytes that are zero or positive; the result is sized by the count of -1 bytes, so
	 * an input of {0, -1, 2} yields {0, 2}.
	 */
	public static byte[] removeNegativeBytes(byte[] bytes) {
		int numBytesWithNegativesRemoved = bytes.length
				- ArrayTools.countOccurrences(bytes, (byte) -1);
		byte[] result = new byte[numBytesWithNegativesRemoved];

		int index = 0;
		for (byte b : bytes) {
			try {
				if (b > -1) {
					result[index++] = b;
				}
			} catch (NumberFormatException e) {
				throw e;
			}
		}

		return result;
	}

	/**
	 * Reads the whole file, reporting progress to action, and closes the reader in finally even
	 * when parsing or the callback throws.
	 */
	public static void parseVariantFile(File file,
			VariantParserCallback callback, Activity action)
			throws IOException, InterruptedException,
			ChromosomeRangeViolationException {

		LineNumberReader reader;

		reader = new LineNumberReader(FileUtil.getBufferedReader(file));

		String fileName = file.getName();
		long fileSize = FileUtil.getUncompressedLength(file);
		long accumulatedSize = 0;

		// Null until a header line or the first data line sets it, then shared by all following
		// lines.
		Map<UcscSnpTableColumn, Integer> columnIndices = null;

		action.setCurrentActivity("Parsing file");
		reader.setLineNumber(0);

		try {

			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {

				// Adds one for the newline stripped by readLine, so a 99-character line advances
				// the count by 100 against the uncompressed file length.
				accumulatedSize += line.length() + 1;
				action.setProgress((double) accumulatedSize / fileSize);

				List<String> lineColumns = StringTools.splitAsList(line, '\t');
				int lineNumber = reader.getLineNumber();

				if (!line.startsWith("#")) {

					if (columnIndices == null) {

						// Without a header, columns are assumed to follow the enum's declaration
						// order.
						columnIndices = new HashMap<UcscSnpTableColumn, Integer>();
						for (UcscSnpTableColumn col : UcscSnpTableColumn
								.values()) {
							columnIndices.put(col, col.ordinal());
						}

					}

					// Stays empty when no chromosome column is mapped, and the line is then not
					// checked against known chromosomes.
					String chromosome = "";
					if (columnIndices.containsKey(UcscSnpTableColumn.CHROM)) {
						chromosome = lineColumns
								.get(columnIndices.get(UcscSnpTableColumn.CHROM));
						if (!callback.isKnownChromosome(chromosome)) {
							callback.skippedLine(new FormatReaderSkippedEntry(
									null, -1, fileName,
									"Unknown chromosome: " + chromosome, null));
							continue;
						}
					}

					// location
					int begin = -1;
					int end = -1;
					try {
						// A strand column and a start column are both required; the end stays -1
						// when no end column is mapped.
						if (columnIndices.containsKey(UcscSnpTableColumn.STRAND)
								&& columnIndices
										.containsKey(UcscSnpTableColumn.CHROMSTART)) {

							begin = parseLineInteger(lineColumns.get(columnIndices.get(UcscSnpTableColumn.CHROMSTART)),
									lineNumber);

							if (columnIndices.containsKey(UcscSnpTableColumn.CHROMEND))
								end = parseLineInteger(lineColumns.get(columnIndices.get(UcscSnpTableColumn.CHROMEND)),
										lineNumber);

						} else {
							callback.skippedLine(new FormatReaderSkippedEntry(
									line, lineNumber, fileName,
									"Not a valid Region", "."));

							continue;
						}
					} catch (ParseException pe) {
						callback.skippedLine(new FormatReaderSkippedEntry(line,
								lineNumber, fileName, "Not a valid integer",
								String.format(": %s", lineColumns
										.get(columnIndices
												.get(UcscSnpTableColumn.CHROMSTART)))));
						continue;
					}

					Region.Strand strand = lineColumns
							.get(columnIndices.get(UcscSnpTableColumn.STRAND))
							.equals("+") ? Region.Strand.PLUS : Region.Strand.MINUS;

					byte[] reference = null;

					// The NCBI reference column is preferred, then the UCSC one.
					if (columnIndices.containsKey(UcscSnpTableColumn.REFNCBI)) {
						reference = AlphabetTools.convertToBytes(lineColumns
								.get(columnIndices.get(UcscSnpTableColumn.REFNCBI)), dnaAlphabet);
					}
					
					if (reference == null && columnIndices.containsKey(UcscSnpTableColumn.REFUCSC)) {
						reference = AlphabetTools.convertToBytes(lineColumns
								.get(columnIndices.get(UcscSnpTableColumn.REFUCSC)), dnaAlphabet);
					}

					// With no reference column, the symbols are fetched from the callback for
					// begin..end, which needs a parsed end.
					if (reference == null && end != -1)

						reference = callback.getReferenceSymbols(chromosome,
								begin, end);
					else if (reference == null) {
						callback.skippedLine(new FormatReaderSkippedEntry(line,
								lineNumber, fileName,
								"No reference nor end position given", null));
						continue;
					}

					reference = removeNegativeBytes(reference);

					if (!columnIndices.containsKey(UcscSnpTableColumn.OBSERVED)){
						callback.skippedLine(new FormatReaderSkippedEntry(line,
								lineNumber, fileName, "No alleles given", null));
						continue;
					}

					// Alleles are slash-separated, so A/G gives two alleles.
					List<String> alleles = StringTools.splitAsList(lineColumns
							.get(columnIndices.get(UcscSnpTableColumn.OBSERVED)), '/');
					byte[][] alleleArrays = new byte[alleles.size()][];

					Set<String> alleleSet = new HashSet<String>();
					boolean isReference = true;
					for (int i = 0; i < alleles.size(); i++) {

						// On the minus strand each allele is reverse-complemented before it is
						// compared with the reference; A/G becomes T and C.
						String allele = strand.equals(Region.Strand.MINUS) ? AlphabetTools.getReverseComplement(alleles
								.get(i), dnaAlphabet) : alleles.get(i);
						alleleArrays[i] = AlphabetTools.convertToBytes(allele, dnaAlphabet);
						alleleArrays[i] = removeNegativeBytes(alleleArrays[i]);
						alleleSet.add(allele);
						// Stays true only if every allele equals the reference bytes, for example
						// reference A with observed A/A.
						isReference &= Arrays.equals(reference, alleleArrays[i]);
					}

					if (isReference) {
						callback.skippedLine(new FormatReaderSkippedEntry(line,
								lineNumber, fileName,
								"All alleles are identical to the reference",
								null));
						continue;
					}

					List<SequenceAlteration> sequenceAlterations = new ArrayList<SequenceAlteration>();

					// Counts distinct allele strings: A/G is heterozygous, A/A homozygous, and
					// every variant from this line gets the same zygosity.
					Zygosity zygosity = (alleleSet.size() > 1) ? Zygosity.Heterozygous
							: Zygosity.Homozygous;
					for (byte[] allele : alleleArrays) {

						SequenceAlteration sa = SequenceAlterationFactory
								.createHeuristicSequenceAlteration(begin,	allele, reference);
						// Alleles for which the factory returns null produce no variant.
						if (sa != null) {
							
							MappingVariant variant = new MappingVariant(sa,LinkageGroupImpl.create());
							variant.setZygosity(zygosity);
							
							for (Map.Entry<UcscSnpTableColumn, Integer> entry : columnIndices
									.entrySet()) {
								if (entry.getKey().isExcluded())
									continue;

								// Columns missing from a short line are annotated with an empty
								// string.
								String val = (lineColumns.size() > entry
										.getValue()) ? lineColumns.get(entry
										.getValue()) : "";
								variant.addAnnotation(entry.getKey().getName(),
										val);
							}

							sequenceAlterations.add(variant);
						}
					}

					// Called once per accepted data line with an empty sample name, even if the
					// list ended up empty.
					callback.handleLineSingleSampleVariants(chromosome, "",
							sequenceAlterations);

				} else {

					// expect a header line		
					columnIndices = new HashMap<UcscSnpTableColumn, Integer>();

					// Each # line replaces the mapping: a column is mapped when its text, with #
					// characters removed, equals a column name; unmatched headers are ignored and
					// the first matching enum constant wins.
					for (int i = 0; i < lineColumns.size(); i++) {
						String headerName = lineColumns.get(i).replace("#", "");

						for (UcscSnpTableColumn col : UcscSnpTableColumn
								.values()) {

							if (col.getName().equals(headerName)) {
								columnIndices.put(col, i);
								break;
							}

						}
					}

				}

			}
			action.setProgress(1.0);

		} finally {
			reader.close();
		}

	}

	/**
	 * Wraps a NumberFormatException into a ParseException whose message and error offset carry the
	 * line number.
	 */
	private static int parseLineInteger(String string, int lineNumber)
			throws ParseException {
		try {
			return Integer.parseInt(string);

		} catch (NumberFormatException e) {
			throw new ParseException("Line " + lineNumber
					+ ": expected integer, was " + string, lineNumber);
		}
	};

}
