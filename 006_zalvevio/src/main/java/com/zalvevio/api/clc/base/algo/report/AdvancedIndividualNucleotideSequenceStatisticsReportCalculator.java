/*
 * Builds the nucleotide statistics report for one sequence as one captioned tree of sections.
 * createReportElements runs nine sections in fixed order. Each is preceded by checkStop() and a
 * progress step of one ninth, and each wraps an inherited getter's output in a captioned
 * ReportCompositeElement added to the root. Unlike the multi-sequence variant, the histogram is
 * always included and di-nucleotide count and frequency tables are added. Atom composition, by
 * contrast, is shown only as counts, single- and double-stranded.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

public final class AdvancedIndividualNucleotideSequenceStatisticsReportCalculator
    extends AbstractIndividualNucleotideSequenceStatisticsReportCalculator
{

  /**
   * Forwards the context and the single sequence to the superclass; the sequence is later read
   * back through the inherited seq field, as in the double-stranded atom section.
   */
  public AdvancedIndividualNucleotideSequenceStatisticsReportCalculator(ApplicationContext applicationContext, NucleotideSequence seq)
                                                               throws PersistenceException, InterruptedException {
    super(applicationContext, seq);
  }

  @Override
  protected List<ReportElement> createReportElements() throws InterruptedException {

    // Eight sections after the first each add one ninth, so the codon section reports 8/9 and the
    // final setProgress(1.0) closes the last step.
    final double progressStep = 1.0 / 9.0; // 9 = NOF LAST SETPROGRESS
    double progress = 0.0;

    // Report composite element
    final ReportCompositeElement rce = new ReportCompositeElement();
    rce.setCaption("Nucleotide sequence statistics");

    //
    // Sequence info
    //
    checkStop();
    // The sequence information section reports 0.0 without stepping.
    setProgress(progress);
    final ReportCompositeElement sequenceInformation = new ReportCompositeElement();
    sequenceInformation.setCaption("Sequence information");
    sequenceInformation.addReportElement(getSeqInfo());
    rce.addReportElement(sequenceInformation);

    //
    // Melting temperature
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    ReportCompositeElement meltingTemperature = new ReportCompositeElement();
    meltingTemperature.setCaption("Melting temperature - degrees Celsius");
    meltingTemperature.addReportElement(getMeltingTemp());
    rce.addReportElement(meltingTemperature);

    //
    // Feature list
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement featureList = new ReportCompositeElement();
    featureList.setCaption("Annotation table");
    featureList.addReportElement(getFeatureList());
    rce.addReportElement(featureList);


    //
    // Atom composition - single stranded and double stranded
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement atomComposition = new ReportCompositeElement();
    atomComposition.setCaption("Atomic composition");

    final ReportCompositeElement atomComposition1 = new ReportCompositeElement();
    atomComposition1.setCaption("As single-stranded");
    // The single-stranded counts come from the inherited getAtomComposition(), while the
    // double-stranded counts below are computed right here from seq with SequenceTools.
    atomComposition1.addReportElement(getAtomCompositionReportElement(getAtomComposition()));
    atomComposition.addReportElement(atomComposition1);

    final ReportCompositeElement atomComposition2 = new ReportCompositeElement();
    atomComposition2.setCaption("As double-stranded");
    atomComposition2.addReportElement(getAtomCompositionReportElement(SequenceTools.getDoubleStrandedAtomComposition(seq)));
    atomComposition.addReportElement(atomComposition2);

    rce.addReportElement(atomComposition);

    //
    // Nucleotide distribution
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement distributionTable = new ReportCompositeElement();
    distributionTable.setCaption("Nucleotide distribution table");
    distributionTable.addReportElement(getDistributionTable());
    rce.addReportElement(distributionTable);

    //
    // Histogram of nucleotide distribution
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    // No sequence-count limit applies in the single-sequence report, so the histogram is always
    // part of it.
    final ReportCompositeElement distributionPlot = new ReportCompositeElement();
    distributionPlot.setCaption("Nucleotide distribution histogram");
    distributionPlot.addReportElement(getDistPlot());
    rce.addReportElement(distributionPlot);

    //
    // Di-nucleotides
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement diNucReportCE = new ReportCompositeElement();
    diNucReportCE.setCaption("Counts of di-nucleotides");
    // Di-nucleotide counts and, in the next section, their frequencies come from two separate
    // getters, getDiCharTable and getDiCharFreqTable; nothing here derives one from the other.
    diNucReportCE.addReportElement(getDiCharTable());
    rce.addReportElement(diNucReportCE);

    //
    // Di-nucleotides frequency
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement diNucleotidesFreqCE = new ReportCompositeElement();
    diNucleotidesFreqCE.setCaption("Frequency of di-nucleotides");
    diNucleotidesFreqCE.addReportElement(getDiCharFreqTable());
    rce.addReportElement(diNucleotidesFreqCE);

    //
    // Codon counts
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);

    final ReportCompositeElement codonTable = new ReportCompositeElement();
    codonTable.setCaption("Codon statistics from coding regions");

    // Each codon element returned is added in array order under one caption; an empty array leaves
    // only the caption.
    ReportCompositeElement[] codonElements = getCodonCounts();
    for (int i=0; i < codonElements.length; i++) {
     codonTable.addReportElement(codonElements[i]);
    }
    rce.addReportElement(codonTable);

        
    // Final checkStop() after the codon section, before completion is reported with
    // setProgress(1.0).
    checkStop();
    setProgress(1.0);

    // Return
    return Collections.singletonList((ReportElement)rce);
  }

}
