package com.zalvevio.baseimplementation.formats.vcf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Storage of a parsed VCF ALT meta-information line
 * Example of an ALT line: ID=DEL,Description="Deletion"
 */
class VcfAltMetaInformation implements VcfMetaInformation {

    /**
     * The possible fields in an VCF ALT line
     */
    enum VcfInfoField {

        /**
         * Lazy match stops at the first ',' or '>', e.g. "<ID=DEL,Description=\"Deletion\">" gives
         * "DEL"; matching ignores case.
         */
        ID("Id", "ID=(.*?)[,>]"),
        /**
         * Greedy match runs to the last quote, so quotes inside the description stay in the
         * captured value.
         */
        DESCRIPTION("Description", "Description=\"(.*)\"");

        public final String key;
        public final Pattern regex;

        VcfInfoField(final String key, final String regex) {
            this.key = key;
            this.regex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        /**
         * Compares against the field key ("Id" or "Description") ignoring case, not the constant
         * name; returns null when nothing matches.
         */
        public static VcfInfoField fromString(final String key) {
            for (final VcfInfoField vcfInfoField : VcfInfoField.values()) {
                if (vcfInfoField.key.equalsIgnoreCase(key)) {
                    return vcfInfoField;
                }
            }
            return null;
        }

    }

    /**
     * Predefined ALT entries; each key is the entry's id, e.g. DUP_TANDEM has key "DUP:TANDEM".
     */
    enum VcfAltSupportedId {
        CNV(new VcfAltMetaInformation("CNV", "Copy number variable region")),
        INV(new VcfAltMetaInformation("INV", "Inversion")),
        INS(new VcfAltMetaInformation("INS", "Insertion")),
        DEL(new VcfAltMetaInformation("DEL", "Deletion")),
        DUP_TANDEM(new VcfAltMetaInformation("DUP:TANDEM", "Tandem Duplication"));

        public final String key;
        public final VcfAltMetaInformation vcfAltMetaInformation;

        VcfAltSupportedId(final VcfAltMetaInformation vcfAltMetaInformation) {
            this.key = vcfAltMetaInformation.id;
            this.vcfAltMetaInformation = vcfAltMetaInformation;
        }
    }

    /**
     * Field id: ID
     */
    private final String id;
    /**
     * Field id: Description
     */
    private final String description;

    /**
     * Create a new VcfAltDeclaration with the given key-value pairs
     * <p>
     * All values must be non-null. If not, an IllegalArgumentException is thrown
     * </p>
     *
     * @param id          Id value
     * @param description Description value
     * @throws IllegalArgumentException if any of the values are null
     */
    public VcfAltMetaInformation(final String id, final String description) {

        if (id == null || description == null) {
            throw new IllegalArgumentException("All entries for VcfAltMetaDeclaration must be non-null values. (Id='" + id + "', Description='" + description + "')");
        }

        this.id = id;
        this.description = description;

    }

    /**
     * Create a new VcfAltDeclaration from the supplied string on the format
     * "ID=<ID>,Description=\"<description>\"
     *
     * @param infoDeclaration The string holding the information for the declaration
     * @throws IllegalArgumentException If infoDeclaration is malformed or does not hold all needed information
     * @return a new VcfAltMetaDeclaration
     */
    public static VcfAltMetaInformation fromString(final String infoDeclaration) {

        if (infoDeclaration == null || (!infoDeclaration.startsWith("<") && infoDeclaration.endsWith(">"))) {
            throw new IllegalArgumentException("ALT content must be enclosed by \"<\" and \">\" characters");
        }

        String id = null;
        String description = null;

        // Each field is searched for anywhere in the string, so field order in the input does not
        // matter, and the first match wins.
        for (final VcfInfoField vcfInfoField : VcfInfoField.values()) {

            final Matcher matcher = vcfInfoField.regex.matcher(infoDeclaration);

            // Both ID and Description are required; a missing one rejects the whole line.
            if (!matcher.find()) {
                throw new IllegalArgumentException("Missing or invalid  value for field '" + vcfInfoField.key + "' in INFO declaration '" + infoDeclaration + "'");
            }

            final String value = matcher.group(1);

            switch (vcfInfoField) {
                case ID:
                    id = value;
                    break;
                case DESCRIPTION:
                    description = VcfTools.resolveDescriptionEscapedString(value);
                    break;
            }

        }

        return new VcfAltMetaInformation(id, description);

    }

    /**
     * Hash and equality both use id and description, keeping them consistent for use as map keys
     * or set members.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VcfAltMetaInformation other = (VcfAltMetaInformation) obj;
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID=" + id);
        builder.append(",Description=\"" + description + "\"");
        return builder.toString();
    }


    /**
     * Get the content as a string
     *
     * @return a string holding the ALT meta-information line without the leading "##ALT=" prefix
     */
    public String asString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID=" + id);
        builder.append(",Description=\"" + description + "\"");
        return builder.toString();
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

}
