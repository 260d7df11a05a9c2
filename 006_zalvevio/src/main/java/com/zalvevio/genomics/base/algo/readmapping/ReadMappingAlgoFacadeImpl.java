/*
 * Builds read-mapping algorithms by handing ReadMappingAlgo three parts: an algorithm variant, an
 * executable variant and a match-consumer strategy. The algorithm variant supplies the name,
 * version, class key and parameter interpreters, and builds the history entry. The executable
 * variant supplies the executable, the reference index ID, an index size estimate and the
 * command-line setup. The reference, contig, custom and extended factories differ mainly in the
 * algorithm variant they build, and every history entry goes through createHistoryEntry. A static
 * block registers contig report forwarding once, when the class is initialized.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ContigReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExtendedReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.report.combine.ForwardingSectionBuilderFactory;
import com.zalvevio.api.clc.report.combine.ForwardingSectionBuilderInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.summary.forward.ByReportForwardSampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.forward.ByReportForwardSampleReportSummaryRegistry;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;
import com.zalvevio.api.server.command.client.PublicCommandKeys;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReadMappingAlgoFacadeImpl extends ReadMappingAlgoFacade {
	public static final String DEFAULT_READ_MAPPING_ALGO_NAME = "Map Reads to Reference";

	/**
	 * Caption derived at class initialization from the algorithm name, so editing the name also
	 * changes the report caption.
	 */
	public static final String DEFAULT_READ_MAPPING_NAME_IN_COMBINE_REPORT = SectionBuilderUtils
			.toSentenceCase(DEFAULT_READ_MAPPING_ALGO_NAME);

	public static final String CONTIG_READ_MAPPING_ALGO_NAME = "Map Reads to Contigs";

	public static final String CONTIG_READ_MAPPING_NAME_IN_REPORT = SectionBuilderUtils
			.toSentenceCase(CONTIG_READ_MAPPING_ALGO_NAME);

	/**
	 * The body is empty, but calling this static method initializes the class if it is not yet
	 * initialized, which runs the static registration block below.
	 */
	public static void touch() {
	}

	/**
	 * Builds the shared part of every history entry: a title of name plus formatted version, each
	 * input linked as a referred object in list order, and the suggested comment. The variants
	 * then enrich the entry with their own parameters.
	 */
	private HistoryEntry createHistoryEntry(ApplicationContext context, List<ClcObject> inputObjects,
			String suggestedComment, String name, Double version) {
		// Pattern "0.0#" with Locale.ROOT always uses '.' and gives one to two decimals: 1.9
		// becomes "1.9", 2.0 becomes "2.0" and 1.25 stays "1.25". The default title is therefore
		// "Map Reads to Reference 1.9".
		NumberFormat versionFormatter = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT));

		HistoryEntry historyEntry = new HistoryEntry(name + " " + versionFormatter.format(version), context);
		for (ClcObject input : inputObjects) {
			historyEntry.addReferredObject(input);
		}
		historyEntry.setComment(suggestedComment);
		return historyEntry;
	}

	/**
	 * Instance field rather than static, so each facade holds its own default variant. It
	 * interprets parameters only with ReadMappingParameters and reports under
	 * ReadMappingReportIdentifiers.REPORT.
	 */
	public final ReadMappingAlgoVariant defaultReadMappingAlgoVariant = new ReadMappingAlgoVariant() {
		@Override
		public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
			return Collections.singletonList(new ReadMappingParameters(parameters));
		}

		@Override
		public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters,
				List<ClcObject> inputObjects, String suggestedComment) {

			HistoryEntry historyEntry = createHistoryEntry(context, inputObjects, suggestedComment, getName(),
					getVersion());
			// A fresh interpreter over the same parameters is enough here, because the interpreter
			// from getInterpreters is not kept.
			ReadMappingParameters p = new ReadMappingParameters(parameters);
			p.enrichHistoryEntry(historyEntry, inputObjects, context);
			return historyEntry;
		}

		@Override
		public String getClasskey() {
			return ReadMappingAlgo.ID;
		}

		@Override
		public double getVersion() {
			// This literal and getReadMappingAlgoVersion are kept separately, so a version bump
			// must change both.
			return 1.9;
		}

		@Override
		public String getName() {
			return DEFAULT_READ_MAPPING_ALGO_NAME;
		}

		@Override
		public ReportIdentifier getReportIdentifier() {
			return ReadMappingReportIdentifiers.REPORT;
		}
	};

	/**
	 * Static and shared by the reference and contig algorithms. The extended factory wraps a
	 * caller-supplied variant instead.
	 */
	public final static ReadMappingAlgoExecutableVariant DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT = new ReadMappingAlgoExecutableVariant() {

		@Override
		public boolean isAvailable(ApplicationContext appContext) {
			// Reports the mapper as unavailable for every context. The executable path is still
			// resolved through CommandLineCall.
			return false;
		}

		@Override
		public File getExecutable(ApplicationContext appContext) {
			return CommandLineCall.getReadMapperExecutable(appContext);
		}

		// Worked example: a genome of 1,000,000 bases gives 1000 + 960,000 = 961,000. The cast
		// truncates, so a length of 10 gives 1009.6, which becomes 1009.
		@Override
		public long estimateReferenceIndexFileSize(long genomeLength) {
			// Fixed overhead plus an estimated size per reference base
			return (long) (1000.0 + genomeLength * 0.96);
		}

		@Override
		public String getReferenceIndexID() {
			return "affine_read_mapper";
		}

		// Adds no options of its own; the extended wrapper still calls it after applying its own
		// settings.
		@Override
		public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters parameters) {
		}

		@Override
		public ReadMapperCommandLine createReadMapperCommandLine() {
			return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
		}

	};

	/**
	 * Fixed limit that does not depend on the variant or executable in use.
	 */
	public int getMaxReadLength() {
		return 99999;
	}

	public double getReadMappingAlgoVersion() {
		return 1.9;
	}

	public Genome getReferenceGenome(List<ClcObject> references) {
		return Genome.getReferenceGenome(references);
	}

	@Override
	public Algo createReadMappingAlgo(ApplicationContext context) {
		// Reference mapping combines the default variant, the shared executable variant and the
		// reference match strategy.
		return new ReadMappingAlgo(context, defaultReadMappingAlgoVariant, DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT,
				new MatchConsumerReferenceStrategy());
	}

	static {
		// Reuses the reference mapping section keys under a "contig." prefix, tagged with the
		// contig command key and the sentence-case contig caption. Contig reports can then be
		// shown without a separate key set.
		ForwardingSectionBuilderInput contigForwardingInput = ForwardingSectionBuilderInput
				.begin().baseOnKey("qiagen.gxwb.read.mapping.section").prefixKeys("contig.")
				.algoClassKey(PublicCommandKeys.CONTIG_READ_MAPPING_COMMAND_KEY)
				.caption(CONTIG_READ_MAPPING_NAME_IN_REPORT).finish();

		ForwardingSectionBuilderFactory contigSectionBuilderFactory = new ForwardingSectionBuilderFactory(
				contigForwardingInput);

		// Attaches the forwarding builder to REPORT_CONTIG, so combined reports of contig mappings
		// use it.
		SectionBuilderRegistry.registerSectionBuilder(contigSectionBuilderFactory,
				ReadMappingReportIdentifiers.REPORT_CONTIG);

		// Sample report summaries for REPORT_CONTIG are built from REPORT's summary, with
		// "contig." prefixed keys, the contig caption and the key "contigReadMapping".
		ByReportForwardSampleReportSummaryRegistrant contigSampleReportSummaryRegistrant = ByReportForwardSampleReportSummaryRegistrant
				.begin().key("contigReadMapping")
				.applyTo(ReadMappingReportIdentifiers.REPORT_CONTIG)
				.baseOn(ReadMappingReportIdentifiers.REPORT)
				.caption(CONTIG_READ_MAPPING_NAME_IN_REPORT)
				.prefixKeys("contig.")
				.finish();

		ByReportForwardSampleReportSummaryRegistry.getInstance().register(
				contigSampleReportSummaryRegistrant);
	}

	public Algo createContigReadMappingAlgo(ApplicationContext context) {
		// The contig variant differs from the default in name, report identifier, interpreter,
		// class key and version 1.5. It keeps the shared executable variant but uses the contig
		// match strategy.
		return new ReadMappingAlgo(context, new ReadMappingAlgoVariant() {

			@Override
			public String getName() {
				return CONTIG_READ_MAPPING_ALGO_NAME;
			}

			@Override
			public ReportIdentifier getReportIdentifier() {
				return ReadMappingReportIdentifiers.REPORT_CONTIG;
			}

			@Override
			public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
				return Collections.singletonList(new ContigReadMappingParameters(parameters));
			}

			@Override
			public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters,
					List<ClcObject> inputObjects, String suggestedComment) {

				HistoryEntry historyEntry = createHistoryEntry(context, inputObjects, suggestedComment, getName(),
						getVersion());
				ContigReadMappingParameters p = new ContigReadMappingParameters(parameters);
				p.enrichHistoryEntry(historyEntry, inputObjects, context);
				return historyEntry;
			}

			@Override
			public String getClasskey() {
				return PublicCommandKeys.CONTIG_READ_MAPPING_COMMAND_KEY;
			}

			@Override
			public double getVersion() {
				return 1.5;
			}
		}, DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT, new MatchConsumerContigStrategy());
	}

	public Algo createReadMappingAlgoCustomExecutable(ApplicationContext context,
			ReadMappingAlgoExecutableVariant exeVariant, final String name, final String classKey) {

		// Name and class key are captured from the arguments. The version is fixed at 1.4, and
		// getReportIdentifier is not overridden here.
		return new ReadMappingAlgo(context, new ReadMappingAlgoVariant() {

			@Override
			public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
				return Collections.singletonList(new ReadMappingParameters(parameters));
			}

			@Override
			public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters,
					List<ClcObject> inputObjects, String suggestedComment) {
				HistoryEntry historyEntry = createHistoryEntry(context, inputObjects, suggestedComment, getName(),
						getVersion());
				ReadMappingParameters p = new ReadMappingParameters(parameters);
				p.enrichHistoryEntry(historyEntry, inputObjects, context);
				return historyEntry;
			}

			@Override
			public String getClasskey() {
				return classKey;
			}

			@Override
			public double getVersion() {
				return 1.4;
			}

			@Override
			public String getName() {
				return name;
			}

		}, exeVariant, new MatchConsumerReferenceStrategy());
	}

	/**
	 * Every part except the match strategy comes from the caller; the reference strategy is always
	 * used.
	 */
	@Override
	public Algo createReadMappingAlgoCustomExecutable(ApplicationContext context,
			ReadMappingAlgoExecutableVariant exeVariant, ReadMappingAlgoVariant algoVariant) {
		return new ReadMappingAlgo(context, algoVariant, exeVariant, new MatchConsumerReferenceStrategy());
	}

	/**
	 * Like the custom factory, but it interprets and records parameters with both
	 * ReadMappingParameters and ExtendedReadMappingParameters. It also wraps the caller's
	 * executable variant so the extended options reach the command line.
	 */
	public Algo createExtendedReadMappingAlgoCustomExecutable(ApplicationContext context,
			final ReadMappingAlgoExecutableVariant executableVariant, final String name, final String classKey) {

		return new ReadMappingAlgo(context, new ReadMappingAlgoVariant() {

			@Override
			public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
				// Order matters: the base interpreter comes first and the extended one second,
				// matching the order used for history enrichment below.
				return CreateList
						.of(new ReadMappingParameters(parameters), new ExtendedReadMappingParameters(parameters));
			}

			@Override
			public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters,
					List<ClcObject> inputObjects, String suggestedComment) {
				HistoryEntry historyEntry = createHistoryEntry(context, inputObjects, suggestedComment, getName(),
						getVersion());
				ReadMappingParameters p = new ReadMappingParameters(parameters);
				p.enrichHistoryEntry(historyEntry, inputObjects, context);
				ExtendedReadMappingParameters pe = new ExtendedReadMappingParameters(parameters);
				pe.enrichHistoryEntry(historyEntry, inputObjects, context);
				return historyEntry;
			}

			@Override
			public String getClasskey() {
				return classKey;
			}

			@Override
			public double getVersion() {
				return 1.4;

			}

			@Override
			public String getName() {
				return name;
			}

		}, new ReadMappingAlgoExecutableVariant() {

			// Every other method of this wrapper simply delegates to executableVariant. Only this
			// one adds settings before passing the command line on.
			@Override
			public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine,
					AlgoParameters parameters) {
				ExtendedReadMappingParameters p = new ExtendedReadMappingParameters(parameters);
				commandLine.setMaxAlignments(p.maxAlignments.get());

				// REVERSE maps to the command line's BACKWARD. Any constant not listed falls back
				// to BOTH, the same as an explicit BOTH.
				switch (p.strandMode.get()) {
				case FORWARD:
					commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.FORWARD);
					break;
				case REVERSE:
					commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.BACKWARD);
					break;
				case BOTH:
					commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.BOTH);
					break;
				default:
					commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.BOTH);
				}

				// Runs after the extended settings, so the wrapped variant can override the max
				// alignments and strand mode set above.
				executableVariant.setCustomCommandLineParameters(commandLine, parameters);
			}

			@Override
			public boolean isAvailable(ApplicationContext appContext) {
				// Availability, index ID, executable path, size estimate and command-line creation
				// all come unchanged from the wrapped variant.
				return executableVariant.isAvailable(appContext);
			}

			@Override
			public String getReferenceIndexID() {
				return executableVariant.getReferenceIndexID();
			}

			@Override
			public File getExecutable(ApplicationContext appContext) {
				return executableVariant.getExecutable(appContext);
			}

			@Override
			public long estimateReferenceIndexFileSize(long genomeLength) {
				return executableVariant.estimateReferenceIndexFileSize(genomeLength);
			}

			@Override
			public ReadMapperCommandLine createReadMapperCommandLine() {
				return executableVariant.createReadMapperCommandLine();
			}

		}, new MatchConsumerReferenceStrategy());
	}

}
