/*
 * Holds one FORMAT header declaration of a VCF file (id, number kind with an optional integer
 * count, value type, description) and converts it both ways. parse finds each field in a "<...>"
 * string with case-insensitive patterns and hands the values to the validating constructor.
 * toString renders the inner "ID=...,Number=...,Type=...,Description=..." text, which the writer
 * wraps in angle brackets. formatsFor picks the fixed declarations for the export header from the
 * StandardFormat constants.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.NumberValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data holder for vcf format entries.
 */
class VcfFormatDeclaration implements VcfMetaDeclaration {
  private final String id;
  private final NumberValue number;
  /**
   * Count used only when number is NumberValue.INTEGER; toString prints it only in that case.
   */
  private final Integer numberInteger;
  private final ValueType type;
  private final String description;

  /**
   * Prebuilt declarations; each constant's key is copied from the wrapped declaration's id, so
   * GT.key is "GT".
   */
  enum StandardFormat {

    GT(new VcfFormatDeclaration("GT", NumberValue.INTEGER, 1, ValueType.STRING, "Genotype")),
    DP(new VcfFormatDeclaration("DP", NumberValue.INTEGER, 1, ValueType.INTEGER,
            "Total number of filtered reads used to call variants at this position in this sample.")),
    CLCAD2(new VcfFormatDeclaration("CLCAD2", NumberValue.REF_ALT, null, ValueType.INTEGER,
            "Allele depth, number of filtered reads supporting the alleles, ordered as listed in REF and ALT.")),
    AD(new VcfFormatDeclaration("AD", NumberValue.REF_ALT, null, ValueType.INTEGER,
            "Allele depth, number of filtered reads supporting the alleles, ordered as listed in REF and ALT.")),
    VF(new VcfFormatDeclaration("VF", NumberValue.INTEGER, 1, ValueType.FLOAT,
            "Variant frequency, the percentage of reads supporting the alternate allele.")),
    AO(new VcfFormatDeclaration("AO", NumberValue.ALTERNATE_ALLELE, null, ValueType.INTEGER,
            "Alternate allele observation count.")),
    RO(new VcfFormatDeclaration("RO", NumberValue.INTEGER, 1, ValueType.INTEGER,
            "Reference allele observation count.")),

    ;

    public final String key;
    public final VcfFormatDeclaration vcfFormatMetaInformation;

    StandardFormat(VcfFormatDeclaration vcfFormatMetaInformation) {
      this.key = vcfFormatMetaInformation.id;
      this.vcfFormatMetaInformation = vcfFormatMetaInformation;
    }
  }

  /**
   * Patterns applied by parse in values() order, which is also the order in which a missing field
   * is reported; group 1 of each pattern holds the value.
   */
  enum FormatField {
    ID("Id", "ID=(\\w+)"),
    NUMBER("Number", "Number=(\\d+|A|G|R|\\.)"),
    TYPE("Type", "Type=(Integer|Float|Character|String)"),
    /**
     * The group is greedy, so the value runs to the last double quote in the string and quotes
     * inside the description stay in the value.
     */
    DESCRIPTION("Description", "Description=\"(.*)\"");

    public final String key;
    public final Pattern regex;

    FormatField(String key, String regEx) {
      this.key = key;
      regex = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Case-insensitive lookup such as "number"; an unknown key gives null rather than an
     * exception.
     */
    public static FormatField fromKey(String key) {
      for (FormatField metaKey : FormatField.values()) {
        if (metaKey.key.equalsIgnoreCase(key)) {
          return metaKey;
        }
      }
      return null;
    }
  }

  /**
   * Returns a new list of three declarations: GT, DP, then AD or CLCAD2 depending on the complex
   * representation. VF, AO and RO are never included here, and a null argument fails at the first
   * equals call.
   */
  public static List<VcfFormatDeclaration> formatsFor(VcfExportAlgoParameters.ComplexRepresent complexRepresent) {
    List<VcfFormatDeclaration> formats = new ArrayList<>();
    formats.add(StandardFormat.GT.vcfFormatMetaInformation);
    formats.add(StandardFormat.DP.vcfFormatMetaInformation);
    // include vendor specific AD export if necessary
    if (complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.REF_OVERLAP_ESTIMATE) || complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR)) {
      formats.add(StandardFormat.AD.vcfFormatMetaInformation);
    } else {
      formats.add(StandardFormat.CLCAD2.vcfFormatMetaInformation);
    }
    return formats;
  }

  /**
   * A count passed with a number kind other than INTEGER is still stored but never printed.
   */
  public VcfFormatDeclaration(String id, NumberValue number, Integer numberIntegerValue, ValueType type, String description) {
    if (id == null || number == null || type == null || description == null) {
      throw new IllegalArgumentException("All entries for VcfFormatMetaDeclaration must be non-null values. (Id='" + id + "', 'Number='" + number + "', Type='" + type + "', Description='" + description + "')");
    }
    if (number == NumberValue.INTEGER && numberIntegerValue == null) {
      throw new IllegalArgumentException("numberIntegerValue must have non-null value when VcfFormatMetaDeclaration specifies number type " + NumberValue.INTEGER);
    }
    this.id = id;
    this.number = number;
    this.numberInteger = numberIntegerValue;
    this.type = type;
    this.description = description;
  }

  /**
   * Each field is searched anywhere in the string with find(), so field order in the input does
   * not matter and only the first match per field is used. A missing or non-matching field throws
   * IllegalArgumentException naming that field.
   */
  public static VcfFormatDeclaration parse(String data) {
    if (data == null || !data.startsWith("<") || !data.endsWith(">")) {
      throw new IllegalArgumentException("FORMAT content must be enclosed by \"<\" and \">\" characters");
    }
    String Id = null;
    NumberValue number = null;
    Integer numberIntegerValue = null;
    ValueType type = null;
    String description = null;

    for (FormatField key : FormatField.values()) {
      Matcher matcher = key.regex.matcher(data);
      if (!matcher.find()) {
        throw new IllegalArgumentException("Missing or invalid  value for field '" + key.key + "' in FORMAT declaration '" + data + "'");
      }
      String value = matcher.group(1);
      switch (key) {
        case ID:
          Id = value;
          break;
        case NUMBER:
          // The number is first tried as an integer: "Number=2" gives INTEGER with count 2, while
          // "Number=A" makes parseInt throw, so the letter goes to NumberValue.fromValue and the
          // count stays null.
          try {
            number = NumberValue.INTEGER;
            numberIntegerValue = Integer.parseInt(value);
          } catch (NumberFormatException nfe) {
            number = NumberValue.fromValue(value);
          }
          break;
        case TYPE:
          // The pattern matches case-insensitively, so "Type=float" is accepted and upper-cased to
          // the FLOAT constant name.
          type = ValueType.valueOf(value.toUpperCase());
          break;
        case DESCRIPTION:
          description = VcfTools.unescape(value);
          break;
      }
    }
    return new VcfFormatDeclaration(Id, number, numberIntegerValue, type, description);
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("ID=" + id);
    // Example: GT renders as ID=GT,Number=1,Type=String,Description="Genotype"; other number kinds
    // print their NumberValue value in place of a count.
    s.append(",Number=" + (number.equals(NumberValue.INTEGER) ? numberInteger : number.value));
    s.append(",Type=" + type.key);
    s.append(",Description=" + "\"" + description + "\"");
    return s.toString();
  }

  // Property getters
  // -------------------------

  public String getId() {
    return id;
  }

  public NumberValue getNumber() {
    return number;
  }

  public Integer getNumberInteger() {
    return numberInteger;
  }

  public ValueType getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  // Inner types
  // -------------------

  enum ValueType {
    INTEGER("Integer"),
    FLOAT("Float"),
    CHARACTER("Character"),
    STRING("String");
    public final String key;

    ValueType(String key) {
      this.key = key;
    }
  }
}
