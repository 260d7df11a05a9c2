/*
 * Produces QC output for a read mapping. `calculate` merges the input into one `ReadMapping` and
 * lets `MultiReferenceReadMappingSummarizer` send per-reference summaries to a
 * `SummaryReportCalculator`, and also to a `SummaryTableBuilder` when a per-reference table is
 * wanted. It then assembles a sample report with a fixed paragraph layout and posts the report,
 * and the optional table, to the handler and the output channels. The `createPerReferenceTable`
 * parameter is set by `alignParametersToChannelUse` from whether the table channel is used, and
 * `calculate` reads it twice, so both reads must agree. Static blocks register a section builder,
 * a coverage accessor contributor and a summary registrant once, when the class is initialized.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MappingReportParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.clc.report.summary.support.NumericSummaryEvaluations;
import com.zalvevio.api.clc.report.summary.support.SummaryClassKeys;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.mappingreport.SingletonReadMappingSummary;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessor;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.PresenterParametersImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.MultiReadMappingSummaryDataItemImpl;

import java.util.List;
import java.util.Set;

/**
 * Creates a QC report for a read mapping and, optionally, a table with per reference statistics.
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public class MappingReportAlgo extends Algo implements PermissionController {
	
	/**
	 * Display name used as the fallback in `getName`, in sentence case for combined reports, and
	 * in the coverage contributor's description.
	 */
	public static final String NAME="QC for Read Mapping";

	/**
	 * Localization key looked up by `getName`; `NAME` is used when no resource supplies it.
	 */
	public static final String NAME_KEY="mappingreport_name";
    
	public static final String ID=PublicCommandKeys.MAPPING_REPORT_COMMAND_KEY;

	/**
	 * Returned by `getVersion`.
	 */
	private static final double VERSION=1.7;
	
	public static final String NAME_FOR_COMBINE_REPORT = SectionBuilderUtils.toSentenceCase(NAME);
	
	@SuppressWarnings("hiding")
    public static long algoVersionUID = 8681306327103909053L;

	/**
	 * The only input channel; `calculate` merges all objects arriving on it into one
	 * `ReadMapping`.
	 */
	public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = ChannelDescription.create("Read Mapping or Reads Track", ReadMappingObject.class, "read-mapping-or-reads-track");

	/**
	 * Receives an object only when `createPerReferenceTable` is true at the end of `calculate`.
	 */
	public static final ChannelDescription<GeneralClcTabular> BY_REFERENCE_STATS_TABLE_OUTPUT = ChannelDescription.create("Reference Statistics Table", GeneralClcTabular.class, "reference-statistics-table");

	public static final ChannelDescription<Report> REPORT_OUTPUT = ChannelDescription.create("Report", Report.class, "report");
	
	static {
		// Static initializers run once, in textual order, when the class is first initialized;
		// calling `touch` forces this before any instance exists.
		QCReadMappingSectionBuilder.registerQCReadMappingSectionBuilder();
	}

	static {
		// Lets coverage accessors read min, max, median and average coverage from reports this
		// algorithm produces.
		CoverageAccessor.register(new MappingReportReferenceCoverageAccessorContributor());
	}

	static {
		// Registers the single non-specific-matches registrant instance so combined sample report
		// summaries can evaluate it.
		SampleReportSummaryRegistry.getInstance().register(NonSpecificMatchesReportSummaryRegistrant.NON_SPECIFIC_MATCHES);
	}
	
	/**
	 * Does nothing; calling it makes sure the class is initialized and its static registrations are done.
	 */
	public static void touch() { }
	
    /**
     * <p>Constructor for MappingReportAlgo.</p>
     */
    public MappingReportAlgo(final ApplicationContext applicationContext, final ClcLocalizable resources)
    {
    	// Channels must be added after the superclass constructor has set up the algorithm.
    	super(applicationContext, resources);
    	
    	// Registers exactly one input channel and two output channels.
    	addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());

    	addOutputChannel(BY_REFERENCE_STATS_TABLE_OUTPUT.createDefaultOutputChannel());
    	addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }
    
    /**
     * Delegates with null resources, leaving localization to whatever the superclass does with a
     * null resource object.
     */
    public MappingReportAlgo(final ApplicationContext context) {
        this(context, null);
    }

    @Override
	@SuppressWarnings("deprecation")
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters p)
    {
        // Every parameter read and write in this class goes through this same interpreter type.
        return new MappingReportParameters(p);
    }
    
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> problems) {
    	// Writing through a fresh interpreter changes the shared `getParameters()` object, so
    	// `calculate` sees the value later.
    	MappingReportParameters p = new MappingReportParameters(getParameters());
    	// A run without the table channel connected skips building the per-reference table
    	// entirely.
    	p.createPerReferenceTable.put(channels.contains(BY_REFERENCE_STATS_TABLE_OUTPUT));
    }
    
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getName()
    {
        return getString(NAME_KEY, NAME);
    }
    
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
			InterruptedException {
    	
    	// read mapping
    	ReadMapping mapping = ReadMappingTools.asReadMapping(getInputObjectsIteratorProvider());
    	// An empty mapping ends the run after a message, and nothing is posted to either channel.
    	if (mapping.size() == 0) {
    		handler.postMessage("No mappings to analyze", this);
    		return;
    	}
    	
    	// names
    	String baseName = getInputObjectsCount() == 1 ? getInputObjectsIterator().next().getName() : "Mapping";
    	
    	// parameters
    	MappingReportParameters p = new MappingReportParameters(getParameters());
    	
    	// summary
    	SummaryReportCalculator reportBuilder = new SummaryReportCalculator(getApplicationContext(), mapping, p.shortContigsThreshold.get(), p.longContigsThreshold.get());
		// Stays null when no table is wanted; it is only dereferenced under the same parameter
		// check further down.
		SummaryTableBuilder tableBuilder; // if generating per-reference table
		Target<SingletonReadMappingSummary> singletonSummaryTarget;
    	if (p.createPerReferenceTable.get()) {
    		tableBuilder = new SummaryTableBuilder(mapping);
    		// When the table is wanted, the summarizer is given one target built from both
    		// builders; otherwise only the report builder receives its summaries.
    		singletonSummaryTarget = Targets.distributeTo(tableBuilder, reportBuilder);
    	} else {
    		tableBuilder = null;
    		singletonSummaryTarget = reportBuilder;
    	}
		// Analysis is given 0.9 of the parent progress and report generation 0.05 (the 0.05 share
		// is set by the later `startActivity` call).
		Activity analyzing = startActivity(handler, "Analyzing "+StringTools.getCountString(mapping.size(), "read mapping")+" with "+StringTools.getCountString(mapping.getReadCount(), "read"), 0.9);
		// Takes the mapping, the target chosen above, the progress activity and the thread count
		// from `keyThreads`; the resulting summary feeds both the report builder and the data item
		// below.
		MultiReferenceReadMappingSummarizer summary = new MultiReferenceReadMappingSummarizer(mapping, singletonSummaryTarget, analyzing, p.keyThreads.get());

		// done
		@SuppressWarnings("deprecation")
		HistoryEntry history = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, this);
		// The de novo flag is passed along with the parameters; one entry is enriched here and
		// cloned onto each output.
		p.enrichHistoryEntry(history, mapping.isDeNovo());

    	// report
    	Activity createReport = startActivity(handler, "Generating report", 0.05);
		// Must be set before `createReport` further down, which builds from this summary.
		reportBuilder.setMultiSummary(summary);
        SampleReportFactory srf = FactoryManager.getInstance().getSampleReportFactory();
        SampleReportBuilder sampleReportBuilder = srf.createReportBuilder();
        DataItemsBuilder dataItemsBuilder = sampleReportBuilder.createDataItemsBuilder();
        // One data item of this type wraps the summary; the paragraph groups below refer to data
        // items through this type.
        SampleReportItemType reportType = ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY;
        dataItemsBuilder.add(srf.createDataItemFromData("", reportType, new MultiReadMappingSummaryDataItemImpl(summary, srf, 
        		FactoryManager.getInstance().getStatisticsFactory())));
        

        // Layout is one top section holding one subsection with four paragraphs; the order of
        // `addParagraph` calls is the order in the report.
        SectionBuilder sectionBuilder = sampleReportBuilder.createSectionBuilder("Top section", "");
        SectionBuilder subSectionBuilder = sectionBuilder.addSection("Detailed mapping report", "");

        // The first two paragraphs group the summary with read lengths; the last two use only the
        // summary type.
        List<GroupDefinition> grouping = CreateList.of(srf.createGroupDefinition(reportType));
        grouping.add(srf.createGroupDefinition(ReportItemTypeRegistry.READ_LENGTHS));
        
        // Presenter names are plain string keys; a typo here would not be caught at compile time.
        ParagraphImpl item = new ParagraphImpl(grouping, "MultiReadMappingOverallCoverageStatistics", new PresenterParametersImpl());
        subSectionBuilder.addParagraph(item);

        item = new ParagraphImpl(grouping, "MultiReadMappingSummaryPresenter", new PresenterParametersImpl());
        subSectionBuilder.addParagraph(item);
        
        grouping = CreateList.of(srf.createGroupDefinition(ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY));
        item = new ParagraphImpl(grouping, "MultiReadMappingCoverageStatistics", new PresenterParametersImpl());
        subSectionBuilder.addParagraph(item);
        
        grouping = CreateList.of(srf.createGroupDefinition(ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY));
        item = new ParagraphImpl(grouping, "MultiReadMappingAllAssembledMatches", new PresenterParametersImpl());
        subSectionBuilder.addParagraph(item);
        
        
    	// Builds the final report from the assembled sample report and reports progress on the
    	// report activity.
    	Report report = reportBuilder.createReport(createReport, sampleReportBuilder.done());
		endActivity(createReport);
		
		// Name and history edits are wrapped so they form no undo step on the new object.
		report.startNoUndoBlock();
		// Each output gets its own clone, so report and table never share one history entry.
		report.addHistory(history.clone());
		report.setName(baseName+" report");
		report.endNoUndoBlock();
		// Posted both to the handler and to the named channel, so either consumer receives it.
		handler.postOutputObjects(CreateList.of((ClcObject) report), this);
		postToChannel(REPORT_OUTPUT, report);
		
		// per reference table
		if (p.createPerReferenceTable.get()) {
			// Called only after the summarizer has delivered its summaries, so the table covers
			// every reference.
			GeneralClcTabular table = tableBuilder.finish();
			table.startNoUndoBlock();
			// De novo mappings name the table per contig, e.g. "S1 per contig statistics";
			// otherwise "S1 per reference statistics".
			table.setName(baseName+(mapping.isDeNovo() ? " per contig statistics" : " per reference statistics"));
			table.addHistory(history.clone());
			table.endNoUndoBlock();
			handler.postOutputObjects(CreateList.of((ClcObject) table), this);
			postToChannel(BY_REFERENCE_STATS_TABLE_OUTPUT, table);
		}
    }

    /**
     * Creates a child activity and posts the status telling about the starting activity.
     * 
     * @param handler posts the status in handler.
     * @param status message 
     * @param fraction indicating how much time to use on activity.
     * @throws InterruptedException if stopped.
     */
	private Activity startActivity(OutputHandler handler, String status, double fraction) throws InterruptedException {
		// Checking first makes each phase a cancellation point: a stop request throws
		// `InterruptedException` before any status is posted.
		checkStop();
		handler.postStatus(status, this);
		// The fraction sets this child's share of the parent activity's progress.
		Activity child = getActivity().getChildActivity(fraction);
		child.setCurrentActivity(status);
		return child;
	}
	private void endActivity(Activity pm) {
		// Marks the child complete; `calculate` calls this only for the report activity.
		pm.setProgress(1);
	}

    @Override
    public final boolean isSuspendable() {
		return true;
	}

	/**
	 * <p>getDeniedPermissions.</p>
	 *
	 * @param obj a {@link com.zalvevio.api.free.datatypes.ClcObject} object.
	 * @param caller a {@link java.lang.Object} object.
	 * @return a {@link com.zalvevio.api.free.datatypes.framework.permission.Permissions} object.
	 */
	public final Permissions getDeniedPermissions(ClcObject obj, final Object caller) {
		// Denies `ALIGNMENT_ANY_CHANGE` for any object and caller; the arguments are not
		// consulted.
		return Permissions.ALIGNMENT_ANY_CHANGE;
	}
	
	/** {@inheritDoc} */
	@Override
	public final Permissions getReservedPermissions(ClcObject obj, final Object caller) {
		return Permissions.NO_PERMISSIONS;
	}
	
	/** {@inheritDoc} */
	public final Permissions getWarnPermissions(ClcObject obj, final Object caller) {
		return Permissions.NO_PERMISSIONS;
	}
	
	/** {@inheritDoc} */
	@Override
	public final Permissions getNotifyPermissions(ClcObject obj, final Object caller) {
		return Permissions.NO_PERMISSIONS;
	}

	/** {@inheritDoc} */
	public final String getReason() {
		return "Creating mapping report";
	}

	@Override
	public String getClassKey() {
		// The command key doubles as class key and as the prefix for summary registrant keys.
		return ID;
	}
	
	@Override
	public double getVersion() {
		return VERSION;
	}
	
	/**
	 * Shared base for this algorithm's summary registrants, supplying the key prefix, the accepted
	 * report identifier and the report type name.
	 */
	private static abstract class MappingReportSummaryRegistrant implements SampleReportSummaryRegistrant {
		
		/**
		 * Gets the summary registrant class key to be used with the specified class-key suffix.
		 */
		protected static String generateClassKey(String suffix) {
			// Combines this algorithm's `ID` with the suffix, so keys stay distinct per
			// registrant.
			return SummaryClassKeys.getSummaryRegistrantClassKey(ID, suffix);
		}
		
		/**
		 * Gets the single report identifier QCMappingReportIdentifiers.REPORT_RESEQ.
		 */
		@Override
		public List<? extends ReportIdentifier> getReportIdentifiers() {
			// Only reports identified as `REPORT_RESEQ` are offered to these registrants.
			return List.of(QCMappingReportIdentifiers.REPORT_RESEQ);
		}

		@Override
		public String getReportTypeName() {
			return MappingReportAlgo.NAME_FOR_COMBINE_REPORT;
		}
		
	}
	
	private static class NonSpecificMatchesReportSummaryRegistrant extends MappingReportSummaryRegistrant {

		/**
		 * Created before `CLASS_KEY` below is assigned; this works because `getClassKey` reads the
		 * field only when called, after class initialization finishes.
		 */
		public static final MappingReportSummaryRegistrant NON_SPECIFIC_MATCHES = new NonSpecificMatchesReportSummaryRegistrant();
		
		public static final String CLASS_KEY = generateClassKey("non_specific_matches");
		public static final String SUMMARY_NAME = "% non-specific matches";
		
		@Override
		public String getClassKey() {
			return CLASS_KEY;
		}
		
		@Override
		public String getNameForReport() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
			final ReportQuerying reportQuerying = input.getReportQuerying();
			// A missing table is signalled by the `NULL_INSTANCE` sentinel, not by null, hence the
			// identity comparison.
			final ReportTableQuerying table = reportQuerying.tryForTable(QCMappingReportIdentifiers.NON_SPECIFIC_MATCHES);
			final Double percentage;
			if (table != ReportTableQuerying.NULL_INSTANCE) { // table present
				try {
					// A present table whose cell cannot be read makes the summary unavailable
					// rather than zero.
					percentage = table.tryForCell(QCMappingReportIdentifiers.PERCENTAGE_READS, QCMappingReportIdentifiers.VALUE).getDecimal();
				} catch (ReportQueryingException e) {
					return SampleReportSummaryEvaluation.unavailable();
				}
			} else { // table missing, set to zero percentage
				// A report without the non-specific-matches table counts as 0 percent, so it is
				// still evaluated instead of being unavailable.
				percentage = Double.valueOf(0d);
			}
			// The percentage found, or 0, is compared using the operator chosen in the input.
			return NumericSummaryEvaluations.evaluateDecimal(input, percentage);
		}
		
	}
}
