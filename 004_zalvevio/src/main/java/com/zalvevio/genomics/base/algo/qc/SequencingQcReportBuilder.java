/*
 * Turns one finished sequencing QC analysis result into two parallel reports: a graphical report
 * of plots and a supplementary report of matching tables. It can also produce a structured
 * sample-report data model and a list of duplicated sequences. buildReports calls every section
 * builder once. Each builder writes its plot, or a fallback text, into the graphical composite and
 * its table, or the same fallback text, into the twin supplementary composite. Each finished
 * report has front-page strings, a summary table, the three section groups and an attached sample
 * report built from data items and a fixed tree of sections. The summary step fills a field that
 * the data-item step reads later, so report assembly has to keep that order.
 */
package com.zalvevio.genomics.base.algo.qc;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;
import com.zalvevio.genomics.base.algo.qc.analysis.BasicAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.DuplSeqAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.DuplSeqAnalysisEntry;
import com.zalvevio.genomics.base.algo.qc.analysis.KmerAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.QcAnalysisResult;
import com.zalvevio.genomics.base.algo.qc.analysis.QualityAnalysis;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * An instance is bound to one analysis result and one history entry for its lifetime. The
 * constructor pulls the four analysis parts out once, and every section builder then shares them.
 * Reports exist only after buildReports has run. A later call with a flag set replaces the report
 * held for that flag, while a report whose flag is false keeps its earlier value.
 */
public class SequencingQcReportBuilder {
   /**
    * Fixed 0 to 105 range, used as the y range of the per-position coverage plot.
    */
   private static final AxisRange axisRange105;
   /**
    * Fixed 0 to 100 range, used as the x range of the per-sequence GC and ambiguous-base
    * histograms and of the duplication-level plot.
    */
   private static final AxisRange percentAxisRange;
   /**
    * Fixed 0 to 65 range for PHRED scores: the x range of the per-sequence quality histogram and
    * the y range of the per-position quality percentile plot.
    */
   private static final AxisRange phredAxisRange;
   /**
    * Stamped onto every created report and sequence list and passed into each plot element. It
    * also supplies the user name and version info for the front page, the summary table and the
    * data items. The constructor rejects null.
    */
   private final HistoryEntry historyEntry;
   /**
    * Source of the input sequence lists, the batch size, the processed base count and the longest
    * sequence length, besides the four analysis parts cached below.
    */
   private final QcAnalysisResult analysisResults;
   private final BasicAnalysis basicAnalysis;
   private final QualityAnalysis qualityAnalysis;
   private final KmerAnalysis kmerAnalysis;
   private final DuplSeqAnalysis duplSeqAnalysis;
   /**
    * Stays null until buildReports runs with createGraphicalReport set to true.
    */
   private Report graphicalReport;
   /**
    * Stays null until buildReports runs with createSupplementaryReport set to true.
    */
   private Report supplementaryReport;
   /**
    * Holds one {list name, size description} pair per input sequence list. createSummaryElement
    * rebuilds it, and addDataItems then hands it over as the list-name-and-size item. It is null
    * before the first summary has been built.
    */
   private String[][] summaryRows;
   /**
    * Shared x range for the length histogram and every per-position plot, derived from the batch
    * size in the constructor.
    */
   private final AxisRange lengthAxisRange;

   /**
    * analysisResults is dereferenced before historyEntry is checked. A null result therefore fails
    * at its first getter. A null history entry fails at Objects.requireNonNull with a
    * NullPointerException, and no builder is returned in either case.
    */
   public SequencingQcReportBuilder(QcAnalysisResult analysisResults, HistoryEntry historyEntry) {
      this.analysisResults = analysisResults;
      this.basicAnalysis = analysisResults.getBasicAnalysis();
      this.qualityAnalysis = analysisResults.getQualityAnalysis();
      this.kmerAnalysis = analysisResults.getKmerAnalysis();
      this.duplSeqAnalysis = analysisResults.getDuplSeqAnalysis();
      int batchSize = analysisResults.getBatchSize();
      // The lower bound is min(1, batch size). A batch size of 150 gives 1..150, and a batch size
      // of 0 gives a lower bound of 0 and an upper bound of 0, which is then passed to
      // createNonEmptyRange.
      this.lengthAxisRange = AxisRange.createNonEmptyRange((double)Math.min(1, batchSize), (double)batchSize);
      this.historyEntry = (HistoryEntry)Objects.requireNonNull(historyEntry);
   }

   /**
    * All section content for both reports is built whatever the flags say; the flags only decide
    * which finished reports are wrapped and stored. The order of the add calls here is the order
    * of subsections in both reports, because each call appends to its composites. Either flag set
    * to true needs at least one input list, since reports are named after the first one.
    */
   public void buildReports(boolean createGraphicalReport, boolean createSupplementaryReport) {
      String groupCaption = "Per-sequence analysis";
      // Two separately built composites with the same caption let the graphical and supplementary
      // versions of a section hold different children.
      ReportCompositeElement groupElement = createCaptionedElement(groupCaption);
      ReportCompositeElement supplementaryGroupElement = createCaptionedElement(groupCaption);
      // Per-sequence subsections come in this order: lengths, GC-content, ambiguous bases, then
      // quality. Each method adds either content or a fallback text to both composites.
      this.addLengthsDistribution(groupElement, supplementaryGroupElement);
      this.addGcContent(groupElement, supplementaryGroupElement);
      this.addAmbiguousBaseContent(groupElement, supplementaryGroupElement);
      this.addQualityDistribution(groupElement, supplementaryGroupElement);
      String perBaseCaption = "Per-base analysis";
      ReportCompositeElement perBaseElement = createCaptionedElement(perBaseCaption);
      ReportCompositeElement supplementaryBaseElement = createCaptionedElement(perBaseCaption);
      // When any sequence is longer than 10000 bases, a note goes at the start of both per-base
      // sections, ahead of every per-base plot or table. The number is formatted with the default
      // locale, for example "10,000" under an English locale.
      if (this.analysisResults.getMaxSequenceLength() > 10000) {
         String maxLengthString = NumberFormat.getIntegerInstance(Locale.getDefault()).format(10000L);
         perBaseElement.addReportElement(new ReportTextElement("Per-base analysis is reported for up to " + maxLengthString + " bases."));
         supplementaryBaseElement.addReportElement(new ReportTextElement("Per-base analysis is reported for up to " + maxLengthString + " bases."));
      }

      // Per-base subsections follow the note in this order: coverage, nucleotide contributions,
      // GC, ambiguous bases, then quality percentiles.
      this.addCoverage(perBaseElement, supplementaryBaseElement);
      this.addNucleotideContributions(perBaseElement, supplementaryBaseElement);
      this.addGcCoverage(perBaseElement, supplementaryBaseElement);
      this.addAmbiguousBaseCoverage(perBaseElement, supplementaryBaseElement);
      this.addQualityPercentiles(perBaseElement, supplementaryBaseElement);
      String caption = "Over-representation analyses";
      ReportCompositeElement enrichmentElement = createCaptionedElement(caption);
      ReportCompositeElement supplementaryEnrichmentElement = createCaptionedElement(caption);
      // Over-representation subsections come in this order: enriched 5mers, duplication levels,
      // then duplicated sequences. Only the last one adds different text to the graphical and
      // supplementary sides.
      this.addEnrichedKmers(enrichmentElement, supplementaryEnrichmentElement);
      this.addDuplicationLevels(enrichmentElement, supplementaryEnrichmentElement);
      this.addDuplicatedSequences(enrichmentElement, supplementaryEnrichmentElement);
      // The graphical report receives the three plot composites. Each createReportWithFrontPage
      // call builds its own front page, summary and sample report.
      if (createGraphicalReport) {
         this.graphicalReport = (Report)this.createReportWithFrontPage(ReportIdentifiers.GRAPHICAL_REPORT_IDENTIFIER, this.getFirstSequenceListName() + " - graphical QC report", groupElement, perBaseElement, enrichmentElement);
      }

      if (createSupplementaryReport) {
         // The supplementary report receives the three table composites, built in the same order
         // as the graphical ones.
         this.supplementaryReport = (Report)this.createReportWithFrontPage(ReportIdentifiers.SUPPLEMENTARY_REPORT_IDENTIFIER, this.getFirstSequenceListName() + " - supplementary QC report", supplementaryGroupElement, supplementaryBaseElement, supplementaryEnrichmentElement);
      }

   }

   /**
    * Small factory that returns a fresh composite each time, so no composite is ever shared
    * between the two reports.
    */
   private static ReportCompositeElement createCaptionedElement(String groupCaption) {
      ReportCompositeElement groupElement = new ReportCompositeElement();
      groupElement.setCaption(groupCaption);
      return groupElement;
   }

   public Report getGraphicalReport() {
      return this.graphicalReport;
   }

   public Report getSupplementaryReport() {
      return this.supplementaryReport;
   }

   /**
    * Works independently of buildReports. Every duplicated-sequence entry becomes a DNA sequence,
    * not only the top 25 shown in the supplementary table. An entry seen 42 times gets the
    * description "42". The list is named after the first input list, so at least one input list
    * must exist.
    */
   public SequenceList createDuplicatedSequenceList() {
      SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
      SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
      List<Sequence> duplicatedSequences = new ArrayList();
      Iterator<DuplSeqAnalysisEntry> entryIterator = this.duplSeqAnalysis.getDuplSeqAnalysisEntries().iterator();

      while(entryIterator.hasNext()) {
         DuplSeqAnalysisEntry entry = (DuplSeqAnalysisEntry)entryIterator.next();
         // The basic sequence takes the entry's name and symbols with the alphabet name "DNA", and
         // is then wrapped into a full sequence object.
         Sequence sequence = sequenceFactory.createSequence(sequenceFactory.createBasicSequence(entry.getName(), entry.getSymbols(), "DNA"));
         sequence.setDescription(Long.toString(entry.getCount()));
         duplicatedSequences.add(sequence);
      }

      SequenceList sequenceList = sequenceListFactory.createSequenceListWith(this.getFirstSequenceListName() + " - duplicated sequences QC report", duplicatedSequences.iterator());
      // The history entry is attached between startNoUndoBlock and endNoUndoBlock, in the same way
      // the reports get theirs in createSimpleReport.
      sequenceList.startNoUndoBlock();
      sequenceList.addHistory(this.historyEntry);
      sequenceList.endNoUndoBlock();
      return sequenceList;
   }

   /**
    * Elements are laid out in this order: the five front-page strings, the summary composite, then
    * the given composites in argument order.
    */
   private Report createReportWithFrontPage(ReportIdentifier rootElementIdentifier, String name, ReportCompositeElement... elements) {
      List<ReportElement> allElements = new ArrayList();
      allElements.addAll(this.createFrontPageElements());
      // The summary has to be created here, before createSimpleReport runs, because creating it
      // refills summaryRows. addDataItems reads that field while the attached sample report is
      // built.
      allElements.add(this.createSummaryElement());
      ReportCompositeElement[] compositeElements = elements;
      int elementCount = elements.length;

      for(int index = 0; index < elementCount; ++index) {
         ReportCompositeElement element = compositeElements[index];
         allElements.add(element);
      }

      // The composites are already populated at this point. createSimpleReport only wraps them
      // with a name, history and sample report.
      return this.createSimpleReport(rootElementIdentifier, name, allElements);
   }

   /**
    * Returns five strings in a fixed order: title, counts of sequences and data sets, user name, a
    * timestamp taken at call time, and software version info.
    */
   private List<ReportElement> createFrontPageElements() {
      List<ReportElement> frontPageElements = new ArrayList();
      frontPageElements.add(new ReportFrontPageStringElement("Sequencing QC Report"));
      // The sequence count here comes from the basic analysis total. The summary table's total
      // instead sums the sizes of the input lists.
      frontPageElements.add(new ReportFrontPageStringElement("Based upon: " + StringTools.getCountString(this.analysisResults.getBasicAnalysis().getTotalSeqCount(), "sequence", NumberFormat.getIntegerInstance()) + " in " + StringTools.getCountString((long)this.analysisResults.getSequenceLists().size(), "data set", NumberFormat.getIntegerInstance())));
      frontPageElements.add(new ReportFrontPageStringElement("Generated by: " + this.historyEntry.getUserName()));
      // Every new Date() in this class is evaluated separately. The front page, the summary and
      // the data items can therefore show times that differ by the gap between the calls.
      frontPageElements.add(new ReportFrontPageStringElement("Creation date: " + new Date()));
      frontPageElements.add(new ReportFrontPageStringElement("Software: " + this.historyEntry.getVersionInfo()));
      return frontPageElements;
   }

   /**
    * Builds a two-column name/value table: four fixed rows, one row per input list, then two total
    * rows. Row identifiers start as a copy of ReportIdentifiers.SUMMARY_ROWS. Each list's
    * identifier is inserted at the index its content row is about to take, which keeps identifiers
    * and content aligned row for row. As a side effect, summaryRows is rebuilt.
    */
   private ReportElement createSummaryElement() {
      List<List<? extends Object>> rowContent = new ArrayList();
      // Copying leaves ReportIdentifiers.SUMMARY_ROWS unchanged when list identifiers are
      // inserted. ArrayList.add(index, …) requires an index no greater than the size, so the copy
      // must hold at least four identifiers before the first list row is inserted at index 4.
      List rowIdentifiers = new ArrayList(ReportIdentifiers.SUMMARY_ROWS);
      // These four fixed rows always take indexes 0 to 3, so the first input list lands at row 4.
      rowContent.add(List.of("Creation date:", (new Date()).toString()));
      rowContent.add(List.of("Generated by:", this.historyEntry.getUserName()));
      rowContent.add(List.of("Software:", this.historyEntry.getVersionInfo()));
      rowContent.add(List.of("Based upon:", StringTools.getCountString((long)this.analysisResults.getSequenceLists().size(), "data set", NumberFormat.getIntegerInstance())));
      int nSequenceLists = 0;
      long nSequences = 0L;
      // The array is sized to the number of input lists. nSequenceLists - 1 is used as the write
      // index, so row k holds the k-th list in iteration order.
      this.summaryRows = new String[this.analysisResults.getSequenceLists().size()][2];
      Iterator<SequenceList> sequenceListIterator = this.analysisResults.getSequenceLists().iterator();

      while(sequenceListIterator.hasNext()) {
         SequenceList sequenceList = (SequenceList)sequenceListIterator.next();
         // Example trace: list A with 10 sequences and list B with 5 give content rows 4 "A:" and
         // 5 "B:". nSequences becomes 15, and the total rows follow at indexes 6 and 7.
         ++nSequenceLists;
         nSequences += (long)sequenceList.size();
         // each input list gets its own row, inserted before the totals
         rowIdentifiers.add(rowContent.size(), new ReportTableRowIdentifier(sequenceList.getName()));
         // The value shown is the list's own size description, not the count added to nSequences.
         rowContent.add(List.of(sequenceList.getName() + ":", sequenceList.getSizeDescription()));
         this.summaryRows[nSequenceLists - 1] = new String[]{sequenceList.getName(), sequenceList.getSizeDescription()};
      }

      // The "s" suffix is added only with more than one list. The sequence total sums list sizes,
      // while the nucleotide total on the next row comes from the processed base count of the
      // analysis.
      rowContent.add(List.of("Total sequences in data set" + (nSequenceLists > 1 ? "s" : ""), StringTools.getCountString(nSequences, "sequence", NumberFormat.getIntegerInstance())));
      rowContent.add(List.of("Total nucleotides in data set" + (nSequenceLists > 1 ? "s" : ""), StringTools.getCountString(this.analysisResults.getProcessedBases(), "nucleotide", NumberFormat.getIntegerInstance())));
      ReportCompositeElement summaryElement = new ReportCompositeElement();
      summaryElement.setCaption("Summary");
      // The table is tagged with the summary element identifier, NAME and VALUE column
      // identifiers, and the aligned row identifier list built above.
      summaryElement.addReportElement(ReportStructuredTableElement.builder(ReportIdentifiers.SUMMARY_ELEMENT, rowContent).withColumnIdentifiers(List.of(ReportIdentifiers.NAME_COLUMN, ReportIdentifiers.VALUE_COLUMN)).withRowIdentifiers(rowIdentifiers).build());
      return summaryElement;
   }

   /**
    * The sample report is built first, and that step reads summaryRows. The report is then
    * constructed with the given elements, a fixed content type string and null as the fourth
    * argument. Name and history are set inside a no-undo block.
    */
   private Report createSimpleReport(ReportIdentifier rootElementIdentifier, String name, List<ReportElement> allElements) {
      SampleReport sampleReport = this.createSampleReport();
      SimpleReport report = new SimpleReport(rootElementIdentifier, allElements, "QcSequencingReportContent", (Object)null, sampleReport);
      report.startNoUndoBlock();
      report.setName(name);
      report.addHistory(this.historyEntry);
      report.endNoUndoBlock();
      return report;
   }

   /**
    * Data items are added before the section tree, and done() returns the assembled sample report.
    * The section tree starts under a section named "Ngs Qc Report" and uses an empty grouping map.
    */
   private SampleReport createSampleReport() {
      SampleReportFactory sampleReportFactory = FactoryManager.getInstance().getSampleReportFactory();
      SampleReportBuilder builder = sampleReportFactory.createReportBuilder();
      this.addDataItems(builder.createDataItemsBuilder(), sampleReportFactory);
      // The empty map from CreateMap.of() becomes the groupBy of every group definition created
      // below.
      this.addReportSections(builder.createSectionBuilder("Ngs Qc Report", ""), sampleReportFactory, CreateMap.of());
      return builder.done();
   }

   /**
    * Defines the section tree of the sample report. Under the root it holds Summary, Per-sequence
    * analysis with four subsections, Per-base analysis with five subsections, and
    * Over-representation analysis with two subsections. Each paragraph pairs a presenter name
    * string with group definitions for the item types it displays. Every type listed here must
    * also be added by addDataItems. One PresenterParameters instance is shared by every paragraph.
    */
   private void addReportSections(SectionBuilder sectionBuilder, SampleReportFactory factory, Map<String, String> groupBy) {
      PresenterParameters presenterParameters = factory.createPresenterParameters();
      SectionBuilder rootSectionBuilder = sectionBuilder.addSection("Ngs Qc Report", "");
      this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_CREATION_DATE);
      SectionBuilder qcSummarySectionBuilder = rootSectionBuilder.addSection("Summary", "");
      // The summary paragraph reads six items: creation date, creator, processed bases, per-list
      // name/size pairs, software, and number of input lists.
      ParagraphImpl summaryParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_CREATION_DATE, ReportItemTypeRegistry.NGS_QC_CREATOR, ReportItemTypeRegistry.NGS_QC_CUM_SEQ_LENGTHS_IN_INPUT_SEQ_LISTS, ReportItemTypeRegistry.NGS_QC_SEQ_LIST_NAME_SIZE, ReportItemTypeRegistry.NGS_QC_SOFTWARE, ReportItemTypeRegistry.NGS_QC_SOURCE_SEQUENCE_LIST_SIZE), "NgsQcSummary", presenterParameters);
      qcSummarySectionBuilder.addParagraph(summaryParagraph);
      SectionBuilder perSequenceSectionBuilder = rootSectionBuilder.addSection("Per-sequence analysis", "");
      SectionBuilder lengthSectionBuilder = perSequenceSectionBuilder.addSection("Length distribution", "");
      // The batch size, stored as the longest considered length, accompanies the length
      // distribution and the total sequence count.
      ParagraphImpl lengthParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH, ReportItemTypeRegistry.NGS_QC_SEQUENCE_LENGTH_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT), "NgsQcPerSequenceLengthDistribution", presenterParameters);
      lengthSectionBuilder.addParagraph(lengthParagraph);
      SectionBuilder gcSectionBuilder = perSequenceSectionBuilder.addSection("GC-content", "");
      ParagraphImpl gcParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_SEQ_WISE_GC_PERCENT_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT), "NgsQcPerSequenceGcContent", presenterParameters);
      gcSectionBuilder.addParagraph(gcParagraph);
      SectionBuilder nFrequencySectionBuilder = perSequenceSectionBuilder.addSection("Ambiguous base-content", "");
      // The ambiguous-content paragraph needs the total N count as well as the per-sequence N
      // distribution and the sequence total.
      ParagraphImpl nFrequenyParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_SEQ_WISE_N_PERCENT_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT, ReportItemTypeRegistry.NGS_QC_TOTAL_N_COUNT), "NgsQcAmbiguousBaseContent", presenterParameters);
      nFrequencySectionBuilder.addParagraph(nFrequenyParagraph);
      SectionBuilder qualitySectionBuilder = perSequenceSectionBuilder.addSection("Quality distribution", "");
      ParagraphImpl qualityParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_SEQ_QUALITY_DISTRIBUTION), "NgsQcPerSeqQualityDistribution", presenterParameters);
      qualitySectionBuilder.addParagraph(qualityParagraph);
      SectionBuilder perBaseQcSectionBuilder = rootSectionBuilder.addSection("Per-base analysis", "");
      SectionBuilder coverageSectionBuilder = perBaseQcSectionBuilder.addSection("Coverage", "");
      // Besides coverage and the longest considered length, this paragraph also lists the
      // per-sequence quality distribution item.
      ParagraphImpl coverageParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_SEQ_QUALITY_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseCoverage", presenterParameters);
      coverageSectionBuilder.addParagraph(coverageParagraph);
      SectionBuilder contributionsSectionBuilder = perBaseQcSectionBuilder.addSection("Nucleotide contributions", "");
      // All five per-position base distributions are listed together with the coverage
      // distribution, the per-position total the percentages in the table are taken against.
      ParagraphImpl contributionsParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_BASE_WISE_ADENINE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_WISE_CYTOSINE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_WISE_GUANINE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_WISE_THYMINE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_WISE_N_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseNucleotideContributions", presenterParameters);
      contributionsSectionBuilder.addParagraph(contributionsParagraph);
      SectionBuilder gcBaseSectionBuilder = perBaseQcSectionBuilder.addSection("GC-content", "");
      ParagraphImpl gcBaseParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_BASE_WISE_GC_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseGCContent", presenterParameters);
      gcBaseSectionBuilder.addParagraph(gcBaseParagraph);
      SectionBuilder nBaseSectionBuilder = perBaseQcSectionBuilder.addSection("Ambiguous base-content", "");
      ParagraphImpl nBaseParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_TOTAL_N_COUNT, ReportItemTypeRegistry.NGS_QC_BASE_WISE_N_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseAmbiguousBaseContent", presenterParameters);
      nBaseSectionBuilder.addParagraph(nBaseParagraph);
      SectionBuilder baseQualitySectionBuilder = perBaseQcSectionBuilder.addSection("Quality distribution", "");
      // The per-base quality paragraph pairs the quality coverage distribution with the list of
      // per-position quality distributions.
      ParagraphImpl baseQualityParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_QUALITY_COVERAGE_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_QUALITY_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseQualityDistribution", presenterParameters);
      baseQualitySectionBuilder.addParagraph(baseQualityParagraph);
      SectionBuilder overrepresentationSectionBuilder = rootSectionBuilder.addSection("Over-representation analysis", "");
      SectionBuilder kmersSectionBuilder = overrepresentationSectionBuilder.addSection("Enriched 5mers", "");
      // The k-mer paragraph reads the availability flag, the k-mer entries, the longest considered
      // length and the k-mer coverage distribution.
      ParagraphImpl kmersParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_AVAILABLE, ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_ENTRYS, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH, ReportItemTypeRegistry.NGS_QC_KMER_COVERAGE_DISTRIBUTION), "NgsQcEnrichedMers", presenterParameters);
      kmersSectionBuilder.addParagraph(kmersParagraph);
      SectionBuilder duplSectionBuilder = overrepresentationSectionBuilder.addSection("Sequence duplication levels", "");
      // The duplication paragraph reads only the availability flag and the duplication count
      // distribution. The duplicated-sequence entries are not part of it.
      ParagraphImpl duplParagraph = new ParagraphImpl(this.createGroupDefinitions(groupBy, factory, ReportItemTypeRegistry.NGS_QC_DUPL_SEQ_ANALYSIS_AVAILABLE, ReportItemTypeRegistry.NGS_QC_DUPLICATION_COUNT_DISTRIBUTION), "NgsQcSequenceDuplicationLevels", presenterParameters);
      duplSectionBuilder.addParagraph(duplParagraph);
   }

   /**
    * Creates one group definition per item type, in argument order, all with the same groupBy map.
    * Called with no types, it returns the empty list from CreateList.of().
    */
   private List<GroupDefinition> createGroupDefinitions(Map<String, String> groupBy, SampleReportFactory factory, SampleReportItemType... reportItemTypes) {
      List<GroupDefinition> groupDefinitions = CreateList.of();
      SampleReportItemType[] itemTypes = reportItemTypes;
      int itemTypeCount = reportItemTypes.length;

      for(int index = 0; index < itemTypeCount; ++index) {
         SampleReportItemType reportItemType = itemTypes[index];
         ((List)groupDefinitions).add(factory.createGroupDefinition(reportItemType, groupBy));
      }

      return (List)groupDefinitions;
   }

   /**
    * Adds every item type that addReportSections refers to, each under an empty first argument.
    * Frequency distributions are converted to indexed counts through IndexedCountsTools, while
    * scalars, strings and arrays are passed as they are. summaryRows must already have been filled
    * by createSummaryElement, otherwise it is still null when read here.
    */
   private void addDataItems(DataItemsBuilder dataItems, SampleReportFactory factory) {
      // Takes its own timestamp, independent of the dates on the front page and in the summary
      // table.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_CREATION_DATE, (new Date()).toString()));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_CREATOR, this.historyEntry.getUserName()));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SOFTWARE, this.historyEntry.getVersionInfo()));
      // The number of input lists, the same count the summary's "Based upon" row describes.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SOURCE_SEQUENCE_LIST_SIZE, this.analysisResults.getSequenceLists().size()));
      // Reads the name/size pairs that the preceding createSummaryElement call stored.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_LIST_NAME_SIZE, this.summaryRows));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_CUM_SEQ_LENGTHS_IN_INPUT_SEQ_LISTS, this.analysisResults.getProcessedBases()));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT, this.basicAnalysis.getTotalSeqCount()));
      // The batch size is stored as the longest considered sequence length, the same number that
      // bounds lengthAxisRange.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH, this.analysisResults.getBatchSize()));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQUENCE_LENGTH_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getSeqLengthDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_WISE_GC_PERCENT_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getSeqWiseGcPercentDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_WISE_N_PERCENT_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getSeqWiseNPercentDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_TOTAL_N_COUNT, this.basicAnalysis.getTotalNCount()));
      // This flag is always true, whether or not any k-mer entries exist. The duplication flag
      // further down is set the same way.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_AVAILABLE, true));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_ENTRYS, this.kmerAnalysis.getKmerAnalysisEntries()));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_KMER_COVERAGE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.kmerAnalysis.getKmerCoverageDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_ADENINE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseWiseAdenineDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_CYTOSINE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseWiseCytosineDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_GUANINE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseWiseGuanineDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_THYMINE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseWiseThymineDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_GC_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseWiseGcDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_N_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseWiseNDistribution())));
      // The coverage distribution is the per-position total that the nucleotide, GC and
      // ambiguous-base paragraphs are read against.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.basicAnalysis.getBaseCoverageDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_QUALITY_COVERAGE_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.qualityAnalysis.getQualityCoverageDistribution())));
      // Each per-position quality distribution is converted separately, keeping the list's order,
      // so the item holds a list of indexed counts rather than a single one.
      List<FrequencyDistribution<Double>> baseQualityDistributions = this.qualityAnalysis.getBaseQualityDistributions();
      List baseQualityDistributionsDataItems = CreateList.of();
      Iterator distributionIterator = baseQualityDistributions.iterator();

      while(distributionIterator.hasNext()) {
         FrequencyDistribution<Double> baseQualityDistribution = (FrequencyDistribution)distributionIterator.next();
         baseQualityDistributionsDataItems.add(IndexedCountsTools.getIndexedCountsFor(baseQualityDistribution));
      }

      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_QUALITY_DISTRIBUTION, baseQualityDistributionsDataItems));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_QUALITY_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.qualityAnalysis.getSeqQualityDistribution())));
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_DUPL_SEQ_ANALYSIS_AVAILABLE, true));
      // The same duplication count distribution that addDuplicationLevels plots and tabulates.
      dataItems.add(factory.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_DUPLICATION_COUNT_DISTRIBUTION, IndexedCountsTools.getIndexedCountsFor(this.duplSeqAnalysis.getDuplicationCountDistribution())));
      List<DuplSeqAnalysisEntry> duplSeqAnalysisEntries = this.duplSeqAnalysis.getDuplSeqAnalysisEntries();
      List<DuplSeqAnalysisEntry> duplSeqEntryCopies = CreateList.of();
      Iterator entryIterator = duplSeqAnalysisEntries.iterator();

      while(entryIterator.hasNext()) {
         DuplSeqAnalysisEntry duplSeqAnalysisEntry = (DuplSeqAnalysisEntry)entryIterator.next();
         duplSeqEntryCopies.add(duplSeqAnalysisEntry.getImmutableCopy());
      }

   }

   /**
    * Returns the name of the list at index 0. The report names and the duplicated-sequence list
    * name are derived from it, so an empty input list fails here.
    */
   private String getFirstSequenceListName() {
      return ((SequenceList)this.analysisResults.getSequenceLists().get(0)).getName();
   }

   /**
    * Has three outcomes. With no counted lengths, a fallback text goes into both composites. When
    * the longest sequence is beyond the highest length the distribution holds, a note goes into
    * both. Otherwise a histogram goes into the graphical composite and a length/abs/% table into
    * the supplementary one.
    */
   private void addLengthsDistribution(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
       String caption = "Lengths distribution";
       FrequencyDistribution<Long> lengthDistribution = this.basicAnalysis.getSeqLengthDistribution();
       // An empty distribution stops here, before any plot or table is built.
       if (lengthDistribution.getCummulativeCount() == 0L) {
           QcReportHelper.addCaptionedTextTo(caption,
                   "No sequences available",
                   groupCompositeElement, supplementaryCompositeElement);
           return;
       }

       // Example: if the longest sequence has 12,000 bases but the highest length in the
       // distribution is 9,800, only the note is added. The note quotes 10000, formatted for the
       // default locale.
       if (this.analysisResults.getMaxSequenceLength() > lengthDistribution.getMax()) {
           String limit = NumberFormat.getIntegerInstance(Locale.getDefault())
                   .format(10000);
           QcReportHelper.addCaptionedTextTo(caption,
                   "The length distribution is not calculated when some sequences are longer than " + limit + '.',
                   groupCompositeElement, supplementaryCompositeElement);
           return;
       }

       String subtitle = "";
       // The factor 100 divided by the total sequence count expresses counts as percent of all
       // sequences. With 200 sequences the factor is 0.5, so 30 sequences of one length read 15.
       // The division is floating point, so a zero total gives Infinity rather than an exception.
       QcReportHelper.CountScaledValuator scaler = new QcReportHelper
               .CountScaledValuator(0, 100.0 / this.basicAnalysis.getTotalSeqCount(), null);
       String graphicalCaption = "Lengths distribution";
       String graphicalDescription = "Distribution of sequence lengths. In cases of untrimmed Illumina reads it will just contain a single peak.\n"
               + "x: sequence length in base-pairs\n"
               + "y: number of sequences featuring a particular length normalized to the total number of sequences";
       String xAxisTitle = "sequence length";
       String yAxisTitle = "% sequences";
       int labelStep = 1;
       int labelInterval = 1;
       // The first flag is true here, as it is for every per-sequence histogram in this class;
       // per-position plots pass false. The x range is lengthAxisRange and the y range is null.
       // The plot uses the same identifier as the table built below.
       ReportElement dataElement = QcReportHelper.createSingleSeriesElement(
               true,
               graphicalCaption,
               "Lengths distribution",
               graphicalDescription,
               xAxisTitle,
               yAxisTitle,
               this.lengthAxisRange,
               null,
               true,
               true,
               subtitle,
               lengthDistribution,
               scaler,
               this.historyEntry,
               ReportIdentifiers.LENGTHS_ELEMENT
       );
       // Only the plot goes to the graphical side. The table built next goes to the supplementary
       // side only.
       groupCompositeElement.addReportElement(dataElement);

       caption = "Lengths distribution";
       String tableDescription = "Summarizes the frequencies of observed sequence lengths.\n"
               + "sequence length: number of bases that make up the sequence\n"
               + "abs: number of sequences observed at that sequence length\n"
               + "%: number of sequences observed at that sequence length normalized to the total number sequences";
       // The three titles, the three column identifiers and the column indexes 0, 1 and 2 used
       // below must stay in the same order.
       List<String> columns = List.of(
               xAxisTitle,
               "abs",
               "%"
       );
       List columnIdentifiers = List.of(
               ReportIdentifiers.SEQUENCE_LENGTH_COLUMN,
               ReportIdentifiers.ABS_COLUMN,
               ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN
       );
       // Rows are kept in a map keyed by Double x value, built from the length distribution with
       // column 0 filled by the helper. The columns are then filled in place.
       Map<Double, String[]> rows = QcReportHelper.buildSingleValueRows(columns.size(),
               0, true, lengthDistribution);
       // Column 1 gets raw counts, because a null valuator means no scaling. Column 2 gets the
       // same counts through the percentage scaler.
       QcReportHelper.fillColumn(rows, 1, true, lengthDistribution, null);
       QcReportHelper.fillColumn(rows, 2, true, lengthDistribution, scaler);
       ReportElement tableElement = QcReportHelper.createTableElement(
               caption,
               "Lengths distribution",
               tableDescription,
               columns,
               rows.values(),
               ReportIdentifiers.LENGTHS_ELEMENT,
               columnIdentifiers
       );
       // The table element reuses LENGTHS_ELEMENT, so plot and table of this subsection share one
       // identifier across the two reports.
       supplementaryCompositeElement.addReportElement(tableElement);
   }

   /**
    * Plots and tabulates how many sequences cover each base position. Coverage is normalised to
    * the total sequence count, so a position covered by all 200 of 200 sequences shows 100. Its y
    * range is the fixed 0 to 105 range, unlike the other per-position plots.
    */
   private void addCoverage(ReportCompositeElement perBaseElement, ReportCompositeElement supplementaryPerBaseElement) {
      String caption = "Coverage";
      FrequencyDistribution<Long> distribution = this.basicAnalysis.getBaseCoverageDistribution();
      // Only an empty coverage distribution triggers the fallback text, which goes into both
      // composites.
      if (distribution.getCummulativeCount() == 0L) {
         QcReportHelper.addCaptionedTextTo(caption, "No sequences available", perBaseElement, supplementaryPerBaseElement);
      } else {
         String subtitle = "";
         QcReportHelper.CountScaledValuator valuator = new QcReportHelper.CountScaledValuator(0, 100.0 / (double)this.basicAnalysis.getTotalSeqCount(), null);
         String graphicalCaption = "Coverage";
         String graphicalDescription = "The number of sequences that support (cover) the individual base positions. In cases of untrimmed Illumina reads it will just contain a rectangle.\n" + "x: base position\n" + "y: number of sequences covering individual base positions normalized to the total number of sequences";
         String xAxisTitle = "base position";
         String yAxisTitle = "% coverage";
         int labelStep = 0;
         int labelInterval = 1;
         // The first flag is false, as for every per-position plot. The x range is
         // lengthAxisRange, and this is the only per-position plot with a fixed y range of 0 to
         // 105.
         ReportElement dataElement = QcReportHelper.createSingleSeriesElement(false, graphicalCaption, "Coverage", graphicalDescription, xAxisTitle, yAxisTitle, this.lengthAxisRange, axisRange105, false, true, subtitle, distribution, valuator, this.historyEntry, ReportIdentifiers.COVERAGE_ELEMENT);
         perBaseElement.addReportElement(dataElement);
         caption = "Coverage";
         String description = "Summarizes the number of sequences that support (cover) the individual base positions.\n" + "abs: number of sequences covering individual base positions\n" + "%: number of sequences covering individual base positions normalized to the total number of sequences";
         List<String> columnTitles = List.of(xAxisTitle, "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.BASE_POSITION_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         // Rows are keyed by base position. The third argument is false here, as in the other
         // per-position tables, and true in the per-sequence ones.
         Map<Double, String[]> weightedStrings = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, false, distribution);
         QcReportHelper.fillColumn(weightedStrings, 1, true, distribution, null);
         QcReportHelper.fillColumn(weightedStrings, 2, true, distribution, valuator);
         ReportElement tableElement = QcReportHelper.createTableElement("Coverage", "Coverage", description, columnTitles, weightedStrings.values(), ReportIdentifiers.COVERAGE_ELEMENT, columnIdentifiers);
         supplementaryPerBaseElement.addReportElement(tableElement);
      }
   }

   /**
    * Wraps the single per-sequence GC distribution in a list so the multi-series plot call can be
    * used with one series titled "observed distribution". The x axis is the fixed 0 to 100 percent
    * range.
    */
   private void addGcContent(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "GC-content";
      List<FrequencyDistribution<Long>> distributions = new ArrayList();
      distributions.add(this.basicAnalysis.getSeqWiseGcPercentDistribution());
      // Summing over the one-element list gives that distribution's cumulative count. When it is
      // zero, both composites get the "No GC-bases detected" text.
      if (distributions.stream().mapToLong((fr) -> {
         return fr.getCummulativeCount();
      }).sum() == 0L) {
         QcReportHelper.addCaptionedTextTo("GC-content", "No GC-bases detected", groupCompositeElement, supplementaryCompositeElement);
      } else {
         List<String> seriesTitles = new ArrayList();
         seriesTitles.add("observed distribution");
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0 / (double)this.basicAnalysis.getTotalSeqCount(), null);
         String graphicalCaption = "GC-content";
         String graphicalDescription = "Distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\n" + "x: relative GC-content of a sequence in percent\n" + "y: number of sequences featuring particular GC-percentages normalized to the total number of sequences";
         String xAxisTitle = "% GC-content";
         String yAxisTitle = "% sequences";
         int labelStep = 1;
         int labelInterval = 1;
         // The plot is multi-series. The series titles list and the distributions list are matched
         // by position, so they must stay the same length.
         ReportElement dataElement = QcReportHelper.createPlotElement(true, graphicalCaption, "GC-content", graphicalDescription, xAxisTitle, yAxisTitle, percentAxisRange, (AxisRange)null, true, true, seriesTitles, distributions, scaler, this.historyEntry, ReportIdentifiers.SEQWISE_GC_CONTENT_ELEMENT);
         groupCompositeElement.addReportElement(dataElement);
         caption = "GC-content";
         String description = "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\n" + xAxisTitle + ": relative GC-content of a sequence in percent\n" + "abs: number of sequences featuring particular GC-percentages\n" + "%: number of sequences featuring particular GC-percentages normalized to the total number of sequences";
         List<String> columnTitles = List.of(xAxisTitle, "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.GC_CONTENT_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         // The table is built from the first, and only, distribution in the list, with the same
         // three-column layout as the lengths table.
         Map<Double, String[]> weightedStrings = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, true, (FrequencyDistribution)distributions.get(0));
         QcReportHelper.fillColumn(weightedStrings, 1, true, (FrequencyDistribution)distributions.get(0), null);
         QcReportHelper.fillColumn(weightedStrings, 2, true, (FrequencyDistribution)distributions.get(0), scaler);
         ReportElement tableElement = QcReportHelper.createTableElement("GC-content", "GC-content", description, columnTitles, weightedStrings.values(), ReportIdentifiers.SEQWISE_GC_CONTENT_ELEMENT, columnIdentifiers);
         supplementaryCompositeElement.addReportElement(tableElement);
      }
   }

   /**
    * The gate here is the total N count, not the emptiness of the distribution. With no ambiguous
    * bases at all, both composites get only the fallback text, even when sequences exist.
    */
   private void addAmbiguousBaseContent(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "Ambiguous base-content";
      if (this.basicAnalysis.getTotalNCount() == 0L) {
         QcReportHelper.addCaptionedTextTo("Ambiguous base-content", "No ambiguous bases detected", groupCompositeElement, supplementaryCompositeElement);
      } else {
         String subtitle = "";
         FrequencyDistribution<Long> distribution = this.basicAnalysis.getSeqWiseNPercentDistribution();
         // Percentages are of all sequences, with the same factor of 100 divided by the total
         // sequence count as the lengths histogram.
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0 / (double)this.basicAnalysis.getTotalSeqCount(), null);
         String graphicalCaption = "Ambiguous base-content";
         String graphicalDescription = "Distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\n" + "x: relative N-content of a sequence in percent\n" + "y: number of sequences featuring particular N-percentages normalized to the total number of sequences";
         String xAxisTitle = "% ambiguous bases";
         String yAxisTitle = "% sequences";
         int labelStep = 1;
         int labelInterval = 1;
         // Uses the 0 to 100 percent x range and no fixed y range, like the GC histogram.
         ReportElement dataElement = QcReportHelper.createSingleSeriesElement(true, graphicalCaption, "Ambiguous base-content", graphicalDescription, xAxisTitle, yAxisTitle, percentAxisRange, (AxisRange)null, true, true, subtitle, distribution, scaler, this.historyEntry, ReportIdentifiers.SEQWISE_AMBIGUOUS_CONTENT_ELEMENT);
         groupCompositeElement.addReportElement(dataElement);
         caption = "Ambiguous base-content";
         String description = "Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\n" + xAxisTitle + ": relative N-content of a sequence in percent\n" + "abs: number of sequences featuring particular N-percentages\n" + "%: number of sequences featuring particular N-percentages normalized to the total number of sequences";
         List<String> columnTitles = List.of(xAxisTitle, "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.AMBIGUOUS_BASES_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         Map<Double, String[]> rows = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, true, distribution);
         QcReportHelper.fillColumn(rows, 1, true, distribution, null);
         QcReportHelper.fillColumn(rows, 2, true, distribution, scaler);
         ReportElement tableElement = QcReportHelper.createTableElement("Ambiguous base-content", "Ambiguous base-content", description, columnTitles, rows.values(), ReportIdentifiers.SEQWISE_AMBIGUOUS_CONTENT_ELEMENT, columnIdentifiers);
         supplementaryCompositeElement.addReportElement(tableElement);
      }
   }

   /**
    * Plots five per-position series in the order A, T, C, G, N. The series titles and column
    * identifiers must follow the same order, because series i is written into column i + 2.
    * Percentages are taken against the base coverage at each position, as the description states.
    * For example, 40 A out of 160 bases at one position gives 25.
    */
   private void addNucleotideContributions(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "Nucleotide contributions";
      List<FrequencyDistribution<Long>> distributions = new ArrayList();
      distributions.add(this.basicAnalysis.getBaseWiseAdenineDistribution());
      distributions.add(this.basicAnalysis.getBaseWiseThymineDistribution());
      distributions.add(this.basicAnalysis.getBaseWiseCytosineDistribution());
      distributions.add(this.basicAnalysis.getBaseWiseGuanineDistribution());
      distributions.add(this.basicAnalysis.getBaseWiseNDistribution());
      // Sums the cumulative counts of all five series. The fallback appears only when every one of
      // them is empty.
      if (distributions.stream().mapToLong((fr) -> {
         return fr.getCummulativeCount();
      }).sum() == 0L) {
         QcReportHelper.addCaptionedTextTo("Nucleotide contributions", "No sequences available", groupCompositeElement, supplementaryCompositeElement);
      } else {
         List<String> seriesTitles = new ArrayList();
         seriesTitles.add("Adenine");
         seriesTitles.add("Thymine");
         seriesTitles.add("Cytosine");
         seriesTitles.add("Guanine");
         seriesTitles.add("Ambiguous");
         // The factor 100 is combined with the base coverage distribution as the third argument,
         // which gives the per-position normalisation described above. The per-sequence plots pass
         // null and put the total into the factor instead.
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0, this.basicAnalysis.getBaseCoverageDistribution());
         String graphicalCaption = "Nucleotide contributions";
         String graphicalDescription = "Coverages for the four DNA nucleotides and ambiguous bases.\nx: base position\ny: number of nucleotides observed per type normalized to the total number of nucleotides observed at that position";
         String xAxisTitle = "base position";
         String yAxisTitle = "% A/T/C/G/ambig";
         int labelStep = 0;
         int labelInterval = 1;
         ReportElement dataElement = QcReportHelper.createPlotElement(false, graphicalCaption, "Nucleotide contributions", graphicalDescription, xAxisTitle, yAxisTitle, this.lengthAxisRange, (AxisRange)null, false, true, seriesTitles, distributions, scaler, this.historyEntry, ReportIdentifiers.NUCLEOTIDE_CONTRIBUTIONS_ELEMENT);
         groupCompositeElement.addReportElement(dataElement);
         caption = "Nucleotide contributions";
         String description = "Summarizes the coverages for the four DNA nucleotides and ambiguous bases.\n" + "coverage: total number of bases observed at that base position\n" + "% ACTGN: number of nucleotides observed per type and base position normalized to the total number of nucleotides observed at that position";
         // Titles come out as position, coverage, then "% Adenine", "% Thymine", "% Cytosine", "%
         // Guanine", "% Ambiguous": seven columns, matching the seven identifiers.
         String[] columnTitles = new String[seriesTitles.size() + 2];
         columnTitles[0] = xAxisTitle;
         columnTitles[1] = "coverage";

         for(int i = 0; i < seriesTitles.size(); ++i) {
            columnTitles[i + 2] = "% " + (String)seriesTitles.get(i);
         }

         List columnIdentifiers = List.of(ReportIdentifiers.BASE_POSITION_COLUMN, ReportIdentifiers.COVERAGE_COLUMN, ReportIdentifiers.ADENINE_COLUMN, ReportIdentifiers.THYMINE_COLUMN, ReportIdentifiers.CYTOSINE_COLUMN, ReportIdentifiers.GUANINE_COLUMN, ReportIdentifiers.AMBIGUOUS_COLUMN);
         // Rows are built from all five series at once, with seven columns wide. The coverage
         // column is then filled from the base coverage distribution.
         Map<Double, String[]> rows = QcReportHelper.buildValueRows(columnTitles.length, 0, false, distributions);
         QcReportHelper.fillColumn(rows, 1, true, this.basicAnalysis.getBaseCoverageDistribution(), null);

         for(int i = 0; i < seriesTitles.size(); ++i) {
            // Series i is written scaled into column i + 2, so distributions and titles must keep
            // the same order.
            QcReportHelper.fillColumn(rows, i + 2, true, (FrequencyDistribution)distributions.get(i), scaler);
         }

         ReportElement tableElement = QcReportHelper.createTableElement("Nucleotide contributions", "Nucleotide contributions", description, List.of(columnTitles), rows.values(), ReportIdentifiers.NUCLEOTIDE_CONTRIBUTIONS_ELEMENT, columnIdentifiers);
         supplementaryCompositeElement.addReportElement(tableElement);
      }
   }

   /**
    * Per-position counterpart of addAmbiguousBaseContent, gated the same way on the total N count.
    * The table has four columns: position, total coverage at that position, raw N count, and N
    * percent of that coverage.
    */
   private void addAmbiguousBaseCoverage(ReportCompositeElement perBaseElement, ReportCompositeElement supplementaryPerBaseElement) {
      String caption = "Ambiguous base-content";
      if (this.basicAnalysis.getTotalNCount() == 0L) {
         QcReportHelper.addCaptionedTextTo("Ambiguous base-content", "No ambiguous bases detected", perBaseElement, supplementaryPerBaseElement);
      } else {
         String subtitle = "";
         FrequencyDistribution<Long> distribution = this.basicAnalysis.getBaseWiseNDistribution();
         // The percentage is taken against base coverage at each position. For example, 3 N bases
         // out of 150 covered bases gives 2.
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0, this.basicAnalysis.getBaseCoverageDistribution());
         String graphicalCaption = "Ambiguous base-content";
         String graphicalDescription = "Combined coverage of ambiguous bases.\nx: base position\ny: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position";
         String xAxisTitle = "base position";
         String yAxisTitle = "% ambiguous bases";
         int labelStep = 0;
         int labelInterval = 1;
         ReportElement dataElement = QcReportHelper.createSingleSeriesElement(false, graphicalCaption, "Ambiguous base-content", graphicalDescription, xAxisTitle, yAxisTitle, this.lengthAxisRange, (AxisRange)null, false, true, subtitle, distribution, scaler, this.historyEntry, ReportIdentifiers.BASEWISE_AMBIGUOUS_CONTENT_ELEMENT);
         perBaseElement.addReportElement(dataElement);
         caption = "Ambiguous base-content";
         String description = "Summarizes the cumulative coverage of ambiguous bases.\n" + "coverage: total number of bases observed at that base position\n" + "abs: number of ambiguous bases observed at current position\n" + "%: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position";
         List<String> columnTitles = List.of(xAxisTitle, "coverage", "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.BASE_POSITION_COLUMN, ReportIdentifiers.COVERAGE_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         // Rows are built from the N distribution. Column 1 then takes total coverage, column 2
         // raw N counts and column 3 scaled N counts.
         Map<Double, String[]> rows = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, false, distribution);
         QcReportHelper.fillColumn(rows, 1, true, this.basicAnalysis.getBaseCoverageDistribution(), null);
         QcReportHelper.fillColumn(rows, 2, true, distribution, null);
         QcReportHelper.fillColumn(rows, 3, true, distribution, scaler);
         ReportElement tableElement = QcReportHelper.createTableElement("Ambiguous base-content", "Ambiguous base-content", description, columnTitles, rows.values(), ReportIdentifiers.BASEWISE_AMBIGUOUS_CONTENT_ELEMENT, columnIdentifiers);
         supplementaryPerBaseElement.addReportElement(tableElement);
      }
   }

   /**
    * Same layout as the ambiguous-base coverage section, but fed by the per-position GC
    * distribution. It is gated on that distribution being non-empty rather than on a total count.
    */
   private void addGcCoverage(ReportCompositeElement perBaseElement, ReportCompositeElement supplementaryPerBaseElement) {
      String caption = "GC-content";
      FrequencyDistribution<Long> distribution = this.basicAnalysis.getBaseWiseGcDistribution();
      if (distribution.getCummulativeCount() == 0L) {
         QcReportHelper.addCaptionedTextTo("GC-content", "No G- and C- bases detected", perBaseElement, supplementaryPerBaseElement);
      } else {
         String subtitle = "";
         // The percentage is taken against base coverage at each position. For example, 75 G or C
         // bases out of 150 covered bases gives 50.
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0, this.basicAnalysis.getBaseCoverageDistribution());
         String graphicalCaption = "GC-content";
         String graphicalDescription = "Combined coverage of G- and C-bases.\nx: base position\ny: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position";
         String xAxisTitle = "base position";
         String yAxisTitle = "% GC-content";
         int labelStep = 0;
         int labelInterval = 1;
         ReportElement dataElement = QcReportHelper.createSingleSeriesElement(false, graphicalCaption, "GC-content", graphicalDescription, xAxisTitle, yAxisTitle, this.lengthAxisRange, (AxisRange)null, false, true, subtitle, distribution, scaler, this.historyEntry, ReportIdentifiers.BASEWISE_GC_CONTENT_ELEMENT);
         perBaseElement.addReportElement(dataElement);
         caption = "GC-content";
         String description = "Summarizes the cumulative coverage of G- and C-bases.\n" + "coverage: total number of bases observed at that base position\n" + "abs: number of G- and C-bases observed at current position\n" + "%: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position";
         List<String> columnTitles = List.of(xAxisTitle, "coverage", "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.BASE_POSITION_COLUMN, ReportIdentifiers.COVERAGE_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         Map<Double, String[]> rows = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, false, distribution);
         QcReportHelper.fillColumn(rows, 1, true, this.basicAnalysis.getBaseCoverageDistribution(), null);
         QcReportHelper.fillColumn(rows, 2, true, distribution, null);
         QcReportHelper.fillColumn(rows, 3, true, distribution, scaler);
         ReportElement tableElement = QcReportHelper.createTableElement("GC-content", "GC-content", description, columnTitles, rows.values(), ReportIdentifiers.BASEWISE_GC_CONTENT_ELEMENT, columnIdentifiers);
         supplementaryPerBaseElement.addReportElement(tableElement);
      }
   }

   /**
    * The gate is the quality coverage distribution, but the plot shows the per-sequence quality
    * distribution. It is normalised by that distribution's own cumulative count rather than the
    * total sequence count. With 80 counted sequences the factor is 1.25, so 20 sequences at one
    * score read 25.
    */
   private void addQualityDistribution(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "Quality distribution";
      if (this.qualityAnalysis.getQualityCoverageDistribution().getCummulativeCount() == 0L) {
         QcReportHelper.addCaptionedTextTo("Quality distribution", "No quality data available", groupCompositeElement, supplementaryCompositeElement);
      } else {
         String subtitle = "";
         FrequencyDistribution<Long> distribution = this.qualityAnalysis.getSeqQualityDistribution();
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0 / (double)this.qualityAnalysis.getSeqQualityDistribution().getCummulativeCount(), null);
         String graphicalCaption = "Quality distribution";
         String graphicalDescription = "Distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities.\nx: PHRED-score\ny: number of sequences observed at that qual. score normalized to the total number of sequences";
         String xAxisTitle = "average PHRED score";
         String yAxisTitle = "% sequences";
         int labelStep = 1;
         int labelInterval = 1;
         // The x axis spans PHRED 0 to 65, and the y range is left null.
         ReportElement dataElement = QcReportHelper.createSingleSeriesElement(true, graphicalCaption, "Quality distribution", graphicalDescription, xAxisTitle, yAxisTitle, phredAxisRange, (AxisRange)null, true, true, subtitle, distribution, scaler, this.historyEntry, ReportIdentifiers.SEQWISE_QUALITY_ELEMENT);
         groupCompositeElement.addReportElement(dataElement);
         caption = "Quality distribution";
         String description = "Summarizes the distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities.\n" + "average quality: PHRED-score\n" + "abs: number of sequences observed at that qual. score\n" + "%: number of sequences observed at that qual. score normalized to  the total number of sequences";
         List<String> columnTitles = List.of("average PHRED score", "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.AVERAGE_PHRED_SCORE_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         Map<Double, String[]> rows = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, true, distribution);
         QcReportHelper.fillColumn(rows, 1, true, distribution, null);
         QcReportHelper.fillColumn(rows, 2, true, distribution, scaler);
         ReportElement tableElement = QcReportHelper.createTableElement("Quality distribution", "Quality distribution", description, columnTitles, rows.values(), ReportIdentifiers.SEQWISE_QUALITY_ELEMENT, columnIdentifiers);
         supplementaryCompositeElement.addReportElement(tableElement);
      }
   }

   /**
    * Derives five distributions at the 0.05, 0.25, 0.5, 0.75 and 0.95 percentiles from the
    * per-position quality distributions. They are plotted with no scaler, so the values are raw
    * PHRED scores on a fixed 0 to 65 y range. Series titles, the percentile list and the P5 to P95
    * column identifiers are all in the same order.
    */
   private void addQualityPercentiles(ReportCompositeElement perBaseElement, ReportCompositeElement supplementaryPerBaseElement) {
      String caption = "Quality distribution";
      // Uses the same gate as addQualityDistribution. Both quality sections therefore show the
      // fallback text together when no quality data exists.
      if (this.qualityAnalysis.getQualityCoverageDistribution().getCummulativeCount() == 0L) {
         QcReportHelper.addCaptionedTextTo("Quality distribution", "No quality data available", perBaseElement, supplementaryPerBaseElement);
      } else {
         List<String> seriesTitles = new ArrayList();
         seriesTitles.add("5%ile");
         seriesTitles.add("25%ile");
         seriesTitles.add("Median");
         seriesTitles.add("75%ile");
         seriesTitles.add("95%ile");
         List<FrequencyDistribution<Double>> baseQualtityDistributions = this.qualityAnalysis.getBaseQualityDistributions();
         List<FrequencyDistribution<Double>> percentile = new ArrayList();
         // Each call passes the whole list of per-position distributions and one fraction, and
         // gets back one distribution for that percentile.
         percentile.add(QcReportHelper.percentileDistribution(baseQualtityDistributions, 0.05D));
         percentile.add(QcReportHelper.percentileDistribution(baseQualtityDistributions, 0.25D));
         percentile.add(QcReportHelper.percentileDistribution(baseQualtityDistributions, 0.5D));
         percentile.add(QcReportHelper.percentileDistribution(baseQualtityDistributions, 0.75D));
         percentile.add(QcReportHelper.percentileDistribution(baseQualtityDistributions, 0.95D));
         String graphicalCaption = "Quality distribution";
         String graphicalDescription = "Base-quality distribution along the base positions.\nx: base position\ny: median & percentiles of quality scores observed at that base position";
         String xAxisTitle = "base position";
         String yAxisTitle = "PHRED score";
         int labelStep = 0;
         int labelInterval = 1;
         // Passing a null scaler plots the percentile values as they are. The y range is fixed to
         // the PHRED range.
         ReportElement dataElement = QcReportHelper.createPlotElement(false, graphicalCaption, "Quality distribution", graphicalDescription, xAxisTitle, yAxisTitle, this.lengthAxisRange, phredAxisRange, false, true, seriesTitles, percentile, null, this.historyEntry, ReportIdentifiers.BASEWISE_QUALITY_ELEMENT);
         perBaseElement.addReportElement(dataElement);
         caption = "Quality distribution";
         String description = "Summarizes the base-quality distribution along the base positions.\n" + "coverage: total number of quality values observed at that base position\n" + "median & percentiles: median & percentiles of quality scores observed at that base position";
         String[] columnTitles = new String[seriesTitles.size() + 2];
         columnTitles[0] = xAxisTitle;
         columnTitles[1] = "coverage";

         for(int i = 0; i < seriesTitles.size(); ++i) {
            columnTitles[i + 2] = (String)seriesTitles.get(i);
         }

         List columnIdentifiers = List.of(ReportIdentifiers.BASE_POSITION_COLUMN, ReportIdentifiers.COVERAGE_COLUMN, ReportIdentifiers.P5ILE_COLUMN, ReportIdentifiers.P25ILE_COLUMN, ReportIdentifiers.MEDIAN_COLUMN, ReportIdentifiers.P75ILE_COLUMN, ReportIdentifiers.P95ILE_COLUMN);
         // Rows are built from all five percentile series. Column 1 is then filled from the
         // quality coverage distribution, not from the base coverage used in the other
         // per-position tables.
         Map<Double, String[]> rows = QcReportHelper.buildValueRows(columnTitles.length, 0, false, percentile);
         QcReportHelper.fillColumn(rows, 1, true, this.qualityAnalysis.getQualityCoverageDistribution(), null);

         for(int i = 0; i < seriesTitles.size(); ++i) {
            // Percentile i goes unscaled into column i + 2, matching the column titles from
            // "5%ile" to "95%ile".
            QcReportHelper.fillColumn(rows, i + 2, true, (FrequencyDistribution)percentile.get(i), null);
         }

         ReportElement tableElement = QcReportHelper.createTableElement("Quality distribution", "Quality distribution", description, List.of(columnTitles), rows.values(), ReportIdentifiers.BASEWISE_QUALITY_ELEMENT, columnIdentifiers);
         supplementaryPerBaseElement.addReportElement(tableElement);
      }
   }

   /**
    * Sorts the k-mer entries with ExpectedRatioComparator and keeps at most the first five. It
    * then walks them to collect series until an entry's observed-to-expected ratio is undefined.
    * Series are scaled against the k-mer coverage distribution, and both the column titles and the
    * identifiers shrink to the number of series kept.
    */
   private void addEnrichedKmers(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "Enriched 5mers";
      List<String> seriesTitles = new ArrayList();
      List<FrequencyDistribution<Long>> distributions = new ArrayList();
      List<KmerAnalysisEntry> entries = this.kmerAnalysis.getKmerAnalysisEntries();
      // Collections.sort reorders, in place, the list object the getter returned.
      Collections.sort(entries, new KmerAnalysisEntry.ExpectedRatioComparator());
      if (entries.size() > 5) {
         // subList gives a view of the first five entries of the sorted list.
         entries = entries.subList(0, 5);
      }

      for(Iterator<KmerAnalysisEntry> iter = entries.iterator(); iter.hasNext(); ) {
         KmerAnalysisEntry entry = iter.next();
         // Occurrences are the entry's cumulative count. Expected is probability × start
         // positions, truncated to long: 0.001 × 50,000 gives 50, and 120 occurrences then give a
         // ratio of 2.4. The division is floating point. The ratio is NaN only when occurrences
         // and expected are both 0, while expected 0 with occurrences above 0 gives Infinity,
         // which is kept.
         long occurances = ((FrequencyDistribution)entry.getBaseWiseDistribution()).getCummulativeCount();
         long startPositions = this.kmerAnalysis.getKmerCoverageDistribution().getCummulativeCount();
         long expected = (long)(entry.getExpectedProbability() * (double)startPositions);
         double ratio = (double)occurances / expected;
         // stop at the first k-mer whose enrichment ratio is undefined
         if (Double.isNaN(ratio)) {
            break;
         }

         seriesTitles.add(entry.getSymbolString());
         distributions.add(entry.getBaseWiseDistribution());
      }

      // Empty when no entries exist or the first entry already has an undefined ratio. In both
      // cases both composites get the fallback text.
      if (distributions.isEmpty()) {
         QcReportHelper.addCaptionedTextTo("Enriched 5mers", "No overrepresented kmers found", groupCompositeElement, supplementaryCompositeElement);
      } else {
         // The factor 100 is combined with the k-mer coverage distribution, so each value is a
         // percentage of all 5mers observed at that position.
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0, this.kmerAnalysis.getKmerCoverageDistribution());
         String graphicalCaption = "Enriched 5mers";
         String graphicalDescription = "The five most-overrepresented 5mers. The over-representation of a 5mer is calculated as the ratio of the observed and expected 5mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the 5mer. (5mers that contain ambiguous bases are ignored)\nx: base position\ny: number of times a 5mer has been observed normalized to all 5mers observed at that position";
         String xAxisTitle = "base position";
         String yAxisTitle = "% coverage";
         int labelStep = 0;
         int labelInterval = 1;
         ReportElement dataElement = QcReportHelper.createPlotElement(false, graphicalCaption, "Enriched 5mers", graphicalDescription, xAxisTitle, yAxisTitle, this.lengthAxisRange, (AxisRange)null, false, true, seriesTitles, distributions, scaler, this.historyEntry, ReportIdentifiers.ENRICHED_5MERS_ELEMENT);
         groupCompositeElement.addReportElement(dataElement);
         caption = "Enriched 5mers";
         String description = "Summarizes the five most-overrepresented 5mers. The over-representation of a 5mer is calculated as the ratio of the expected and observed 5mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. (5mers that contain ambiguous bases are ignored)\n" + "coverage: number of 5mers observed at that position\n" + "%: number of times a 5mer has been observed at that position normalized to all 5mers observed at that position";
         String[] columnTitles = new String[seriesTitles.size() + 2];
         columnTitles[0] = xAxisTitle;
         columnTitles[1] = "coverage";

         for(int i = 0; i < seriesTitles.size(); ++i) {
            columnTitles[i + 2] = "% " + (String)seriesTitles.get(i);
         }

         // The seven identifiers are cut to series + 2. For example, three k-mers give five
         // identifiers, matching five column titles.
         List columnIdentifiers = List.of(ReportIdentifiers.BASE_POSITION_COLUMN, ReportIdentifiers.COVERAGE_COLUMN, ReportIdentifiers.KMER0_COLUMN, ReportIdentifiers.KMER1_COLUMN, ReportIdentifiers.KMER2_COLUMN, ReportIdentifiers.KMER3_COLUMN, ReportIdentifiers.KMER4_COLUMN).subList(0, seriesTitles.size() + 2);
         Map<Double, String[]> rows = QcReportHelper.buildValueRows(columnTitles.length, 0, false, distributions);
         // Column 1 is the k-mer coverage at each position. Each kept k-mer then fills column i +
         // 2 with its scaled per-position counts.
         QcReportHelper.fillColumn(rows, 1, true, this.kmerAnalysis.getKmerCoverageDistribution(), null);

         for(int i = 0; i < seriesTitles.size(); ++i) {
            QcReportHelper.fillColumn(rows, i + 2, true, (FrequencyDistribution)distributions.get(i), scaler);
         }

         ReportElement tableElement = QcReportHelper.createTableElement("Enriched 5mers", "Enriched 5mers", description, List.of(columnTitles), rows.values(), ReportIdentifiers.ENRICHED_5MERS_ELEMENT, columnIdentifiers);
         supplementaryCompositeElement.addReportElement(tableElement);
      }
   }

   /**
    * Normalises by the cumulative count of the duplication distribution. With 2,000 counted and
    * 500 of them at duplicate count 2, that level reads 25. The plot shows only the
    * sub-distribution from 0 to 100 on a 0 to 100 x axis, while the table lists the whole
    * distribution.
    */
   private void addDuplicationLevels(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "Sequence duplication levels";
      FrequencyDistribution<Long> duplicationDistribution = this.duplSeqAnalysis.getDuplicationCountDistribution();
      if (duplicationDistribution.getCummulativeCount() == 0L) {
         QcReportHelper.addCaptionedTextTo("Sequence duplication levels", "No sequences available", groupCompositeElement, supplementaryCompositeElement);
      } else {
         String subtitle = "";
         QcReportHelper.CountScaledValuator scaler = new QcReportHelper.CountScaledValuator(0, 100.0 / (double)duplicationDistribution.getCummulativeCount(), null);
         String graphicalCaption = "Sequence duplication levels";
         String graphicalDescription = "Duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.\nx: duplicate count\ny: number of sequences that have been found that many times normalized to the number of unique sequences";
         String xAxisTitle = "duplicate count";
         String yAxisTitle = "relative sequence count";
         int labelStep = 1;
         int labelInterval = 1;
         // getSubFrequencyDistribution(0, 100, true) limits the plotted duplicate counts. The
         // table below still uses the full duplicationDistribution.
         ReportElement dataElement = QcReportHelper.createSingleSeriesElement(true, graphicalCaption, "Sequence duplication levels", graphicalDescription, xAxisTitle, yAxisTitle, percentAxisRange, (AxisRange)null, true, true, subtitle, duplicationDistribution.getSubFrequencyDistribution(0L, 100L, true), scaler, this.historyEntry, ReportIdentifiers.DUPLICATION_LEVELS_ELEMENT);
         groupCompositeElement.addReportElement(dataElement);
         caption = "Sequence duplication levels";
         String description = "Summarizes the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.\n" + "duplicate count: number of times a sequence has been seen\n" + "abs: number of sequences that have been found that many times\n" + "%: number of sequences that have been found that many times normalized to the number of unique sequences";
         List<String> columnTitles = List.of(xAxisTitle, "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.DUPLICATE_COUNT_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         Map<Double, String[]> rows = QcReportHelper.buildSingleValueRows(columnTitles.size(), 0, true, duplicationDistribution);
         QcReportHelper.fillColumn(rows, 1, true, duplicationDistribution, null);
         QcReportHelper.fillColumn(rows, 2, true, duplicationDistribution, scaler);
         ReportElement tableElement = QcReportHelper.createTableElement("Sequence duplication levels", "Sequence duplication levels", description, columnTitles, rows.values(), ReportIdentifiers.DUPLICATION_LEVELS_ELEMENT, columnIdentifiers);
         supplementaryCompositeElement.addReportElement(tableElement);
      }
   }

   /**
    * The graphical side gets only a pointer text. The supplementary side gets a captioned
    * composite with the description and a structured table of at most 25 entries, sorted with
    * CountThenSymbolComparator. When there are no entries, the same fallback text is added to each
    * composite through two single-target calls.
    */
   private void addDuplicatedSequences(ReportCompositeElement groupCompositeElement, ReportCompositeElement supplementaryCompositeElement) {
      String caption = "Duplicated sequences";
      List<DuplSeqAnalysisEntry> entries = this.duplSeqAnalysis.getDuplSeqAnalysisEntries();
      if (entries.isEmpty()) {
         QcReportHelper.addCaptionedTextTo("Duplicated sequences", "No over-represented sequences found", groupCompositeElement);
         QcReportHelper.addCaptionedTextTo("Duplicated sequences", "No over-represented sequences found", supplementaryCompositeElement);
      } else {
         // Collections.sort reorders the list the getter returned, and subList then takes a view
         // of its first 25 entries.
         Collections.sort(entries, new DuplSeqAnalysisEntry.CountThenSymbolComparator());
         if (entries.size() > 25) {
            entries = entries.subList(0, 25);
         }

         // This denominator is the duplication distribution's cumulative count, the same one that
         // normalises the duplication-level section.
         long totalSequences = this.duplSeqAnalysis.getDuplicationCountDistribution().getCummulativeCount();
         String description = "Reports sequences that have been observed more than once.\n" + "sequence: the 5'-end of the sequence that has been found multiple times\n" + "abs: number of times this sequence has been observed\n" + "%: number of times this sequence has been observed normalized to the number of unique sequences";
         List<String> columnTitles = List.of("sequence", "abs", "%");
         List columnIdentifiers = List.of(ReportIdentifiers.SEQUENCE_COLUMN, ReportIdentifiers.ABS_COLUMN, ReportIdentifiers.SEQUENCE_PERCENTAGE_COLUMN);
         List<List<? extends Object>> data = new ArrayList();
         Iterator<DuplSeqAnalysisEntry> entryIterator = entries.iterator();

         while(entryIterator.hasNext()) {
            DuplSeqAnalysisEntry entry = (DuplSeqAnalysisEntry)entryIterator.next();
            // Each row holds a String, the count, and a Double. The third value is a plain
            // fraction, count divided by the denominator: 40 / 2,000 gives 0.02.
            data.add(List.of(entry.getSymbolString(), entry.getCount(), (double)entry.getCount() / (double)totalSequences));
         }

         // The description and the table are wrapped in their own captioned composite, so both
         // travel together into the supplementary section.
         ReportCompositeElement tableParentElement = new ReportCompositeElement();
         tableParentElement.setCaption("Duplicated sequences");
         tableParentElement.addReportElement(new ReportTextElement(description));
         tableParentElement.addReportElement(ReportStructuredTableElement.builder(ReportIdentifiers.DUPLICATED_SEQUENCES_ELEMENT, data).withColumnNames(columnTitles).withColumnIdentifiers(columnIdentifiers).build());
         supplementaryCompositeElement.addReportElement(tableParentElement);
         // The pointer text goes to the graphical composite only, after the table has been placed
         // on the supplementary side.
         QcReportHelper.addCaptionedTextTo("Duplicated sequences", "A table of over-represented sequences is given in the supplementary report", groupCompositeElement);
      }
   }

   static {
      // These fixed ranges are set once at class load and shared by all instances. Only
      // lengthAxisRange depends on the analysis.
      axisRange105 = AxisRange.createNonEmptyRange(0.0D, 105.0D);
      percentAxisRange = AxisRange.createNonEmptyRange(0.0D, 100.0D);
      phredAxisRange = AxisRange.createNonEmptyRange(0.0D, 65.0D);
   }
}
