/*
 * Builds the protein statistics report for several sequences as one captioned tree of sections.
 * createReportElements goes through the sections in a fixed order. Before each one it calls
 * checkStop() and raises the progress value by one thirteenth. It then wraps the output of an
 * inherited getter in a captioned ReportCompositeElement and adds it to the root. Atom
 * compositions are computed once and shared by the count and frequency sections, and the amino
 * acid histogram is added only when the number of sequences is within the graphics limit.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.util.bioinformatics.ProteinStatisticTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

public final class AdvancedComparativeProteinSequenceStatisticsReportCalculator
    extends AbstractComparativeProteinSequenceStatisticsReportCalculator
{

  /**
   * Passes all five arguments straight to the superclass constructor; the background distribution
   * flag and name and the extinction coefficient choice are not read anywhere in this class.
   */
  public AdvancedComparativeProteinSequenceStatisticsReportCalculator(ApplicationContext applicationContext, List<Sequence> sequences,
                                                                      boolean useBackgroundDist,
                                                                      String backgroundDist, ProteinStatisticTools.ExtinctionCoeff extinctionCoeff)
                                                               throws PersistenceException, InterruptedException {
    super(applicationContext, sequences, useBackgroundDist, backgroundDist, extinctionCoeff);
  }

  @Override
  protected List<ReportElement> createReportElements() throws InterruptedException {
    double progress = 0.0;
    // Twelve sections after the first each add one thirteenth, so the annotations section reports
    // 12/13 and the closing setProgress(1.0) adds the last step. The divisor has to follow the
    // number of stepped sections.
    final double progressStep = 1.0 / 13.0; // 13 = number of progress steps
    // Report composite element
    final ReportCompositeElement rce = new ReportCompositeElement();
    // Every section below becomes a child of this single root, in the order the blocks appear.
    rce.setCaption("Protein statistics");

    //
    // Sequence info
    //
    checkStop();
    // Sequence information reports 0.0 without stepping; stepping starts with the half-life
    // section.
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
    // Held in a local so the atom frequency section can reuse the same compositions through
    // getAtomFreq instead of requesting them again.
    List<MapOfCounts<String>> atomCompositions = getAtomCompositions();
    final ReportCompositeElement atomCompositionCE = new ReportCompositeElement();
    atomCompositionCE.setCaption("Counts of atoms");
    atomCompositionCE.addReportElement(getAtomCompositionReportElement(atomCompositions));
    rce.addReportElement(atomCompositionCE);

    //
    // Atom frequency
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement atomFrequencyCE = new ReportCompositeElement();
    atomFrequencyCE.setCaption("Frequencies of atoms");
    // Derived from the same composition list as the counts above, so the two atom tables are based
    // on identical data.
    atomFrequencyCE.addReportElement(getAtomFreqReportElement(getAtomFreq(atomCompositions)));
    rce.addReportElement(atomFrequencyCE);

    //
    // Hydrophobic and hydrophilic count
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement hydroCE = new ReportCompositeElement();
    hydroCE.setCaption("Counts of hydrophobic and hydrophilic residues");
    // Hydrophobic and hydrophilic counts and frequencies come from two separate inherited getters,
    // unlike atoms, whose frequencies are derived here from the shared composition list.
    hydroCE.addReportElement(getHydroCount());
    rce.addReportElement(hydroCE);

    //
    // Hydrophobic and hydrophilic frequencies
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement hydroFreqCE = new ReportCompositeElement();
    hydroFreqCE.setCaption("Frequencies of hydrophobic and hydrophilic residues");
    hydroFreqCE.addReportElement(getHydroFreq());
    rce.addReportElement(hydroFreqCE);

    //
    // Charged count
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement chargedCE = new ReportCompositeElement();
    chargedCE.setCaption("Counts of charged residues");
    // Charged residues follow the same pattern: getChargedCount here and getChargedFreq in the
    // next section, each called independently.
    chargedCE.addReportElement(getChargedCount());
    rce.addReportElement(chargedCE);

    //
    // Charged frequency
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement chargedFreqCE = new ReportCompositeElement();
    chargedFreqCE.setCaption("Frequencies of charged residues");
    chargedFreqCE.addReportElement(getChargedFreq());
    rce.addReportElement(chargedFreqCE);

    //
    // Amino acid distribution
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement aminoAcidDistributionCE = new ReportCompositeElement();
    aminoAcidDistributionCE.setCaption("Counts of amino acids");
    aminoAcidDistributionCE.addReportElement(getDistributionTable());
    rce.addReportElement(aminoAcidDistributionCE);

    //
    // Amino acid frequency
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement aminoAcidDistributionFreqCE = new ReportCompositeElement();
    aminoAcidDistributionFreqCE.setCaption("Frequencies of amino acids");
    aminoAcidDistributionFreqCE.addReportElement(getDistributionFreq());
    rce.addReportElement(aminoAcidDistributionFreqCE);

    //
    // Background distribution
    // 
    checkStop();
    progress += progressStep;
    setProgress(progress);
    // Inclusive limit: a number of sequences equal to SHOW_GRAPHICS_SEQ_LIMIT still gets the
    // histogram. Progress was stepped above regardless, so annotations still report 12/13 when it
    // is skipped.
    boolean showGraphics = (seqArray.length <= SequenceStatisticsReportCalculatorConstants.SHOW_GRAPHICS_SEQ_LIMIT);
    if (showGraphics) {
      final ReportCompositeElement bkgdCE = new ReportCompositeElement();
      bkgdCE.setCaption("Histogram of amino acid frequencies");
      bkgdCE.addReportElement(getBackgroundDist());
      rce.addReportElement(bkgdCE);
    }
    
    //
    // Annotations
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    // Annotation counts are the last stepped section; a section added after it needs the divisor
    // raised to keep the steps even.
    final ReportCompositeElement featureTableCE = new ReportCompositeElement();
    featureTableCE.setCaption("Counts of annotations");
    featureTableCE.addReportElement(getFeatureList());
    rce.addReportElement(featureTableCE);


    // Final checkStop() before completion is reported with setProgress(1.0).
    checkStop();
    setProgress(1.0);

    // Return
    return Collections.singletonList((ReportElement)rce);
  }

}
