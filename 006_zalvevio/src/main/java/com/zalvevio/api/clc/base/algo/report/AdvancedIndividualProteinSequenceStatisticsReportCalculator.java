/*
 * Builds the protein statistics report for one sequence as a captioned tree of sections.
 * createReportElements visits eleven sections in fixed order. Before each one it calls
 * checkStop(), steps progress by one eleventh and wraps an inherited getter's output in a
 * captioned ReportCompositeElement added to the root. Compared with the multi-sequence protein
 * report it shows only counts for atoms, hydrophobic/hydrophilic and charged residues and amino
 * acids. It always includes the amino acid histogram and ends with di-peptide count and frequency
 * tables.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.util.bioinformatics.ProteinStatisticTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

public final class AdvancedIndividualProteinSequenceStatisticsReportCalculator
    extends AbstractIndividualProteinSequenceStatisticsReportCalculator
{

  /**
   * Passes the single protein sequence, the background distribution settings and the extinction
   * coefficient choice unchanged to the superclass constructor; this class keeps no state of its
   * own.
   */
  public AdvancedIndividualProteinSequenceStatisticsReportCalculator(ApplicationContext applicationContext, ProteinSequence seq,
                                                                     boolean useBackgroundDist, String backgroundDist,
                                                                     ProteinStatisticTools.ExtinctionCoeff extinctionCoeff)
                                                               throws PersistenceException, InterruptedException {
    super(applicationContext, seq, useBackgroundDist, backgroundDist, extinctionCoeff);
  }

  @Override
  protected List<ReportElement> createReportElements() throws InterruptedException {
    double progress = 0.0;
    // Ten sections after the first each add one eleventh, so the di-peptide frequency section
    // reports 10/11 and setProgress(1.0) supplies the last step. Changing the number of stepped
    // sections means changing this divisor.
    final double progressStep = 1.0 / 11.0; // 11 = NOF LAST SETPROGRESS
    // Report composite element
    final ReportCompositeElement rce = new ReportCompositeElement();
    rce.setCaption("Protein statistics");

    //
    // Sequence info
    //
    checkStop();
    // The first section reports 0.0 without stepping; stepping starts at half-life.
    setProgress(progress);
    final ReportCompositeElement sequenceInformation = new ReportCompositeElement();
    sequenceInformation.setCaption("Sequence information");
    sequenceInformation.addReportElement(getSeqInfo());
    rce.addReportElement(sequenceInformation);

    //
    // Half-life
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement halfLifeCE = new ReportCompositeElement();
    halfLifeCE.setCaption("Half-life");
    halfLifeCE.addReportElement(getHalfLife());
    rce.addReportElement(halfLifeCE);
    //
    // Extinction coefficient
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement extCoeffCE = new ReportCompositeElement();
    extCoeffCE.setCaption("Extinction coefficient");
    extCoeffCE.addReportElement(getExtinctionCoeff());
    rce.addReportElement(extCoeffCE);
    //
    // Atom composition
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement atomCompositionCE = new ReportCompositeElement();
    atomCompositionCE.setCaption("Atomic composition");
    // The counts from getAtomComposition() feed only this table; no atom frequency section follows
    // in this report.
    atomCompositionCE.addReportElement(getAtomCompositionReportElement(getAtomComposition()));
    rce.addReportElement(atomCompositionCE);

    //
    // Hydrophobic and hydrophilic count
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement hydroCE = new ReportCompositeElement();
    hydroCE.setCaption("Count of hydrophobic and hydrophilic residues");
    hydroCE.addReportElement(getHydroCount());
    rce.addReportElement(hydroCE);

    //
    // Charged count
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement chargedCE = new ReportCompositeElement();
    chargedCE.setCaption("Count of charged residues");
    chargedCE.addReportElement(getChargedCount());
    rce.addReportElement(chargedCE);

    //
    // Amino acid distribution
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement aminoAcidDistributionCE = new ReportCompositeElement();
    aminoAcidDistributionCE.setCaption("Amino acid distribution table");
    aminoAcidDistributionCE.addReportElement(getDistributionTable());
    rce.addReportElement(aminoAcidDistributionCE);

    //
    // Background distribution
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    // Added with no check on a sequence-count limit, so the histogram from getBackgroundDist is
    // always present.
    final ReportCompositeElement bkgdCE = new ReportCompositeElement();
    bkgdCE.setCaption("Amino acid distribution histogram");
    bkgdCE.addReportElement(getBackgroundDist());
    rce.addReportElement(bkgdCE);

    //
    // Annotations
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement featureTableCE = new ReportCompositeElement();
    featureTableCE.setCaption("Annotation table");
    featureTableCE.addReportElement(getFeatureList());
    rce.addReportElement(featureTableCE);

    //
    // Di-peptides count
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    // Holds the counts table from getDiCharTable; the next element, diPepCountCE, holds the
    // frequencies from getDiCharFreqTable.
    final ReportCompositeElement diPepFreqCE = new ReportCompositeElement();
    diPepFreqCE.setCaption("Counts of di-peptides");
    diPepFreqCE.addReportElement(getDiCharTable());
    rce.addReportElement(diPepFreqCE);

    //
    // Di-peptides frequency
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement diPepCountCE = new ReportCompositeElement();
    diPepCountCE.setCaption("Frequency of di-peptides");
    diPepCountCE.addReportElement(getDiCharFreqTable());
    rce.addReportElement(diPepCountCE);

    // Final checkStop() after the di-peptide sections, before setProgress(1.0) reports completion.
    checkStop();
    setProgress(1.0);

    // Return
    return Collections.singletonList((ReportElement)rce);
  }

}
