/*
 * Reads a tab-separated mutation export line by line and turns each data line into at most one
 * variant for the callback, or reports it to the callback as a skipped line. The first non-blank
 * line is taken as the header, and its column names decide which columns supply position, strand,
 * build, CDS description and zygosity. For each data line, the CDS description is matched against
 * four patterns in a fixed order to choose the reference and allele symbols, which are then put on
 * the genome strand. HumanGenome picks the build from a genome, and its column names and build
 * number steer which header columns and which rows are used.
 */
package com.zalvevio.base.algo.gis.imports.feature.cosmic;

import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a COSMIC mutation export (tab separated, with a header row naming the columns) into variants. The genome
 * position of a mutation is taken from the position column of the given human genome build, and its alleles from
 * the CDS mutation description (given on the strand of the gene, so minus-strand alleles are reverse complemented).
 */
public class CosmicParser {
	private static final char TAB = '\t';
	private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

	private static final String GENOME_POSITION_COLUMN = "Mutation genome position";
	private static final String STRAND_COLUMN = "Mutation strand";
	private static final String GENOME_BUILD_COLUMN = "GRCh";
	private static final String MUTATION_CDS_COLUMN = "Mutation CDS";
	private static final String ZYGOSITY_COLUMN = "Mutation zygosity";

	/** chromosome:start-end, 1-based and inclusive */
	private static final Pattern POSITION = Pattern.compile("([^:]+):(\\d+)-(\\d+)");
	/**
	 * Each pattern is applied with matches(), so it must cover the whole description; for example
	 * "c.35G>A" gives the groups "G" and "A".
	 */
	private static final Pattern SUBSTITUTION = Pattern.compile("c\\.[^A-Za-z]*([ACGTacgt]+)>([ACGTacgt]+)");
	private static final Pattern DELETION_INSERTION = Pattern.compile("c\\.[^A-Za-z]*del([ACGTacgt]*)ins([ACGTacgt]+)");
	/**
	 * The group holds bases, a length or nothing: "c.76_78delACT" gives "ACT", "c.76_78del3" gives
	 * "3", and "c.76del" gives "".
	 */
	private static final Pattern DELETION = Pattern.compile("c\\.[^A-Za-z]*del([ACGTacgt]*|\\d*)");
	private static final Pattern INSERTION = Pattern.compile("c\\.[^A-Za-z]*ins([ACGTacgt]+)");

	/**
	 * The human genome builds COSMIC exports give positions on, recognised by the length of chromosome 1.
	 */
	public enum HumanGenome {
		/**
		 * The third value is the exact length that fromGenome compares chromosome 1 against, and
		 * the second is compared with the build column of single-build exports.
		 */
		NCBI36("NCBI36", "36", 247249719),
		GRCh37("GRCh37", "37", 249250621),
		GRCh38("GRCh38", "38", 248956422);

		private final String buildName;
		private final String buildNumber;
		private final int chromosome1Length;

		HumanGenome(String buildName, String buildNumber, int chromosome1Length) {
			this.buildName = buildName;
			this.buildNumber = buildNumber;
			this.chromosome1Length = chromosome1Length;
		}

		/** The column holding the genome positions of this build in exports made for several builds. */
		String getGenomePositionColumn() {
			// For example, GRCh37 gives "Mutation GRCh37 genome position".
			return "Mutation " + buildName + " genome position";
		}

		String getStrandColumn() {
			return "Mutation " + buildName + " strand";
		}

		/**
		 * @throws IllegalArgumentException if the genome is not recognised as a human genome
		 */
		public static HumanGenome fromGenome(Genome genome) {
			// Returns the first build whose stored length equals the length of human chromosome
			// "1"; if that chromosome is missing or has any other length, the method throws.
			final Chromosome chromosome1 = ImportTools.getChromosome(genome, Species.HUMAN, "1");
			if (chromosome1 != null) {
				for (HumanGenome humanGenome : values()) {
					if (humanGenome.chromosome1Length == chromosome1.getLength()) {
						return humanGenome;
					}
				}
			}
			throw new IllegalArgumentException("Genome " + genome.getName() + " is not recognised as a human genome");
		}

		/**
		 * Turns the exception from fromGenome into false.
		 */
		public static boolean canRegocnizeAsHuman(Genome genome) {
			try {
				fromGenome(genome);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
	}

	/**
	 * The finally block closes the reader however the method leaves, including the early return on
	 * a rejected header.
	 */
	public static void parse(File file, VariantParserCallback callback, Activity activity, HumanGenome humanGenome) throws IOException, InterruptedException, ChromosomeRangeViolationException {
		final LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(file));
		final String fileName = file.getName();
		final long fileLength = FileUtil.getUncompressedLength(file);
		long bytesReadSoFar = 0;
		activity.setCurrentActivity("Parsing file");
		try {
			List<String> header = null;
			Map<String, Integer> columns = null;
			Integer positionColumn = null;
			Integer strandColumn = null;
			Integer buildColumn = null;
			Integer cdsColumn = null;
			Integer zygosityColumn = null;
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				// Adds one per line for the line break that readLine strips, and reports the total
				// as a fraction of the uncompressed length.
				bytesReadSoFar += s.length() + 1;
				activity.setProgress((double) bytesReadSoFar / fileLength);
				activity.checkStop();
				// Blank lines are skipped before the header check, so leading blank lines never
				// become the header.
				if (s.trim().isEmpty()) {
					continue;
				}
				final List<String> split = StringTools.splitAsList(s, TAB);
				final int lineNumber = reader.getLineNumber();

				// Names are trimmed for the column map; if a name occurs twice, its last index
				// wins because the later put overwrites the first.
				if (header == null) {
					header = split;
					columns = new HashMap<String, Integer>();
					for (int i = 0; i < header.size(); i++) {
						columns.put(header.get(i).trim(), i);
					}
					// The build-specific columns are tried first, and the generic columns are used
					// only if no build-specific position column exists. In the build-specific case
					// buildColumn stays null, so the build filter below is off.
					positionColumn = columns.get(humanGenome.getGenomePositionColumn());
					strandColumn = columns.get(humanGenome.getStrandColumn());
					if (positionColumn == null) {
						// Exports made for one build name it in a column of its own
						positionColumn = columns.get(GENOME_POSITION_COLUMN);
						strandColumn = columns.get(STRAND_COLUMN);
						buildColumn = columns.get(GENOME_BUILD_COLUMN);
					}
					cdsColumn = columns.get(MUTATION_CDS_COLUMN);
					zygosityColumn = columns.get(ZYGOSITY_COLUMN);
					// Build and zygosity columns are optional; without the other three the header
					// is reported as skipped and no row of the file is read.
					if (positionColumn == null || strandColumn == null || cdsColumn == null) {
						callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "Not a COSMIC mutation header",
								": columns for the " + humanGenome.buildName + " genome position, strand and " + MUTATION_CDS_COLUMN + " are required"));
						return;
					}
					continue;
				}

				// Rows whose build value is missing or empty are kept; only a non-empty value that
				// differs, such as "38" when the build number is "37", is skipped.
				if (buildColumn != null && buildColumn < split.size() && !split.get(buildColumn).trim().isEmpty()
						&& !humanGenome.buildNumber.equals(split.get(buildColumn).trim())) {
					callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "Mutation given on another genome build", null));
					continue;
				}

				// A short row reads as "", which fails the pattern; "1:100-102" gives chromosome
				// "1", start 100 and end 102.
				final Matcher position = POSITION.matcher(valueOf(split, positionColumn));
				if (!position.matches()) {
					callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "No genome position given", null));
					continue;
				}
				// Names are mapped before the known-chromosome check, so "23" is looked up as "X".
				final String chromosomeName = toChromosomeName(position.group(1));
				if (!callback.isKnownChromosome(chromosomeName)) {
					callback.skippedLine(new FormatReaderSkippedEntry(null, -1, fileName, "Unknown chromosome: " + chromosomeName, null));
					continue;
				}
				// A digit run too large for an int makes parseInt throw, and that ends the parse.
				final int start = Integer.parseInt(position.group(2));
				final int end = Integer.parseInt(position.group(3));
				// Only a trimmed "-" counts as minus; any other value, the empty one included, is
				// taken as plus.
				final boolean minusStrand = "-".equals(valueOf(split, strandColumn).trim());

				final String cds = valueOf(split, cdsColumn).trim();
				final int alterationStart;
				byte[] referenceSymbols;
				byte[] alleleSymbols;
				Matcher matcher;
				// The first pattern that matches wins. The first three kinds start at start - 1,
				// so "1:100-100" with "c.5A>G" gives alterationStart 99.
				if ((matcher = SUBSTITUTION.matcher(cds)).matches()) {
					alterationStart = start - 1;
					referenceSymbols = toGenomeStrand(matcher.group(1), minusStrand);
					alleleSymbols = toGenomeStrand(matcher.group(2), minusStrand);
				} else if ((matcher = DELETION_INSERTION.matcher(cds)).matches()) {
					alterationStart = start - 1;
					// For "1:100-102" with no named bases, the reference is read from 99 to 102,
					// which gives three bases.
					referenceSymbols = deletedSymbols(callback, chromosomeName, start, end, matcher.group(1), minusStrand);
					alleleSymbols = toGenomeStrand(matcher.group(2), minusStrand);
				} else if ((matcher = DELETION.matcher(cds)).matches()) {
					alterationStart = start - 1;
					referenceSymbols = deletedSymbols(callback, chromosomeName, start, end, matcher.group(1), minusStrand);
					alleleSymbols = new byte[0];
				} else if ((matcher = INSERTION.matcher(cds)).matches()) {
					// The position names the two bases the insertion lies between
					alterationStart = start;
					referenceSymbols = new byte[0];
					alleleSymbols = toGenomeStrand(matcher.group(1), minusStrand);
				} else {
					callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "Unsupported mutation description", ": " + cds));
					continue;
				}

				// Equal reference and allele symbols give null without a call to the factory; a
				// null from either source leads to the skip below.
				final SequenceAlteration sequenceAlteration = Arrays.equals(referenceSymbols, alleleSymbols) ? null
						: SequenceAlterationFactory.createHeuristicSequenceAlteration(alterationStart, alleleSymbols, referenceSymbols);
				if (sequenceAlteration == null) {
					callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "All alleles are identical to the reference", null));
					continue;
				}
				final MappingVariant variant = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
				// Only "het" and "hom", in any case, set a zygosity; any other value leaves it
				// unset.
				if (zygosityColumn != null) {
					final String zygosity = valueOf(split, zygosityColumn).trim();
					if ("het".equalsIgnoreCase(zygosity)) {
						variant.setZygosity(Zygosity.Heterozygous);
					} else if ("hom".equalsIgnoreCase(zygosity)) {
						variant.setZygosity(Zygosity.Homozygous);
					}
				}
				// Every column of the line becomes an annotation of the variant
				for (int i = 0; i < header.size(); i++) {
					// Short rows pad with "" and empty values are left out. The annotation key is
					// the untrimmed header name, unlike the trimmed keys of the column map.
					final String value = valueOf(split, i);
					if (!value.isEmpty()) {
						variant.addAnnotation(header.get(i), value);
					}
				}
				// Each variant is handed on alone in a one-element list, with empty strings for
				// the two other arguments.
				final List<Variant> variants = new ArrayList<Variant>();
				variants.add(variant);
				callback.handleLineSingleSampleVariants(chromosomeName, "", "", variants);
			}
			// Reached only when the loop ends normally, so a rejected header leaves the progress
			// where it was.
			activity.setProgress(1);
		} finally {
			reader.close();
		}
	}

	private static String valueOf(List<String> split, int column) {
		// Columns beyond the end of a row read as "".
		return column < split.size() ? split.get(column) : "";
	}

	/** COSMIC numbers the sex chromosomes and the mitochondrion 23, 24 and 25. */
	private static String toChromosomeName(String cosmicChromosome) {
		if ("23".equals(cosmicChromosome)) {
			return "X";
		}
		if ("24".equals(cosmicChromosome)) {
			return "Y";
		}
		if ("25".equals(cosmicChromosome)) {
			return "MT";
		}
		// Any other name is returned unchanged, for example "7".
		return cosmicChromosome;
	}

	/**
	 * The deleted bases as the description names them, else (only a length or nothing given) as the reference has
	 * them at the genome position.
	 */
	private static byte[] deletedSymbols(VariantParserCallback callback, String chromosomeName, int start, int end, String describedSymbols, boolean minusStrand) throws ChromosomeRangeViolationException {
		// A leading letter tells named bases from a length: "ACT" is used as given, while "3" or
		// "" falls back to the reference. The reference symbols are used as returned, without a
		// reverse complement.
		if (!describedSymbols.isEmpty() && Character.isLetter(describedSymbols.charAt(0))) {
			return toGenomeStrand(describedSymbols, minusStrand);
		}
		return callback.getReferenceSymbols(chromosomeName, start - 1, end);
	}

	private static byte[] toGenomeStrand(String symbols, boolean minusStrand) {
		// Upper-casing comes first because the patterns accept lower-case bases; on the minus
		// strand "AC" becomes "GT".
		final String upperCase = symbols.toUpperCase();
		return AlphabetTools.convertToBytes(minusStrand ? AlphabetTools.getReverseComplement(upperCase, DNA_ALPHABET) : upperCase, DNA_ALPHABET);
	}
}
