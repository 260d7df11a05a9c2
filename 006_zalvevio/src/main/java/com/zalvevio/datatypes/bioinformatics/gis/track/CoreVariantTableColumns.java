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

/**
 * Defines a collection of descriptive columns that can be used in a variant table.
 */
public class CoreVariantTableColumns {

	/**
	 * Reference and allele symbols are always rendered through the DNA alphabet.
	 */
	private final static Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

	/**
	 * Region: The variant&apos;s region start/end.
	 */
	public static final VariantTableColumn REGION = new RegionTableColumn();
	/**
	 * Region built from the sequence alteration's start and end.
	 */
	private static class RegionTableColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Region";
		}

		/**
		 * The raw class is needed because a Class object cannot carry the generic type argument.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		public Class<RegionTableEntryImpl> getColumnClass() {
			return RegionTableEntryImpl.class;
		}

		@Override
		public RegionTableEntryImpl getValue(Variant variant) {
			// Variants without a sequence alteration would fail here; every column except the
			// mapping ones assumes there is one.
			SequenceAlteration alt = variant.getSequenceAlteration();
			return new RegionTableEntryImpl(new Region(alt.getStart(), alt.getEnd()));
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Type: The variant&apos;s type.
	 */
	public static final VariantTableColumn TYPE = new TypeTableColumn();
	private static class TypeTableColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Type";
		}

		@Override
		public Class<String> getColumnClass() {
			return String.class;
		}

		@Override
		public String getValue(Variant variant) {
			SequenceAlteration alt = variant.getSequenceAlteration();
			return alt.getType().getDisplayName();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Reference: The variant&apos;s reference bases, printed as ACGT..., or &quot;-&quot; for an empty string.
	 */
	public static final VariantTableColumn REFERENCE = new ReferenceTableColumn();
	private static class ReferenceTableColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Reference";
		}

		@Override
		public Class<String> getColumnClass() {
			return String.class;
		}

		@Override
		public String getValue(Variant variant) {
			String ref = AlphabetTools.convertToString(variant.getSequenceAlteration().getReferenceSymbols(), DNA_ALPHABET);
			// An empty reference, such as when nothing is removed, is shown as "-" rather than a
			// blank cell.
			return ref.equals("") ? "-" : ref;
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Allele: The variant&apos;s alternative bases, printed as ACGT..., or &quot;-&quot; for an empty string.
	 */
	public static final VariantTableColumn ALLELE = new AlleleTableColumn();
	private static class AlleleTableColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Allele";
		}

		@Override
		public Class<String> getColumnClass() {
			return String.class;
		}

		@Override
		public String getValue(Variant variant) {
			String allel = AlphabetTools.convertToString(variant.getSequenceAlteration().getAlternativeSymbols(), DNA_ALPHABET);
			// An empty allele, such as when nothing is inserted, is shown as "-".
			return allel.equals("") ?  "-" : allel;
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Is the variant a reference sequence alteration: A flag determining whether the variant&apos;s sequence alteration
	 * is a reference sequence alteration, or not
	 */
	public static final VariantTableColumn IS_REFERENCE = new IsReferenceColumn();
	private static class IsReferenceColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Reference allele";
		}

		@Override
		public Class<String> getColumnClass() {
			return String.class;
		}

		@Override
		public String getValue(Variant variant) {
			SequenceAlteration alt = variant.getSequenceAlteration();
			// Decided only by the runtime type of the alteration, not by comparing its symbols.
			if(alt instanceof ReferenceSequenceAlteration){
				return "Yes";
			}
			else{
				return "No";
			}
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Length: The number of bases in a variant.
	 */
	public static final VariantTableColumn LENGTH = new LengthTableColumn();
	private static class LengthTableColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Length";
		}

		@Override
		public Class<Integer> getColumnClass() {
			return Integer.class;
		}

		@Override
		public Integer getValue(Variant variant) {
			// Length is worked out by SequenceAlterationTools, not from the region, so it can
			// differ from end minus start.
			return SequenceAlterationTools.getLength(variant.getSequenceAlteration());
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Zygosity: The zygosity of the variant, if the variant defines this.
	 */
	public static final VariantTableColumn ZYGOSITY = new ZygosityTableColumn();
	private static class ZygosityTableColumn implements VariantTableColumn{
		@Override
		public String getHeader() {
			return "Zygosity";
		}

		@Override
		public Class<String> getColumnClass() {
			return String.class;
		}

		@Override
		public Zygosity getValue(Variant variant) {
			// Null when the variant does not define a zygosity.
			Zygosity zygosity = variant.getZygosity();
			return zygosity;
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return false;
		}
	}


	/**
	 * Count: The number of reads spanning the position the variant is mapped to
	 */
	public static final VariantTableColumn COUNT = new CountTableColumn();
	private static class CountTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Count";
		}

		@Override
		public Class<Integer> getColumnClass() {
			return Integer.class;
		}

		@Override
		public Integer getValue(MappingVariant variant) {
			// The mapping columns return null for other variants and are hidden when no row has a
			// value.
			return variant.getCount();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}


	/**
	 * Coverage: The number of reads mapped to the position the variant is mapped to
	 */
	public static final VariantTableColumn COVERAGE = new CoverageTableColumn();
	private static class CoverageTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Coverage";
		}

		@Override
		public Class<Integer> getColumnClass() {
			return Integer.class;
		}

		@Override
		public Integer getValue(MappingVariant variant) {
			return variant.getCoverage();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}

	/**
	 * Frequency: The frequency with which the variant is identified
	 */
	public static final VariantTableColumn FREQUENCY = new FrequencyTableColumn();
	private static class FrequencyTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Frequency";
		}

		@Override
		public Class<Double> getColumnClass() {
			return Double.class;
		}

		@Override
		public Double getValue(MappingVariant variant) {
			return variant.getFrequency();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}

	/**
	 * Probability: The probability of observing the variant at the position the variant is mapped to
	 */
	public static final VariantTableColumn PROBABILITY = new ProbabilityTableColumn();
	private static class ProbabilityTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Probability";
		}

		@Override
		public Class<Double> getColumnClass() {
			return Double.class;
		}

		@Override
		public Double getValue(MappingVariant variant){
			return variant.getProbability();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}


	/**
	 * Forward read count: The number of reads on the forward strand spanning the position the variant is mapped to
	 */
	public static final VariantTableColumn FORWARD_READ_COUNT = new ForwardReadCountTableColumn();
	private static class ForwardReadCountTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Forward read count";
		}

		@Override
		public Class<Integer> getColumnClass() {
			return Integer.class;
		}

		@Override
		public Integer getValue(MappingVariant variant) {
			return variant.getForwardCount();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}

	/**
	 * Reverse read count: The number of reads on the reverse strand spanning the position the variant is mapped to
	 */
	public static final VariantTableColumn REVERSE_READ_COUNT = new ReverseReadCountTableColumn();
	private static class ReverseReadCountTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Reverse read count";
		}

		@Override
		public Class<Integer> getColumnClass() {
			return Integer.class;
		}

		@Override
		public Integer getValue(MappingVariant variant) {
			return variant.getReverseCount();
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}

	/**
	 * Forward/reverse balance: The forward/reverse balance for the variant.
	 */
	public static final VariantTableColumn FORWARD_REVERSE_BALANCE = new ForwardReverseBalanceTableColumn();
	private static class ForwardReverseBalanceTableColumn extends MappingVariantTableColumn{
		@Override
		public String getHeader() {
			return "Forward/reverse balance";
		}

		@Override
		public Class<Double> getColumnClass() {
			return Double.class;
		}

		@Override
		public Double getValue(MappingVariant variant) {
			Double forwardReverseBalance = VariantTools.getForwardReverseBalance(variant);
			// Double.equals treats NaN as equal to NaN, unlike ==, so a NaN balance is shown as an
			// empty cell just like null.
			return forwardReverseBalance != null && !forwardReverseBalance.equals(Double.NaN) ? forwardReverseBalance : null;
		}
		@Override
		public boolean isHideColumnIfNoValues() {
			return true;
		}
	}

	/**
	 * Average quality: The average base quality at the position for the alternative allele, if base qualities are defined for the reference genome
	 */
	public static final VariantTableColumn AVERAGE_QUALITY = new AverageQualityTableColumn();
	private static class AverageQualityTableColumn extends MappingVariantTableColumn{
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
		public Double getValue(MappingVariant variant) {
			return variant.getAverageQuality();
		}
	}

	/**
	 * Base for columns that only apply to MappingVariant. Other variants yield null, which
	 * together with isHideColumnIfNoValues lets the column drop out of tables of plain variants.
	 */
	private static abstract class MappingVariantTableColumn implements VariantTableColumn{
		public abstract Object getValue(MappingVariant variant);

		@Override
		public final Object getValue(Variant variant){
			if(variant instanceof MappingVariant){
				return getValue((MappingVariant) variant);
			}
			else{
				return null;
			}
		}
	}
}
