package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Key/value pairs for elements defined in the VCF specification
 */
class VcfFormat {
    ;
    /**
     * VCFv4.1 is set as the default version
     */
    static final VcfVersion defaultVersion = VcfVersion.VERSION_41;

    static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
    /**
     * Symbol index of 'N' in the DNA alphabet, looked up once when the class loads.
     */
    static final byte unknownSymbolIndex = dnaAlphabet.getSymbolIndex('N');

    /**
     * Quotes are unescaped first, then backslashes. For example, a\"b\\c becomes a"b\c. A null
     * argument throws NullPointerException.
     */
    static public String unescape(String escaped) {
        return escaped.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    ;

    /**
     * Header columns in the VCF file prior to genotype samples
     * (Listed in order of appearance in VCF)
     */
    enum VcfColumn {
        /**
         * Declaration order must match the file's column order, as noted above; reordering changes
         * ordinal() values.
         */
        CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, FORMAT;
    }

    /**
     * Valid values for the "Number" in a sequenceVariant /metainformation declaration
     */
    enum VcfAlleleType {
        ALTERNATE_ALLELE("A"), // one value per alternate allele
        ALTERNATE_GENOTYPE("G"), // one value for each possible genotype
        UNBOUND("."), // an unbounded number of values per sample
        /**
         * The empty value is never matched by fromString. The actual count is stored separately by
         * callers.
         */
        INTEGER(""); // placeholder value when number of values is specified as an integer

        public final String value;

        VcfAlleleType(String value) {
            this.value = value;
        }

        /**
         * Alternative to 'valueOf' that returns null instead of throwing an
         * exception.
         *
         * @param value String value corresponding to a VcfAlleleType
         * @return enumerated value for value, or null if none exists
         */
        public static VcfAlleleType fromString(String value) {
            for (VcfAlleleType type : values()) {
                // INTEGER is excluded, so fromString("") returns null rather than INTEGER.
                if (type.value.equalsIgnoreCase(value) && type != INTEGER) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Valid VCF formats
     */
    enum VcfVersion {
        VERSION_40("VCFv4.0", "4.0"),
        VERSION_41("VCFv4.1", "4.1"),
        VERSION_42("VCFv4.2", "4.2");

        public final String value;
        public final String version;

        VcfVersion(String value, String version) {
            this.value = value;
            this.version = version;
        }

        /**
         * Compares against the full marker such as "VCFv4.2", not the short "4.2", ignoring case.
         * Unknown markers give null.
         */
        public static VcfVersion fromMarkerValue(String value) {
            for (VcfVersion version : values()) {
                if (version.value.equalsIgnoreCase(value)) {
                    return version;
                }
            }
            return null;
        }
    }

    /**
     * Enumeration of key entries for meta-information lines in a VCF header
     */
    enum VcfHeaderKey {
        FILE_FORMAT("fileformat"),
        FILE_DATE("fileDate"),
        FILE_ENCODING("fileEncoding"),
        FILE_ORIGIN("fileOrigin"),
        SOURCE("source"),
        REFERENCE("reference"),
        INFO("INFO"),
        FORMAT("FORMAT");

        public final String key;

        VcfHeaderKey(String key) {
            this.key = key;
        }

        /**
         * Matches key text ignoring case. Keys not listed, such as "FILTER", return null.
         */
        public static VcfHeaderKey fromString(String value) {
            for (VcfHeaderKey key : values()) {
                if (key.key.equalsIgnoreCase(value)) {
                    return key;
                }
            }
            return null;
        }
    }


}
