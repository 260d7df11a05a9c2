/*
 * Names the columns of a dbSNP table and the text that marks the plus strand. DbSnpParser uses the
 * enum's declaration order as the default column layout when a file has no header line.
 */
package com.zalvevio.base.algo;

//--------------------------------------------------------------------------------------------------------------------
// A class that holds constants and enums needed when parsing the format of the dbSNP files.
//--------------------------------------------------------------------------------------------------------------------

public class DbSnpFormat
{
  /**
   * The parser treats only this exact strand text as plus.
   */
  public static final String PLUS_STRAND = "+";

  /**
   * Declaration order matters, because each ordinal is the default field index; reordering
   * constants changes how headerless files are parsed.
   */
  public enum DbSnpColumn
  {
    BIN("bin"),
    CHROM("chrom"),
    CHROMSTART("chromStart",true),
    CHROMEND("chromEnd",true),
    NAME("name"),
    SCORE("score"),
    STRAND("strand"),
    REFNCBI("refNCBI"),
    REFUCSC("refUCSC"),
    OBSERVED("observed"),
    
    MOLTYPE("molType"),
    CLASS("class"),
    VALID("valid"),
    AVHET("avHet"),
    AVHETSE("avHetSE"),
    FUNC("func"),
    LOCTYPE("locType"),
    WEIGHT("weight"),
    EXCEPTIONS("exceptions"),
    SUBMITTERCOUNT("submitterCount"),
    SUBMITTER("submitters"), // plural

    ALLELE_FREQ_COUNT("alleleFreqCount"),
    ALLELES("alleles"),
    ALLELES_NS("alleleNs"),
    ALLELE_FREQS("alleleFreqs"),
    BITFIELDS("bitfields");
    
    private final String columnName;
    /**
     * Set only for chromStart and chromEnd, and the parser leaves optional columns out of variant
     * annotations.
     */
    private final boolean optional;
    
    private DbSnpColumn(String columnName)
    {
      this(columnName, false);
    }
    
    private DbSnpColumn(String columnName, boolean optional)
    {
      this.columnName = columnName;
      this.optional = optional;
    }
    
    public String getColumnName()
    {
      return columnName;
    }
    
    public boolean isOptional() 
    {
      return optional;
    }
  }
}
