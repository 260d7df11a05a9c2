/*
 * Defines the ways variants are bucketed for the variant statistics report. Each constant pairs an
 * annotation label (none for variant types) with a first-only flag, the bucket names it can
 * produce, a report element and a title. classify puts one variant into one bucket.
 * applicableCategories keeps the constants whose appliesTo finds the needed annotation in a track,
 * and CategoryConstants maps every bucket name to its report row.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

enum VariantCategory
{
	TYPES(null, true,
			List.of(CategoryConstants.SNV_TYPE, CategoryConstants.MNV_TYPE,
					CategoryConstants.INSERTION_TYPE, CategoryConstants.DELETION_TYPE, CategoryConstants.REPLACEMENT_TYPE),
			VariantStatisticsIds.TYPES_ELEMENT, "Variant types")
	{

		@Override
		public String classify(Variant variant)
		{
			// Ignores the label and uses the alteration type's display name, which matches a type
			// bucket when the type is one of the five listed.
			return variant.getSequenceAlteration().getType().getDisplayName();
		}
	},

	AA_CHANGES("Non-synonymous", true, List.of(CategoryConstants.NON_EXONIC_LABEL, CategoryConstants.SYNONYMOUS_LABEL, "Non-synonymous"),
			VariantStatisticsIds.AA_CHANGES_ELEMENT, "Amino acid changes")
	{

		@Override
		public String classify(Variant variant)
		{
			// Only the first value of the annotation is read, and its text picks the bucket. Any
			// value other than "-", "Yes" or "No" throws, including a null element, which is read
			// as "null".
			String value = String.valueOf(variant.getAnnotation(getLabel())[0]);
			switch(value)
			{
				case "-":
					return CategoryConstants.NON_EXONIC_LABEL;
				case "Yes":
					return "Non-synonymous";
				case "No":
					return CategoryConstants.SYNONYMOUS_LABEL;
				default:
					throw new IllegalStateException("Unknown nonsynonymous annotation: " + value);
			}
		}

	},

	SPLICE_SITE_EFFECTS("Splice effect", false, List.of(CategoryConstants.SPLICE_DISRUPTION_LABEL, CategoryConstants.NO_SPLICE_DISRUPTION_LABEL),
			VariantStatisticsIds.SPLICE_SITE_EFFECT_ELEMENT, "Splice site effect")
	{

		@Override
		public String classify(Variant variant)
		{
			// Any non-empty annotation counts as a possible disruption, whatever its values.
			Object[] hasSpliceEffects = variant.getAnnotation(getLabel());
			if(hasSpliceEffects != null && hasSpliceEffects.length > 0)
				return CategoryConstants.SPLICE_DISRUPTION_LABEL;
			return CategoryConstants.NO_SPLICE_DISRUPTION_LABEL;
		}
	};

	private String label;
	private boolean firstOnly;
	private List<String> annotationNames;
	private ReportElementIdentifier reportElement;
	private String title;

	VariantCategory(String label, boolean firstOnly, List<String> annotationNames, ReportElementIdentifier reportElement, String title)
	{
		this.label = label;
		this.firstOnly = firstOnly;
		this.annotationNames = annotationNames;
		this.reportElement = reportElement;
		this.title = title;
	}

	/**
	 * Returns one of this category's bucket names for the variant.
	 */
	public abstract String classify(Variant var);

	public String getLabel()
	{
		return label;
	}

	public boolean isFirstOnly()
	{
		return firstOnly;
	}

	public List<String> getAnnotationNames()
	{
		return annotationNames;
	}

	public ReportElementIdentifier getReportElement()
	{
		return reportElement;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * A null track gives an empty list; the result follows the declaration order of the constants.
	 */
	public static List<VariantCategory> applicableCategories(VariantTrack track)
	{
		List<VariantCategory> applicable = new ArrayList<>();
		if(track == null)
			return applicable;

		for(VariantCategory category : VariantCategory.values())
		{
			if(category.appliesTo(track))
				applicable.add(category);
		}

		return applicable;
	}

	/**
	 * True if any of this category's bucket names is a key in counts, even when its count is zero.
	 */
	public boolean matchesCounts(Map<String, Long> counts)
	{
		for(String name : getAnnotationNames())
		{
			if(counts.containsKey(name))
				return true;
		}

		return false;
	}

	/**
	 * Tracklets with no variants are skipped. For a first-only category, the answer rests on the
	 * first variant of the first non-empty tracklet; otherwise any annotated variant is enough. A
	 * null label, as for TYPES, counts as annotated, so TYPES applies to any track that has a
	 * variant. A track with no variants applies to no category.
	 */
	public boolean appliesTo(VariantTrack track)
	{
		for(VariantTracklet tracklet : track.getTracklets())
		{
			if(tracklet.getVariantCount() <= 0)
				continue;

			TrackCursor cursor = tracklet.getCursor();
			while(cursor.hasNext())
			{
				boolean hasAnnotation = hasAnnotation((Variant) cursor.next().get(), getLabel());
				if(isFirstOnly())
					return hasAnnotation;

				if(hasAnnotation)
					return true;
			}
		}

		return false;
	}

	private static boolean hasAnnotation(Variant variant, String label)
	{
		if(label == null)
			return true;

		Object[] annotations = variant.getAnnotation(label);
		return annotations != null && annotations.length > 0;
	}

	public static class CategoryConstants
	{
		public static final String INSERTION_TYPE = SequenceAlterationType.INSERTION.getDisplayName();
		public static final String DELETION_TYPE = SequenceAlterationType.DELETION.getDisplayName();
		public static final String SNV_TYPE = SequenceAlterationType.SNV.getDisplayName();
		public static final String MNV_TYPE = SequenceAlterationType.MNV.getDisplayName();
		public static final String REPLACEMENT_TYPE = SequenceAlterationType.REPLACEMENT.getDisplayName();
		public static final String NON_EXONIC_LABEL = "Non-exonic";
		public static final String SYNONYMOUS_LABEL = "Synonymous";
		public static final String SPLICE_DISRUPTION_LABEL = "Possible splice site disruption";
		public static final String NO_SPLICE_DISRUPTION_LABEL = "No splice site disruption";

		/**
		 * Keys are the bucket names that classify returns and that getAnnotationNames lists;
		 * Collectors.toMap throws IllegalStateException if two keys are equal.
		 */
		public static final Map<String, ReportTableRowIdentifier> ROW_IDENTIFIERS = Stream.of(
				new Object[][] {
						{INSERTION_TYPE, VariantStatisticsIds.INSERTION_ROW},
						{DELETION_TYPE, VariantStatisticsIds.DELETION_ROW},
						{SNV_TYPE, VariantStatisticsIds.SNV_ROW},
						{MNV_TYPE, VariantStatisticsIds.MNV_ROW},
						{REPLACEMENT_TYPE, VariantStatisticsIds.REPLACEMENT_ROW},
						{NON_EXONIC_LABEL, VariantStatisticsIds.NOT_EXON_ROW},
						{SYNONYMOUS_LABEL, VariantStatisticsIds.SYN_ROW},
						{"Non-synonymous", VariantStatisticsIds.NONSYN_ROW},
						{SPLICE_DISRUPTION_LABEL, VariantStatisticsIds.SPLICE_DISRUPTION_ROW},
						{NO_SPLICE_DISRUPTION_LABEL, VariantStatisticsIds.NO_SPLICE_DISRUPTION_ROW}
				}
		).collect(Collectors.toMap(x -> (String) x[0], x -> (ReportTableRowIdentifier) x[1]));

	}
}
