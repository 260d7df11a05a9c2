package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.baseimplementation.formats.vcf.VcfFormat.VcfAlleleType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Key declaration for an INFO header entry in VCF
 */
class VcfInfoMetaDeclaration implements VcfMetaEntry {

    /**
     *
     * @return - empty list of VcfInfoMetaDeclarations
     */
    public static List<VcfInfoMetaDeclaration> createEmptyList() {
        // Returns a new mutable list on every call.
        return new ArrayList<VcfInfoMetaDeclaration>();
    }

    /**
     * Enumerated INFO field types
     */
    enum VcfInfoType {
        INTEGER("Integer"),
        FLOAT("Float"),
        FLAG("Flag"),
        CHARACTER("Character"),
        STRING("String");

        public final String key;

        VcfInfoType(String key) {
            this.key = key;
        }
    }

    /**
     * Internal enum for INFO parsing properties
     */
    enum VcfInfoField {
        /**
         * Each pattern is searched anywhere in the text, ignoring case, and group 1 holds the
         * value. Description's greedy .* runs to the last quote: Description="a",X="b" yields
         * a",X="b.
         */
        ID("Id", "ID=(\\w+)"),
        /**
         * Also accepts lower-case "a" and "g"; VcfAlleleType.fromString ignores case as well.
         */
        NUMBER("Number", "Number=(\\d+|A|G|\\.)"),
        TYPE("Type", "Type=(Integer|Float|Flag|Character|String)"),
        DESCRIPTION("Description", "Description=\"(.*)\"");

        public final String key;
        public final Pattern regex;

        VcfInfoField(String key, String regex) {
            this.key = key;
            this.regex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        public static VcfInfoField fromString(String key) {
            for (VcfInfoField type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }


    private final String infoId;
    private final VcfAlleleType number;
    private final Integer numberInteger;
    private final VcfInfoType type;
    private final String description;

    /**
     * Create a VCF INFO declaration, describing the following fields:
     * ID - the key used for the info field (e.g. AF or DP)
     * Number - How so many values this info shoulds contain
     * Type - The type of each info value
     * Description - Freetext description of the info field
     *
     * @param infoId  - the Id of the info field (key)
     * @param number  - Number of values the info field should contain
     * @param numberInteger - the number of values when number is INTEGER
     * @param type    - the type of values contained in the info field
     * @param description - Free text description of the field
     */
    public VcfInfoMetaDeclaration(String infoId, VcfAlleleType number, Integer numberInteger, VcfInfoType type, String description) {
        // All four fields are required. numberInteger may be null unless number is INTEGER.
        if (!(infoId != null && number != null && type != null && description != null)) {
            throw new IllegalArgumentException("All entries for VcfInfoMetaDeclaration must be non-null values. "
                    +"(Id='"+infoId+"', 'Number='"+number+"', Type='"+type+"', Description='"+description+"')");
        }
        if (number == VcfAlleleType.INTEGER && numberInteger == null)
        {
            throw new IllegalArgumentException("numberIntegerValue must have non-null value when VcfInfoMetaDeclaration specifies number type "+VcfAlleleType.INTEGER);
        }
        this.infoId = infoId;
        this.number = number;
        this.numberInteger = numberInteger;
        this.type = type;
        this.description = description;
    }

    /**
     * Parse a INFO meta-information declaration as definied in the VCF specification
     */
    public static VcfInfoMetaDeclaration parse(String info) {
        // A null argument is rejected here with the same message, not with a NullPointerException.
        if (info == null || !info.startsWith("<") || !info.endsWith(">")) {
            throw new IllegalArgumentException("INFO content must be enclosed by \"<\" and \">\" characters");
        }
        String id = null;
        VcfAlleleType number = null;
        Integer numberIntegerValue = null;
        VcfInfoType type = null;
        String description = null;

        // Fields are checked in declaration order, so the error names the first one that is
        // missing or malformed.
        for (VcfInfoField property : VcfInfoField.values()) {
            Matcher m = property.regex.matcher(info);
            if (m.find()) {
                String value = m.group(1);
                switch (property) {
                    case ID:
                        id = value;
                        break;
                    case NUMBER:
                        try {
                            // Digits become a fixed count. "A", "G" and "." fail parseInt and go
                            // through fromString. Digits beyond int range also fail parseInt, and
                            // fromString then returns null, which the constructor rejects.
                            numberIntegerValue = Integer.parseInt(value);
                            number = VcfAlleleType.INTEGER;
                        } catch (NumberFormatException e) {
                            number = VcfAlleleType.fromString(value);
                        }
                        break;
                    case TYPE:
                        // The TYPE pattern admits only the five names, so upper-casing always
                        // gives a valid constant.
                        type = VcfInfoType.valueOf(value.toUpperCase());
                        break;
                    case DESCRIPTION:
                        // Decodes escaped quotes and backslashes inside the quoted text.
                        description = VcfFormat.unescape(value);
                        break;
                    default:
                        break;
                }
            } else {
                throw new IllegalArgumentException("Missing or invalid  value for field '" + property.key + "' in INFO declaration '" + info + "'");
            }
        }
        return new VcfInfoMetaDeclaration(id, number, numberIntegerValue, type, description);
    }

    @Override
    public String toString() {
        // The output has no enclosing "<" and ">", so it must be wrapped before passing it back to
        // parse.
        StringBuilder infoString = new StringBuilder();
        try {
            infoString.append("ID=" + infoId);
            // INTEGER prints the stored count, such as Number=1; the others print their symbol,
            // such as Number=A.
            infoString.append(",Number=" + (number.equals(VcfAlleleType.INTEGER) ? numberInteger : number.value));
            infoString.append(",Type=" + type.key);
            infoString.append(",Description=\"" + description + "\"");
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return infoString.toString();
    }

    // Accessors
    public String getInfoId() {
        return infoId;
    }

    public VcfAlleleType getNumber() {
        return number;
    }

    public Integer getNumberInteger() {
        return numberInteger;
    }

    public VcfInfoType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }


}
