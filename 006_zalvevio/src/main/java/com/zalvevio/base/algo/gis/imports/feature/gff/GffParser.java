/*
 * Imports GFF3 and GVF files into a feature callback and a variant callback. isGff3AndNotGvf
 * sniffs the first two header lines. parse lets GffTools read all features, keeping only
 * chromosomes the feature callback knows and giving it that callback's lengths. It then routes
 * each feature: GVF variant types go through upqualifyToVariants to the variant callback, the rest
 * go to the feature callback, and features GffTools dropped are reported as skipped lines.
 * upqualifyToVariants builds one variant per Variant_seq allele from the feature's region and
 * attributes, and ExtraAnnotations copies further GVF attributes onto those variants.
 */
package com.zalvevio.base.algo.gis.imports.feature.gff;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.variation.VariantImportExportFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FeatureParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.baseimplementation.formats.gvf.GvfTools;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class GffParser {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TracksImporter");
	/**
	 * Matches a first line declaring GFF version 3, ignoring case; a second line matching
	 * GVF_HEADER marks the file as GVF instead.
	 */
	private static final Pattern GFF3_HEADER = Pattern.compile("##gff-version\\s+3.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern GVF_HEADER = Pattern.compile("##gvf-version.*", Pattern.CASE_INSENSITIVE);
	private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
	static final String VARIANT_SEQ_GFF = "Variant_seq";
	static final String REFERENCE_SEQ_GFF = "Reference_seq";
	static final String VARIANT_READS_GFF = "Variant_reads";
	static final String TOTAL_READS_GFF = "Total_reads";
	static final String DB_XREF_GFF = "Dbxref";
	static final String ZYGOSITY = "Zygosity";


	private static final String COMMA = ",";
	/**
	 * COMMA and NO_SEPARATOR select how ExtraAnnotations spreads an attribute over the variants;
	 * see addAnnotation.
	 */
	private static final String NO_SEPARATOR = "";
	private static final String UNDEFINED = ".";

	/**
	 * Captures an rs or COSM identifier that follows a colon, as in "dbSNP:rs123".
	 */
	private static final Pattern DB_XREF_PATTERN = Pattern.compile(".*:(rs\\d+|COSM\\d+)");

	/**
	 * Checks whether the provided file is a GFF3 file, excluding GVF files
	 *
	 * @param file to be tested
	 *
	 * @return true if file is a GFF3 file and not a GVF
	 */
	public static boolean isGff3AndNotGvf(File file) {
		// Only the first two lines are read; read errors are logged and give false.
		try (BufferedReader reader = FileUtil.getBufferedReader(file)) {
			String firstLine = reader.readLine();
			if (firstLine != null && GFF3_HEADER.matcher(firstLine).matches()) {
				String secondLine = reader.readLine();
				if (secondLine != null && GVF_HEADER.matcher(secondLine).matches()) {
					return false;
				}
				return true;
			}

		} catch (IOException ex) {
			LOGGER.warn("Could not read file: " + file + ". Exception: " + ex);
		}

		return false;
	}

	/**
	 * Progress is split into two child activities, 70% for reading the file and 30% for
	 * dispatching features. The finally block disposes the import result even when a callback
	 * throws.
	 */
	public static void parse(File file, final FeatureParserCallback featureCallback, final VariantParserCallback variantCallback, Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException, AlgoException {
		TemporaryObjectManager tom = new TemporaryObjectManager();
		try {
			final String filename = file.getName();
			Filter<String> sequenceFilter = new Filter<String>() {
				@Override
				public boolean doesInclude(String seqName) {
					// Only chromosomes the feature callback knows are kept by GffTools.
					return featureCallback.isKnownChromosome(seqName);
				}
			};
			GffTools.SequenceLengthProvider lengthProvider = new GffTools.SequenceLengthProvider() {
				@Override
				public int getSequenceLength(String sequenceName) {
					Integer length = featureCallback.getChromosomeLength(sequenceName);
					// Unknown chromosomes report length -1 to GffTools.
					return length != null ? length.intValue() : -1;
				}
			};

			double parseActivetyFraction = 0.7;
			Activity parseActivity = activity.getChildActivity(parseActivetyFraction);
			GffTools.GffImportResult featuresFromFile;
			try {
				featuresFromFile = GffTools.getFeatures(file, parseActivity, sequenceFilter, null, lengthProvider);
			} catch (ParseException e) {
				// GFF syntax errors surface as AlgoException.
				throw new AlgoException(e);
			}
			tom.registerCleanupable(featuresFromFile);
			MapOfCounts<String> skippedFeatures = featuresFromFile.getSkippedFeatures();
			parseActivity.setProgress(1.0);

			double featureActivetyFraction = 0.3;
			Activity featureActivity = activity.getChildActivity(featureActivetyFraction);
			for (String chromosomeName : featuresFromFile.getChromosomes()) {
				for (Feature feature : featuresFromFile.getFeatures(chromosomeName)) {
					try {
						// A null list means the type is not a GVF variant type, so the feature
						// stays a feature; a non-null list, even an empty one, goes to the variant
						// callback with empty sample strings.
						List<Variant> variants = upqualifyToVariants(chromosomeName, feature, variantCallback);
						if (variants != null) {
							variantCallback.handleLineSingleSampleVariants(chromosomeName, "", "", variants);
						} else {
							// A plain feature typed VARIATION gets a trailing underscore, so
							// features passed on never carry that exact type.
							if (FeatureTypes.VARIATION.equalsIgnoreCase(feature.getType())) {
								feature.setType(FeatureTypes.VARIATION + "_");
							}
							featureCallback.handleFeature(chromosomeName, feature);
						}
					} catch (FormatReaderSkippedEntry.FormatReaderSkippedEntryException e) {
						// Features rejected by upqualifyToVariants are reported with no line
						// number (-1) and the exception's reasons, and the loop goes on.
						featureCallback.skippedLine(new FormatReaderSkippedEntry(null, -1, filename, e.reason1, e.reason2));
					}
				}
			}
			// Example: 3 chromosomes plus skipped features under 1 other name gives 3 / (3 + 1) =
			// 0.75.
			featureActivity.setProgress((double) featuresFromFile.numberOfChromosome() / (featuresFromFile.numberOfChromosome() + skippedFeatures.asMap().size()));

			for (Iterator<?> iterator = skippedFeatures.iterator(); iterator.hasNext();) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iterator.next();
				FormatReaderSkippedEntry skipped;
				// A known name means the skipped features lay outside its length; an unknown name
				// means the chromosome itself is missing.
				if (featureCallback.isKnownChromosome(entry.getKey())) {
					skipped = new FormatReaderSkippedEntry(null, -1, filename, "Out of range of chromosome " + entry.getKey(), null);
				} else {
					skipped = new FormatReaderSkippedEntry(null, -1, filename, "Unknown chromosome: " + entry.getKey(), null);
				}
				int numSkipped = entry.getValue();
				// skippedLine is called once per skipped feature, so a count of 5 yields 5
				// identical entries.
				for (int i = 0; i < numSkipped; i++) {
					featureCallback.skippedLine(skipped);
				}
			}
			featureActivity.setProgress(1.0);
			tom.disposeCleanupable(featuresFromFile);
		} finally {
			tom.disposeAll();
		}
	}

	/**
	 * Returns null when the feature type is not a GVF variant type. Otherwise returns one variant
	 * per usable Variant_seq allele, or throws FormatReaderSkippedEntryException when the
	 * reference, an allele, the counts or the coverage cannot be used.
	 */
	static List<Variant> upqualifyToVariants(String chromosomeName, Feature feature, VariantParserCallback callback) throws FormatReaderSkippedEntry.FormatReaderSkippedEntryException, ChromosomeRangeViolationException {
		GvfTools.GvfVariantType gvfVariantType = GvfTools.GvfVariantType.fromString(feature.getType());
		if (gvfVariantType == null) {
			return null;
		}

		Region region = feature.getRegion();
		int mainStart = region.getFirstPos().getMin();
		int mainEnd = region.getLastPos().getMax();

		byte[] reference = null;
		if (feature.getAnnotation(REFERENCE_SEQ_GFF) != null) { // Reference explicitly given in GFF
			String referenceAsString = (String) feature.getFirstAnnotation(REFERENCE_SEQ_GFF);
			// A Reference_seq containing "~" or "." is ignored and the reference is fetched for
			// the feature's span instead; dashes are removed, so "-" means an empty reference.
			if (referenceAsString != null && !referenceAsString.contains("~") && !referenceAsString.contains(".")) {
				referenceAsString = referenceAsString.replace("-", "");
				reference = AlphabetTools.convertToBytes(referenceAsString, DNA_ALPHABET);
			}
		}

		if (reference == null) { // Reference not given explicitly, so get it from the callback
			reference = callback.getReferenceSymbols(chromosomeName, mainStart, mainEnd);
		}

		// Minus-strand features are complemented, not reversed, for both reference and alleles.
		if (Region.Strand.MINUS == region.getStrand()) {
			DNA_ALPHABET.complement(reference);
		}

		// hasUnknownSymbols treats any negative byte from convertToBytes as a symbol outside the
		// DNA alphabet.
		if (hasUnknownSymbols(reference)) {
			throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Reference contains unsupported symbols", null);
		}

		Set<String> uniqueAlleles = new HashSet<>();
		List<byte[]> alleleVariations = new ArrayList<>();
		if (feature.getAnnotation(VARIANT_SEQ_GFF) != null) {
			Object[] valueArray = feature.getAnnotation(VARIANT_SEQ_GFF);
			for (Object value : valueArray) {
				String alleleAsString = (String) value;
				alleleAsString = alleleAsString.replace("-", "");
				// Distinct allele strings, collected before validation, set the default zygosity
				// below.
				uniqueAlleles.add(alleleAsString);
				byte[] allele = AlphabetTools.convertToBytes(alleleAsString, DNA_ALPHABET);
				if (hasUnknownSymbols(allele)) {
					throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Allele contains unsupported symbols", null);
				}
				if (Region.Strand.MINUS == region.getStrand()) {
					DNA_ALPHABET.complement(allele);
				}
				alleleVariations.add(allele);
			}
		}

		List<Integer> alleleCounts = null;
		String variantReads = (String) feature.getFirstAnnotation(VARIANT_READS_GFF);
		// Variant_reads holds one colon-separated count per allele; for example "12:8" with two
		// alleles gives [12, 8]. A value containing a comma leaves the counts unset, and a count
		// list of the wrong length skips the feature.
		if (variantReads != null && !variantReads.contains(COMMA)) { // Comma-separated counts are ignored
			alleleCounts = new ArrayList<>();
			String[] splitAlleleCounts = StringTools.split(variantReads, ':');
			try {
				for (String alleleCount : splitAlleleCounts) {
					alleleCounts.add(Integer.parseInt(alleleCount));
				}
			} catch (NumberFormatException e)
			{
				throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Malformed allele count", null);
			}
		}

		if (alleleCounts != null && alleleCounts.size() != alleleVariations.size()) {
			throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Number of allele counts does not match numner of allele variants", null);
		}

		Integer coverage = null;
		if (feature.getFirstAnnotation(TOTAL_READS_GFF) != null) {
			try {
				coverage = Integer.parseInt((String)feature.getFirstAnnotation(TOTAL_READS_GFF));
			} catch (NumberFormatException e) {
				throw new FormatReaderSkippedEntry.FormatReaderSkippedEntryException("Malformed coverage", null);
			}
		}

		Set<String> dbXrefs = new HashSet<>();
		if (feature.getFirstAnnotation(DB_XREF_GFF) != null) {
			Matcher matcher = DB_XREF_PATTERN.matcher((String)feature.getFirstAnnotation(DB_XREF_GFF));
			// Each match's captured identifier goes through resolveDbXref, e.g. "dbSNP:rs123"
			// yields rs123.
			while (matcher.find()) {
				String dbXref = VariantImportExportFacade.resolveDbXref(matcher.group(1));
				dbXrefs.add(dbXref);
			}
		}

		String zygosity = (String)feature.getFirstAnnotation(ZYGOSITY);

		// For a one-position span that is an insertion type or has an empty reference, the start
		// moves past that position; example: span 100 to 101 gives start 101.
		if ((mainStart + 1 == mainEnd) && (gvfVariantType.isInsertion || reference.length == 0)) {
			mainStart++;
		}

		List<Variant> variants = new ArrayList<>();
		for (int i = 0; i < alleleVariations.size(); i++) {
			// A null alteration or any exception drops only that allele, and exceptions are logged
			// at info level; allele counts are indexed by allele position i, so they stay paired
			// with their alleles.
			try {
				SequenceAlteration sequenceAlteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(mainStart, alleleVariations.get(i), reference);

				if (sequenceAlteration != null) {
					MappingVariant variant = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());

					boolean zygosityHasBeenSet = false;
					// Compared ignoring case: "heterozygous" gives Heterozygous, "homozygous" or
					// "hemizygous" gives Homozygous, and "." gives Unknown; any other value falls
					// back to the allele count.
					if (zygosity != null) {
						if (zygosity.equalsIgnoreCase("heterozygous")) {
							variant.setZygosity(Zygosity.Heterozygous);
							zygosityHasBeenSet = true;
						} else if (zygosity.equalsIgnoreCase("homozygous") || (zygosity.equalsIgnoreCase("hemizygous"))) {
							variant.setZygosity(Zygosity.Homozygous);
							zygosityHasBeenSet = true;
						} else if (".".equals(zygosity)) {
							variant.setZygosity(Zygosity.Unknown);
							zygosityHasBeenSet = true;
						}
					}

					if (!zygosityHasBeenSet) {
						// Example: Variant_seq "A,G" gives two distinct alleles and Heterozygous;
						// "A" alone gives Homozygous.
						variant.setZygosity(uniqueAlleles.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous);
					}

					for (String dbXref : dbXrefs) {
						variant.addDbXref(dbXref);
					}

					if (alleleCounts != null) {
						variant.setCount(alleleCounts.get(i));
					}

					if (coverage != null) {
						variant.setCoverage(coverage);
					}

					variants.add(variant);
				}

			} catch (Exception e) {
				if (ClcLogger.GenomicsGateway.isInfoEnabled()) {
					ClcLogger.GenomicsGateway.info(e.getMessage());
				}
			}
		}
		// Runs after the list is final, because per-allele attribute values are matched against
		// the variant count.
		ExtraAnnotations.addAnnotations(feature, variants);
		return variants;
	}

	private static boolean hasUnknownSymbols(byte[] allele) {
		for (int i = 0; i < allele.length; i++) {
			if (allele[i] < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists GVF attributes copied from the feature onto each variant; each constant's separator
	 * decides whether a value is per variant or shared by all.
	 */
	private enum ExtraAnnotations {
		EAS_AF("EAS_AF"),
		EUR_AF("EUR_AF"),
		AMR_AF("AMR_AF"),
		SAS_AF("SAS_AF"),
		AFR_AF("AFR_AF"),
		EAS("EAS"),
		EUR("EUR"),
		AMR("AMR"),
		SAS("SAS"),
		AFR("AFR"),
		VARIANT_FREQ("Variant_freq"),
		ALIAS("Alias", NO_SEPARATOR),
		START_RANGE("Start_range", NO_SEPARATOR),
		END_RANGE("End_range", NO_SEPARATOR),
		PHASED("Phased", NO_SEPARATOR),
		GENOTYPE("Genotype", ":"),
		VARIANT_CODON("Variant_codon"),
		REFERENCE_CODON("Reference_codon", NO_SEPARATOR),
		VARIANT_AA("Variant_aa"),
		REFERENCE_AA("Reference_aa", NO_SEPARATOR),
		BREAKPOINT_DETAIL("Breakpoint_detail", NO_SEPARATOR),
		BREAKPOINT_RANGE("Breakpoint_range", NO_SEPARATOR),
		SEQUENCE_CONTEXT("Sequence_context", NO_SEPARATOR);

		private final String key;
		private final String separator;

		ExtraAnnotations(String key, String separator) {
			this.key = key;
			this.separator = separator;
		}

		/**
		 * Constants given no separator use COMMA, meaning one value per variant.
		 */
		ExtraAnnotations(String key) {
			this(key, COMMA);
		}

		public static void addAnnotations(Feature feature, List<Variant> variants) {
			for (ExtraAnnotations annotation : ExtraAnnotations.values()) {
				annotation.addAnnotation(feature, variants);
			}
		}

		private void addAnnotation(Feature feature, List<Variant> variants) {
			Object[] annotationArray = feature.getAnnotation(key);

			if (annotationArray.length == 0) {
				// no data for annotation
				return;
			}

			// COMMA constants use the feature's value array as is, with position i going to
			// variant i.
			if (separator.equals(COMMA)) {
				addAnnotations(variants, annotationArray);
			} else {
				// Other attributes first join their values back into one comma-joined string.
				String annotation = String.join(",", Arrays.stream(annotationArray).map(v -> String.valueOf(v)).toArray(String[]::new));

				if (separator.equals(NO_SEPARATOR)) {
					// NO_SEPARATOR gives every variant that same string, e.g. Alias "a,b" goes to
					// each of two variants.
					Object[] annotationArraySame = new Object[variants.size()];
					Arrays.fill(annotationArraySame, annotation);
					addAnnotations(variants, annotationArraySame);
				} else {
					// Genotype is split on ":" instead, e.g. "0:1" gives "0" to the first variant
					// and "1" to the second.
					String[] updatedAnnotationArray = annotation.split(separator);
					addAnnotations(variants, updatedAnnotationArray);
				}
			}
		}

		private void addAnnotations(List<Variant> variants, Object[] annotationArray) {
			// When the number of values differs from the number of variants, the attribute is left
			// off every variant; each value is percent-decoded before it is added.
			if (annotationArray.length == variants.size()) {
				for (int i = 0; i < annotationArray.length; i++) {
					Object annotationValue = VcfTools.percentDecode(String.valueOf(annotationArray[i]));
					Variant variant = variants.get(i);
					variant.addAnnotation(key, annotationValue);
				}
			}
		}
	}
}
