/*
 * Describes VCF FORMAT header declarations as immutable id, Number, Type and Description values,
 * which the constructor checks when each one is built. Declarations come either from the fixed
 * catalogue in VcfFormatSupportedId or from header text parsed by fromString.
 * getWriteSupportedVcfFormatMetaInformationEntries picks from that catalogue the set an export
 * writes. fromString searches the text with each VcfFormatField pattern in turn. toString renders
 * the body of a declaration, so parsed entries and catalogue entries print in the same form.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VcfFormatMetaInformation implements VcfMetaInformation {

    private final String id;
    private final VcfTools.VcfMetaInformationNumber number;
    /**
     * Count written after Number= when number is INTEGER; it may be null for the other Number
     * kinds.
     */
    private final Integer numberIntegerValue;
    private final VcfFormatType type;
    private final String description;

    /**
     * Fields that every FORMAT declaration must carry. Each pattern captures the field's value as
     * group 1 and matches case-insensitively, so number=a is found as well as Number=A.
     */
    enum VcfFormatField {
        ID("Id", "ID=(\\w+)"),
        NUMBER("Number", "Number=(\\d+|A|G|R|\\.)"),
        TYPE("Type", "Type=(Integer|Float|Character|String)"),
        /**
         * The greedy group runs to the last double quote in the text, so a description that
         * contains quotes is captured whole; for example, Description="a "b" c"> yields a "b" c.
         */
        DESCRIPTION("Description", "Description=\"(.*)\"");

        public final String key;
        public final Pattern regex;

        VcfFormatField(String key, String regex) {
            this.key = key;
            this.regex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        /**
         * Case-insensitive lookup by display key, so "number" finds NUMBER; returns null rather
         * than throwing when no field matches.
         */
        public static VcfFormatField fromString(String key) {
            for (VcfFormatField vcfFormatField : VcfFormatField.values()) {
                if (vcfFormatField.key.equalsIgnoreCase(key)) {
                    return vcfFormatField;
                }
            }
            return null;
        }
    }

    /**
     * Value types a FORMAT field may declare; key is the spelling written after Type= in the
     * header.
     */
    enum VcfFormatType {
        INTEGER("Integer"),
        FLOAT("Float"),
        CHARACTER("Character"),
        STRING("String");

        public final String key;

        VcfFormatType(String key) {
            this.key = key;
        }
    }

    /**
     * Catalogue of FORMAT fields that can be declared. Each constant's instance is built when the
     * enum is initialised, so an entry that broke the constructor's null rules would fail the
     * first time the enum is used.
     */
    enum VcfFormatSupportedId {
        GT(new VcfFormatMetaInformation(
                        // ID
                        "GT",
                        // Number
                        VcfTools.VcfMetaInformationNumber.INTEGER,
                        // Number integer value
                        1,
                        // Type
                        VcfFormatType.STRING,
                        // Description
                        "Genotype"
                )
        ),

        GQ(new VcfFormatMetaInformation("GQ",
                VcfTools.VcfMetaInformationNumber.INTEGER, 1,
                VcfFormatType.INTEGER,
                "Genotype Quality, the Phred-scaled marginal (or unconditional) probability of the called genotype."
        )),

        DP(new VcfFormatMetaInformation("DP",
                VcfTools.VcfMetaInformationNumber.INTEGER, 1,
                VcfFormatType.INTEGER,
                "Total number of filtered reads used to call variants at this position in this sample."
        )),

        CLCAD2(new VcfFormatMetaInformation("CLCAD2",
                VcfTools.VcfMetaInformationNumber.REF_ALT, null,
                VcfFormatType.INTEGER,
                "Allele depth, number of filtered reads supporting the alleles, ordered as listed in REF and ALT."
        )),

        AD(new VcfFormatMetaInformation("AD",
                VcfTools.VcfMetaInformationNumber.REF_ALT, null,
                VcfFormatType.INTEGER,
                "Allele depth, number of filtered reads supporting the alleles, ordered as listed in REF and ALT."
        )),

        VF(new VcfFormatMetaInformation("VF",
                VcfTools.VcfMetaInformationNumber.INTEGER, 1,
                VcfFormatType.FLOAT,
                "Variant frequency, the percentage of reads supporting the alternate allele."
        )),

        AO(new VcfFormatMetaInformation("AO",
                VcfTools.VcfMetaInformationNumber.ALTERNATE_ALLELE, null,
                VcfFormatType.INTEGER,
                "Alternate allele observation count."
        )),

        RO(new VcfFormatMetaInformation("RO",
                VcfTools.VcfMetaInformationNumber.INTEGER, 1,
                VcfFormatType.INTEGER,
                "Reference allele observation count."
        )),

        /**
         * FC and CN are the two sample values that VcfCnv writes after GT in its GT:FC:CN column.
         */
        FC(new VcfFormatMetaInformation("FC",
                VcfTools.VcfMetaInformationNumber.INTEGER, 1,
                VcfFormatType.FLOAT,
                "Fold-change (adjusted), assuming 100% sample purity."
        )),

        CN(new VcfFormatMetaInformation("CN",
                VcfTools.VcfMetaInformationNumber.INTEGER, 1,
                VcfFormatType.FLOAT,
                "Copy number, assuming two copies in the control and 100% sample purity."
        ));

        public final String key;
        public final VcfFormatMetaInformation vcfFormatMetaInformation;

        VcfFormatSupportedId(VcfFormatMetaInformation vcfFormatMetaInformation) {
            // key mirrors the wrapped id, so a lookup by constant and a lookup by header id agree.
            this.key = vcfFormatMetaInformation.id;
            this.vcfFormatMetaInformation = vcfFormatMetaInformation;
        }
    }

    /**
     * Returns a list of all VCF format meta information fields supported in VCF export.
     * @return All supported VCF format meta information fields
     */
    public static List<VcfFormatMetaInformation> getWriteSupportedVcfFormatMetaInformationEntries(VcfExportAlgoParameters.ComplexRepresent complexRepresentation) {
        // Builds a new list on each call: GT, then DP, then exactly one allele-depth field, for
        // three entries in that order.
        List<VcfFormatMetaInformation> result = new ArrayList<>();
        result.add(VcfFormatSupportedId.GT.vcfFormatMetaInformation);
        result.add(VcfFormatSupportedId.DP.vcfFormatMetaInformation);
        // Only the two ComplexRepresent modes named here get the standard AD field; every other
        // mode gets CLCAD2, which has the same description. complexRepresentation must not be
        // null, because equals is called on it.
        if (complexRepresentation.equals(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE)
                || complexRepresentation.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR)) {
            result.add(VcfFormatSupportedId.AD.vcfFormatMetaInformation);
        } else {
            result.add(VcfFormatSupportedId.CLCAD2.vcfFormatMetaInformation);
        }
        return result;
    }

    public VcfFormatMetaInformation(String id,
                                    VcfTools.VcfMetaInformationNumber number,
                                    Integer numberIntegerValue,
                                    VcfFormatType type,
                                    String description) {
        // Throws IllegalArgumentException for a null id, number, type or description.
        // numberIntegerValue is checked only for INTEGER: GT with INTEGER and 1 passes, INTEGER
        // with null fails, and REF_ALT with null passes.
        if (id == null || number == null || type == null || description == null) {
            throw new IllegalArgumentException("All entries for VcfFormatMetaDeclaration must be non-null values. (Id='" + id +
                    "', 'Number='" + number + "', Type='" + type + "', Description='" + description + "')");
        }
        if (number == VcfTools.VcfMetaInformationNumber.INTEGER && numberIntegerValue == null) {
            throw new IllegalArgumentException("numberIntegerValue must have non-null value when VcfFormatMetaDeclaration specifies number type " +
                    VcfTools.VcfMetaInformationNumber.INTEGER);
        }

        this.id = id;
        this.number = number;
        this.numberIntegerValue = numberIntegerValue;
        this.type = type;
        this.description = description;
    }

    /**
     * Parses a declaration such as <ID=DP,Number=1,Type=Integer,Description="Depth"> into id DP,
     * number INTEGER with value 1, type INTEGER, and the resolved description. Field order inside
     * the text does not matter, because find searches for each pattern on its own.
     */
    public static VcfFormatMetaInformation fromString(String formatDeclaration) {
        if (formatDeclaration == null || (!formatDeclaration.startsWith("<") && formatDeclaration.endsWith(">"))) {
            throw new IllegalArgumentException("FORMAT content must be enclosed by \"<\" and \">\" characters");
        }

        String id = null;
        VcfTools.VcfMetaInformationNumber number = null;
        Integer numberIntegerValue = null;
        VcfFormatType type = null;
        String description = null;

        // Visits the fields in ID, NUMBER, TYPE, DESCRIPTION order. The first pattern that is not
        // found aborts the parse, so no partly filled instance is built.
        for (VcfFormatField vcfFormatField : VcfFormatField.values()) {

            Matcher matcher = vcfFormatField.regex.matcher(formatDeclaration);
            if (matcher.find()) {
                String value = matcher.group(1);
                switch (vcfFormatField) {
                    case ID :
                        id = value;
                        break;
                    case NUMBER :
                        try {
                            // If number is integer
                            number = VcfTools.VcfMetaInformationNumber.INTEGER;
                            numberIntegerValue = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            number = VcfTools.VcfMetaInformationNumber.fromString(value);
                        }
                        break;
                    case TYPE :
                        // The pattern already limits the value to the four type names in any case,
                        // so upper-casing it always gives a valid constant name; for example,
                        // float becomes FLOAT.
                        type = VcfFormatType.valueOf(value.toUpperCase());
                        break;
                    case DESCRIPTION :
                        // The description is stored in resolved form, and toString writes it back
                        // as it is, without escaping it again.
                        description = VcfTools.resolveDescriptionEscapedString(value);
                        break;
                }
            } else {
                throw new IllegalArgumentException("Missing or invalid  value for field '" +
                        vcfFormatField.key + "' in FORMAT declaration '" + formatDeclaration + "'");
            }
        }

        // The constructor applies its null checks again to the parsed values before the instance
        // exists.
        return new VcfFormatMetaInformation(id, number, numberIntegerValue, type, description);
    }

    /**
     * Writes the declaration body without the surrounding angle brackets; for example, GT gives
     * ID=GT,Number=1,Type=String,Description="Genotype". For Number kinds other than INTEGER, the
     * text comes from number.value rather than the integer count.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID=" + this.id);
        builder.append(",Number=" + ((this.number.equals(VcfTools.VcfMetaInformationNumber.INTEGER)) ? this.numberIntegerValue : this.number.value));
        builder.append(",Type=" + this.type.key);
        builder.append(",Description=\"" + this.description + "\"");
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

    public VcfFormatType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
