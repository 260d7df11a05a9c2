/*
 * Builds one combined report from several input reports. checkParametersAndInput rejects inputs
 * that are neither combined nor sample reports and that SectionBuilderUtils does not accept.
 * calculate orders the inputs, builds contributors from the parameters and an exclusion predicate,
 * and calls prepareSections on all contributors before addSections. During addSections the
 * contributors write into one shared ReportBuilder through an AddToReportContextImpl, which also
 * collects outliers, problems and report references. After that, the summary tables are filled
 * from that context, and the worst colour reported by the colour contributors sets the subtype and
 * description before the report is posted.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder.RowBuilder;
import com.zalvevio.api.clc.report.combine.AddToReportContext;
import com.zalvevio.api.clc.report.combine.CombinedReportColor;
import com.zalvevio.api.clc.report.combine.CombinedReportColorContributor;
import com.zalvevio.api.clc.report.combine.CombinedReportColorContributorRegistry;
import com.zalvevio.api.clc.report.combine.CombinedReportContributor;
import com.zalvevio.api.clc.report.combine.CombinedReportContributorInput;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.PrepareReportContext;
import com.zalvevio.api.clc.report.combine.SectionBuilderPredicate;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.progene.base.algo.report.AddToReportContextImpl.Issue;
import com.zalvevio.progene.base.algo.report.AddToReportContextImpl.Outlier;
import com.zalvevio.progene.base.algo.report.AddToReportContextImpl.Problem;
import com.zalvevio.progene.base.algo.report.AddToReportContextImpl.ReportReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Combines multiple reports produced by other Algos.
 *
 */
@NonExclusive
public class CombineReportsAlgo extends Algo implements DefaultPermissionController {

  /**
   * Builds a fresh ArrayList holding the factory's error substrings, so a caller can add to the
   * result without changing the factory's collection.
   */
  static Collection<String> getErrorSubstrings() {
    Collection<String> result = new ArrayList<String>();
    result.addAll(CombinedReportContributorsFactory.getErrorSubstrings());
    return result;
  }

  /**
   * Registers exactly one input channel, which accepts reports, and one output channel, which
   * carries the combined report.
   */
  public CombineReportsAlgo(ApplicationContext app) {
    super(app);

    addInputChannel(INPUTS.createDefaultInputChannel());
    addOutputChannel(OUTPUT_REPORT.createDefaultOutputChannel());
  }

  public static final String CLASSKEY = "combine_reports";
  public static final double VERSION = 1.2;
  public static final String NAME = "Combine Reports";
  public static final String HELP_ID = "CombineReports";
  public static long algoVersionUID = 6128825077831129L;
  public static final ChannelDescription<Report> INPUTS = new ChannelDescription<Report>("Reports",
          "Reports",
          Report.class,
          "input-reports");
  public static final ChannelDescription<Report> OUTPUT_REPORT = new ChannelDescription<Report>("Report",
          "Combined report",
          Report.class,
          "output-report");

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getClassKey() {
    return CLASSKEY;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  @Override
  protected CombineReportsParameters getInterpreter(AlgoParameters p) {
    return new CombineReportsParameters(p);
  }

  /**
   * Runs the superclass checks first, then adds one message to problems for every input report
   * that validateReportIsSupported rejects; supported reports add nothing.
   */
  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    List<Report> reports = getInputs(Report.class);
    for (Report report : reports) {
      String validateMessage = validateReportIsSupported(report, true);
      if (validateMessage != null) {
        problems.put(validateMessage);
      }
    }
  }

  /**
   * Returns null when the report is supported and a message otherwise. Combined reports and sample
   * reports are accepted here without further checks; any other report is judged by
   * SectionBuilderUtils, which always receives true as its second argument.
   */
  public static String validateReportIsSupported(Report report, boolean useName) {
    if (CombinedReportTools.isCombinedReport(report)) {
      return null;
    }
    if (CombinedReportTools.isSampleReport(report)) {
      return null;
    }
    return SectionBuilderUtils.validateReportIsSupported(report, true);
  }

  /**
   * Share of the main activity's progress given to building contributors; adding sections later
   * gets the remaining 0.95.
   */
  private static final double INSTANTIATE_CONTRIBUTORS_PROGRESS_FRACTION = 0.05;

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    // Preliminaries
    Activity mainActivity = getActivity();
    CombineReportsParameters params = getInterpreter(getParameters());
    List<Report> inputReports = getInputs(Report.class);
    // The ordered list drives the contributors and the report name, while the unordered
    // inputReports is still used for the message when nothing is supported.
    List<? extends Report> reports = params.orderParametersHelper.getOrdered(inputReports);
    CombinedReportContributorInput contributorInput = new CombinedReportContributorInputImpl(reports,
            params.showPlots.get(),
            params.addDetailedOutliersTables.get(),
            false);

    Collection<? extends CombinedSectionExcludeUnit> excludeUnits = params.exclude.getExcludeUnits();
    // The same predicate is passed to the contributor factory and is later asked whether the
    // summary, its outliers and problems sections, and each summary table column are kept.
    SectionBuilderPredicate sectionBuilderPredicate = ExcludeSectionBuilderPredicate.fromExcludeUnits(excludeUnits);

    Activity instantiateContributorsActivity = mainActivity.getChildActivity(INSTANTIATE_CONTRIBUTORS_PROGRESS_FRACTION);
    MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
    List<? extends CombinedReportContributor> contributors = CombinedReportContributorsFactory.instantiateContributors(contributorInput,
            sectionBuilderPredicate,
            instantiateContributorsActivity,
            messageHandler);
    PrepareReportContextImpl prepareReportContext = new PrepareReportContextImpl();
    // Every contributor prepares before any contributor adds sections, so preparation finishes
    // before the report is built.
    prepareSections(contributors, prepareReportContext);

    // Report creation
    String helpSetName = "ZalveVioHelp";
    ReportBuilder builder = createReportBuilder(HELP_ID, helpSetName);
    AddToReportContextImpl addToReportContext = new AddToReportContextImpl(builder);
    // With no contributors there is nothing to build, so the run ends with an AlgoWarningException
    // and no report is posted.
    if (contributors.size() > 0) {
      Activity addToReportActivity = mainActivity.getChildActivity(1.0 - INSTANTIATE_CONTRIBUTORS_PROGRESS_FRACTION);
      ReportCompositeElementBuilder summarySectionBuilder = builder.beginComposite().caption("Summary");
      // The summary composite takes its slot before any sections are added, but it is filled only
      // afterwards, because its tables need the outliers and problems that contributors record in
      // the context while adding their sections.
      summarySectionBuilder.reservePosition();
      addSections(contributors, addToReportContext, addToReportActivity);
      // A count of zero means no contributor added any element. The report then gets a single text
      // element and the summary composite that was reserved earlier is dropped.
      if (builder.getCurrentElementCount() == 0) {
        builder.textElement("No data available");
        summarySectionBuilder.discardComposite();
      } else {
        // Excluding the summary section drops the whole composite; otherwise each of its two
        // sub-sections can still be excluded separately before the composite is finished.
        if (sectionBuilderPredicate.testSection("combined.summary")) {
          if (sectionBuilderPredicate.testSection("combined.summary.outliers.section")) {
            addSummaryOutliersSection(summarySectionBuilder, addToReportContext, sectionBuilderPredicate);
          }
          if (sectionBuilderPredicate.testSection("combined.summary.problems.section")) {
            addSummaryProblemsSection(summarySectionBuilder, addToReportContext, sectionBuilderPredicate);
          }
          summarySectionBuilder.finishComposite();
        } else {
          summarySectionBuilder.discardComposite();
        }
      }
    } else {
      String msg = getUnsupportedReportsMessage(inputReports);
      throw new AlgoWarningException(msg);
    }

    // Fill in report
    SimpleReport combinedReport = builder.finish();
    // History, annotations, name, subtype and description are all set inside one no-undo block,
    // and the block is closed before the report is posted.
    combinedReport.startNoUndoBlock();
    HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(combinedReport, this);
    combinedReport.addHistory(historyEntry);
    addToReportContext.addAnnotations(combinedReport);

    // Prefers the sample of the first report reference collected by contributors and falls back to
    // the first ordered input report's name.
    String reportName = getReportName(reports, addToReportContext);
    combinedReport.setName(AlgoOutputNamingTools.createRetaggedName(reportName, "Combined report"));

    // The colour is computed only after the history and annotations have been added, because
    // colour contributors inspect the finished report.
    CombinedReportColor color = determineColor(combinedReport);
    String subType = determineSubType(color);
    combinedReport.getObjectHolder().setSubType(subType);
    String description = determineDescription(color);
    combinedReport.setDescription(description);

    combinedReport.endNoUndoBlock();
    post(OUTPUT_REPORT, handler, combinedReport);
  }

  /**
   * With exactly one input named "S1" the message is "Report S1 is not supported"; with any other
   * count the generic plural message is used.
   */
  public static String getUnsupportedReportsMessage(List<Report> inputReports) {
    String msg;
    if (inputReports.size() == 1) {
      msg = "Report " + inputReports.get(0).getName() + " is not supported";
    } else {
      msg = "Reports are not supported";
    }
    return msg;
  }

  private ReportBuilder createReportBuilder(String helpId, String helpSetName) {
    return new ReportBuilder().identifier(CombinedReportIdentifiers.COMBINED_REPORT).
        helpSetName(helpSetName).
        helpId(helpId);
  }

  /**
   * Always returns true.
   */
  static boolean isConsiderReportsOfTypesWithNoInputReportForCombinedReport() {
    return true;
  }

  public static void prepareSections(Collection<? extends CombinedReportContributor> contributors, PrepareReportContext context) {
    for (CombinedReportContributor contributor : contributors) {
      contributor.prepareReport(context);
    }
  }

  /**
   * Adds contributors one at a time in collection order. Progress is set after each contributor
   * using the index before it is incremented, so three contributors report 0/3, 1/3 and 2/3.
   * checkStop runs between contributors so the activity can stop the run.
   */
  public static void addSections(Collection<? extends CombinedReportContributor> contributors,
                                 AddToReportContext addToReportContext,
                                 Activity activity) throws InterruptedException {
    int contributorIndex = 0;
    for (CombinedReportContributor contributor : contributors) {
      contributor.addToReport(addToReportContext);

      activity.setProgress(contributorIndex, contributors.size());
      activity.checkStop();
      contributorIndex++;
    }
  }

  /**
   * Both column captions below resolve to "Summary item(s)".
   */
  public static final String ITEM = "Summary item";
  public static final String OUTLIER_CAPTION = ITEM + "(s)";
  public static final String PROBLEM_CAPTION = ITEM + "(s)";
  public static final String SECTION_CAPTION = "Section";

  /**
   * Adds an "Outliers" composite to the summary. It holds a table when outliers exist and at least
   * one column is kept, a column-deselected notice when every column is excluded, and a text
   * element when there are no outliers.
   */
  private static void addSummaryOutliersSection(ReportCompositeElementBuilder summarySectionBuilder,
                                                AddToReportContextImpl addToReportContext,
                                                SectionBuilderPredicate sectionBuilderPredicate) {
    ReportCompositeElementBuilder sectionBuilder = summarySectionBuilder.beginComposite().caption("Outliers");
    List<? extends Outlier> outliers = addToReportContext.getOutliers();
    if (outliers.size() > 0) {
      boolean showSample = sectionBuilderPredicate.testTableColumn("combined.summary.outliers.section", SampleIdentifier.SAMPLE);
      boolean showReason = sectionBuilderPredicate.testTableColumn("combined.summary.outliers.section", CombinedReportIdentifiers.SUMMARY_OUTLIER_REASON);
      boolean showSection = sectionBuilderPredicate.testTableColumn("combined.summary.outliers.section", CombinedReportIdentifiers.COMBINE_SECTION);
      // When all three columns are excluded, SectionBuilderUtils adds its deselected-columns
      // content instead of a table with no columns.
      if (!showSample && !showReason && !showSection) {
        SectionBuilderUtils.addAllColumnsDeselected(sectionBuilder);
      } else {
        ReportTableElementBuilder tableBuilder = sectionBuilder.beginTable().identifier(CombinedReportIdentifiers.SUMMARY_OUTLIERS);
        if (showSample) {
          tableBuilder.beginColumn().caption("Sample name").identifier(SampleIdentifier.SAMPLE).finishColumn();
        }
        if (showReason) {
          tableBuilder.beginColumn().caption(OUTLIER_CAPTION).identifier(CombinedReportIdentifiers.SUMMARY_OUTLIER_REASON).finishColumn();
        }
        if (showSection) {
          tableBuilder.beginColumn().caption(SECTION_CAPTION).identifier(CombinedReportIdentifiers.COMBINE_SECTION).finishColumn();
        }
        // The last argument is false, so the sample cell shows the sample name rather than the
        // report name.
        addIssuesToTable(tableBuilder, outliers, showSample, showReason, showSection, false);
        tableBuilder.finishTable();
      }
    } else {
      sectionBuilder.beginText().content("No outliers identified").finishText();
    }
    sectionBuilder.finishComposite();
  }

  private static void addSummaryProblemsSection(ReportCompositeElementBuilder summarySectionBuilder, AddToReportContextImpl addToReportContext, SectionBuilderPredicate sectionBuilderPredicate) {
    addSummaryProblemsSection(summarySectionBuilder, addToReportContext, sectionBuilderPredicate, false);
  }

  /**
   * Single-sample variant: the first column is captioned "Report", and its cells show each issue's
   * report name instead of its sample name.
   */
  public static void addSummaryProblemsSectionSingleSample(ReportCompositeElementBuilder summarySectionBuilder, AddToReportContextImpl addToReportContext, SectionBuilderPredicate sectionBuilderPredicate) {
    addSummaryProblemsSection(summarySectionBuilder, addToReportContext, sectionBuilderPredicate, true);
  }

  /**
   * Sorts each problem by whether it has a section-unavailable reason. If any problem has no such
   * reason, a table is built subject to column exclusion, and the collected reasons are appended
   * as a note. If every problem has a reason, only the reasons are shown as text.
   */
  private static void addSummaryProblemsSection(ReportCompositeElementBuilder summarySectionBuilder,
                                                AddToReportContextImpl addToReportContext,
                                                SectionBuilderPredicate sectionBuilderPredicate,
                                                boolean singleSample) {
    ReportCompositeElementBuilder sectionBuilder = summarySectionBuilder.beginComposite().caption("Problems");
    List<? extends Problem> problems = addToReportContext.getProblems();
    if (problems.size() > 0) {
      List<Problem> pinpointableProblems = new ArrayList<Problem>();
      // A LinkedHashSet keeps each distinct reason once, in first-seen order, so repeated reasons
      // from many problems appear only once in the note.
      Set<String> notPinpointableReasons = new LinkedHashSet<String>();
      for (Problem problem : problems) {
        String sectionUnavailableReason = problem.getSectionUnavailableReason();
        if (sectionUnavailableReason != null) {
          notPinpointableReasons.add(sectionUnavailableReason);
        } else {
          pinpointableProblems.add(problem);
        }
      }
      if (pinpointableProblems.size() > 0) {
        boolean showSample = sectionBuilderPredicate.testTableColumn("combined.summary.problems.section", SampleIdentifier.SAMPLE);
        boolean showReason = sectionBuilderPredicate.testTableColumn("combined.summary.problems.section", CombinedReportIdentifiers.SUMMARY_PROBLEM_REASON);
        boolean showSection = sectionBuilderPredicate.testTableColumn("combined.summary.problems.section", CombinedReportIdentifiers.COMBINE_SECTION);
        if (!showSample && !showReason && !showSection) {
          SectionBuilderUtils.addAllColumnsDeselected(sectionBuilder);
        } else {
          ReportTableElementBuilder tableBuilder = sectionBuilder.beginTable().identifier(CombinedReportIdentifiers.SUMMARY_PROBLEMS);
          if (showSample) {
            String caption;
            if (singleSample) {
              caption = "Report";
            } else {
              caption = "Sample name";
            }
            tableBuilder.beginColumn().caption(caption).identifier(SampleIdentifier.SAMPLE).finishColumn();
          }
          if (showReason) {
            tableBuilder.beginColumn().caption(PROBLEM_CAPTION).identifier(CombinedReportIdentifiers.SUMMARY_PROBLEM_REASON).finishColumn();
          }
          if (showSection) {
            tableBuilder.beginColumn().caption(SECTION_CAPTION).identifier(CombinedReportIdentifiers.COMBINE_SECTION).finishColumn();
          }
          addIssuesToTable(tableBuilder, problems, showSample, showReason, showSection, singleSample);
          tableBuilder.finishTable();
          if (notPinpointableReasons.size() > 0) {
            // Example: reasons "A" and "B" give "More problems were identified, but they are not
            // included. A. B."
            sectionBuilder.beginText().content("More problems were identified, but they are not included. " + StringUtils.join(notPinpointableReasons, ". ") + ".").finishText();
          }
        }
      } else {
        // Reached when every problem carried a section-unavailable reason, so nothing could be put
        // in a table.
        sectionBuilder.beginText().content("Problems were identified but not included. " + StringUtils.join(notPinpointableReasons, ". ") + ".").finishText();
      }
    } else {
      sectionBuilder.beginText().content("No problems identified").finishText();
    }
    sectionBuilder.finishComposite();
  }


  /**
   * Groups issues by report id, section caption and element reference, and writes one row per
   * group. The sample and section cells come from the first issue in the group, and the reason
   * cell joins every caption in the group. Example: two outliers in the same report and section
   * with captions "X" and "Y" give one row whose reason cell is "X, Y".
   */
  private static void addIssuesToTable(ReportTableElementBuilder tableBuilder,
                                       List<? extends Issue> issues,
                                       boolean includeSample,
                                       boolean includeReason,
                                       boolean includeSection,
                                       boolean singleSample) {
    MapOfLists<IssueRowKey, Issue> rowToIssues = MapOfLists.createEmpty();
    for (Issue issue : issues) {
      IssueRowKey rowKey = IssueRowKey.of(issue);
      rowToIssues.add(rowKey, issue);
    }
    for (Collection<? extends Issue> forRow : rowToIssues.asMap().values()) {
      // Each group holds at least the issue that created its key, so next() has an element. The
      // three key fields are equal across the group, so any issue gives the same report id,
      // section caption and element reference.
      Issue anyIssue = forRow.iterator().next();
      RowBuilder rowBuilder = tableBuilder.beginRow();
      if (includeSample) {
        String sampleName = anyIssue.getSample();
        String reportName = anyIssue.getReportName();
        String displayName;
        if (singleSample) {
          displayName = reportName;
        } else {
          displayName = sampleName;
        }
        // The cell text depends on singleSample, but the object link always uses the report id
        // with the report name.
        rowBuilder.beginCell().
            string(displayName).
            referObject(anyIssue.getReportId(), reportName).
            finishCell();
      }
      if (includeReason) {
        Collection<String> captions = new ArrayList<String>(forRow.size());
        for (Issue issue : forRow) {
          captions.add(issue.getCaption());
        }
        rowBuilder.beginCell().
            string(StringUtils.join(captions, ", ")).
            finishCell();
      }
      // The section cell links to the element reference, so a row leads straight to the section
      // where the issues were found.
      if (includeSection) {
        rowBuilder.beginCell().
            string(anyIssue.getSectionCaption()).
            referReportElement(anyIssue.getElementReference()).
            finishCell();
      }
      rowBuilder.finishRow();
    }
  }


  /**
   * Key for grouping issues into table rows. equals and hashCode use the same three fields, and
   * both go through Objects, so null fields are compared and hashed without errors.
   */
  private static class IssueRowKey {
    private final String reportId;
    private final String sectionCaption;
    private final ReportElementIdentifier elementReference;

    public IssueRowKey(String reportId, String sectionCaption, ReportElementIdentifier elementReference) {
      this.reportId = reportId;
      this.sectionCaption = sectionCaption;
      this.elementReference = elementReference;
    }

    @Override
    public int hashCode() {
      return Objects.hash(reportId, sectionCaption, elementReference);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof IssueRowKey) {
        IssueRowKey that = (IssueRowKey)obj;
        if (!Objects.equals(this.reportId, that.reportId)) {
          return false;
        }
        if (!Objects.equals(this.sectionCaption, that.sectionCaption)) {
          return false;
        }
        if (!Objects.equals(this.elementReference, that.elementReference)) {
          return false;
        }
        return true;
      } else {
        return false;
      }
    }

    /**
     * Takes exactly the fields that addIssuesToTable uses for the section cell and the object
     * link, so issues that share a row share those cells.
     */
    public static IssueRowKey of(Issue issue) {
      return new IssueRowKey(issue.getReportId(),
          issue.getSectionCaption(),
          issue.getElementReference()
      );
    }
    
  }

  /**
   * Uses the sample of the first report reference recorded by contributors when one exists, and
   * otherwise the name of the first report in the ordered collection.
   */
  private String getReportName(Collection<? extends Report> reports, AddToReportContextImpl context) {
    String name;
    List<? extends ReportReference> reportReferences = context.getReportReferences();
    if (reportReferences.size() > 0) {
      ReportReference firstReportReference = reportReferences.iterator().next();
      name = firstReportReference.getSample();
    } else {
      Report firstReport = reports.iterator().next();
      name = firstReport.getName();
    }
    return name;
  }

  /**
   * Suffixes appended to "Combined report" by determineDescription, one for each colour.
   */
  public static final String GREEN_DESCRIPTION_SUFFIX = " (green)";
  public static final String YELLOW_DESCRIPTION_SUFFIX = " (yellow)";
  public static final String RED_DESCRIPTION_SUFFIX = " (red)";

  /**
   * Example: RED gives "Combined report (red)"; a null colour, or any constant not listed in the
   * switch, leaves just "Combined report".
   */
  private static String determineDescription(CombinedReportColor color) {
    StringBuilder sb = new StringBuilder();
    sb.append("Combined report");
    if (color != null) {
      switch (color) {
        case GREEN:
          sb.append(GREEN_DESCRIPTION_SUFFIX);
          break;
        case YELLOW:
          sb.append(YELLOW_DESCRIPTION_SUFFIX);
          break;
        case RED:
          sb.append(RED_DESCRIPTION_SUFFIX);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * A null colour maps to "combined_report". Each known colour maps to its own subtype, and any
   * other enum constant throws IllegalArgumentException, unlike determineDescription, which
   * ignores it.
   */
  private static String determineSubType(CombinedReportColor color) {
    if (color != null) {
      switch (color) {
        case GREEN:
          return "combined_report_green";
        case YELLOW:
          return "combined_report_yellow";
        case RED:
          return "combined_report_red";
        default:
          throw new IllegalArgumentException("Unexpected color " + color);
      }
    } else {
      return "combined_report";
    }
  }

  /**
   * Asks every registered colour contributor about the finished report and keeps the worst
   * non-null answer according to isWorseThan. The first non-null colour is always taken; later
   * ones replace it only if they are worse. The result is null when no contributor returns a
   * colour.
   */
  private static CombinedReportColor determineColor(Report combinedReport) {
    CombinedReportColor worstColor = null;
    Collection<? extends CombinedReportColorContributor> contributors = CombinedReportColorContributorRegistry.getContributors();
    for (CombinedReportColorContributor contributor : contributors) {
      CombinedReportColor color = contributor.getColor(combinedReport);
      if ((color != null) && ((worstColor == null) || color.isWorseThan(worstColor))) {
        worstColor = color;
      }
    }
    return worstColor;
  }

}
