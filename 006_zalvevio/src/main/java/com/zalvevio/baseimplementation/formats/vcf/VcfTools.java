package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Various constants and helper methods for the Vcf implementation.
 */
public class VcfTools {
	// //##############################################################################################################
	// FILE FORMAT

	enum VcfFileFormat {
		/**
		 * Of these formats, only VCFv4.3 has isAdReserved set.
		 */
		VERSION_40("VCFv4.0", "4.0", false),
		VERSION_41("VCFv4.1", "4.1", false),
		VERSION_42("VCFv4.2", "4.2", false),
		VERSION_43("VCFv4.3", "4.3", true);

		public final String value;
		public final String version;
		/** VCF 4.3 requires that Read depths are reported in the AD field (and not CLCAD2) */
		private final boolean isAdReserved;

		/**
		 * Constructor
		 * 
		 * @param markerValue the {@link VcfFileFormat}'s marker value
		 * @param userString a {@link String} user readable representation of the VCF format
		 * @param isAdReserved if the GENOTYPE FORMAT tag AD (allelic depth) should be used as normal.
		 * Otherwise it should use a custom definition due to AD being resolved
		 */
		VcfFileFormat(String markerValue, String userString, boolean isAdReserved) {
			this.value = markerValue;
			this.version = userString;
			this.isAdReserved = isAdReserved;
		}

		/**
		 * If the GENOTYPE FORMAT tag AD (allelic depth) should be used as normal.
		 * Otherwise it should use a custom definition due to AD being resolved
		 * @return true if AD has been resolved
		 */
		public boolean isAdReserved() {
			return isAdReserved;
		}

		/**
		 * Returns a {@link VcfFileFormat} specified by {@code markerValue}
		 * 
		 * @param markerValue - the marker value of the needed {@link VcfFileFormat}
		 * 
		 * @return the specified {@link VcfFileFormat} or {@code null}, if none existed
		 */
		public static VcfFileFormat fromMarkerValue(String markerValue) {
			for (VcfFileFormat vcfFileFormat : values()) {
				// Matching ignores case, so "vcfv4.2" also yields VERSION_42. A null or unknown
				// marker returns null.
				if (vcfFileFormat.value.equalsIgnoreCase(markerValue)) {
					return vcfFileFormat;
				}
			}
			return null;
		}
	}

	/**
	 * Supported VCF file format
	 */
	static final VcfFileFormat SUPPORTED_FILE_FORMAT = VcfFileFormat.VERSION_42;
	/**
	 * VCF file formats supported with the same parsing / writing algorithms
	 */
	static final VcfFileFormat[] EQUALLY_SUPPORTED_FORMATS = { VcfFileFormat.VERSION_41, VcfFileFormat.VERSION_42 };

	// ##############################################################################################################
	// maintained

	/**
	 * VcfMetaInformationType, VcfMetaInformationNumber, VcfColumn and VcfFileFormat are all considered an integral
	 * part of the Vcf API implementation and should be updated if any standard updates.
	 */

	/**
	 * Marks a line as a VCF meta information line
	 */
	static final String META_MARKER = "##";
	/**
	 * Marks a header line as the fixed header
	 */
	static final String FIXED_HEADER = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO";
	/**
	 * Marks a header line to contain FORMAT columns
	 */
	static final String FORMAT_HEADER = "\tFORMAT";
	/**
	 * Marks a header line to contain INFO columns
	 */
	static final String INFO_HEADER = "\tINFO";
	/**
	 * Missing values in various output formats
	 */
	static final String MISSING_VALUE = ".";

	/**
	 * Alphabet used by VCF
	 */
	static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();
	/**
	 * Index of the symbol N in the DNA alphabet used for VCF.
	 */
	static final byte N = ALPHABET.getSymbolIndex('N');

	/**
	 * Identifier for unphased genotypes
	 */
	static final String UNPHASED = "/";
	/**
	 * Identifier for phased genotypes
	 */
	static final String PHASED = "|";
	/**
	 * Symbol for genotypes that is missing in the call
	 */
	static final String GENOTYPE_MISSING_ALLELE = MISSING_VALUE;

	/**
	 * The defined PASS value of the FILTER column, i.e. no filtering has been applied to the record
	 */
	static final String VCF_FILTER_COLUMN_PASS = "PASS";

	/**
	 * The alt allele for a star allele
	 */
	static final String ALT_STAR_ALLELE = "*";
	/**
	 * The symbol index for a star alt allele
	 */
	static final byte ALT_STAR_ALLELE_SYMBOL_INDEX = (byte) 100;

	/**
	 * A {@link Pattern} for splitting a {@code String} on white spaces and/or semi colons (used for INFO)
	 */
	static final Pattern WHITE_SPACE_OR_SEMI_COLON_PATTERN = Pattern.compile("\\s+|;");
	/**
	 * A {@link Pattern} for splitting a {@code String} on white spaces and/or semi colons and/or equal signs and/or
	 * comma (used for META)
	 */
	static final Pattern WHITE_SPACE_OR_SEMI_COLON_OR_EQUAL_OR_COMMA_PATTERN = Pattern
			.compile("\\s+|;|=|,");
	/**
	 * The GT - index of the reference allele (always the first alt in VCF file)
	 */
	static final int GT_REFERENCE_INDEX = 0; // See 2.3.1 Genotype fields and 6.2 Genotype specifications
	/**
	 * The GT - separator between genotype annotations (INFO)
	 */
	static final String GENOTYPE_ANNOT_SEPARATOR = "/";
	/**
	 * The separator between INFO fields
	 */
	static final String INFO_FIELD_ID_SEPARATOR = ";";
	/**
	 * The separator for field vector (INFO)
	 */
	static final String INFO_FIELD_DATA_SEPARATOR = ",";
	/**
	 * The internal data separator when reading/writing a field vector (INFO)
	 */
	static final String INFO_FIELD_DATA_INTERNAL_SEPARATOR = "|";

	/**
	 * The {@link ClcKeyValue} annotation added to an Annotatable to hold information on the line in the Vcf file used
	 * to create/annotate the element
	 * 
	 * @see VcfImportLineInfo
	 */
	static final String IMPORT_LINE_INFO_KEY = "b58b7eca80b1_VcfImportLineInfo";

	/**
	 * The {@link ClcKeyValue} annotation added to an Annotatable to hold information on the true Vcf symbolic ALT allele
	 */
	static final String SYMBOLIC_ALT_INFO_KEY = "b58b7eca80b1_SymbolicAlt";

	/**
	 * Value of annotation "usesRefOverlap" that is considered true.
	 */
	static final String USES_REF_OVERLAP_TRUE = "true";
	/**
	 * Value of annotation "usesRefOverlap" that is considered false.
	 */
	static final String USES_REF_OVERLAP_FALSE = "false";

	/**
	 * The {@code VCF meta information} types
	 * 
	 * <p>
	 * See §1.2.1 Meta-information lines
	 */
	enum VcfMetaInformationType {

		/**
		 * VCF file format - must be the first line of a VCF file
		 * 
		 * <p>
		 * See §1.2.1 Meta-information lines.
		 */
		FILE_FORMAT("fileformat"),
		/**
		 * The date (YYYYMMDD) the file was created
		 */
		FILE_DATE("fileDate"),
		/**
		 * The file encoding (UTF-8)
		 */
		FILE_ENCODING("fileEncoding"),
		/**
		 * A single string describing the origin of the file
		 */
		FILE_ORIGIN("fileOrigin"),
		/**
		 * The reference overlap declaration
		 */
		REF_OVERLAP("refOverlap"),
		/**
		 * A single string as a free text description of the Source of the file
		 */
		SOURCE("source"),
		/**
		 * A contig declaration
		 */
		CONTIG("contig"),
		/**
		 * The reference used for the VCF file
		 * 
		 * <p>
		 * In 4.2 an assembly key-value pair is recommended if available. In 4.3 a url is preferable
		 */
		REFERENCE("reference"),
		/**
		 * The symbolic alt allele contexts for the VCF file
		 * 
		 * <p>
		 * Key used in order for us to be compatible with SV files
		 */
		ALT("ALT"),
		/**
		 * The information field types
		 */
		INFO("INFO"),
		/**
		 * The FORMAT fields in the genotypes columns for the VCF file
		 */
		FORMAT("FORMAT");

		public final String key;

		/**
		 * Constructor
		 * 
		 * @param key The vcf meta declaration marker value the type in the metaLine
		 */
		VcfMetaInformationType(String key) {
			this.key = key;
		}

		/**
		 * Returns the {@link VcfMetaInformationType} regardless of case
		 * 
		 * @param key the vcfMetaDeclarationType identifier
		 * 
		 * @return the {@link VcfMetaInformationType} represented by {@code key} or {@code null}, if none was found
		 */
		public static VcfMetaInformationType fromString(String key) {
			for (VcfMetaInformationType vcfMetaDeclarationType : values()) {
				// Keys match case-insensitively. Null or unknown keys return null.
				if (vcfMetaDeclarationType.key.equalsIgnoreCase(key)) {
					return vcfMetaDeclarationType;
				}
			}
			return null;
		}
	}

	/**
	 * The {@code VCF meta information} number types
	 * 
	 * <p>
	 * If a perl validated file contains other number identifiers that this class does not handle a check should be made
	 * for parsing should be made. See §1.2.1 Meta-information lines
	 */
	enum VcfMetaInformationNumber {

		/**
		 * If the number is defined as A! Explicitly replaced with this number if lists tags that is one value per ALT
		 * allele
		 */
		ALTERNATE_ALLELE("A"),
		/**
		 * If the number is defined as G! Explicitly replaced with this number if lists tags that is one value per
		 * genotype
		 */
		ALTERNATE_GENOTYPE("G"),
		/**
		 * If the number is defined as R! Explicitly replaced with this number if lists tags that is one value per one
		 * value per allele including the reference
		 */
		REF_ALT("R"),
		/**
		 * If the number is defined as .
		 */
		UNBOUND("."),
		/**
		 * Other numbers and number declarations are seen as integers and should be represented by this value
		 * 
		 * <p>
		 * See §1.2.1 Meta-information lines
		 */
		INTEGER("");

		/** The number as found in the VCF file */
		public final String value;

		/**
		 * Constructor
		 * 
		 * @param value the number declaration
		 */
		VcfMetaInformationNumber(String value) {
			this.value = value;
		}

		/**
		 * Returns the {@link VcfMetaInformationNumber} specified by {@code number}
		 * 
		 * @param number - the parsed number in the VCF file - If the value is an integer use an empty {@link String} ("")
		 * 
		 * @return the specified {@link VcfMetaInformationNumber} or {@code null}, if none existed
		 */
		public static VcfMetaInformationNumber fromString(String number) {
			// INTEGER is skipped, so it is never returned. "A", "G", "R" and "." map to their
			// types; an integer such as "2", an empty string or null returns null.
			for (VcfMetaInformationNumber vcfMetaDeclarationNumber : values()) {
				if (vcfMetaDeclarationNumber.value.equalsIgnoreCase(number)
						&& vcfMetaDeclarationNumber != INTEGER) {
					return vcfMetaDeclarationNumber;
				}
			}
			return null;
		}
	}

	/**
	 * The VCF columns
	 */
	enum VcfColumn {
		/**
		 * Declared in the order of FIXED_HEADER followed by FORMAT_HEADER.
		 */
		CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, FORMAT
	}

	/**
	 * Removes any html tags including their delimiting < and > characters
	 * 
	 * @param string the {@link String} to remove html tags from
	 * 
	 * @return a copy of {@code string} without html tags or {@code null} if {@code string == null}
	 */
	public static String removeHtml(String string) {
		// Removes each span from "<" to the next ">"; e.g. "a<b>c" becomes "ac", while an unclosed
		// "a<b" is left unchanged.
		return string == null ? null : string.replaceAll("<[^>]*>", "");
	}

	/**
	 * Removes any html tags, delimiting < and > characters and it enforces the allowed INFO key format
	 * 
	 * @param key the {@link String} to clean up
	 * 
	 * @return a copy of {@code key} without html tags or {@code null} if {@code key == null}
	 */
	public static String cleanUpInfoKey(String key) {

		if (key == null) {
			return null;
		}

		String result = removeHtml(key);

		// Replacements run in map insertion order. Runs of invalid characters become "_" first,
		// then a leading digit or dot gets a "_" prefix; e.g. "<i>1 x</i>" becomes "1 x", then
		// "1_x", then "_1_x".
		Set<String> keys = INFO_KEY_REPLACEMENTS.keySet();
		for (String regex : keys) {
			result = result.replaceAll(regex, INFO_KEY_REPLACEMENTS.get(regex));
		}

		return result;

	}

	/**
	 * Map from a regex to a regex replacement string used to guarantee the clean up of invalid INFO values in the vcf
	 * format
	 */
	public static final Map<String, String> INFO_KEY_REPLACEMENTS = createInfoKeyReplacementMap();

	/**
	 * Creates a {@link Map} from the first regex matching string to the second regex matching string for regex
	 * replacements
	 * 
	 * @return a {@link Map} from the first regex matching string to the second regex matching string for regex
	 * replacements
	 */
	private static Map<String, String> createInfoKeyReplacementMap() {
		// A LinkedHashMap keeps the insertion order that cleanUpInfoKey relies on.
		Map<String, String> result = new LinkedHashMap<>();
		//replace any non allowed characters in the key string with an underscore (also any html and the allowed punctuation marks)
		result.put("[^0-9A-Za-z.]+", "_");
		//Replace first character if it is always a digit or a dot
		result.put("(^[0-9.])", "_$1");
		// The map is read-only, so callers cannot alter this shared public map.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Encodes a valid {@code value} info value
	 * 
	 * @param value the {@code value} to encoded
	 * 
	 * @return an encoded {@link String} version of {@code value} or {@code null} if {@code value == null}
	 */
	public static String infoValueEncode(String value) {
		if (value == null) {
			return null;
		}

		StringBuilder codedValue = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			// Spaces become underscores and ':' passes through unencoded; other listed characters
			// are percent-encoded. For example, "a b;c" becomes "a_b%3Bc". percentDecode does not
			// turn "_" back into a space.
			if (c == ' ') {
				codedValue.append('_');
			} else {
				codedValue.append(c == ':' ? c : percentEncode(c));
			}
		}
		return codedValue.toString();
	}

	/**
	 * Decodes a single character in the form of three character percent coding into a {@link Character}
	 * 
	 * @param code the three character String that has to be decoded
	 * 
	 * @return a {@link Character} of the decoded character value if {@code code} is a valid percent encoding of a single
	 * character according to the VCF specifications or {@code null} if not
	 */
	private static Character singlePercentDecode(String code) {
		int index = ArrayTools.indexOfEquals(PERCENT_ENCODED, code);
		// PERCENT_ENCODED and PERCENT_UNENCODED are parallel arrays: index i in one pairs with
		// index i in the other, so both must keep the same length and order.
		return index == -1 ? null : Character.valueOf(PERCENT_UNENCODED[index]);
	}

	/**
	 * Characters in VCF annotation values that must be percent encoded
	 */
	static final char[] PERCENT_UNENCODED = { ':', ';', '=', '%', ',', '\r', '\n', '\t' };
	/**
	 * Percent encoded values of special characters in VCF annotation values
	 */
	static final String[] PERCENT_ENCODED = { "%3A", "%3B", "%3D", "%25", "%2C", "%0D", "%0A", "%09" };

	/**
	 * Encodes a single character in percent coding according to the VCF format specification
	 * 
	 * @param c the character to encode
	 * 
	 * @return a three character {@code String} of percent encoding of the character according to the VCF format
	 * specification or {@code c} as a {@link String} if it does not need to be encoded.
	 */
	public static String percentEncode(char c) {
		int index = ArrayTools.indexOf(PERCENT_UNENCODED, c);
		// Characters not in the table are returned as a one-character string.
		return index == -1 ? "" + c : PERCENT_ENCODED[index];
	}

	/**
	 * Removes percent encoding from a String if present
	 * 
	 * @param str the {@link String} to decode
	 * 
	 * @return a copy of {@code str} with percent encoding removed or {@code null} if {@code str} is {@code null}
	 */
	public static String percentDecode(String str) {
		if (str == null) {
			return null;
		}

		StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// A '%' needs two more characters after it. One within the last two positions, or one
			// followed by an unknown code such as "%ZZ", is copied as-is. For example, "a%3Bb"
			// decodes to "a;b".
			if (c == '%' && i + 2 < str.length()) { // Test if it is a percent coding
				Character unencoded = singlePercentDecode(str.substring(i, i + 3));
				if (unencoded != null) {
					c = unencoded;
					// Skips the two code characters; the loop increment then moves past the third.
					i += 2;
				}
			}
			decoded.append(c);
		}
		return decoded.toString();
	}

	/**
	 * Resolves escaped quotes and escaped backslashes inside of {@code escapedString}
	 *
	 * @param escapedString the escaped string to resolve
	 *
	 * @return the resolved String
	 */
	public static String resolveDescriptionEscapedString(String escapedString) {
		// Quotes are unescaped before backslashes are collapsed; e.g. a\"b becomes a"b and c\\d
		// becomes c\d. escapedString must not be null.
		String result = escapedString.replace("\\\"", "\""); //Replace an escaped quote character with a normal quote
		result = result.replace("\\\\", "\\"); //Replace a double backslash with a single backslash
		return result;
	}

	/**
	 * Cleans up INFO descriptions according to format rules (escaping backslashes and quotes)
	 * 
	 * @param description the description to format
	 * 
	 * @return a properly formatted version of {@code description} according to the VCF Specification §1.2.1
	 */
	public static String cleanUpInfoDescription(String description) {

		// Backslashes are escaped before quotes, so the backslash added in front of a quote is not
		// doubled; e.g. a"b\c becomes a\"b\\c. description must not be null.
		String result = description.replace("\\", "\\\\");
		result = result.replace("\"", "\\\"");
		return result;

	}

	/**
	 * The maximal deletion size in a symbolic alt allele DEL that will be converted into a Replace variant on import
	 * if the conversion can be handled
	 */
	public static final int VCF_IMPORT_CONVERT_SYMBOLIC_ALT_DELETION_TO_VARIANT_MAX_LENGTH = 100000;
	/**
	 * The set of supported symbolic alt alleles
	 */
	public static final Set<String> SUPPORTED_SYMBOLIC_ALTS =
			Set.of("<INV>", "<INS>", "<DUP:TANDEM>", "<DEL>");

	/**
	 * Annotation keys of inversion tracks that are not exported as INFO fields
	 */
	public static final Set<String> IGNORED_EXPORT_ANNOTATION_KEYS_FROM_INVERSIONTRACK = Set.of("Count", "Coverage",
			"Zygosity", "Frequency");

	/**
	 * Key holding the whole genotype on {@link Variant}s after import used in older Vcf versions
	 */
	static final String GENOTYPE_KEY = "Genotype";

	/**
	 * Removes any annotations of the {@link ClcKeyValue}s imported from VCF files {@link Annotatable}s in a {@link
	 * List} of {@link Annotatable}s
	 * 
	 * @param annotatables a {@link List} of {@link Annotatable} of any type
	 * @param <T> The type of annotatables in the {@link List}.
	 * 
	 * @return the initial {@link List} of {@link Annotatable}s, where any {@link ClcKeyValue}s
	 * imported from VCF files have been removed
	 */
	public static <T extends Annotatable> List<T> removeVcfImportAnnotation(List<T> annotatables) {

		// Elements are changed in place and the same list is returned. No element may be null.
		for (Annotatable annotatable : annotatables) {
			removeVcfImportAnnotation(annotatable);
		}

		return annotatables;
	}

	/**
	 * Removes any annotations of the {@link ClcKeyValue}s imported from VCF files from a {@link Annotatable}
	 * 
	 * @param annotatable a {@link Annotatable}
	 * @param <T> The type of the annotatable.
	 * 
	 * @return the initial {@link Annotatable}, where any {@link ClcKeyValue}s
	 * imported from VCF files have been removed
	 */
	public static <T extends Annotatable> T removeVcfImportAnnotation(T annotatable) {

		// Only the two VCF-import keys are removed; all other annotations stay.
		annotatable.removeAnnotation(VcfTools.IMPORT_LINE_INFO_KEY);
		annotatable.removeAnnotation(VcfTools.SYMBOLIC_ALT_INFO_KEY);

		return annotatable;

	}
}
