/*
 * Collects small RNA annotation results as they arrive and turns them into the sections of a Map
 * and Annotate report. Resources are keyed by Latin species name for miRBase records and by object
 * id for other sources. setParameters fixes the mismatch limit. Samples must be registered next,
 * because registering miRBase or other sources adds records only to samples that already exist.
 * Each registerAnnotation or registerUnannotated call then updates three tallies: per-resource
 * record sets, per-sample read and sequence counters, and per-resource match-category counts.
 * buildElements reads all of these and emits summary, resource, per-sample, miRBase and custom
 * database sections, in that order.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.CountHistogramZoomTools;
import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.SmallRnaAnnotationReportBuilder;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Builds the Map and Annotate report of a small RNA analysis.
 */
public class MapAndAnnotateReportBuilder implements SmallRnaAnnotationReportBuilder {



	/**
	 * Passed as the footer argument of SimpleReport in createReport.
	 */
	private static final String nullFooter = null;

	public static final String MAP_AND_ANNOTATE_CAPTION = "Map and Annotate";
	
	public static final String SUMMARY_CAPTION = "Summary";
	public static final String SUMMARY_TABLE_TITLE = "Map and annotate summary";
	/**
	 * Column order here is what the labelColumnIndex to ambiguousPercentIndex helpers index into
	 * when a single sample is shown.
	 */
	private static final String[] SUMMARY_COLUMNS = { "Sequence type", "Total", "Annotated with record", "% of total", "Ambiguously annotated", "% of total" };
	
	/**
	 * Hands out a copy so callers cannot change the shared header array.
	 */
	public static String[] getSummaryColumns() {
		return copyStrings(SUMMARY_COLUMNS);
	}
	
	/**
	 * Same headers with a leading "Sample" column, used when more than one sample is registered;
	 * every index helper then shifts by one.
	 */
	private static final String[] SAMPLE_SUMMARY_COLUMNS = ArrayTools.concatenate(String.class, new String[][] { { "Sample" }, SUMMARY_COLUMNS });
		public static final String UNIQUE_SEQUENCE_LABEL = "Unique search sequence";
	public static final String READ_LABEL = "Read";
	
	public static String[] getSampleSummaryColumns() {
		return copyStrings(SAMPLE_SUMMARY_COLUMNS);
	}

	/**
	 * Order must match the four cells built by ResourceEntry.formatRow.
	 */
	private static final String[] RESOURCE_COLUMNS = new String[] { "Resource", "Records in resource", "Records found", "% of records found" };

	private static final String ANNOTATED_PLURAL = "Annotated";
	/**
	 * Row label patterns used by RowLabel; a {0} in them is filled by MessageFormat with the row
	 * key or, for custom databases, the source name.
	 */
	private static final String MIRBASE_ROW_PATTERN = "- with miRBase";
	private static final String MIRBASE_FORMAT = "miRBase ({0})";
	private static final String MIRBASE_ROW_SINGULAR_PATTERN = "- with " + MIRBASE_FORMAT;
	private static final String SPECIES_FORMAT = "      - {0}";
	private static final String CUSTOM_DATABASE_SINGULAR_PATTERN = "- with {0}";
	private static final String UNANNOTATED = "Unannotated";
	private static final String TOTAL = "Total";

	private static final String[] ANNOTATION_COLUMNS = new String[] { "Annotation", "Count", "% of total" };
	private static final String[] ANNOTATION_COUNT_COLUMNS = new String[] { "Annotation", "Count", "% of total" };

	/**
	 * "Organism" followed by the labels of the miRBase categories in enum declaration order, since
	 * EnumSet iterates by ordinal: Total, Outside mature regions, Mature total, Mature exact
	 * matches, Mature non-exact matches. AnnotationCounts.formatRow walks the same set, so header
	 * and cells line up.
	 */
	private static final String[] ORGANISM_COLUMNS = ArrayTools.concatenate(String.class, new String[][] { { "Organism" }, MappedCollections.mapDetached(MatchCategory.miRBaseCategories(), MatchCategory.NAME_MAPPER).toArray(new String[0]) });
	/**
	 * "Resource" followed by the labels of the non-miRBase categories, which are Total, Exact
	 * matches and Non-exact matches, in the order AnnotationCounts.formatRow emits them.
	 */
	private static final String[] CUSTOM_DATABASE_COLUMNS = ArrayTools.concatenate(String.class, new String[][] { { "Resource" }, MappedCollections.mapDetached(MatchCategory.otherCategories(), MatchCategory.NAME_MAPPER).toArray(new String[0]) });

	private final ApplicationContext applicationContext;
	private final NumberFormat integerFormat;
	private final NumberFormat decimalFormat;
	
	/**
	 * Read by registerSample when each SampleSummary is built, so setParameters has to run before
	 * samples are registered.
	 */
	private int maxMismatches;
	
	/**
	 * The next four maps share keys produced the same way as annotationKey: species name for
	 * miRBase, object id otherwise. Insertion order sets row order in the report.
	 */
	private final Map<String, String> sourceNamesById = new LinkedHashMap<String, String>();
	private final  Map<String, ResourceEntry> resources = new LinkedHashMap<String, ResourceEntry>();
	private final Map<String, SampleSummary> samples = new LinkedHashMap<String, SampleSummary>();
	private final Map<String, AnnotationCounts> annotationCounts = new LinkedHashMap<String, AnnotationCounts>();
	
	/**
	 * Null until registerOtherSources runs; buildRowKinds and the custom database section use null
	 * to mean no other sources.
	 */
	private List<? extends ClcObject> sources;
	
	/**
	 * Compared by reference in annotationKey and registerAnnotation to decide whether a match came
	 * from miRBase.
	 */
	private ClcObject miRBase;
	private List<String> miRBaseSpecies;
	
	/**
	 * One row of the Resources table: how many records a resource holds and which distinct records
	 * were hit at least once.
	 */
	private static final class ResourceEntry {
		private final String name;
		private final long count;
		/**
		 * A set, so a record matched by many sequences or samples is counted once in "Records
		 * found".
		 */
		private final Set<String> sequenceIds;
		
		ResourceEntry(String name, long count) {
			this.name = name;
			this.count = count;
			
			this.sequenceIds = new HashSet<String>();
		}
		
		void addSequence(BasicSequence sequence) {
			sequenceIds.add(sequence.getId());
		}
		
		String[] formatRow(NumberFormat integerFormat, NumberFormat decimalFormat) {
			// Percentage is found over total, e.g. 30 distinct records found out of 120 gives "30"
			// and "25.00".
			return new String[] { name, integerFormat.format(count), integerFormat.format(sequenceIds.size()), decimalFormat.format(percentage(sequenceIds.size(), count)) };
		}
	}
	
	/**
	 * Match classes for the annotation tables. Each constant lists its parents, and a count added
	 * to it is also added to every parent, so the total rows are derived sums rather than separate
	 * events.
	 */
	private enum MatchCategory {
		MIR_TOTAL("Total", true),
		/**
		 * Precursor-only hits roll up into MIR_TOTAL but not into MATURE.
		 */
		NON_MATURE("Outside mature regions", true, MIR_TOTAL),
		MATURE("Mature total", true),
		/**
		 * Exact and non-exact mature hits feed both MIR_TOTAL and MATURE. For example, adding 5 to
		 * MATURE_EXACT raises MATURE_EXACT, MIR_TOTAL and MATURE by 5 each.
		 */
		MATURE_EXACT("Mature exact matches", true, MIR_TOTAL, MATURE),
		MATURE_VAR("Mature non-exact matches", true, MIR_TOTAL, MATURE),

		/**
		 * Same roll-up scheme as the miRBase group: both exact and non-exact matches count towards
		 * OTHER_TOTAL.
		 */
		OTHER_TOTAL("Total", false),
		OTHER_EXACT("Exact matches", false, OTHER_TOTAL),
		OTHER_VAR("Non-exact matches", false, OTHER_TOTAL);
		
		/**
		 * Maps a category to its label; used to build the table headers.
		 */
		public static final Mapper<MatchCategory, String> NAME_MAPPER = new Mapper<MatchCategory, String>() {

			@Override
			public String getMappingOf(MatchCategory source) {
				return source.label;
			}
		};
		
		final String label;
		final MatchCategory[] parents;
		final boolean isMiRBase;
		
		MatchCategory(String label, boolean isMiRBase, MatchCategory... parents) {
			this.label = label;
			this.isMiRBase = isMiRBase;
			this.parents = parents;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		public static Set<MatchCategory> miRBaseCategories() {
			Set<MatchCategory> result = EnumSet.noneOf(MatchCategory.class);
			
			for (MatchCategory category : values()) {
				if (category.isMiRBase) {
					result.add(category);
				}
			}
			
			return result;
		}
		
		public static Set<MatchCategory> otherCategories() {
			Set<MatchCategory> result = EnumSet.noneOf(MatchCategory.class);
			
			for (MatchCategory category : values()) {
				if (!category.isMiRBase) {
					result.add(category);
				}
			}
			
			return result;
		}
		
		/**
		 * Chooses the leaf category that AnnotationCounts.addCount is called with. MIR_TOTAL,
		 * MATURE and OTHER_TOTAL are never returned, so they only grow through their children.
		 */
		public static MatchCategory categoryOf(SmallRnaMatchScorer.Score score, int mismatches) {
			switch (score) {
				case MATURE_STAR : // Fall through
				case MATURE : {
					// Full mature or star matches are split by mismatch count: 0 is exact,
					// anything else is non-exact.
					return mismatches == 0 ? MATURE_EXACT : MATURE_VAR;
				}

				case MATURE_SUB : // Fall through
				case MATURE_SUB_SUPER : // Fall through
				case MATURE_SUPER : // Fall through
				case MATURE_STAR_SUB : // Fall through
				case MATURE_STAR_SUB_SUPER : // Fall through
				// Sub, super and sub-super variants are non-exact whatever the mismatch count,
				// even with zero mismatches.
				case MATURE_STAR_SUPER : {return MATURE_VAR; }

				case PRECURSOR : { return NON_MATURE; }

				case OTHER_HIGH : // Fall through
				case OTHER_LOW : { return mismatches == 0 ? OTHER_EXACT : OTHER_VAR; }

				// Any score not listed above ends here with an exception.
				default : { throw new IllegalArgumentException("Unknown score: " + score); }
			}
		}
	}
	
	/**
	 * Per-resource counters for the Annotations tables, keyed by category.
	 */
	private static final class AnnotationCounts {
		private final String name;
		private final Map<MatchCategory, SingleInt> countsByCategory;
		
		AnnotationCounts(String name) {
			this.name = name;
			// Every category is pre-filled with a zero counter in the loop below, so addCount and
			// formatRow never look up a missing entry.
			this.countsByCategory = new EnumMap<MatchCategory, SingleInt>(MatchCategory.class);
			
			for (MatchCategory category : MatchCategory.values()) {
				countsByCategory.put(category, new SingleInt(0));
			}
		}
		
		void addCount(MatchCategory category, int count) {
			countsByCategory.get(category).n += count;
			
			// Propagates the same count to each ancestor listed in the category's parents array.
			for (MatchCategory ancestor : category.parents) {
				countsByCategory.get(ancestor).n += count;
			}
		}
		
		/**
		 * Emits the name followed by one cell per category, in the iteration order of the given
		 * set, which is ordinal order for the EnumSets used here; the set must be the one whose
		 * labels built the matching header.
		 */
		String[] formatRow(Set<MatchCategory> categories, NumberFormat integerFormat) {
			String[] result = new String[1 + categories.size()];
			
			result[0] = name;
			
			int index = 1;
			for (MatchCategory category : categories) {
				result[index] = integerFormat.format(countsByCategory.get(category).n);
				index++;
			}
			
			return result;
		}
	}
	
	/**
	 * Per-sample tallies of reads (redundant counts) and unique sequences, overall, for miRBase
	 * and per resource, with optional per-mismatch breakdowns. It is an inner class, so buildRows
	 * can read the builder's current species list and sources.
	 */
	private final class SampleSummary {
		private final String sampleName;
		
		private final int totalRows;
		private final int totalCount;
		
		private final int mismatchLevels;
		
		private final Map<String, SingleInt> readCountsByRecord;
		private final Map<String, SingleInt> sequenceCountsByRecord;
		
		private final FrequencyDistribution readCountDistribution;
		private final FrequencyDistribution unannotatedDistribution;
		
		private final int[] annotatedReadsPerMismatch;
		private final int[] miRBaseReadsPerMismatch;
		private final Map<String, int[]> readsPerRecordPerMismatch;
		
		private int miRBaseReads;
		private int miRBaseUniqueSequences;
		
		private int annotatedReads;
		private int multiMismatchReads;
		
		private int annotatedSequences;
		private int multiMismatchSequences;
		
		SampleSummary(SmallRnaSample sample, int maxMismatchCount) {
			this.sampleName = sample.getName();
			this.totalRows = sample.getRowCount();
			this.totalCount = sample.getCount();
			
			// With a limit of 0 no breakdown is kept. Otherwise there is one slot for each
			// mismatch count from 0 to the limit, e.g. a limit of 2 gives 3 slots for 0, 1 and 2
			// mismatches.
			this.mismatchLevels = maxMismatchCount == 0 ? 0 : maxMismatchCount + 1;
			
			this.readCountsByRecord = new LinkedHashMap<String, SingleInt>();
			this.sequenceCountsByRecord = new LinkedHashMap<String, SingleInt>();
				
			this.readCountDistribution = new FrequencyDistribution();
			this.unannotatedDistribution = new FrequencyDistribution();
			
			this.annotatedReadsPerMismatch = new int[mismatchLevels];
			this.miRBaseReadsPerMismatch = new int[mismatchLevels];
			this.readsPerRecordPerMismatch = new LinkedHashMap<String, int[]>();
		}
		
		/**
		 * Must run for every resource key before addSequence or addReads uses it, since those
		 * methods read the maps without a fallback.
		 */
		void addRecord(String recordId) {
			readCountsByRecord.put(recordId, new SingleInt(0));
			sequenceCountsByRecord.put(recordId, new SingleInt(0));
			
			readsPerRecordPerMismatch.put(recordId, new int[mismatchLevels]);
		}
		
		/**
		 * Called only for a sequence's first match, so annotatedSequences counts each unique
		 * sequence once. More than one hit marks it as ambiguous.
		 */
		void addSequence(String recordId, boolean isMiRBase, int redundantCount, int hits) {
			sequenceCountsByRecord.get(recordId).n++;
			
			readCountDistribution.add(redundantCount);
			
			if (isMiRBase) {
				miRBaseUniqueSequences++;
			}
			
			if (hits > 1) {
				multiMismatchSequences++;
			}
			
			annotatedSequences++;
		}
		
		void addUnannotated(int redundantCount) {
			unannotatedDistribution.add(redundantCount);
		}
		
		/**
		 * Called for every match of a sequence. The per-mismatch arrays are indexed by the
		 * mismatch count, so that count must be below mismatchLevels whenever a breakdown is kept.
		 */
		void addReads(String recordId, boolean isMiRBase, int count, int mismatches, int hits) {
			readCountsByRecord.get(recordId).n += count;
			
			if (isMiRBase) {
				miRBaseReads += count;
			}
			
			annotatedReads += count;
			
			if (hits > 1) {
				multiMismatchReads += count;
			}
			
			// Breakdown arrays have length zero when the mismatch limit is 0, so they are only
			// updated when slots exist.
			if (0 < mismatchLevels) {
				readsPerRecordPerMismatch.get(recordId)[mismatches] += count;
				
				if (isMiRBase) {
					miRBaseReadsPerMismatch[mismatches] += count;
				}
				
				annotatedReadsPerMismatch[mismatches] += count;
			}
		}
		
		String getSampleName() {
			return sampleName;
		}
		
		/**
		 * Header for the reads table. Its width must equal the 3 + 2 × mismatchLevels cells that
		 * buildRow produces for the same sample, or createTable rejects the table.
		 */
		String[] getMismatchColumns() {
			if (mismatchLevels == 0) {
				return ANNOTATION_COLUMNS;
			}
			
			// The first two pairs are written directly. With a nonzero limit there are at least
			// two levels, so indexes 0 to 3 exist; the loop fills pairs from 2 mismatches upward.
			// A limit of 2 yields Perfect matches, %, 1 mismatch, %, 2 mismatches, %.
			String[] mismatchColumns = new String[2 * mismatchLevels];
			
			mismatchColumns[0] = "Perfect matches";
			mismatchColumns[1] = "% of total";
			
			mismatchColumns[2] = "1 mismatch";
			mismatchColumns[3] = "% of total";
			
			for (int column = 2; column < mismatchLevels; column++) {
				mismatchColumns[2*column] = "" + column + " mismatches";
				mismatchColumns[2*column + 1] = "% of total";
			}
			
			return ArrayTools.concatenate(String.class, new String[][] { ANNOTATION_COLUMNS, mismatchColumns });
		}
		
		/**
		 * Rows of the reads table: read counts with the per-mismatch breakdown, through each row's
		 * countCells.
		 */
		String[][] formatCountRows(final NumberFormat integerFormat, final NumberFormat decimalFormat) {
			return buildRows(new Function<ResultRow, String[]>() {

				@Override
				public String[] apply(ResultRow annotationRow) {
					return annotationRow.countCells(SampleSummary.this, integerFormat, decimalFormat);
				}
				
			});
		}
		
		/**
		 * Rows of the unique search sequences table: per-sequence counts without a breakdown,
		 * through each row's percentCells.
		 */
		String[][] formatPercentRows(final NumberFormat integerFormat, final NumberFormat decimalFormat) {
			return buildRows(new Function<ResultRow, String[]>() {

				@Override
				public String[] apply(ResultRow annotationRow) {
					return annotationRow.percentCells(SampleSummary.this, integerFormat, decimalFormat);
				}
				
			});
		}
		
		String[][] buildRows(Function<ResultRow, String[]> transformer) {
			// The row layout is rebuilt from the builder's miRBaseSpecies and sources on every
			// call, so it reflects whatever was registered before the report is built.
			List<ResultRow> annotationRows = buildRowKinds(miRBaseSpecies, sources);
			
			String[][] rows = new String[annotationRows.size()][];
			
			int index = 0;
			while (index < rows.length) {
				rows[index] = transformer.apply(annotationRows.get(index));
				
				index++;
			}
			
			return rows;
		}
		
		DataSeries[] buildHistogramSeries() {
			// The unannotated total is derived as unique sequences minus annotated ones. For
			// example, 1000 rows with 640 annotated leaves 360 unannotated.
			return createHistogramSeries(readCountDistribution, annotatedSequences, unannotatedDistribution, totalRows - annotatedSequences);
		}
		
		/**
		 * Turns a bin's frequency into a proportion of the group total. The count argument is
		 * ignored, so the bars of each series sum to one over its own group.
		 */
		private DataSeriesTools.Valuator proportionValuator(final long total) {
			return new DataSeriesTools.Valuator() {
				
				@Override
				public double valueOf(long count, long n) {
					return (double) n / total;
				}
			};
		}
		
		private DataSeries[] createHistogramSeries(FrequencyDistribution annotatedDistribution, long annotatedTotal, FrequencyDistribution unannotatedDistribution, long unannotatedTotal) {
			// When either group is empty, at most one series is returned, built from the non-empty
			// group's own range. With both groups empty the result is an empty array, and
			// addHistogram then adds no histogram section.
			if ((0 >= annotatedTotal) || (0 >= unannotatedTotal)) {
				if (0 < annotatedTotal) {
					return new DataSeries[] {
						DataSeriesTools.getHistogramDataSeriesFor(annotatedDistribution, 50, proportionValuator(annotatedTotal), ANNOTATED_PLURAL, "Count", "Proportion of small RNAs with count")
					};
				}
				
				if (0 < unannotatedTotal) {
					return new DataSeries[] {
						DataSeriesTools.getHistogramDataSeriesFor(unannotatedDistribution, 50, proportionValuator(unannotatedTotal), UNANNOTATED, "Count", "Proportion of small RNAs with count")
					};
				}
				
				return new DataSeries[0];
			}
			
			// Both series share the combined minimum and maximum, so their 50 bins cover the same
			// intervals and can be drawn side by side.
			long min = Math.min(annotatedDistribution.getMin().longValue(), unannotatedDistribution.getMin().longValue());
			long max = Math.max(annotatedDistribution.getMax().longValue(), unannotatedDistribution.getMax().longValue());
			
			return new DataSeries[] {
				DataSeriesTools.getHistogramDataSeriesFor(annotatedDistribution, min, max, 50, proportionValuator(annotatedTotal), ANNOTATED_PLURAL, "Count", "Proportion of small RNAs with count"),
				DataSeriesTools.getHistogramDataSeriesFor(unannotatedDistribution, min, max, 50, proportionValuator(unannotatedTotal), UNANNOTATED, "Count", "Proportion of small RNAs with count"),
			};
		}
	}
	
	MapAndAnnotateReportBuilder(ApplicationContext context) {
		this.applicationContext = context;
		
		// Integer counts use the locale's grouping. Percentages below are always shown with
		// exactly two decimals.
		this.integerFormat = NumberFormat.getIntegerInstance();
		this.decimalFormat = NumberFormat.getInstance();
		
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
	}

	@Override
	public void setParameters(AlgoParameters params) {
		QuantifySmallRnaParameters p = new QuantifySmallRnaParameters(params);
		
		// Only the mismatch limit is taken from the parameters. It must be set before
		// registerSample, which copies it into each SampleSummary.
		this.maxMismatches = p.maxMismatchKey.get();
	}

	/**
	 * For miRBase, annotations are grouped by the record's Latin species name. For any other
	 * source they are grouped by the source's id, matching the keys set in the register methods.
	 */
	private String annotationKey(ClcObject object, BasicSequence sequence) {
		if (object == miRBase) {
			return MirAnnotationSet.getLatinName(sequence);
		}
		
		return object.getId();
	}
	
	@Override
	public void registerMiRBase(SequenceList miRBase, List<String> speciesNames) {
		this.miRBase = miRBase;
		this.miRBaseSpecies = speciesNames;

		// Pre-seeded with every listed species, so each miRBase record's Latin name must be among
		// speciesNames for the lookup below to find a counter.
		final Map<String, SingleInt> countsBySpecies = new LinkedHashMap<String, SingleInt>(speciesNames.size());
		
		for (String speciesName : speciesNames) {
			countsBySpecies.put(speciesName, new SingleInt(0));
		}
		
		for (Sequence s : miRBase.asListOfSequences()) {
			countsBySpecies.get(MirAnnotationSet.getLatinName(s)).n++;
		}
		
		for (String speciesName : speciesNames) {
			// Display name such as "miRBase (species)". The map keys stay the bare species name so
			// they match annotationKey.
			String recordId = MessageFormat.format(MIRBASE_FORMAT, speciesName);
			
			sourceNamesById.put(speciesName, recordId);
			resources.put(speciesName, new ResourceEntry(recordId, countsBySpecies.get(speciesName).n));
			annotationCounts.put(speciesName, new AnnotationCounts(speciesName));
			
			// Only samples registered before this call receive the new record keys.
			for (SampleSummary sampleSummary : samples.values()) {
				sampleSummary.addRecord(speciesName);
			}
		}
	}

	@Override
	public void registerOtherSources(List<? extends ClcObject> others) {
		this.sources = others;
		
		for (ClcObject object : others) {
			sourceNamesById.put(object.getId(), object.getName());
			// The resource size is the source's sequence count of all sequence types, which
			// becomes the denominator of "% of records found".
			resources.put(object.getId(), new ResourceEntry(object.getName(), SequenceTools.getSequenceCount(SequenceType.ALL, object)));
			annotationCounts.put(object.getId(), new AnnotationCounts(object.getName()));
			
			for (SampleSummary sampleSummary : samples.values()) {
				sampleSummary.addRecord(object.getId());
			}
		}
	}
	
	@Override
	public void registerSample(SmallRnaSample sample) {
		samples.put(sample.getId(), new SampleSummary(sample, maxMismatches));
	}

	@Override
	public void registerAnnotation(SmallRnaSample sample, int redundantCount, int annotatedRedundant, int matchIndex, int hits, ClcObject object, BasicSequence record, SmallRnaMatchScorer.Score score, int mismatches) {
		// One call per match, so a unique sequence with several matches arrives several times with
		// increasing matchIndex.
		String key = annotationKey(object, record);
		
		resources.get(key).addSequence(record);
		// Reads are added on every match, so a multi-hit sequence's reads count towards each
		// matched resource and towards the overall annotated total once per match.
		samples.get(sample.getId()).addReads(key, object == miRBase, annotatedRedundant, mismatches, hits);
		// The sequence itself is counted only with its first match.
		if (0 == matchIndex) {
			samples.get(sample.getId()).addSequence(key, object == miRBase, redundantCount, hits);
		}
		// Category counts use the annotated redundant count of this match, classified by score and
		// mismatches.
		annotationCounts.get(key).addCount(MatchCategory.categoryOf(score, mismatches), annotatedRedundant);
	}

	@Override
	public void registerUnannotated(SmallRnaSample sample, int redundantCount) {
		// Feeds only the unannotated histogram. Unannotated rows in the tables are derived from
		// totals minus annotated counts.
		samples.get(sample.getId()).addUnannotated(redundantCount);
	}
	
	@Override
	public void cleanup() {
	}

	@Override
	public Report createReport() {
		final List<ReportElement> reportElements = buildElements();
		
		return new SimpleReport(reportElements, nullFooter);
	}
	
	/**
	 * Section order is fixed: summary, resources, samples, miRBase, custom databases. Sections
	 * with nothing registered add no element.
	 */
	public List<ReportElement> buildElements() {
		ListTarget<ReportElement> reportElements = Targets.listTarget();
		
		addSummarySection(reportElements);
		addResourcesSection(reportElements);
		addSamplesSection(reportElements);
		
		addMiRBaseSection(reportElements);
		// Empty or missing other sources means no custom database section.
		if (!Null.isEmpty(sources)) {
			addCustomDatabaseSection(reportElements);
		}
		
		return reportElements.getList();
	}
	
	/**
	 * Returns a composite element, rather than a report containing ReportElements.
	 */
	public ReportCompositeElement buildCompositeElement() {
		List<ReportElement> elements = buildElements();
		
		ReportCompositeElement result = new ReportCompositeElement();
		
		result.setCaption(MAP_AND_ANNOTATE_CAPTION);
		
		for (ReportElement element : elements) {
			result.addReportElement(element);
		}
		
		return result;
	}
	
	/**
	 * Column positions in the summary table. With one sample the label sits in column 0; with
	 * several, column 0 holds the sample name and every later index shifts by one, e.g. label 1,
	 * count 2, annotated 3, % 4, ambiguous 5, % 6.
	 */
	public static int labelColumnIndex(boolean oneSample) {
		int result = 0;
		
		if (!oneSample) {
			result++; // sample name column
		}
		
		return result;
	}
	
	public static int countColumnIndex(boolean oneSample) {
		return labelColumnIndex(oneSample) + 1;
	}
	
	public static int annotatedColumnIndex(boolean oneSample) {
		return countColumnIndex(oneSample) + 1;
	}
	
	public static int annotatedPercentIndex(boolean oneSample) {
		return annotatedColumnIndex(oneSample) + 1;
	}
	
	public static int ambiguousColumnIndex(boolean oneSample) {
		return annotatedPercentIndex(oneSample) + 1;
	}
	
	public static int ambiguousPercentIndex(boolean oneSample) {
		return ambiguousColumnIndex(oneSample) + 1;
	}
	
	private void addSummarySection(Target<ReportElement> reportElements) {
		if (samples.isEmpty()) {
			return;
		}

		final List<SampleSummary> summaries = new ArrayList<SampleSummary>(samples.values());
		final boolean oneSample = 1 == summaries.size();
		final String[] summaryColumns = oneSample ? SUMMARY_COLUMNS : SAMPLE_SUMMARY_COLUMNS;
		
		final int labelColumn = labelColumnIndex(oneSample);
		final int countColumn = countColumnIndex(oneSample);
		final int annotatedColumn = annotatedColumnIndex(oneSample);
		final int annotatedPercentColumn = annotatedPercentIndex(oneSample);
		final int ambiguousColumn = ambiguousColumnIndex(oneSample);
		final int ambiguousPercentColumn = ambiguousPercentIndex(oneSample);

		// Each sample takes two rows: unique sequences first, reads second. Sample k therefore
		// starts at row 2k.
		final int rowCountPerSample = 2;

		String[][] rows = new String[rowCountPerSample * samples.size()][summaryColumns.length];

		for (int sampleIndex = 0; sampleIndex < summaries.size(); sampleIndex++) {
			SampleSummary sample = summaries.get(sampleIndex);
			
			int rowIndex = rowCountPerSample * sampleIndex;

			// The sample name is written only on the first row of the pair; the reads row leaves
			// that cell unset.
			if (!oneSample) {
				rows[rowIndex][0] = sample.getSampleName();
			}

			rows[rowIndex][labelColumn] = UNIQUE_SEQUENCE_LABEL;

			rows[rowIndex][countColumn] = integerFormat.format(sample.totalRows);
			rows[rowIndex][annotatedColumn] = integerFormat.format(sample.annotatedSequences);
			// Percentages here use decimalFormat directly, e.g. 640 annotated of 1000 rows gives
			// "64.00".
			rows[rowIndex][annotatedPercentColumn] = formatPercent(sample.annotatedSequences, sample.totalRows);
			rows[rowIndex][ambiguousColumn] = integerFormat.format(sample.multiMismatchSequences);
			rows[rowIndex][ambiguousPercentColumn] = formatPercent(sample.multiMismatchSequences, sample.totalRows);

			rowIndex++;

			rows[rowIndex][labelColumn] = READ_LABEL;

			rows[rowIndex][countColumn] = integerFormat.format(sample.totalCount);
			rows[rowIndex][annotatedColumn] = integerFormat.format(sample.annotatedReads);
			rows[rowIndex][annotatedPercentColumn] = formatPercent(sample.annotatedReads, sample.totalCount);
			rows[rowIndex][ambiguousColumn] = integerFormat.format(sample.multiMismatchReads);
			rows[rowIndex][ambiguousPercentColumn] = formatPercent(sample.multiMismatchReads, sample.totalCount);
		}

		ReportCompositeElement compositeElement = new ReportCompositeElement();
		compositeElement.setCaption(SUMMARY_CAPTION);
		
		final ReportTableElement table = createTable(SUMMARY_TABLE_TITLE, summaryColumns, rows, true);

		compositeElement.addReportElement(new ReportTextElement("When annotating with miRBase, a record corresponds to a precursor miRNA that may produce up to two mature miRNA sequences. Reads that map outside the mature region(s) of the precursor will not count towards the expression of the mature miRNA."));
		compositeElement.addReportElement(table);

		reportElements.put(compositeElement);
	}

	private void addResourcesSection(Target<ReportElement> reportElements) {
		if (resources.isEmpty()) {
			return;
		}

		// One row per registered resource in registration order: miRBase species first if
		// registered first, then other sources.
		String[][] rows = new String[resources.size()][];

		int index = 0;
		for (ResourceEntry entry : resources.values()) {
			rows[index] = entry.formatRow(integerFormat, decimalFormat);
			
			index++;
		}

		ReportCompositeElement compositeElement = new ReportCompositeElement();
		compositeElement.setCaption("Resources");
		
		final ReportTableElement table = createTable("Table", RESOURCE_COLUMNS, rows, true);
		
		compositeElement.addReportElement(table);

		reportElements.put(compositeElement);
	}

	/**
	 * A single sample puts its sections straight into the report. Several samples are each wrapped
	 * in a "Sample: name" composite inside one "Samples" composite.
	 */
	private void addSamplesSection(Target<ReportElement> reportElements) {
		if (samples.isEmpty()) {
			return;
		} else if (samples.size() == 1) {
			addSampleSections(samples.values().iterator().next(), reportElements);
		} else {
			final ReportCompositeElement compositeElement = new ReportCompositeElement();
			compositeElement.setCaption("Samples");

			for (SampleSummary sampleSummary : samples.values()) {
				final ReportCompositeElement sampleElement = new ReportCompositeElement();
				compositeElement.addReportElement(sampleElement);

				sampleElement.setCaption(MessageFormat.format("Sample: {0}", sampleSummary.getSampleName()));

				// Adapter that redirects the per-sample sections into the sample's own composite
				// element instead of the top level.
				addSampleSections(sampleSummary, new Target<ReportElement>() {

					@Override
					public void put(ReportElement t) {
						sampleElement.addReportElement(t);
					}
				});
			}
			
			reportElements.put(compositeElement);
		}
	}

	private void addSampleSections(SampleSummary sampleSummary, Target<ReportElement> reportElements) {
		// The unique search sequences table uses sequence counts; the reads table below adds the
		// per-mismatch breakdown when a limit is set.
		addAnnotationTable(sampleSummary, "Unique search sequences", reportElements);
		addSequenceTable(sampleSummary, "Reads", reportElements);
		addHistogram(sampleSummary, reportElements);
	}

	private void addSequenceTable(SampleSummary summary, String captionPattern, Target<ReportElement> reportElements) {
		final ReportCompositeElement sequenceElement = new ReportCompositeElement();
		sequenceElement.setCaption(MessageFormat.format(captionPattern, summary.getSampleName()));
		
		final ReportTableElement table = createTable("Table", summary.getMismatchColumns(), summary.formatCountRows(integerFormat, decimalFormat), false);
		
		sequenceElement.addReportElement(table);

		reportElements.put(sequenceElement);
	}
	
	private void addAnnotationTable(SampleSummary summary, String captionPattern, Target<ReportElement> target) {
		final ReportCompositeElement readElement = new ReportCompositeElement();
		readElement.setCaption(MessageFormat.format(captionPattern, summary.getSampleName()));
		
		final String[][] rows = summary.formatPercentRows(integerFormat, decimalFormat);
		
		final ReportTableElement table = createTable("Table", ANNOTATION_COUNT_COLUMNS, rows, false);
		
		readElement.addReportElement(table);
		
		target.put(readElement);
	}
	
	private void addHistogram(SampleSummary summary, Target<ReportElement> target) {
		DataSeries[] histogramSeries = summary.buildHistogramSeries();

		// Skipped when both annotated and unannotated groups are empty, since no series was built.
		if (0 < histogramSeries.length) {
			final ReportCompositeElement histogramElement = new ReportCompositeElement();
			histogramElement.setCaption(MessageFormat.format("Read count proportions", summary.getSampleName()));

			histogramElement.addReportElement(new ReportGraphicsElement(createHistogramPlot(MessageFormat.format("{0} count proportions", summary.getSampleName()), "Count proportions", applicationContext, histogramSeries)));
			histogramElement.addReportElement(new ReportTextElement("The histogram shows, for each interval of read counts, the proportion of annotated (respectively, unannotated) small RNAs with a read count in that interval. Annotated small RNAs may be expected to be associated with higher counts."));

			// The zoom height comes from CountHistogramZoomTools using 0.25 and half the first
			// series' length. NaN means no zoom level was found, and only the full plot is shown.
			double zoomedMaxY = CountHistogramZoomTools.getGoodZoom(histogramSeries, 0.25, histogramSeries[0].getLength() / 2);
			
			if (!Double.isNaN(zoomedMaxY)) {
				FunctionPlot zoomedPlot = createHistogramPlot(MessageFormat.format("{0} count proportions, zoomed", summary.getSampleName()), "Count proportions, zoomed", applicationContext, histogramSeries);
				
				// The zoomed y axis extends to 1.25 times the suggested height, starting at zero,
				// so bars taller than that are clipped.
				zoomedPlot.setPreferredAxisRangeY(AxisRange.createNiceBoundaryZeroStartNonEmptyRange(1.25 * zoomedMaxY));
				
				histogramElement.addReportElement(new ReportGraphicsElement(zoomedPlot));
				histogramElement.addReportElement(new ReportTextElement("Zoomed version of the read count proportions histogram. Note that some bars extend beyond the plotting area."));
			}

			target.put(histogramElement);
		}
	}
	
	/**
	 * Builds a histogram plot holding all given series. The setup runs between the no-undo start
	 * and end calls and is recorded with one history entry.
	 */
	private FunctionPlot createHistogramPlot(String plotName, String title, ApplicationContext applicationContext, DataSeries... series) {
		FunctionPlot plot = new FunctionPlotImpl(title);
		plot.startNoUndoBlock();

		plot.setName(plotName);
		plot.setHistogram(true);

		for (DataSeries histogramSeries : series) {
			plot.addData(histogramSeries);
		}

		plot.addHistory(new HistoryEntry(title + " plot created", applicationContext));
		plot.endNoUndoBlock();
		
		return plot;
	}

	private void addMiRBaseSection(Target<ReportElement> target) {
		if (miRBase == null) {
			return;
		}

		Set<MatchCategory> miRBaseCategories = MatchCategory.miRBaseCategories();

		// Rows follow miRBaseSpecies order and are looked up by species name, the same key used in
		// registerMiRBase.
		String[][] rows = new String[miRBaseSpecies.size()][ORGANISM_COLUMNS.length];

		int index = 0;
		for (String speciesName : miRBaseSpecies) {
			rows[index] = annotationCounts.get(speciesName).formatRow(miRBaseCategories, integerFormat);
			
			index++;
		}

		ReportCompositeElement compositeElement = new ReportCompositeElement();
		compositeElement.setCaption("Annotations (miRBase)");
		
		final ReportTableElement table = createTable("Table", ORGANISM_COLUMNS, rows, true);
		
		compositeElement.addReportElement(table);

		target.put(compositeElement);
	}

	private void addCustomDatabaseSection(Target<ReportElement> target) {
		if (sources == null) {
			return;
		}

		// Uses the non-miRBase categories so cells match CUSTOM_DATABASE_COLUMNS.
		Set<MatchCategory> categories = MatchCategory.otherCategories();

		String[][] rows = new String[sources.size()][CUSTOM_DATABASE_COLUMNS.length];

		int index = 0;
		for (ClcObject source : sources) {
			rows[index] = annotationCounts.get(source.getId()).formatRow(categories, integerFormat);
			index++;
		}

		ReportCompositeElement compositeElement = new ReportCompositeElement();
		compositeElement.setCaption("Annotations (Custom Databases)");

		final ReportTableElement table = createTable("Table", CUSTOM_DATABASE_COLUMNS, rows, true);
		
		compositeElement.addReportElement(table);

		target.put(compositeElement);
	}
	
	/**
	 * Label pattern for each kind of result row; ResultRow.toString formats it with the row key.
	 */
	private enum RowLabel {
		ANNOTATED(ANNOTATED_PLURAL),
		MIRBASE(MIRBASE_ROW_PATTERN),
		MIRBASE_SINGLE_SPECIES(MIRBASE_ROW_SINGULAR_PATTERN),
		SPECIES(SPECIES_FORMAT),
		CUSTOM_DATABASE(CUSTOM_DATABASE_SINGULAR_PATTERN),
		UNANNOTATED(MapAndAnnotateReportBuilder.UNANNOTATED),
		TOTAL(MapAndAnnotateReportBuilder.TOTAL);
		
		public final String pattern;
		
		private RowLabel(String pattern) {
			this.pattern = pattern;
		}
	}
	
	/**
	 * One row of a per-sample table. countCells builds the reads version with mismatch columns;
	 * percentCells builds the unique sequence version. Rows are compared by kind and key.
	 */
	abstract static class ResultRow {
		final RowLabel kind;
		final String key;
		
		static final ResultRow ANNOTATED_ROW = new ResultRow(RowLabel.ANNOTATED, null) {

			@Override
			String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				// Reads of all annotated sequences against total reads, broken down by mismatch.
				return formatRowWithBreakdown(this, sampleSummary.annotatedReads, sampleSummary.totalCount, integerFormat, decimalFormat, sampleSummary.annotatedReadsPerMismatch);
			}
			
			@Override
			String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				return formatRow(this, sampleSummary.annotatedSequences, sampleSummary.totalRows, integerFormat, decimalFormat);
			}
		};
		
		static final ResultRow MIRBASE_ROW = new ResultRow(RowLabel.MIRBASE, null) {

			@Override
			String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				// miRBase reads against total reads, shown as the parent of the indented species
				// rows.
				return formatRowWithBreakdown(this, sampleSummary.miRBaseReads, sampleSummary.totalCount, integerFormat, decimalFormat, sampleSummary.miRBaseReadsPerMismatch);
			}
			
			@Override
			String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				return formatRow(this, sampleSummary.miRBaseUniqueSequences, sampleSummary.totalRows, integerFormat, decimalFormat);
			}
		};
		
		static final ResultRow UNANNOTATED_ROW = new ResultRow(RowLabel.UNANNOTATED, null) {

			@Override
			String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				// Unannotated reads are total reads minus annotated reads. Mismatch cells are left
				// blank but still present, so the row is as wide as the header.
				return formatRowWithMismatches(this, sampleSummary.totalCount - sampleSummary.annotatedReads, sampleSummary.totalCount, integerFormat, decimalFormat, sampleSummary.mismatchLevels);
			}
			
			@Override
			String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				return formatRow(this, sampleSummary.totalRows - sampleSummary.annotatedSequences, sampleSummary.totalRows, integerFormat, decimalFormat);
			}
		};
		
		static final ResultRow TOTAL_ROW = new ResultRow(RowLabel.TOTAL, null) {

			@Override
			String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				// Total row reports the full read count, which is 100% of itself, with blank
				// mismatch cells.
				return formatRowWithMismatches(this, sampleSummary.totalCount, sampleSummary.totalCount, integerFormat, decimalFormat, sampleSummary.mismatchLevels);
			}
			
			@Override
			String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
				return formatRow(this, sampleSummary.totalRows, sampleSummary.totalRows, integerFormat, decimalFormat);
			}
		};
		
		/**
		 * Used when there is one species, or no other sources, so each species appears as its own
		 * "- with miRBase (species)" row measured against sample totals.
		 */
		static ResultRow singleSpeciesRow(final String species) {
			return new ResultRow(RowLabel.MIRBASE_SINGLE_SPECIES, species) {
				
				@Override
				String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
					int count = sampleSummary.readCountsByRecord.get(species).n;
					
					int[] breakdown = sampleSummary.readsPerRecordPerMismatch.get(species);
					
					return formatRowWithBreakdown(this, count, sampleSummary.totalCount, integerFormat, decimalFormat, breakdown);
				}
				
				@Override
				String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
					int count = sampleSummary.sequenceCountsByRecord.get(species).n;
					
					return formatRow(this, count, sampleSummary.totalRows, integerFormat, decimalFormat);
				}
			};
		}
		
		/**
		 * Indented species row under the miRBase row. Its percentages are relative to miRBase
		 * reads or sequences rather than the sample total, e.g. 300 of 1200 miRBase reads gives
		 * 25.00.
		 */
		static ResultRow speciesRow(final String species) {
			return new ResultRow(RowLabel.SPECIES, species) {

				@Override
				String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
					return formatRowWithBreakdown(this, sampleSummary.readCountsByRecord.get(species).n, sampleSummary.miRBaseReads, integerFormat, decimalFormat, sampleSummary.readsPerRecordPerMismatch.get(species));
				}
				
				@Override
				String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
					return formatRow(this, sampleSummary.sequenceCountsByRecord.get(species).n, sampleSummary.miRBaseUniqueSequences, integerFormat, decimalFormat);
				}
			};
		}
		
		/**
		 * Row keyed by source id for lookups but labelled with the source name through the
		 * toString override below.
		 */
		static ResultRow customDatabaseRow(ClcObject source) {
			final String recordId = source.getId();
			final String recordName = source.getName();

			return new ResultRow(RowLabel.CUSTOM_DATABASE, recordId) {

				@Override
				String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
					return formatRowWithBreakdown(this, sampleSummary.readCountsByRecord.get(recordId).n, sampleSummary.totalCount, integerFormat, decimalFormat, sampleSummary.readsPerRecordPerMismatch.get(recordId));
				}
				
				@Override
				String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat) {
					return formatRow(this, sampleSummary.sequenceCountsByRecord.get(recordId).n, sampleSummary.totalRows, integerFormat, decimalFormat);
				}
				
				@Override
				public String toString() {
					return MessageFormat.format(kind.pattern, recordName);
				}
			};
		}
		
		private ResultRow(RowLabel kind, String key) {
			this.kind = kind;
			this.key = key;
		}
		
		abstract String[] countCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat);
		
		abstract String[] percentCells(SampleSummary sampleSummary, NumberFormat integerFormat, NumberFormat decimalFormat);
		
		/**
		 * Plain three-cell row: label, count and percent of the denominator.
		 */
		static String[] formatRow(ResultRow annotationRow, int count, int denominator, NumberFormat integerFormat, NumberFormat decimalFormat) {
			return buildRow(annotationRow, count, denominator, integerFormat, decimalFormat, 0, null);
		}
		
		/**
		 * Adds one count and percent pair per entry of the breakdown array, with each percent
		 * relative to the row's own count.
		 */
		static String[] formatRowWithBreakdown(ResultRow annotationRow, int count, int denominator, NumberFormat integerFormat, NumberFormat decimalFormat, int[] mismatchCounts) {
			return buildRow(annotationRow, count, denominator, integerFormat, decimalFormat, mismatchCounts.length, mismatchCounts);
		}
		
		/**
		 * Adds blank pairs so rows without a breakdown keep the table's width.
		 */
		static String[] formatRowWithMismatches(ResultRow annotationRow, int count, int denominator, NumberFormat integerFormat, NumberFormat decimalFormat, int mismatchLevels) {
			return buildRow(annotationRow, count, denominator, integerFormat, decimalFormat, mismatchLevels, null);
		}
		
		/**
		 * Width is 3 + 2 × mismatchColumns. For example, count 200 with breakdown [150, 50] gives
		 * label, "200", percent, "150", "75.00", "50", "25.00".
		 */
		private static String[] buildRow(ResultRow annotationRow, int count, int denominator, NumberFormat integerFormat, NumberFormat decimalFormat, int mismatchColumns, int[] mismatchCounts) {
			final int prefixColumns = 3;
			final int columnsPerMismatch = 2;
			
			String[] result = new String[prefixColumns + columnsPerMismatch * mismatchColumns];
			
			result[0] = annotationRow.toString();
			
			result[1] = integerFormat.format(count);
			result[2] = decimalFormat.format(percentage(count, denominator));
			
			for (int mismatch = 0; mismatch < mismatchColumns; mismatch++) {
				int columnIndex = columnsPerMismatch * mismatch + prefixColumns;
				
				if (mismatchCounts == null) {
					result[columnIndex] = "";
					result[columnIndex + 1] = "";
				} else {
					result[columnIndex] = integerFormat.format(mismatchCounts[mismatch]);
					result[columnIndex + 1] = decimalFormat.format(percentage(mismatchCounts[mismatch], count));
				}
			}
			
			return result;
		}
		
		@Override
		public String toString() {
			return MessageFormat.format(kind.pattern, key);
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			
			if (!(o instanceof ResultRow)) {
				return false;
			}
			
			ResultRow other = (ResultRow) o;
			
			return kind == other.kind && (key == null ? other.key == null : key.equals(other.key));
		}
		
		@Override
		public int hashCode() {
			return kind.hashCode() + (key == null ? 0 : key.hashCode());
		}
	}
	
	/**
	 * Row layout: Annotated, then miRBase rows, then one row per other source, then Unannotated
	 * and Total. Two species with one other source give Annotated, miRBase, two indented species
	 * rows, the source row, Unannotated and Total, which is 7 rows.
	 */
	private static List<ResultRow> buildRowKinds(List<String> species, List<? extends ClcObject> others) {
		List<ResultRow> result = new ArrayList<ResultRow>();
		
		result.add(ResultRow.ANNOTATED_ROW);
		
		if (species != null) {
			// A flat per-species listing is used when only one species is present or no other
			// sources exist; otherwise species are grouped under a miRBase subtotal.
			if (1 == species.size() || others == null) {
				for (String speciesName : species) {
					result.add(ResultRow.singleSpeciesRow(speciesName));
				}
			} else {
				result.add(ResultRow.MIRBASE_ROW);
				
				for (String speciesName : species) {
					result.add(ResultRow.speciesRow(speciesName));
				}
			}
		}
		
		if (others != null) {
			for (ClcObject other : others) {
				result.add(ResultRow.customDatabaseRow(other));
			}
		}
		
		result.add(ResultRow.UNANNOTATED_ROW);
		result.add(ResultRow.TOTAL_ROW);
		
		return result;
	}
	
	private ReportTableElement createTable(String caption, String[] columns, String[][] rows, boolean showLinesBetweenRows) {
		// Only the first row is checked against the header width; an empty row set passes.
		if (0 < rows.length && columns.length != rows[0].length) {
			throw new IllegalArgumentException("Invalid table dimensions " + columns.length + "!=" + rows[0].length);
		}
		
		ClcReportTableModel model = new ClcReportTableModel(columns, rows);
		return new ReportTableElement(model, CombineReportUtils.tagAsTableCaption(caption), showLinesBetweenRows);
	}
	
	private static final String[] copyStrings(String[] array) { 
		return Arrays.copyOf(array, array.length);
	}
	
	/**
	 * A zero part always yields 0 without dividing. Otherwise the value is 100 × part / whole in
	 * floating point, e.g. 25 of 200 gives 12.5.
	 */
	private static final double percentage(long part, long whole) {
		return part == 0 ? 0 : 100 * part / (double) whole;
	}
	
	/**
	 * Percent of part over whole, computed in floating point, e.g. 3 of 12 formats as "25.00".
	 */
	private String formatPercent(int part, int whole) {
		return decimalFormat.format(100.0 * part / whole);
	}
}
