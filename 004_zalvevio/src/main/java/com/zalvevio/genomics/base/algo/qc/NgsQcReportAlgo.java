/*
 * Runs quality control on DNA reads and produces up to three outputs: a graphical report, a
 * supplementary report and a list of duplicated sequences. checkParametersAndInput must run first.
 * It reads the parameters, rejects any input that is not DNA and collects the input lists, putting
 * any single sequences into one extra list. calculate then runs the analysis on a thread pool,
 * builds the reports with a history entry and posts each enabled output to the output handler and
 * to its own channel. The fields carry state from the check to the calculation, so calling
 * calculate without a prior check fails on null parameters.
 */
package com.zalvevio.genomics.base.algo.qc;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.NgsQcReportAlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.genomics.base.algo.qc.analysis.NgsQcAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.NgsQcAnalysisCalculator;
import com.zalvevio.genomics.base.algo.qc.report.NgsQcReportCalculator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@Streaming
@Exclusive
public class NgsQcReportAlgo extends Algo {

    public static final String DEFAULT_NAME = "QC for Sequencing Reads";
    public static final String NAME_KEY = "ngs_qc_report_name";
    public static long SERIAL_ID = 310708442703662L;

	/**
	 * One input channel and three output channels. alignParametersToChannelUse matches on their
	 * class key strings to decide which outputs to produce.
	 */
	public static final ChannelDescription<NucleotideSequenceSource> SEQUENCE_LISTS_CHANNEL = new ChannelDescription<>("Sequence Lists",
																														"Sequence lists",
																														NucleotideSequenceSource.class,
																														"sequence-lists");

	public static final ChannelDescription<Report> GRAPHICAL_REPORT_CHANNEL = new ChannelDescription<>("Graphical Report",
																											"Report with summaries and plots",
																											Report.class,
																											"qc-plot-reports");

	public static final ChannelDescription<Report> TEXTUAL_REPORT_CHANNEL = new ChannelDescription<>("Supplementary Report",
																											"Supplementary report with all numbers for the graph",
																											Report.class,
																											"qc-text-reports");

	public static final ChannelDescription<SequenceList> DUPLICATED_SEQUENCES_CHANNEL =	new ChannelDescription<>("Duplicated Sequences",
																											"Duplicated Sequences",
																											SequenceList.class,
																											"qc-duplseq-list");

	/**
	 * Set by calculate and cleared by checkParametersAndInput. postStatus dereferences it, so
	 * status can only be posted once calculate has stored the handler.
	 */
	private OutputHandler outputHandler;
	/**
	 * Filled by checkParametersAndInput and read by both createAnalyzer and createHistoryEntry, so
	 * the analysis and the history entry see the same lists in the same order.
	 */
	private List<SequenceList> inputSequenceLists;
	private NgsQcReportAlgoParameters parameters;
	/**
	 * Holds the list built from single sequences, or null when the input had none. The finally
	 * block in calculate acts only when it is set.
	 */
	private NucleotideSequenceList inputSequences;

	public NgsQcReportAlgo(ApplicationContext context) {
		this(context, null);
	}

	/**
	 * Registers the single input and all three outputs up front. Whether each output is actually
	 * filled is decided later by the parameter flags.
	 */
	public NgsQcReportAlgo(ApplicationContext context, ClcLocalizable localizable) {
		super(context, localizable);
		addInputChannel(SEQUENCE_LISTS_CHANNEL.createDefaultInputChannel());
		addOutputChannel(GRAPHICAL_REPORT_CHANNEL.createDefaultOutputChannel());
		addOutputChannel(TEXTUAL_REPORT_CHANNEL.createDefaultOutputChannel());
		addOutputChannel(DUPLICATED_SEQUENCES_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return getString(NAME_KEY, DEFAULT_NAME);
	}

	@Override
	public String getClassKey() {
		return "sequencing_qc_report";
	}

	@Override
	public double getVersion() {
		return 0.2;
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channelsInUse, Target<String> hint) {
		NgsQcReportAlgoParameters parameters = new NgsQcReportAlgoParameters(getParameters());
		Set<String> channels = channelsInUse.stream().map(ChannelDescription::getClassKey).collect(Collectors.toSet());
		parameters.createDuplSeqList.put(channels.contains(NgsQcReportAlgo.DUPLICATED_SEQUENCES_CHANNEL.getClassKey()));
		parameters.createGraphicalReport.put(channels.contains(NgsQcReportAlgo.GRAPHICAL_REPORT_CHANNEL.getClassKey()));
		parameters.createTextualReport.put(channels.contains(NgsQcReportAlgo.TEXTUAL_REPORT_CHANNEL.getClassKey()));
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new NgsQcReportAlgoParameters(parameters);
	}

	/**
	 * Resets the handler and rebuilds the parameters and input lists from scratch. Problems are
	 * reported through the hint rather than thrown.
	 */
	@Override
	public void checkParametersAndInput(Target<String> hint) {
		outputHandler = null;
		parameters = new NgsQcReportAlgoParameters(super.getParameters());

		// Only the two report flags count here, so the duplicate list on its own does not satisfy
		// this check. Checking of the input continues after the hint is set.
		if(parameters.createGraphicalReport.get().equals(false) &&
		   parameters.createTextualReport.get().equals(false)) {
			hint.put("At least one report type (graphical or textual) needs to enabled.");
		}

		this.inputSequenceLists = new ArrayList<>();
		KnownEndIterator<ClcObject> it = super.getInputObjectsIteratorProvider().iterator();
		SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();

		while(it.hasNext()) {
			ClcObject obj = it.next();
			// The first object that is not a NucleotideSequenceSource stops the scan at once, and
			// any lists gathered before it stay in the field.
			if(!(obj instanceof NucleotideSequenceSource)) {
				hint.put("data set " + obj.getName() + " is not a DNA sequence or DNA sequence-list.");
				return;
			}

			// Single sequences are copied into the builder, and sequence lists are kept as they
			// are. A source that is neither kind passes this check but is not added anywhere.
			if(obj instanceof NucleotideSequence) {
				builder.addSequence((BasicSequence) obj.createObject());
			} else if(obj instanceof NucleotideSequenceList) {
				this.inputSequenceLists.add((SequenceList) obj);
			}
		}

		// single sequences are gathered into one list of their own
		if (builder.getSequenceCount() > 0) {
			// The built list is also kept in its own field so the finally block in calculate can
			// reach it.
			this.inputSequences = (NucleotideSequenceList) builder.finish();
			// Example: two sequence lists followed by three single sequences give three entries:
			// the two lists in input order, then one built list holding the three sequences.
			this.inputSequenceLists.add(this.inputSequences);
		}

		// Reached when the input contained no lists and no single sequences, including when the
		// iterator was empty from the start.
		if(this.inputSequenceLists.isEmpty()) {
			hint.put("Aborting process due to no input.");
			return;
		}
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor algoExecutionExecutor) throws AlgoException, InterruptedException {
		try {
			// Stored before the first postStatus call, which reads this field.
			this.outputHandler = outputHandler;
			NgsQcAnalysisCalculator analyzer = this.createAnalyzer();
			// The total across all input lists is used only for the status message.
			long totalSequenceCount = analyzer.getCumSeqCountInInputSeqLists();
			this.postStatus("Analyzing " + StringTools.getCountString(totalSequenceCount, "sequence", NumberFormat.getIntegerInstance()));
			// One worker thread per processor count reported by Platform. shutdownNow in the
			// finally block stops the pool and interrupts running tasks even when the analysis
			// throws or is interrupted.
			ExecutorService service = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
			NgsQcAnalysis result = null;

			try {
				result = analyzer.calculate(service, this.getActivity());
			} finally {
				service.shutdownNow();
			}

			// The output flags are read only after the analysis. The analyzer is built from k-mer
			// and dictionary settings alone, so the same analysis runs whichever outputs are
			// wanted.
			boolean createGraphReport = parameters.createGraphicalReport.get();
			boolean createSuppReport = parameters.createTextualReport.get();
			boolean createDuplList = parameters.createDuplSeqList.get();
			this.postStatus("Compiling reports");
			HistoryEntry entry = this.createHistoryEntry();
			// The history entry built here is handed to the report builder. It refers to every
			// input list and records every parameter.
			NgsQcReportCalculator reportBuilder = new NgsQcReportCalculator(result, entry);

			try
			{
				// Both reports are computed in one call before anything is posted. Each enabled
				// report is then passed to the output handler and posted to its channel.
				reportBuilder.calculateReports(createGraphReport, createSuppReport);

				if (createGraphReport)
				{
					outputHandler.postOutputObjects(Arrays.asList(reportBuilder.getPlotReport()), this);
					postToChannel(GRAPHICAL_REPORT_CHANNEL, reportBuilder.getPlotReport());
				}
			}
			catch (AlgoException e)
			{
				throw toAlgoException(e);
			}

			try
			{
				if (createSuppReport)
				{
					outputHandler.postOutputObjects(Arrays.asList(reportBuilder.getTextReport()), this);
					postToChannel(TEXTUAL_REPORT_CHANNEL, reportBuilder.getTextReport());
				}
			}
			catch (AlgoException e)
			{
				throw toAlgoException(e);
			}

			// Depends only on its own flag, not on the two report flags passed to
			// calculateReports.
			if (createDuplList)
			{
				SequenceList duplList = reportBuilder.getDuplicateSequenceList();
				outputHandler.postOutputObjects(Arrays.asList(duplList), this);
				postToChannel(DUPLICATED_SEQUENCES_CHANNEL, duplList);
			}
		} finally {
			// cycles the usage count of the list built from single sequences
			if (this.inputSequences != null)
			{
				this.inputSequences.increaseUsage();
				this.inputSequences.decreaseUsage();
			}
		}
	}

	/**
	 * Sends the text to the output handler and records it as the current activity, so both always
	 * show the same step.
	 */
	private void postStatus(String status) {
		this.outputHandler.postStatus(status, this);
		super.setCurrentActivity(status);
	}

	private NgsQcAnalysisCalculator createAnalyzer() {
		// All three values come from the parameters read in checkParametersAndInput and go to the
		// calculator together with the collected input lists.
		int kmerLength = parameters.kmerLength.get();
		int dictSize = parameters.duplicatedSequencesDictSize.get();
		int hashFocus = parameters.duplicatedSequencesHashFocus.get();
		return new NgsQcAnalysisCalculator(this.inputSequenceLists, kmerLength, dictSize, hashFocus);
	}

	private HistoryEntry createHistoryEntry() {
		HistoryEntry entry = AlgoHistoryTools.createHistoryEntry(this);
		// Includes the built list of single sequences, since it was appended to inputSequenceLists
		// during the check.
		entry.addReferredObjects(this.inputSequenceLists.toArray(new ClcObject[this.inputSequenceLists.size()]));
		parameters.enrichHistoryEntryWithAllParameters(entry, super.getApplicationContext());
		return entry;
	}

	private static AlgoException toAlgoException(AlgoException e) {
		return e;
	}
}
