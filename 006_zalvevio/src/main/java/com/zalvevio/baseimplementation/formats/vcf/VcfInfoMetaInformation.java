/*
 * Models one VCF INFO definition: its ID, a Number kind with an optional count, a value type and a
 * description. fromString parses a declaration by running one case-insensitive regex per field
 * over the whole text and passing the captures to the validating constructor. toString and
 * asString render a definition back, and asString writes an undefined type as String.
 * VcfInfoSupportedId holds fixed definitions for structural-variant fields, and findCommonInfoType
 * infers a type from annotation values.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VcfInfoMetaInformation implements VcfMetaInformation {
    private final String id;
    private final VcfTools.VcfMetaInformationNumber number;
    /**
     * Required when number is INTEGER; the unbounded definitions below pass null here.
     */
    private final Integer numberIntegerValue;
    private final VcfInfoType type;
    private final String description;

    /**
     * Each pattern searches anywhere in the declaration and captures its value in group 1; ID
     * stops lazily at the first comma or ">", while DESCRIPTION runs greedily to the last quote,
     * so inner quotes stay in the value.
     */
    enum VcfInfoField {
        ID("Id", "ID=(.*?)[,>]"),
        NUMBER("Number", "Number=(\\d+|A|G|R|\\.)"),
        TYPE("Type", "Type=(Integer|Float|Flag|Character|String)"),
        DESCRIPTION("Description", "Description=\"(.*)\"");

        public final String key;
        public final Pattern regex;

        VcfInfoField(String key, String regex) {
            this.key = key;
            this.regex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        /**
         * Lookup by key, ignoring case; returns null for an unknown key.
         */
        public static VcfInfoField fromString(String key) {
            for (VcfInfoField vcfInfoField : values()) {
                if (vcfInfoField.key.equalsIgnoreCase(key)) {
                    return vcfInfoField;
                }
            }
            return null;
        }
    }

    /**
     * UDEF marks a type that could not be determined; asString writes it as String.
     */
    enum VcfInfoType {
        INTEGER("Integer"),
        FLOAT("Float"),
        FLAG("Flag"),
        CHARACTER("Character"),
        STRING("String"),
        UDEF("Undefined");

        public final String key;

        VcfInfoType(String key) {
            this.key = key;
        }
    }

    /**
     * Fixed definitions read by the header builder; SVLEN and READ_COUNT have an unbounded Number
     * and pass a null count, while DB is a Flag with count 0.
     */
    enum VcfInfoSupportedId {
        DB(new VcfInfoMetaInformation("DB", VcfTools.VcfMetaInformationNumber.INTEGER, 0, VcfInfoType.FLAG, "dbSNP membership") ),
        SVTYPE(new VcfInfoMetaInformation("SVTYPE",VcfTools.VcfMetaInformationNumber.INTEGER, 1, VcfInfoType.STRING, "Type of structural variant")),
        SVLEN(new VcfInfoMetaInformation("SVLEN",VcfTools.VcfMetaInformationNumber.UNBOUND, null, VcfInfoType.INTEGER, "Difference in length between REF and ALT alleles")),
        END(new VcfInfoMetaInformation("END",VcfTools.VcfMetaInformationNumber.INTEGER, 1, VcfInfoType.INTEGER, "End position of the variant described in this record")),
        READ_COUNT(new VcfInfoMetaInformation("READ_COUNT",VcfTools.VcfMetaInformationNumber.UNBOUND, null, VcfInfoType.INTEGER,"Number of reads aligned to the target"));

        public final String key;
        public final VcfInfoMetaInformation vcfInfoMetaInformation;

        VcfInfoSupportedId(VcfInfoMetaInformation vcfInfoMetaInformation){
            // The key is read from the definition's own ID, so the two always agree.
            this.key = vcfInfoMetaInformation.id;
            this.vcfInfoMetaInformation = vcfInfoMetaInformation;
        }
    }

    /**
     * Null or empty input gives UDEF, and more than one value gives STRING whatever the values
     * are; a single value is typed by findIndividualInfoType, so {3} gives INTEGER and {3, 4}
     * gives STRING.
     */
    public static VcfInfoType findCommonInfoType(Object[] objects){
        if(objects == null){
            return VcfInfoType.UDEF;
        }
        List<Object> annotations = Arrays.asList(objects);
        if(objects.length == 0){
            return VcfInfoType.UDEF;
        }
        if(objects.length > 1){
            return VcfInfoType.STRING;
        }
        return findIndividualInfoType(annotations.get(0));
    }

    /**
     * Boxed numbers decide first, so Long 5 gives INTEGER and Double 2.5 gives FLOAT; other
     * objects are typed by their string form, testing the integer pattern before the double
     * pattern, so text matching both counts as INTEGER and anything else is STRING.
     */
    private static VcfInfoType findIndividualInfoType(Object object){
        if(object == null){
            return VcfInfoType.UDEF;
        }
        if(object instanceof Long || object instanceof Integer ){
            return VcfInfoType.INTEGER;
        }
        if(object instanceof Float || object instanceof Double ){
            return VcfInfoType.FLOAT;
        }
        if(StringTools.INTEGER.matcher(object.toString()).matches()){
            return VcfInfoType.INTEGER;
        }
        if(StringTools.JAVA_DOUBLE_PATTERN.matcher(object.toString()).matches()){
            return VcfInfoType.FLOAT;
        }
        else{
            return VcfInfoType.STRING;
        }
    }

    public static List<VcfInfoMetaInformation> getWriteSupportedVcfInfoMetaInformationEntries() {
        List<VcfInfoMetaInformation> vcfInfo = new ArrayList<>();
        return vcfInfo;
    }

    /**
     * Rejects any null field, and a null count when number is INTEGER, so toString and asString
     * can read every field without null checks.
     */
    public VcfInfoMetaInformation(String id, VcfTools.VcfMetaInformationNumber number, Integer numberIntegerValue, VcfInfoType type, String description) {
        if (id == null || number == null || type == null || description == null) {
            throw new IllegalArgumentException("All entries for VcfInfoMetaDeclaration must be non-null values. (Id='" + id + "', 'Number='" + number + "', Type='" + type + "', Description='" + description + "')");
        }
        if (number == VcfTools.VcfMetaInformationNumber.INTEGER && numberIntegerValue == null) {
            throw new IllegalArgumentException("numberIntegerValue must have non-null value when VcfInfoMetaDeclaration specifies number type " + VcfTools.VcfMetaInformationNumber.INTEGER);
        }

        this.id = id;
        this.number = number;
        this.numberIntegerValue = numberIntegerValue;
        this.type = type;
        this.description = description;
    }

    /**
     * Each of the four fields must be found, or IllegalArgumentException is thrown;
     * <ID=DP,Number=1,Type=Integer,Description="Depth"> gives id DP, INTEGER with count 1, type
     * INTEGER, and the quoted text as unescaped by VcfTools.
     */
    public static VcfInfoMetaInformation fromString(String infoDeclaration) {
        if (infoDeclaration == null || (!infoDeclaration.startsWith("<") && infoDeclaration.endsWith(">"))) {
            throw new IllegalArgumentException("INFO content must be enclosed by \"<\" and \">\" characters");
        }
        String id = null;
        VcfTools.VcfMetaInformationNumber number = null;
        Integer numberIntegerValue = null;
        VcfInfoType type = null;
        String description = null;

        for (VcfInfoField vcfInfoField : VcfInfoField.values()) {
            // The regexes run in enum order over the whole declaration, so the order of the fields
            // in the input does not matter.
            Matcher matcher = vcfInfoField.regex.matcher(infoDeclaration);
            if (!matcher.find()) {
                throw new IllegalArgumentException("Missing or invalid  value for field '" + vcfInfoField.key + "' in INFO declaration '" + infoDeclaration + "'");
            }

            String value = matcher.group(1);
            switch (vcfInfoField) {
                case ID:
                    id = value;
                    break;
                case NUMBER:
                    // number is set to INTEGER before parsing and replaced only if parsing fails,
                    // so "Number=2" keeps INTEGER with count 2, while "Number=A" ends as
                    // fromString("A") with no count.
                    try {
                        number = VcfTools.VcfMetaInformationNumber.INTEGER;
                        numberIntegerValue = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        number = VcfTools.VcfMetaInformationNumber.fromString(value);
                    }
                    break;
                case TYPE:
                    // The TYPE pattern ignores case, so upper-casing its capture maps "float" to
                    // FLOAT; parsing can never yield UDEF, because its key is not in the pattern.
                    type = VcfInfoType.valueOf(value.toUpperCase());
                    break;
                case DESCRIPTION:
                    description = VcfTools.resolveDescriptionEscapedString(value);
                    break;
                default:
                    break;
            }
        }

        return new VcfInfoMetaInformation(id, number, numberIntegerValue, type, description);
    }

    /**
     * Renders the fields without the enclosing angle brackets; INTEGER numbers print their count,
     * and other kinds print their symbol.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID=" + id);
        builder.append(",Number=" + (number.equals(VcfTools.VcfMetaInformationNumber.INTEGER) ? numberIntegerValue : number.value));
        builder.append(",Type=" + type.key);
        builder.append(",Description=\"" + description + "\"");
        return builder.toString();
    }

    /**
     * Same as toString, except that UDEF is written as String, so the output always carries one of
     * the types the TYPE pattern accepts; the header builder writes INFO lines with this form.
     */
    public String asString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID=" + id);
        builder.append(",Number=" + (number.equals(VcfTools.VcfMetaInformationNumber.INTEGER) ? numberIntegerValue : number.value));
        builder.append(",Type=" + (type != VcfInfoType.UDEF ? type.key : VcfInfoType.STRING.key));
        builder.append(",Description=\"" + description + "\"");
        return builder.toString();
    }


    public String getId() {
        return id;
    }

    public VcfTools.VcfMetaInformationNumber getNumber() {
        return number;
    }

    public Integer getNumberIntegerValue() {
        return numberIntegerValue;
    }

    public VcfInfoType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
