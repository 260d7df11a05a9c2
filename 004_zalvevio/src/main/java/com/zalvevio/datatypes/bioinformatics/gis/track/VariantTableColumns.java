/*
 * Defines shared column objects that turn a Variant into one cell of a variant table, each with a
 * header, a column class and a hide-if-empty flag. The first seven read fields present on every
 * variant and return false from isHideColumnIfNoValues. The rest extend MappingVariantColumn,
 * return null for variants that are not MappingVariant, and return true from that flag. The column
 * classes keep no per-instance state, so each public constant is one reusable instance.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumn;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

public class VariantTableColumns
{
  /**
   * DNA alphabet used to render reference and allele symbols as text.
   */
  private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

  /**
   * Columns filled from the sequence alteration or zygosity of any variant.
   */
  public static final VariantTableColumn regionColumn = new RegionColumn();
  public static final VariantTableColumn typeColumn = new TypeColumn();
  public static final VariantTableColumn referenceColumn = new ReferenceColumn();
  public static final VariantTableColumn alleleColumn = new AlleleColumn();
  public static final VariantTableColumn referenceAlleleColumn = new ReferenceAlleleColumn();
  public static final VariantTableColumn lengthColumn = new LengthColumn();
  public static final VariantTableColumn zygosityColumn = new ZygosityColumn();

  /**
   * Read-count and statistics columns, null for variants that are not MappingVariant.
   */
  public static final VariantTableColumn countColumn = new CountColumn();
  public static final VariantTableColumn coverageColumn = new CoverageColumn();
  public static final VariantTableColumn frequencyColumn = new FrequencyColumn();
  public static final VariantTableColumn probabilityColumn = new ProbabilityColumn();

  /**
   * Strand and quality columns, likewise null for variants that are not MappingVariant.
   */
  public static final VariantTableColumn forwardCountColumn = new ForwardCountColumn();
  public static final VariantTableColumn reverseCountColumn = new ReverseCountColumn();
  public static final VariantTableColumn strandBalanceColumn = new StrandBalanceColumn();
  public static final VariantTableColumn averageQualityColumn = new AverageQualityColumn();

  private static class RegionColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Region";
    }

    @Override
    public Class<RegionTableEntryImpl> getColumnClass() {
      return RegionTableEntryImpl.class;
    }

    /**
     * Wraps the alteration's start and end in a Region so the table cell carries the position
     * range instead of a string.
     */
    public RegionTableEntryImpl getRegionEntry(Variant variant) {
      final SequenceAlteration alteration = variant.getSequenceAlteration();
      return new RegionTableEntryImpl(new Region(alteration.getStart(), alteration.getEnd()));
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getRegionEntry(variant);
    }
  }

  /**
   * Shows the display name of the alteration's type.
   */
  private static class TypeColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Type";
    }

    @Override
    public Class<String> getColumnClass() {
      return String.class;
    }

    public String getTypeName(Variant variant) {
      return variant.getSequenceAlteration().getType().getDisplayName();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getTypeName(variant);
    }
  }

  private static class ReferenceColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Reference";
    }

    @Override
    public Class<String> getColumnClass() {
      return String.class;
    }

    public String getReferenceText(Variant variant) {
      final String reference = AlphabetTools.convertToString(variant.getSequenceAlteration().getReferenceSymbols(), dnaAlphabet);
      // An alteration with no reference symbols shows "-" instead of an empty cell.
      return reference.equals("") ? "-" : reference;
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getReferenceText(variant);
    }
  }

  private static class AlleleColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Allele";
    }

    @Override
    public Class<String> getColumnClass() {
      return String.class;
    }

    public String getAlleleText(Variant variant) {
      final String allele = AlphabetTools.convertToString(variant.getSequenceAlteration().getAlternativeSymbols(), dnaAlphabet);
      // An alteration with no alternative symbols likewise shows "-".
      return allele.equals("") ? "-" : allele;
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getAlleleText(variant);
    }
  }

  private static class LengthColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Length";
    }

    @Override
    public Class<Integer> getColumnClass() {
      return Integer.class;
    }

    /**
     * Length comes from SequenceAlterationTools and is boxed to Integer for the cell.
     */
    public Integer getLength(Variant variant) {
      return SequenceAlterationTools.getLength(variant.getSequenceAlteration());
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getLength(variant);
    }
  }

  private static class ReferenceAlleleColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Reference allele";
    }

    @Override
    public Class<String> getColumnClass() {
      return String.class;
    }

    public String getReferenceFlagText(Variant variant) {
      // "Yes" only when the alteration is a ReferenceSequenceAlteration; any other alteration, or
      // null, gives "No".
      return variant.getSequenceAlteration() instanceof ReferenceSequenceAlteration ? "Yes" : "No";
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getReferenceFlagText(variant);
    }
  }

  private static class ZygosityColumn implements VariantTableColumn
  {
    @Override
    public String getHeader() {
      return "Zygosity";
    }

    @Override
    public Class<String> getColumnClass() {
      return String.class;
    }

    /**
     * Returns the variant's Zygosity object itself rather than text.
     */
    public Zygosity getZygosityValue(Variant variant) {
      return variant.getZygosity();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return false;
    }

    @Override
    public Object getValue(Variant variant) {
      return getZygosityValue(variant);
    }
  }

  /**
   * Base for columns that only apply to MappingVariant. Subclasses implement getMappingValue and
   * usually narrow its return type to Integer or Double.
   */
  private static abstract class MappingVariantColumn implements VariantTableColumn
  {
    public abstract Object getMappingValue(MappingVariant variant);

    /**
     * Final so no subclass can skip the type check; any other variant yields null.
     */
    @Override
    public final Object getValue(Variant variant) {
      if (variant instanceof MappingVariant)
        return getMappingValue((MappingVariant) variant);
      else
        return null;
    }
  }

  private static class CountColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Count";
    }

    @Override
    public Class<Integer> getColumnClass() {
      return Integer.class;
    }

    /**
     * Read count at the variant, boxed to Integer.
     */
    @Override
    public Integer getMappingValue(MappingVariant variant) {
      return variant.getCount();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class CoverageColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Coverage";
    }

    @Override
    public Class<Integer> getColumnClass() {
      return Integer.class;
    }

    @Override
    public Integer getMappingValue(MappingVariant variant) {
      // Coverage at the variant, boxed to Integer.
      return variant.getCoverage();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class FrequencyColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Frequency";
    }

    @Override
    public Class<Double> getColumnClass() {
      return Double.class;
    }

    @Override
    public Double getMappingValue(MappingVariant variant) {
      // Frequency as reported by the variant, boxed to Double.
      return variant.getFrequency();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class ProbabilityColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Probability";
    }

    @Override
    public Class<Double> getColumnClass() {
      return Double.class;
    }

    @Override
    public Double getMappingValue(MappingVariant variant) {
      // Probability as reported by the variant, boxed to Double.
      return variant.getProbability();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class ForwardCountColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Forward read count";
    }

    @Override
    public Class<Integer> getColumnClass() {
      return Integer.class;
    }

    @Override
    public Integer getMappingValue(MappingVariant variant) {
      // Forward read count, boxed to Integer.
      return variant.getForwardCount();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class ReverseCountColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Reverse read count";
    }

    @Override
    public Class<Integer> getColumnClass() {
      return Integer.class;
    }

    @Override
    public Integer getMappingValue(MappingVariant variant) {
      // Reverse read count, boxed to Integer.
      return variant.getReverseCount();
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class StrandBalanceColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Forward/reverse balance";
    }

    @Override
    public Class<Double> getColumnClass() {
      return Double.class;
    }

    @Override
    public Double getMappingValue(MappingVariant variant) {
      // The balance is computed by VariantTools from the mapping variant's data.
      Double balance = VariantTools.getForwardReverseBalance(variant);
      // Double.equals treats NaN as equal to NaN, so this check turns a NaN balance into null,
      // like a missing one.
      if (balance != null && !balance.equals(Double.NaN))
        return balance;
      else
        return null;
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }
  }

  private static class AverageQualityColumn extends MappingVariantColumn
  {
    @Override
    public String getHeader() {
      return "Average quality";
    }

    @Override
    public Class<Double> getColumnClass() {
      return Double.class;
    }

    @Override
    public boolean isHideColumnIfNoValues() {
      return true;
    }

    @Override
    public Double getMappingValue(MappingVariant variant) {
      // Average quality passed through unchanged.
      return variant.getAverageQuality();
    }
  }

}
