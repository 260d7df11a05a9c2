/*
 * Shared helpers for reading and writing VCF: enums for file versions, header keys, fixed column
 * names and Number codes, plus separator patterns and quote escaping. It also holds a sanitizer
 * that replaces characters with meaning in VCF fields, and removal of an import annotation from
 * variants.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class VcfTools {

	enum VcfVersion {

		VERSION_40("VCFv4.0", "4.0"), VERSION_41("VCFv4.1", "4.1"), VERSION_42("VCFv4.2", "4.2"),
		VERSION_43("VCFv4.3", "4.3");

		public final String value, version;

		VcfVersion(final String value, String version) {
			this.value = value;
			this.version = version;
		}

		/**
		 * Matches the full header string such as VCFv4.2, ignoring case, rather than the short
		 * version, and returns null when nothing matches.
		 */
		public static VcfVersion fromValue(final String value) {

			for (final VcfVersion vcfVersion : VcfVersion.values()) {
				if (vcfVersion.value.equalsIgnoreCase(value)) {
					return vcfVersion;
				}
			}

			return null;
		}
	}

	static final VcfVersion defaultVersion = VcfVersion.VERSION_42;

	/**
	 * Only 4.1 and 4.2 are listed, although the enum also names 4.0 and 4.3.
	 */
	static final VcfVersion[] supportedVersions = { VcfVersion.VERSION_41, VcfVersion.VERSION_42 };

	enum FixedColumn {

		CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, FORMAT;
	}

	enum HeaderKey {

		FILE_FORMAT("fileformat"), FILE_DATE("fileDate"), FILE_ENCODING("fileEncoding"), FILE_ORIGIN(
				"fileOrigin"), REF_OVERLAP("refOverlap"), SOURCE("source"), CONTIG("contig"), REFERENCE(
						"reference"), INFO("INFO"), FORMAT("FORMAT");

		public final String key;

		HeaderKey(final String key) {
			this.key = key;
		}

		public static HeaderKey fromKey(final String key) {
			for (final HeaderKey headerKey : HeaderKey.values()) {
				if (headerKey.key.equalsIgnoreCase(key)) {
					return headerKey;
				}
			}
			return null;
		}
	};

	enum NumberValue {

		ALTERNATE_ALLELE("A"), ALTERNATE_GENOTYPE("G"), REF_ALT("R"), UNBOUND("."), INTEGER("");

		public final String value;

		NumberValue(final String value) {
			this.value = value;
		}

		/**
		 * INTEGER is skipped, so only A, G, R or a dot map to a code; digit counts must be parsed
		 * by the caller.
		 */
		public static NumberValue fromValue(final String value) {
			for (final NumberValue numberValue : NumberValue.values()) {
				if (numberValue.value.equalsIgnoreCase(value) && numberValue != NumberValue.INTEGER) {
					return numberValue;
				}
			}
			return null;
		}

	}

	static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
	static final byte nSymbolIndex = dnaAlphabet.getSymbolIndex('N');

	/**
	 * fieldSeparatorPattern splits on whitespace runs or semicolons; infoSeparatorPattern also
	 * splits on = and commas, so key=value pairs break into tokens.
	 */
	static final Pattern fieldSeparatorPattern = Pattern.compile("\\s+|;"),

			infoSeparatorPattern = Pattern.compile("\\s+|;|=|,");

	/**
	 * unescape restores escaped quotes before escaped backslashes. escape works the other way
	 * round, doubling backslashes before escaping quotes, so the backslashes it adds are not
	 * doubled again.
	 */
	public static String unescape(final String str) {
		return str.replace("\\\"", "\"").replace("\\\\", "\\");
	}

	public static String escape(final String str) {
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static final Map<String, String> replacements = createReplacements();

	private static Map<String, String> createReplacements() {

		final Map<String, String> map = new HashMap<String, String>();

		map.put(" ", "_");
		map.put("\t", " ");
		map.put(";", "|");
		map.put("=", "-");
		map.put(",", "|");
		// sanitize applies each key as a regular expression with replaceAll, so this key removes a
		// whole angle-bracketed run such as <x>.
		map.put("<[^>]*>", "");

		return Collections.unmodifiableMap(map);
	}

	public static String sanitize(final String str) {
		String newStr = str;
		for (final String oldStr : replacements.keySet()) {
			newStr = newStr.replaceAll(oldStr, replacements.get(oldStr));
		}

		// Brackets left unpaired after the map's rules become parentheses, so "a<b>c, d" becomes
		// "ac|_d" and "x>y" becomes "x)y".
		newStr = newStr.replace('<', '(');
		newStr = newStr.replace('>', ')');

		return newStr;

	}

	/**
	 * Remove the VcfImportLineInfo annotations on the passed Variants and
	 * return the list containing them. Note that the original list will be
	 * modified.
	 */
	public static List<Variant> removeImportLineInfo(final List<Variant> variants) {

		for (final Variant variant : variants) {
			variant.removeAnnotation("b58b7eca80b1_VcfImportLineInfo");
		}

		// The same list instance is returned, not a copy.
		return variants;
	}
}
