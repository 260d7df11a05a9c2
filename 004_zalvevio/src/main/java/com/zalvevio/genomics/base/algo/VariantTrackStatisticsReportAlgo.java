/*
 * Builds a statistics report for one variant track, optionally compared with a second, filtered
 * track named in the parameters. calculate first strips reference variants from both tracks and
 * checks the filtered track against the full one, dropping it when validation answers NO. It then
 * counts variants per category on each track and renders one report section per category, with
 * before and after columns. Progress is split into weighted sub-tasks. Temporary tracks are held
 * by a TemporaryObjectManager that is emptied in a finally block.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.variantstatistics.VariantTrackStatisticsReportParameters;

import java.util.List;
import java.util.Map;

public class VariantTrackStatisticsReportAlgo extends Algo implements PermissionController {

	public static final String REPORT_TITLE = "Create Variant Track Statistics Report";

	public static final String HELP_ID = "VariantStatisticsReport";

	public static final ChannelDescription<VariantTrack> INPUT_TRACK_CHANNEL;

	public static final ChannelDescription<Report> OUTPUT_REPORT_CHANNEL;

	static {
		INPUT_TRACK_CHANNEL = ChannelDescription.create(
				"Variant Track", VariantTrack.class,
				"input_variant_track", Multiplicity.ONE);
		OUTPUT_REPORT_CHANNEL = ChannelDescription.create(
				"Statistics Report", Report.class,
				"statistics_report", Multiplicity.ONE);
	}

	public static long SERIAL_VERSION_UID = 515989553018L;

	public VariantTrackStatisticsReportAlgo(ApplicationContext context) {
		super(context);

		addInputChannel( INPUT_TRACK_CHANNEL.createDefaultInputChannel() );
		addOutputChannel( OUTPUT_REPORT_CHANNEL.createDefaultOutputChannel() );
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
		return new VariantTrackStatisticsReportParameters(algoParameters);
	}

	@Override
	public void checkParametersAndInput(Target<String> errors) {
		// Only exactly one input object that is a variant track is accepted. Anything else records
		// one error and skips the genome check.
		List<Object> input = IteratorTools.getList( this.getInputObjectsIterator() );
		if ( input.size() == 1 && input.get(0) instanceof VariantTrack) {
			VariantTrack track = (VariantTrack) input.get(0);

			// Cannot perform mixed-reference analysis with non-compatible tracks
			VariantTrack filteredTrack = (VariantTrack)
					new VariantTrackStatisticsReportParameters(getParameters()).filteredTrack.getClcObject( this.getApplicationContext() );
			// A missing filtered track is allowed; an error is recorded only when one is present
			// on an incompatible genome.
			if ( filteredTrack != null && ! filteredTrack.getGenome().isCompatible( track.getGenome() ) ) {
				errors.put( StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES );
			}
		} else {
			errors.put( "Input is not a single variant track" );
		}
	}

	@Override
	public String getName() {
		return REPORT_TITLE;
	}

	@Override
	public String getClassKey() {
		return "variant_statistics_report";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}


	@Override
	public void calculate( OutputHandler oh, CallableExecutor ce ) throws AlgoException, InterruptedException {
		ApplicationContext domainContext = this.getApplicationContext();
		Activity activity = this.getActivity();

		VariantTrack track = (VariantTrack) getInputObjectsIterator().next();

		VariantTrackStatisticsReportParameters parameters = new VariantTrackStatisticsReportParameters( getParameters() );
		VariantTrack filteredTrack = (VariantTrack) parameters.filteredTrack.getClcObject( domainContext );

		TemporaryObjectManager temporaryObjects = new TemporaryObjectManager();
		try {
			// The run's progress is split into sub-tasks: 0.2 for cleaning, 0 or 0.2 for
			// validation, and the remaining 0.6 or 0.8 for counting.
			ChromosomeProgress progress = new ChromosomeProgress(activity, track);

			// Use no more threads than there are chromosomes
			int numberOfThreads = Math.min(parameters.threadCount.get(), track.getGenome().size());

			// Set up clean tracks
			double maskWeight = 0.2;
			ChromosomeProgress cleanProgress = progress.subTask(maskWeight);
			// Raw variant counts split the cleaning share: 800 full and 200 filtered variants give
			// the two passes 0.8 and 0.2 of it.
			int fullVarCount = VariantTrackOps.countVariants(track);
			int filterVarCount = VariantTrackOps.countVariants(filteredTrack);
			int totalVarCount = fullVarCount + filterVarCount;

			// Cleaned copies are registered through temporaryObjects so they are disposed when the
			// method ends. The stop check between the passes lets a cancel skip the second pass.
			VariantTrack cleanFullTrack = VariantTrackOps.removeReferenceVariants( track, temporaryObjects, cleanProgress.subTask(fullVarCount, totalVarCount), getName(), numberOfThreads );
			activity.checkStop();

			VariantTrack cleanFilteredTrack = VariantTrackOps.removeReferenceVariants( filteredTrack, temporaryObjects, cleanProgress.subTask(filterVarCount, totalVarCount), getName(), numberOfThreads );
			activity.checkStop();

			// Counts taken after cleaning weight the counting phase, because only non-reference
			// variants are counted per category.
			int fullNonRefVarCount = VariantTrackOps.countVariants(cleanFullTrack);
			int filterNonRefVarCount = VariantTrackOps.countVariants(cleanFilteredTrack);

			// Validate the filtered track and display a result message if appropriate
			double validationWeight = cleanFilteredTrack == null ? 0 : 0.2;
			// Validation gets no progress share when there is no cleaned filtered track.
			ValidationResult result = VariantTrackOps.validateFilteredTrack(cleanFullTrack, cleanFilteredTrack, progress.subTask(validationWeight), this.getName(), numberOfThreads);
			switch (result) {
			case NO:
				oh.postMessage( result.getMessage() + " The filtered track will not be used.", this );
				// After a NO result the filtered track is dropped. The filtered counting pass then
				// receives null, and the history entry notes that the track was not used.
				cleanFilteredTrack = null;
				break;
			default:
				break;
			}

			// Count and report
			List<VariantCategory> fullCategories = VariantCategory.applicableCategories(cleanFullTrack);
			// When validation reports EMPTY, the full track's categories are reused for the
			// filtered side.
			List<VariantCategory> filterCategories = result.equals( ValidationResult.EMPTY ) ?
					fullCategories : VariantCategory.applicableCategories(cleanFilteredTrack);

			// Each track's counting weight is its non-reference variant count times its category
			// count. For example, 1000 variants in 4 categories and 500 in 4 give 4000 and 2000,
			// that is 2/3 and 1/3 of the counting share. totalWeight is a double, so those ratios
			// are not truncated to zero.
			int fullWeight = fullNonRefVarCount * fullCategories.size();
			int filterWeight = filterNonRefVarCount * filterCategories.size();
			double totalWeight = fullWeight + filterWeight;

			ChromosomeProgress countProgress = progress.subTask(1 - maskWeight - validationWeight);
			Map<String, Long> fullCounts = VariantTrackOps.countByCategory(cleanFullTrack, fullCategories, countProgress.subTask(fullWeight / totalWeight), this.getName(), numberOfThreads);
			Map<String, Long> filterCounts = VariantTrackOps.countByCategory(cleanFilteredTrack, filterCategories, countProgress.subTask(filterWeight / totalWeight), this.getName(), numberOfThreads);
			Report report = buildReport(fullCounts, filterCounts);

			// Naming and history are set inside a no-undo block. The report is then marked dirty
			// before being posted both to the output handler and to the report channel.
			report.startNoUndoBlock();
			HistoryEntry entry = AlgoHistoryTools.createEnrichedEntry( report, this );

			if ( result.equals(ValidationResult.NO) ) {
				entry.setComment(result.getMessage() + "\n" + "The filtered track was not used.");
			}
			report.addHistory(entry);
			report.setName( AlgoOutputNamingTools.createRetaggedName(cleanFullTrack.getName(), "Variant track statistics report") );
			report.endNoUndoBlock();

			report.setDirty(true);
			oh.postOutputObjects( report, this );
			this.postToChannel( OUTPUT_REPORT_CHANNEL, report );
			activity.setProgress(1);

			// If we created these by hand, delete them
			temporaryObjects.disposeAll(VariantTrack.class);
		} finally {
			// Runs on every exit, including an InterruptedException from a stop check, so
			// remaining temporary objects are released.
			temporaryObjects.disposeAll();
		}
	}

	public String getReason() {
		return this.getName() + " in progress";
	}

	public Permissions getDeniedPermissions(ClcObject target, Object processKey) {
		// Returns ALL_PERMISSIONS for any target or key, while the notify, reserved and warn
		// methods return NO_PERMISSIONS.
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject target, Object processKey) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject target, Object processKey) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject target, Object processKey) {
		return Permissions.NO_PERMISSIONS;
	}

	/**
	 * Sets the report identifier, help set name and HELP_ID, then adds one section per category
	 * from the two count maps.
	 */
	private static Report buildReport( Map<String, Long> totals, Map<String, Long> filteredTotals ) {
		ReportBuilder reportBuilder = new ReportBuilder()
				.identifier( VariantStatisticsIds.STATISTICS_REPORT )
				.helpSetName( "ZalveVioHelp" )
				.helpId( HELP_ID );

		addCategorySections(reportBuilder, totals, filteredTotals);

        return reportBuilder.finish();
	}

	private static void addCategorySections(ReportBuilder reportBuilder, Map<String, Long> totals, Map<String, Long> filteredTotals) {
		// Every category gets a section, in the enum's declaration order. A table appears when
		// matchesCounts accepts either map; otherwise the section holds the text "No data
		// available".
		for (VariantCategory category : VariantCategory.values()) {
			ReportCompositeElementBuilder compositeBuilder = reportBuilder.beginComposite().caption(category.getTitle());
			if (category.matchesCounts(totals) || category.matchesCounts(filteredTotals)) {
				addCategoryTable(compositeBuilder, category, totals, filteredTotals);
				compositeBuilder.finishComposite();
			} else {
				compositeBuilder.textElement("No data available");
				compositeBuilder.finishComposite();
			}
		}
	}

	private static void addCategoryTable(ReportCompositeElementBuilder compositeBuilder, VariantCategory category, Map<String, Long> totals, Map<String, Long> filteredTotals) {
		// An empty filtered map gives a single count column with no caption. Otherwise there are
		// two columns, captioned before and after filtering.
		boolean hasFilteredTotals = ! filteredTotals.isEmpty();
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable().identifier(category.getReportElement());
        tableBuilder.beginColumn().identifier(VariantStatisticsIds.TYPE_COLUMN).caption("").finishColumn();
        tableBuilder.beginColumn().identifier(VariantStatisticsIds.BEFORE_COUNT_COLUMN).caption(hasFilteredTotals ? "Before filtering" : "").finishColumn();
        if ( hasFilteredTotals ) {
        	tableBuilder.beginColumn().identifier(VariantStatisticsIds.AFTER_COUNT_COLUMN).caption("After filtering").finishColumn();
        }

        // Use the annotation names to add counts of members of this category to the table
		List<String> names = category.getAnnotationNames();
        // Sums start as null and stay null when no name has a value, so the total cell then
        // receives null instead of zero. A null count for a name is passed to its cell and skipped
        // in the sum.
        Long totalsSum = null;
        Long filteredTotalsSum = null;
        for (String name : names) {
        	// Each row's identifier is looked up by annotation name in ROW_IDENTIFIERS, and its
        	// first cell shows that name.
        	ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow().identifier( VariantCategory.CategoryConstants.ROW_IDENTIFIERS.get(name) ).stringCell(name);

        	Long value = totals.get(name);
			rowBuilder.integerCell(value);
        	if ( value != null ) {
        		totalsSum = totalsSum == null ? value : totalsSum + value;
        	}

        	if ( hasFilteredTotals ) {
        		value = filteredTotals.get(name);
        		rowBuilder.integerCell(value);
        		if ( value != null ) {
        			filteredTotalsSum = filteredTotalsSum == null ? value : filteredTotalsSum + value;
        		}
        	}
			rowBuilder.finishRow();
        }

        // Add a summary row
        ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow().identifier( VariantStatisticsIds.TOTAL_ROW )
        		.beginCell().string("Total (non-reference)").color( SectionBuilderUtils.SUMMARY_COLOR ).finishCell();
        // Counts of 5, null and 7 give a total of 12 in this summary row.
        rowBuilder.beginCell().integer(totalsSum).color( SectionBuilderUtils.SUMMARY_COLOR ).finishCell();
        if ( hasFilteredTotals ) {
            rowBuilder.beginCell().integer(filteredTotalsSum).color( SectionBuilderUtils.SUMMARY_COLOR ).finishCell();
        }
        rowBuilder.finishRow();

        // Finish up
        tableBuilder.finishTable();
	}

}
