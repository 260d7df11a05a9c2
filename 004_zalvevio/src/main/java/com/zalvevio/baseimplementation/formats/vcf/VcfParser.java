/*
 * Reads VCF text line by line and reports each data line's variants, or the reason the line was
 * skipped, to a VariantParserCallback. parseLines checks the leading file-format line, collects
 * the "##" meta lines into a header map, requires the "#CHROM" column header, and then hands each
 * data line to parseDataLine. That method turns REF and ALT into a list of allele alterations,
 * where index 0 is the reference and index i is ALT allele i, through createAlleleVariants. The
 * same indices key the per-allele INFO values from parseInfo and the GT numbers checked in
 * parseSampleGenotype. Lines with genotype columns are reported per sample, and lines without them
 * are reported as one unnamed sample.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.variation.VariantImportExportFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.baseimplementation.formats.vcf.VcfFormatDeclaration.StandardFormat;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.FixedColumn;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.HeaderKey;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.NumberValue;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.VcfVersion;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state: every method is static, and all data for one source lives in the locals of
 * parseLines and the methods it calls.
 */
public class VcfParser {

	/**
	 * Public message texts, so callers can recognise the reason attached to a skipped line;
	 * NO_VARIANTS_MESSAGE is used when no sample of a genotyped line yields a variant.
	 */
	public static final String UNKNOWN_CHROMOSOME_MESSAGE = "Unknown chromosome";
	public static final String NO_VARIANTS_MESSAGE = "No valid variants found in line";

	/**
	 * Parses the file and calls the callback methods with extracted data.
	 */
	public static void parseFile(File file, VariantParserCallback callback, Activity activity) throws IOException, InterruptedException,
			ChromosomeRangeViolationException {
		// The length passed on is the uncompressed length, because progress below is measured in
		// decoded characters rather than file bytes.
		parseLines(new LineNumberReader(FileUtil.getBufferedReader(file)), file.getCanonicalPath(), FileUtil.getUncompressedLength(file), callback, activity);
	}

	/**
	 * Parses the reader and calls the callback methods with extracted data.
	 */
	public static void parseReader(Reader sourceReader, String sourceName, Long sourceLength, VariantParserCallback callback, Activity activity) throws IOException, InterruptedException,
			ChromosomeRangeViolationException {
		// sourceLength is the denominator for progress, so it should match the character count of
		// what the reader yields.
		parseLines(new LineNumberReader(sourceReader), sourceName, sourceLength, callback, activity);
	}

	/**
	 * Order is fixed: file-format line, then meta and blank lines, then the column header, then
	 * data lines. A fatal problem is reported once as a skipped line and ends the parse, and the
	 * finally block closes the reader on every path.
	 */
	private static void parseLines(LineNumberReader reader, String sourceName, Long sourceLength, VariantParserCallback callback, Activity activity) throws IOException, InterruptedException,
			ChromosomeRangeViolationException {
		String line;
		// Running count of characters consumed, with one added per line for the newline that
		// readLine strips; it is divided by sourceLength for progress.
		long currentLength = 0;
		try {
			activity.setCurrentActivity("Reading");
			line = reader.readLine();
			/*
			 * Detect the first line. If the file is not in VCF format, then treat as skipped line.
			 */
			Map<String, List<VcfMetaDeclaration>> headers = new HashMap<String, List<VcfMetaDeclaration>>();
			List<String> metaLines = new ArrayList<String>();
			// The prefix test is case-insensitive, so "##FILEFORMAT=VCFv4.2" passes as well as the
			// lower-case form; the version is whatever follows the first '='.
			if ((line != null) && line.toUpperCase().startsWith("##" + HeaderKey.FILE_FORMAT.key.toUpperCase())) {
				String vcfVersion = line.substring(line.indexOf('=') + 1).trim();
				boolean versionSupported = false;
				for (VcfVersion v : VcfTools.supportedVersions) {
					if (vcfVersion.equalsIgnoreCase(v.value)) {
						versionSupported = true;
					}
				}
				// An unsupported version is only reported as a skipped line, and parsing continues
				// with the same rules, so such files may still yield variants.
				if (!versionSupported) {
					/*
					 * indicate what version we understand
					 */
					VcfTools.VcfVersion requestedVersion = VcfTools.VcfVersion.fromValue(vcfVersion);
					callback.skippedLine(new FormatReaderSkippedEntry(line, reader.getLineNumber(), sourceName, "The input source is specified to be in VCF version " + (requestedVersion != null ? requestedVersion.version : vcfVersion)
							+ ". The supported VCF version is " + VcfTools.defaultVersion.version + ".", null));
				}
				// The version is stored like any other meta value, so later code can read it from
				// the same header map.
				headers.put(HeaderKey.FILE_FORMAT.key, new ArrayList<VcfMetaDeclaration>());
				headers.get(HeaderKey.FILE_FORMAT.key).add(new StringAttribute(vcfVersion));
			} else {
				/*
				 * The first line is not a ##fileformat line. It must be skipped with a message.
				 */
				callback.skippedLine(new FormatReaderSkippedEntry(line, reader.getLineNumber(), sourceName, "Input is not VCF format compliant", ": Missing " + HeaderKey.FILE_FORMAT.key
						+ " declaration in first line of data from the input source."));
				return;
			}
			/*
			 * After the version line only meta information and the #CHROM line is expected in the file. They have to be parsed to extract type information and reference information.
			 */
			line = reader.readLine();
			// Blank lines are allowed among the meta lines; the loop stops at the first line that
			// is neither blank nor "##"-prefixed, and that line becomes the header candidate
			// below.
			while ((line != null) && ("".equalsIgnoreCase(line) || line.startsWith("##"))) {
				activity.checkStop();
				currentLength += line.length() + 1;
				if (!"".equalsIgnoreCase(line)) {
					parseMetaLine(line, reader.getLineNumber(), sourceName, headers, callback);
				}
				activity.setProgress(((double) currentLength / (double) sourceLength));
				line = reader.readLine();
			}
			// Defaults to false when no overlap meta line exists or none holds "true"/"false"
			// (ignoring case). With several such lines the last recognised one wins, and other
			// values are ignored.
			Boolean hasReferenceOverlap = false;
			List<VcfMetaDeclaration> overlapMetas = headers.get(HeaderKey.REF_OVERLAP.key);
			if (overlapMetas != null) {
				for (VcfMetaDeclaration meta : overlapMetas) {
					if (meta instanceof StringAttribute) {
						if (((StringAttribute) meta).value.equalsIgnoreCase("false")) {
							hasReferenceOverlap = false;
						} else if (((StringAttribute) meta).value.equalsIgnoreCase("true")) {
							hasReferenceOverlap = true;
						}
					}
				}
			}
			// Reported before any data line, so the callback knows the overlap setting before the
			// first variants arrive.
			callback.handleReferenceOverlap(sourceName, hasReferenceOverlap);
			// The header must begin with the eight fixed column names, tab-separated, compared in
			// upper case; any extra columns after INFO are handled by parseSampleNames.
			if ((line != null) && line.toUpperCase().startsWith("#CHROM" + "\t" + FixedColumn.POS.name() + "\t" + FixedColumn.ID.name() + "\t" + FixedColumn.REF.name() + "\t" + FixedColumn.ALT.name() + "\t"
					+ FixedColumn.QUAL.name() + "\t" + FixedColumn.FILTER.name() + "\t" + FixedColumn.INFO.name())) {
				currentLength += line.length() + 1;
				List<String> sampleNames = null;
				// A malformed sample list ends the whole parse instead of skipping one line,
				// because column counts for every data line depend on it.
				try {
					sampleNames = parseSampleNames(line);
				} catch (IllegalArgumentException e) {
					callback.skippedLine(new FormatReaderSkippedEntry(line, reader.getLineNumber(), sourceName, "Input is not VCF format compliant", ": " + e.getMessage()));
					return;
				}
				// Lookup by ID for parseInfo. The casts are valid because parseMetaLine only
				// stores VcfInfoMetaDeclaration under the INFO key, and only VcfFormatDeclaration
				// under FORMAT; a repeated ID keeps the later declaration.
				Map<String, VcfInfoMetaDeclaration> infoDeclarations = new HashMap<String, VcfInfoMetaDeclaration>();
				List<VcfMetaDeclaration> infos = headers.get(HeaderKey.INFO.key);
				if (infos != null) {
					for (VcfMetaDeclaration decl : infos) {
						VcfInfoMetaDeclaration infoDecl = (VcfInfoMetaDeclaration) decl;
						infoDeclarations.put(infoDecl.getId(), infoDecl);
					}
				}
				// Collected the same way as the INFO declarations; this map is passed to
				// parseDataLine alongside them.
				Map<String, VcfFormatDeclaration> formatDeclarations = new HashMap<String, VcfFormatDeclaration>();
				List<VcfMetaDeclaration> formats = headers.get(HeaderKey.FORMAT.key);
				if (formats != null) {
					for (VcfMetaDeclaration decl : formats) {
						VcfFormatDeclaration formatDecl = (VcfFormatDeclaration) decl;
						formatDeclarations.put(formatDecl.getId(), formatDecl);
					}
				}
				line = reader.readLine();
				/*
				 * Parse the data lines.
				 */
				while (line != null) {
					// checkStop is called once per line, so a stop request takes effect between
					// lines rather than midway through one.
					activity.checkStop();
					currentLength += line.length() + 1;
					// Blank data lines are skipped silently, but their length still counts toward
					// progress.
					if (!"".equalsIgnoreCase(line)) {
						parseDataLine(line, reader.getLineNumber(), sourceName, sampleNames, infoDeclarations, formatDeclarations, callback);
					}
					activity.setProgress(((double) currentLength / (double) sourceLength));
					line = reader.readLine();
				}
				// Set to exactly 1 at the end, since the character estimate need not reach
				// sourceLength exactly, for example when line endings are two characters.
				activity.setProgress(1);
			} else {
				// No "#CHROM" line after the meta block, or end of input, makes the source
				// non-compliant; no data line is read.
				callback.skippedLine(new FormatReaderSkippedEntry(line, reader.getLineNumber(), sourceName, "Input is not VCF format compliant", ": Missing required header line."));
				return;
			}
		} finally {
			reader.close();
		}
	}

	/*
	 * Parses a single meta information line, adds it to the header map and reports invalid lines to the callback.
	 */
	private static void parseMetaLine(String line, int lineNumber, String sourceName, Map<String, List<VcfMetaDeclaration>> headers, VariantParserCallback callback) {
		// Only the first '=' separates key from value, so "##INFO=<ID=DP,...>" gives key "INFO"
		// and value "<ID=DP,...>" with its own '=' kept.
		int indexOfEqual = line.indexOf('=');
		if (indexOfEqual < 0) {
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Invalid meta information line. Equal sign missing.", null));
			return;
		}
		String key = line.substring("##".length(), indexOfEqual);
		String value = line.substring(indexOfEqual + 1);
		VcfTools.HeaderKey hk = HeaderKey.fromKey(key);
		// Keys known to HeaderKey get typed declarations; any other key is kept as a raw
		// StringAttribute under its literal text, so unknown meta lines are retained rather than
		// rejected.
		if (hk != null) {
			// The list is created before parsing, so a key whose only line failed to parse still
			// appears in the map with an empty list.
			if (headers.get(hk.key) == null) {
				headers.put(hk.key, new ArrayList<VcfMetaDeclaration>());
			}
			try {
				VcfMetaDeclaration decl = null;
				switch (hk) {
				case INFO:
					decl = VcfInfoMetaDeclaration.parse(value);
					break;
				case FORMAT:
					decl = VcfFormatDeclaration.parse(value);
					break;
				default:
					decl = new StringAttribute(value);
				}
				headers.get(hk.key).add(decl);
			} catch (IllegalArgumentException iae) {
				// A bad INFO or FORMAT declaration only drops that meta line; data lines using the
				// ID then fall back to treating the INFO value as one whole annotation.
				callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, iae.getMessage(), null));
			}
		} else {
			if (headers.get(key) == null) {
				headers.put(key, new ArrayList<VcfMetaDeclaration>());
			}
			headers.get(key).add(new StringAttribute(value));
		}
	}

	/**
	 * Returns an empty list when no FORMAT column follows INFO, which parseDataLine treats as a
	 * file without genotypes. It throws IllegalArgumentException for a FORMAT column with no names
	 * or with an empty name.
	 */
	private static List<String> parseSampleNames(String line) {
		// The caller has already matched this fixed prefix case-insensitively, so cutting off its
		// length leaves exactly the text after the INFO column.
		String afterFixed = line.substring(("#" + FixedColumn.CHROM.name() + "\t" + FixedColumn.POS.name() + "\t" + FixedColumn.ID.name() + "\t" + FixedColumn.REF.name() + "\t" + FixedColumn.ALT.name() + "\t"
				+ FixedColumn.QUAL.name() + "\t" + FixedColumn.FILTER.name() + "\t" + FixedColumn.INFO.name()).length());
		List<String> names = new ArrayList<String>();
		if (afterFixed.toUpperCase().startsWith("\t" + FixedColumn.FORMAT.name())) {
			afterFixed = afterFixed.substring(("\t" + FixedColumn.FORMAT.name()).length());
			// Empty strings are kept on purpose, so "a\t\tb" yields an empty middle name that is
			// rejected below rather than silently merged.
			List<String> namesList = StringTools.splitAsListKeepEmptyStrings(afterFixed.trim(), '\t');
			if ((namesList.size() == 0) || ((namesList.size() == 1) && ("".equalsIgnoreCase(namesList.get(0))))) {
				throw new IllegalArgumentException("When the " + FixedColumn.FORMAT.name() + " header column is used, at least one named sample column is required");
			}
			for (String sn : namesList) {
				if ("".equalsIgnoreCase(sn)) {
					throw new IllegalArgumentException("All samples following the " + FixedColumn.FORMAT.name() + " header column must have non-empty names");
				}
				names.add(sn);
			}
		}
		return names;
	}

	/**
	 * Reports exactly one callback event per line: a skipped entry, a multi-sample map or a
	 * single-sample list. Every early return happens before anything is sent for that line.
	 */
	private static void parseDataLine(String line, int lineNumber, String sourceName, List<String> sampleNames, Map<String, VcfInfoMetaDeclaration> infoDeclarations,
			Map<String, VcfFormatDeclaration> formatDeclarations, VariantParserCallback callback) throws ChromosomeRangeViolationException {
		// Empty fields are kept, so column positions line up with FixedColumn ordinals; the column
		// count check further down relies on this.
		String cols[] = StringTools.splitKeepEmptyStrings(line, '\t');
		List<ClcKeyValue> variantAnnotations = new ArrayList<ClcKeyValue>();
		String chrom = cols[FixedColumn.CHROM.ordinal()].trim();
		int pos;
		try {
			// Converts VCF's 1-based POS to the 0-based start used downstream; POS 100 gives 99.
			pos = Integer.parseInt(cols[FixedColumn.POS.ordinal()].trim()) - 1;
		} catch (NumberFormatException e) {
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Position has invalid value", null));
			return;
		}
		List<String> dbXRefs = new ArrayList<String>();
		// "." means no identifiers. Otherwise each ';'-separated ID is resolved through the facade
		// if possible and kept as written if not, so "rs123;foo" yields two entries.
		if (!cols[FixedColumn.ID.ordinal()].trim().equals(".")) {
			for (String id : cols[FixedColumn.ID.ordinal()].trim().split(";")) {
				if (!"".equalsIgnoreCase(id)) {
					String resolvedId = VariantImportExportFacade.resolveDbXref(id);
					dbXRefs.add(resolvedId != null ? resolvedId : id);
				}
			}
		}
		String refStr = cols[FixedColumn.REF.ordinal()].trim();
		byte[] ref = AlphabetTools.convertToBytes(refStr, VcfTools.dnaAlphabet);
		// REF must be non-empty and all symbols valid; an invalid REF drops the whole line before
		// any allele is built.
		if ((ref.length == 0) || (SequenceAlterationFactory.containsNonAlphabetSymbol(ref))) {
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Reference is empty or contains invalid symbols: " + refStr, null));
			return;
		}
		String altStr = cols[FixedColumn.ALT.ordinal()].trim();
		List<byte[]> alt = new ArrayList<byte[]>();
		// ALT "." leaves the list empty, so the line has only the reference allele at index 0. A
		// single invalid ALT drops the whole line, because the allele indices have to stay
		// aligned.
		if (!".".equals(altStr)) {
			for (String asplit : StringTools.splitAsListKeepEmptyStrings(altStr, ',')) {
				if (!asplit.equals("*")) {
					byte[] allele = AlphabetTools.convertToBytes(asplit, VcfTools.dnaAlphabet);
					if ((allele.length == 0) || (SequenceAlterationFactory.containsNonAlphabetSymbol(allele))) {
						callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Allele value is empty or contains invalid symbols: " + asplit, null));
						return;
					}
					alt.add(allele);
				} else {
					// A single byte 100 marks a "*" allele
					alt.add(new byte[] { 100 });
				}
			}
		}
		// QUAL is stored as Integer when it is a plain integer, else as Double when it matches the
		// double pattern; anything else, including ".", adds no QUAL annotation.
		String qualityString = cols[FixedColumn.QUAL.ordinal()].trim();
		try {
			if (qualityString != null) {
				if (StringTools.isJavaInteger(qualityString)) {
					variantAnnotations.add(new ClcKeyValue(FixedColumn.QUAL.name(), Integer.parseInt(qualityString)));
				} else if (StringTools.JAVA_DOUBLE_PATTERN.matcher(qualityString).matches()) {
					variantAnnotations.add(new ClcKeyValue(FixedColumn.QUAL.name(), Double.parseDouble(qualityString)));
				}
			}
		} catch (NumberFormatException e) {
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Quality score has invalid value", null));
			return;
		}
		String filterString = cols[FixedColumn.FILTER.ordinal()].trim();
		// The FILTER text is kept whole, for example "q10;s50", and is not split into separate
		// filters.
		if (!".".equals(filterString)) {
			variantAnnotations.add(new ClcKeyValue(FixedColumn.FILTER.name(), filterString));
		}
		// Built from the untrimmed REF and ALT; the list size is ALT count plus one, and GT
		// indices, AD-style counts and per-allele INFO values all index into it.
		List<Object> gRefs = createAlleleVariants(pos, ref, alt);
		String infoString = cols[FixedColumn.INFO.ordinal()].trim();
		AlleleAnnotations infoAnnotations = parseInfo(infoString, alt.size(), infoDeclarations, dbXRefs.size() > 0);
		// Records the 0-based start, the end as start plus the untrimmed REF length, and the input
		// line number; with POS 100 and REF "ACG" this is 99, 102. It is attached to every variant
		// from this line through variantAnnotations.
		variantAnnotations.add(new ClcKeyValue("b58b7eca80b1_VcfImportLineInfo", new VcfImportLineInfo(pos, pos + ref.length, lineNumber)));
		Map sampleWiseMappings = null;
		if (sampleNames.size() != 0) {
			// The line must have exactly as many columns as the fixed set plus one per sample;
			// missing trailing sample columns cause the whole line to be skipped.
			if (cols.length == FixedColumn.values().length + sampleNames.size()) {
				String[] formatKeys = StringTools.split(cols[FixedColumn.FORMAT.ordinal()].trim(), ':');
				sampleWiseMappings = new HashMap<String, List<MappingVariant>>();
				// Genotype handling needs GT as the first FORMAT key, compared ignoring case;
				// parseSampleGenotype always reads allele numbers from the first field.
				if (formatKeys.length != 0 && (StandardFormat.GT.key.equalsIgnoreCase(formatKeys[0]))) {
					for (int sampleIndex = FixedColumn.values().length; sampleIndex < FixedColumn.values().length + sampleNames.size(); sampleIndex++) {
						String cellString = cols[sampleIndex].trim();
						String sampleName = sampleNames.get(sampleIndex - FixedColumn.values().length);
						SampleGenotype sampleGenotypeData = parseSampleGenotype(cellString, formatKeys, gRefs, sampleName);
						// One bad sample discards the line for all samples, even those already
						// parsed, since nothing is sent until the loop ends.
						if (sampleGenotypeData.hasError()) {
							// Remove the line also for the other samples, if any.
							callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, sampleGenotypeData.getError(), null));
							return;
						}
						// The set holds distinct allele indices, so "1/1" yields {1} and one
						// variant, while "0/1" yields {0, 1}.
						Set<Integer> sampleIndices = sampleGenotypeData.getSampleIndices();
						for (Integer sampleAllele : sampleIndices) {
							// sampleAllele can be null to indicate something other than a specific allele
							if (sampleAllele != null) {
								// A "*" allele is stored as a String rather than a
								// SequenceAlteration, so it produces no variant for the sample.
								Object currentRef = gRefs.get(sampleAllele);
								if (currentRef != null && (currentRef instanceof SequenceAlteration)) {
									MappingVariant v = new MappingVariant((SequenceAlteration) currentRef, LinkageGroupImpl.createLinkageGroupNone());
									addVariantAnnotations(v, dbXRefs, variantAnnotations, infoAnnotations, sampleAllele);
									if (sampleGenotypeData.getDepth() != null) {
										v.setCoverage(sampleGenotypeData.getDepth());
									}
									// Count source precedence is CLCAD2, then AD, which are both
									// indexed like gRefs; then AO, which has no reference entry,
									// so ALT 1 reads aoCounts[0]; then RO, which applies only to
									// the reference allele 0.
									if (sampleGenotypeData.getClcAd2Counts() != null) {
										v.setCount(sampleGenotypeData.getClcAd2Counts()[sampleAllele]);
									} else if (sampleGenotypeData.getAdCounts() != null) {
										v.setCount(sampleGenotypeData.getAdCounts()[sampleAllele]);
									} else if (sampleGenotypeData.getAoCounts() != null && sampleAllele >= 1) {
										int offsetAllele = sampleAllele - 1;
										v.setCount(sampleGenotypeData.getAoCounts()[offsetAllele]);
										// RO goes with reference allele count
									} else if (sampleGenotypeData.getRoCount() != null && sampleAllele == 0) {
										v.setCount(sampleGenotypeData.getRoCount());
									}
									if (sampleGenotypeData.getQuality() != null) {
										v.setFrequency(sampleGenotypeData.getQuality());
									}
									// Zygosity comes from the number of distinct entries in the
									// sample's GT, with "." counted as one entry, so "./1" is
									// heterozygous and "1/1" homozygous.
									v.setZygosity(sampleIndices.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous);
									v.setAnnotation("Genotype", sampleGenotypeData.getGenotypeString());
									v.addAnnotations(sampleGenotypeData.getAnnotations());
									if (!sampleWiseMappings.containsKey(sampleName)) {
										sampleWiseMappings.put(sampleName, new ArrayList<MappingVariant>());
									}
									((List<MappingVariant>) sampleWiseMappings.get(sampleName)).add(v);
								}
							}
						}
					}
					// Happens when every sample's GT refers only to "." or "*" alleles, or to
					// entries that are not alterations, so the line is reported as skipped with
					// the shared message.
					if (sampleWiseMappings.isEmpty()) {
						callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, NO_VARIANTS_MESSAGE, null));
					} else {
						callback.handleLineMultiSampleVariants(chrom, sourceName, sampleWiseMappings);
					}
					return;
				} else {
					callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Leading GT entry missing in genotype format", null));
					return;
				}
			} else {
				callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, sourceName, "Wrong number of columns: expected " + (FixedColumn.values().length + sampleNames.size()) + " ("
						+ FixedColumn.values().length + " fixed and " + sampleNames.size() + " sample columns) but line contains " + cols.length + " columns.", null));
				return;
			}
		}
		// No genotype
		List mappings = CreateList.of();
		// Without genotype columns, every allele entry that is a SequenceAlteration becomes a
		// variant, and index 0 is checked like the others; "*" entries are left out.
		for (int currentRefId = 0; currentRefId < gRefs.size(); currentRefId++) {
			Object currentRef = gRefs.get(currentRefId);
			if (currentRef != null && (currentRef instanceof SequenceAlteration)) {
				MappingVariant v = new MappingVariant((SequenceAlteration) currentRef, LinkageGroupImpl.createLinkageGroupNone());
				addVariantAnnotations(v, dbXRefs, variantAnnotations, infoAnnotations, currentRefId);
				mappings.add(v);
			}
		}
		// The empty string stands for the sample name, since this path has no sample columns.
		callback.handleLineSingleSampleVariants(chrom, "", sourceName, mappings);
	}

	/*
	 * Parses the INFO field of a data line into general and allele specific annotations. These are empty if the INFO column was "." or null.
	 */
	private static AlleleAnnotations parseInfo(String infoString, int altAlleleCount, Map<String, VcfInfoMetaDeclaration> infoDeclarations, boolean xRefsAdded) {
		// Holds a general list plus one list per allele, where index 0 is the reference and
		// 1..altAlleleCount are the ALT alleles, matching the gRefs indices used by
		// addVariantAnnotations.
		AlleleAnnotations allAnnots = new AlleleAnnotations(altAlleleCount);
		if ((infoString != null) && !".".equals(infoString)) {
			String[] keyValuePairs = StringTools.split(infoString, ';');
			for (String s : keyValuePairs) {
				String key = null;
				String value = null;
				int sepIndex = s.indexOf('=');
				// A flag with no '=' stores its own name as both key and value, so "SOMATIC"
				// becomes SOMATIC=SOMATIC.
				if (sepIndex == -1) {
					key = value = s.trim();
				} else {
					key = s.substring(0, sepIndex).trim();
					value = s.substring(sepIndex + 1).trim();
				}
				// Empty keys from stray ';' are ignored, and an INFO key named QUAL is dropped, so
				// it cannot sit beside the QUAL value already taken from the fixed column.
				if (!"".equalsIgnoreCase(key) && !(FixedColumn.QUAL.name().equals(key))) {
					if (infoDeclarations.containsKey(key)
							&& (NumberValue.ALTERNATE_ALLELE.equals(infoDeclarations.get(key).getNumber()) || NumberValue.REF_ALT.equals(infoDeclarations.get(key).getNumber()))) {
						boolean isAlternateAllele = NumberValue.ALTERNATE_ALLELE.equals(infoDeclarations.get(key).getNumber());
						int offset = 0;
						if (isAlternateAllele) {
							// Values given per ALT allele have no entry for the reference allele
							offset++;
						}
						String[] split = value.split(",", -1);
						// Number=A expects one value per ALT and fills alleles from 1: with two
						// ALTs, AF=0.3,0.1 gives allele 1 "0.3" and allele 2 "0.1". Number=R
						// expects altAlleleCount+1 values starting at the reference.
						if (split.length == altAlleleCount - offset + 1) {
							for (int i = 0; i < split.length; i++) {
								allAnnots.addAlleleAnnotation(i + offset, new ClcKeyValue(key, split[i]));
							}
						} else {
							// A value count that does not fit the declared Number keeps the raw
							// comma-separated text as one general annotation instead of failing
							// the line.
							allAnnots.addAnnotation(new ClcKeyValue(key, value));
						}
					} else {
						allAnnots.addAnnotation(new ClcKeyValue(key, value));
					}
				}
			}
		}
		return allAnnots;
	}

	/*
	 * Creates a SampleGenotype object which may or not have set an error.
	 */
	private static SampleGenotype parseSampleGenotype(String cellString, String[] formatKeys, List<Object> variantReferences, String sampleName) {
		// Allele count including the reference, which is the size of gRefs; valid GT numbers are 0
		// through numDefinedAlleles - 1.
		int numDefinedAlleles = variantReferences.size();
		SampleGenotype sampleGenotypeData = new SampleGenotype();
		if (cellString == null) {
			return sampleGenotypeData;
		}
		String[] genotypeElements = StringTools.split(cellString.trim(), ':');
		// The number of ':'-separated values in the cell must equal the number of FORMAT keys, so
		// every key can be paired with its value by position below.
		if (genotypeElements.length != formatKeys.length) {
			// Essentially an invalid genotype.
			sampleGenotypeData = new SampleGenotype("Genotype format defines " + formatKeys.length + " fields but the sample " + sampleName + " contains " + genotypeElements.length + " values.");
			return sampleGenotypeData;
		}
		// Field 0 (GT) is marked as used from the start; every field never added here is copied at
		// the end as a raw annotation.
		Set<Integer> consumedIndices = CreateSet.of(0);
		// Splits on either '/' or '|', so phased and unphased genotypes are read alike and the
		// phase is not kept.
		String[] alleleStrings = genotypeElements[0].split("/|\\|");
		Integer[] actualAlleles = new Integer[alleleStrings.length];
		String[] alleleSymbols = new String[alleleStrings.length];
		for (int i = 0; i < alleleStrings.length; i++) {
			if (alleleStrings[i].equalsIgnoreCase(".")) {
				actualAlleles[i] = null;
				alleleSymbols[i] = ".";
			} else {
				try {
					int actualAlleleIndex = Integer.parseInt(alleleStrings[i]);
					// With two ALT alleles numDefinedAlleles is 3, so "0/3" is rejected here, and
					// so is a negative number.
					if (actualAlleleIndex < 0 || actualAlleleIndex >= numDefinedAlleles) {
						sampleGenotypeData = new SampleGenotype(StandardFormat.GT.key + " contains a value is outside the range of defined ALT alleles (" + alleleStrings[i] + ") for sample '" + sampleName
								+ "'.");
						return sampleGenotypeData;
					}
					actualAlleles[i] = actualAlleleIndex;
					if (variantReferences.get(actualAlleleIndex) instanceof String) {
						if (((String) variantReferences.get(actualAlleleIndex)).equals("*")) {
							alleleSymbols[i] = "*";
						}
					} else if (variantReferences.get(actualAlleleIndex) instanceof SequenceAlteration) {
						// Shows the allele's alternative symbols as text, so a reference entry
						// gives its own bases and a deletion whose trimmed alternative is empty
						// gives "-".
						String str = AlphabetTools.convertToString(((SequenceAlteration) variantReferences.get(actualAlleleIndex)).getAlternativeSymbols(), VcfTools.dnaAlphabet);
						/*
						 * In the case of a deletion or an empty alternative, we make sure it is not an empty string.
						 */
						alleleSymbols[i] = str.equals("") ? "-" : str;
					}
				} catch (NumberFormatException e) {
					sampleGenotypeData = new SampleGenotype(StandardFormat.GT.key + " contains invalid non-numeric value (" + alleleStrings[i] + ") for sample '" + sampleName + "'.");
					return sampleGenotypeData;
				}
			}
		}
		sampleGenotypeData.addGenotypeIndices(actualAlleles);
		sampleGenotypeData.setAlleleSymbols(alleleSymbols);
		// DP is used only when it parses as an integer; a value such as "." stays unused and ends
		// up as a plain DP annotation.
		Integer depthIndex = findFieldIndex(StandardFormat.DP, formatKeys);
		if (depthIndex != null && StringTools.isJavaInteger(genotypeElements[depthIndex])) {
			consumedIndices.add(depthIndex);
			sampleGenotypeData.setDepth(Integer.parseInt(genotypeElements[depthIndex]));
		}
		// VF is stored as quality, and parseDataLine then writes it into the variant's frequency.
		Integer qualityIndex = findFieldIndex(StandardFormat.VF, formatKeys);
		if (qualityIndex != null && StringTools.JAVA_DOUBLE_PATTERN.matcher(genotypeElements[qualityIndex]).matches()) {
			consumedIndices.add(qualityIndex);
			sampleGenotypeData.setQuality(Double.parseDouble(genotypeElements[qualityIndex]));
		}
		Integer clcAd2Index = findFieldIndex(StandardFormat.CLCAD2, formatKeys);
		Integer vcfADIndex = findFieldIndex(StandardFormat.AD, formatKeys);
		Integer vcfAOIndex = findFieldIndex(StandardFormat.AO, formatKeys);
		// At most one of CLCAD2 and AD is used, in that order; when CLCAD2 is present, any AD or
		// AO field stays unused and is copied as a plain annotation.
		if (clcAd2Index != null) {
			consumedIndices.add(clcAd2Index);
			Integer[] counts = new Integer[numDefinedAlleles];
			String[] countStrings = StringTools.split(genotypeElements[clcAd2Index], ',');
			// One count per allele, reference included, is required; a wrong count is an error for
			// the whole line, while a non-integer entry such as "." just leaves a null count at
			// that slot.
			if (countStrings.length != numDefinedAlleles) {
				sampleGenotypeData = new SampleGenotype(StandardFormat.CLCAD2.key + " does not contain the required number of values (" + numDefinedAlleles + ") for sample '" + sampleName + "'.");
				return sampleGenotypeData;
			} else {
				for (int i = 0; i < countStrings.length; i++) {
					if (StringTools.isJavaInteger(countStrings[i])) {
						counts[i] = Integer.parseInt(countStrings[i]);
					}
				}
			}
			sampleGenotypeData.setClcAd2Counts(counts);
		} else if (vcfADIndex != null) {
			consumedIndices.add(vcfADIndex);
			Integer[] counts = new Integer[numDefinedAlleles];
			String[] countStrings = StringTools.split(genotypeElements[vcfADIndex], ',');
			if (countStrings.length != numDefinedAlleles) {
				sampleGenotypeData = new SampleGenotype(StandardFormat.AD.key + " does not contain the required number of values (" + numDefinedAlleles + ") for sample '" + sampleName + "'.");
				return sampleGenotypeData;
			} else {
				for (int i = 0; i < countStrings.length; i++) {
					if (StringTools.isJavaInteger(countStrings[i])) {
						counts[i] = Integer.parseInt(countStrings[i]);
					}
				}
			}
			sampleGenotypeData.setAdCounts(counts);
		} else {
			if (vcfAOIndex != null) {
				// AO has one value per ALT only, so its array is one shorter than the allele
				// count, and parseDataLine shifts the index by one when reading it.
				Integer[] counts = new Integer[numDefinedAlleles - 1];
				consumedIndices.add(vcfAOIndex);
				String[] countStrings = StringTools.split(genotypeElements[vcfAOIndex], ',');
				if (countStrings.length != numDefinedAlleles - 1) {
					sampleGenotypeData = new SampleGenotype(StandardFormat.AO.key + " does not contain the same number of values as there are ALT alleles (" + (numDefinedAlleles - 1) + ") for sample '"
							+ sampleName + "'.");
					return sampleGenotypeData;
				} else {
					for (int i = 0; i < countStrings.length; i++) {
						if (StringTools.isJavaInteger(countStrings[i])) {
							counts[i] = Integer.parseInt(countStrings[i]);
						}
					}
				}
				sampleGenotypeData.setAoCounts(counts);
			}
			// RO is read only when neither CLCAD2 nor AD is present, and only when it is an
			// integer.
			Integer vcfROIndex = findFieldIndex(StandardFormat.RO, formatKeys);
			if (vcfROIndex != null && StringTools.isJavaInteger(genotypeElements[vcfROIndex])) {
				consumedIndices.add(vcfROIndex);
				sampleGenotypeData.setRoCount(Integer.parseInt(genotypeElements[vcfROIndex]));
			}
		}
		// Each unused FORMAT field, such as GQ or PL, is kept as a key/value annotation with its
		// raw text.
		for (int i = 0; i < formatKeys.length; i++) {
			if (!consumedIndices.contains(i)) {
				sampleGenotypeData.addAnnotation(new ClcKeyValue(formatKeys[i], genotypeElements[i]));
			}
		}
		return sampleGenotypeData;
	}

	/*
	 * The ordering of the input is required to be the same
	 */
	private static void addVariantAnnotations(MappingVariant v, List<String> dbXREfs, List<ClcKeyValue> variantAnnotations, AlleleAnnotations infoAnnotations, int alleleNumber) {
		// Adds annotations in a fixed order: database references, line-level annotations (QUAL,
		// FILTER, line info), general INFO values, then the INFO values for this allele index.
		// alleleNumber must lie in 0..altAlleleCount for the per-allele lookup.
		if (dbXREfs != null) {
			for (String db : dbXREfs) {
				v.addDbXref(db);
			}
		}
		v.addAnnotations(variantAnnotations);
		v.addAnnotations(infoAnnotations.getAnnotations());
		v.addAnnotations((infoAnnotations.getAlleleAnnotations().get(alleleNumber)));
	}

	/**
	 * Returns the position of the first FORMAT key that matches, ignoring case, or null when the
	 * key is absent; callers use null to skip the field.
	 */
	private static Integer findFieldIndex(StandardFormat desiredField, String[] formatKeys) {
		for (int i = 0; i < formatKeys.length; i++) {
			if (desiredField.key.equalsIgnoreCase(formatKeys[i])) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Returns the reference alteration at index 0, then one entry per ALT in input order: an
	 * alteration, or the String "*" for the marker allele. It applies VCF's shared leading base
	 * removal only when every real ALT starts with REF's first base and at least one ALT differs
	 * from REF in being single-base.
	 */
	static List<Object> createAlleleVariants(int start, byte[] reference, List<byte[]> variants) {
		if (reference.length == 0) {
			throw new IllegalArgumentException("An empty array of reference symbols not allowed for VCF");
		}
		boolean shouldTrim = true;
		boolean refLengthIsOne = false;
		for (byte[] variant : variants) {
			if (variant.length == 0) {
				throw new IllegalArgumentException("An empty array of alternative symbols not allowed for VCF");
			}
			// Unspecified alleles ("*") don't count for trim check (we have no seq).
			if (variant[0] == 100) {
				continue;
			}
			// Any real ALT with a different first base turns trimming off for all alleles, so for
			// REF "A" and ALT "C,AT" nothing is trimmed.
			if (reference[0] != variant[0]) {
				/*
				 * No trimming a VCF line's ref and alt sequences if they don't have the same first symbol.
				 */
				shouldTrim = false;
				break;
			} else if ((reference.length == 1) ^ (variant.length == 1)) {
				refLengthIsOne = true;
			}
		}
		List<Object> variantList = new ArrayList<Object>();
		int skippedVBases = 0;
		// REF "A", ALT "AT" at start 99 becomes empty reference and ALT "T" at start 100, an
		// insertion; every allele loses its first base so that all share the shifted coordinate.
		if (shouldTrim && refLengthIsOne) {
			/*
			 * Any mixed cases of NOT ref.length()==1 and/or alt.length()==1, will require a VCF-style reduction of at least one symbol.
			 */
			skippedVBases = 1;
			reference = Arrays.copyOfRange(reference, 1, reference.length);
		}
		/*
		 * The reference allele comes first, at the possibly shifted 0-based start position.
		 */
		variantList.add(SequenceAlterationFactory.createHeuristicSequenceAlteration(start + skippedVBases, reference, reference));
		for (byte[] variant : variants) {
			// Will ignore the first condition for wildcard alleles.
			if (variant[0] == 100) {
				variantList.add("*");
				continue;
			}
			if (skippedVBases != 0) {
				variant = Arrays.copyOfRange(variant, 1, variant.length);
			}
			// Each ALT is built against the possibly trimmed reference, so alteration types are
			// decided from the reduced sequences.
			variantList.add(SequenceAlterationFactory.createHeuristicSequenceAlteration(start + skippedVBases, variant, reference));
		}
		return variantList;
	}

	/**
	 * Collects INFO annotations for one data line: general ones apply to every allele, and
	 * per-allele ones are looked up by the gRefs index of the variant being built.
	 */
	private static class AlleleAnnotations {

		private final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
		private final List<List<ClcKeyValue>> alleleAnnotations = new ArrayList<List<ClcKeyValue>>();

		private final int alleleCount;

		/**
		 * Creates alleleCount + 1 lists so that index 0 is the reference and indices
		 * 1..alleleCount are the ALT alleles.
		 */
		public AlleleAnnotations(int alleleCount) {
			super();
			this.alleleCount = alleleCount;
			for (int i = 0; i <= alleleCount; i++) {
				alleleAnnotations.add(new ArrayList<ClcKeyValue>());
			}
		}

		public void addAnnotation(ClcKeyValue annot) {
			annotations.add(annot);
		}

		public List<ClcKeyValue> getAnnotations() {
			return annotations;
		}

		public void addAlleleAnnotation(int allele, ClcKeyValue annot) {
			// Only the upper bound is checked here; the callers in parseInfo pass indices from 0
			// upward.
			if (allele > alleleCount) {
				throw new IllegalArgumentException("alleleIndex (" + allele + ") must be less than the allelecount (" + alleleCount);
			}
			alleleAnnotations.get(allele).add(annot);
		}

		public List<List<ClcKeyValue>> getAlleleAnnotations() {
			return alleleAnnotations;
		}
	}

	/**
	 * Result of parsing one sample cell. Either error is set and the other fields stay at their
	 * defaults, or it holds the allele indices, symbols and the recognised numeric fields; counts
	 * are null when their FORMAT field was absent.
	 */
	private static class SampleGenotype {

		/**
		 * A set, so repeated GT numbers collapse into one entry, and null stands for a "." allele;
		 * its size drives the zygosity choice in parseDataLine.
		 */
		private final Set<Integer> sampleIndices = new HashSet<Integer>();
		private String[] alleleSymbols = null;
		private Integer depth = null;
		private Integer[] clcAd2Counts = null;
		private Integer[] adCounts = null;
		private Integer[] aoCounts = null;
		private Double quality = null;
		private Integer roCount = null;
		private final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
		private String error = null;

		public SampleGenotype() {
			// A successful genotype.
		}

		/**
		 * A non-null message marks the whole sample as failed; parseDataLine then skips the line
		 * with this text.
		 */
		public SampleGenotype(String errorMessage) {
			error = errorMessage;
		}

		public Set<Integer> getSampleIndices() {
			return sampleIndices;
		}

		public void setAlleleSymbols(String[] symbols) {
			alleleSymbols = symbols;
		}

		public void addGenotypeIndices(Integer[] gt) {
			for (Integer k : gt) {
				sampleIndices.add(k);
			}
		}

		/**
		 * Joins the non-null symbols with "/" whatever the original separator, so "0|1" with REF A
		 * and ALT G gives "A/G". A symbol stays null when its index points at an entry that is
		 * neither an alteration nor "*"; must be called after setAlleleSymbols.
		 */
		public String getGenotypeString() {
			String gtString = "";
			for (int i = 0; i < alleleSymbols.length; i++) {
				if (alleleSymbols[i] != null) {
					if (gtString.equals("")) {
						gtString += alleleSymbols[i];
					} else {
						gtString = gtString.concat("/").concat(alleleSymbols[i]);
					}
				}
			}
			return gtString;
		}

		public Integer getDepth() {
			return depth;
		}

		public void setDepth(Integer depth) {
			this.depth = depth;
		}

		public Double getQuality() {
			return quality;
		}

		public void setQuality(Double quality) {
			this.quality = quality;
		}

		public Integer[] getClcAd2Counts() {
			return clcAd2Counts;
		}

		public void setClcAd2Counts(Integer[] clcAd2Counts) {
			this.clcAd2Counts = clcAd2Counts;
		}

		public Integer[] getAdCounts() {
			return adCounts;
		}

		public void setAdCounts(Integer[] adCounts) {
			this.adCounts = adCounts;
		}

		public Integer[] getAoCounts() {
			return aoCounts;
		}

		public void setAoCounts(Integer[] aoCounts) {
			this.aoCounts = aoCounts;
		}

		public Integer getRoCount() {
			return roCount;
		}

		public void setRoCount(Integer roCount) {
			this.roCount = roCount;
		}

		public void addAnnotation(ClcKeyValue annot) {
			annotations.add(annot);
		}

		public List<ClcKeyValue> getAnnotations() {
			return annotations;
		}

		/**
		 * parseDataLine checks this before reading any other field, because errored instances hold
		 * no genotype data.
		 */
		public boolean hasError() {
			return error != null;
		}

		public String getError() {
			return error;
		}
	}
}
