/*
 * Builds the nucleotide statistics report for several sequences at once as a single captioned tree
 * of report sections. createReportElements walks a fixed list of sections in order. For each one
 * it calls checkStop(), advances the progress value by one ninth, takes the section content from
 * an inherited getter and wraps it in its own captioned ReportCompositeElement under the root.
 * Atom counts are computed once per strandedness and reused for the frequency section. The
 * histogram is added only when the number of sequences stays within the graphics limit.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Declares no fields of its own: the sequence array and every section getter used below come from
 * the abstract comparative nucleotide calculator it extends.
 */
public final class AdvancedComparativeNucleotideSequenceStatisticsReportCalculator
    extends AbstractComparativeNucleotideSequenceStatisticsReportCalculator
{

  /**
   * Only forwards the context and the sequence list to the superclass constructor, so the
   * sequences reported on are the ones the superclass exposes through seqArray.
   */
  public AdvancedComparativeNucleotideSequenceStatisticsReportCalculator(ApplicationContext applicationContext, List<Sequence> sequences)
                                                               throws PersistenceException, InterruptedException {
    super(applicationContext, sequences);
  }

  @Override
  protected List<ReportElement> createReportElements() throws InterruptedException {

    // Eight sections after the first each add one ninth, reaching 8/9 at the codon section, and
    // the final setProgress(1.0) supplies the last ninth. Adding or removing a stepped section
    // means changing this divisor so the steps stay even.
    final double progressStep = 1.0 / 9.0; // 9 = NOF LAST SETPROGRESS
    double progress = 0.0;

    // Report composite element
    final ReportCompositeElement rce = new ReportCompositeElement();
    // This root is the only item in the returned list, and every section below is added to it as a
    // child in turn, so the order of the blocks here is the order of the report.
    rce.setCaption("Nucleotide sequence statistics");

    //
    // Sequence info
    //
    checkStop();
    // The first section reports 0.0 without stepping, so the first increment happens at the
    // melting temperature section.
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
    meltingTemperature.setCaption("Melting temperatures - degrees Celsius");
    meltingTemperature.addReportElement(getMeltingTemp());
    rce.addReportElement(meltingTemperature);

    //
    // Feature list
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    ReportCompositeElement featureList = new ReportCompositeElement();
    featureList.setCaption("Counts of annotations");
    featureList.addReportElement(getFeatureList());
    rce.addReportElement(featureList);

    //
    // Atom composition - single stranded and double stranded
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    // Both composition lists are kept in locals because the frequency section below derives its
    // values from these same lists instead of computing them again.
    List<MapOfCounts<String>> compositionList1 = getAtomCompositions();
    List<MapOfCounts<String>> compositionList2 = getDoubleStrandedAtomCompositions();
    ReportCompositeElement atomComposition = new ReportCompositeElement();
    atomComposition.setCaption("Counts of atoms");

    ReportCompositeElement atomComposition1 = new ReportCompositeElement();
    atomComposition1.setCaption("As single-stranded");
    // The report element receives the whole per-sequence list, one count map per sequence, rather
    // than one map at a time.
    atomComposition1.addReportElement(getAtomCompositionReportElement(compositionList1));
    atomComposition.addReportElement(atomComposition1);

    ReportCompositeElement atomComposition2 = new ReportCompositeElement();
    atomComposition2.setCaption("As double-stranded");
    atomComposition2.addReportElement(getAtomCompositionReportElement(compositionList2));
    atomComposition.addReportElement(atomComposition2);
    rce.addReportElement(atomComposition);

    //
    // Atom composition frequency - single stranded and double stranded
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    ReportCompositeElement atomCompositionFNS = new ReportCompositeElement();
    atomCompositionFNS.setCaption("Frequencies of atoms");

    ReportCompositeElement atomCompositionFNS1 = new ReportCompositeElement();
    atomCompositionFNS1.setCaption("As single-stranded");
    // Frequencies come from getAtomFreq applied to the count lists of the previous section, so
    // counts and frequencies rest on the same composition maps.
    atomCompositionFNS1.addReportElement(getAtomFreqReportElement(getAtomFreq(compositionList1)));
    atomCompositionFNS.addReportElement(atomCompositionFNS1);

    ReportCompositeElement atomCompositionFNS2 = new ReportCompositeElement();
    atomCompositionFNS2.setCaption("As double-stranded");
    atomCompositionFNS2.addReportElement(getAtomFreqReportElement(getAtomFreq(compositionList2)));
    atomCompositionFNS.addReportElement(atomCompositionFNS2);
    rce.addReportElement(atomCompositionFNS);

    //
    // Nucleotide distribution
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement distributionTable = new ReportCompositeElement();
    distributionTable.setCaption("Counts of nucleotides");
    distributionTable.addReportElement(getDistributionTable());
    rce.addReportElement(distributionTable);

    //
    // Nucleotide frequency
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);
    final ReportCompositeElement distributionTableFreq = new ReportCompositeElement();
    distributionTableFreq.setCaption("Frequencies of nucleotides");
    distributionTableFreq.addReportElement(getDistributionTableFreq());
    rce.addReportElement(distributionTableFreq);

    //
    // Histogram of nucleotide distribution
    //
    checkStop();
    // Progress is stepped even when the histogram is skipped, so the codon section still reports
    // 8/9.
    progress += progressStep;
    setProgress(progress);
    // The comparison is inclusive: a sequence count equal to SHOW_GRAPHICS_SEQ_LIMIT still gets
    // the histogram, and one more sequence leaves it out.
    boolean showGraphics = (seqArray.length <= SequenceStatisticsReportCalculatorConstants.SHOW_GRAPHICS_SEQ_LIMIT);
    if (showGraphics) {
      ReportCompositeElement distributionPlot = new ReportCompositeElement();
      distributionPlot.setCaption("Histogram of nucleotide frequencies");
      distributionPlot.addReportElement(getDistPlot());
      rce.addReportElement(distributionPlot);
    }

    //
    // Codon counts
    //
    checkStop();
    progress += progressStep;
    setProgress(progress);

    final ReportCompositeElement codonTable = new ReportCompositeElement();
    codonTable.setCaption("Codon statistics from coding regions");

    // getCodonCounts already returns finished composite elements; each is added in array order
    // under one caption, and an empty array leaves the codon section with only its caption.
    ReportCompositeElement[] codonElements = getCodonCounts();
    for (int i=0; i < codonElements.length; i++) {
     codonTable.addReportElement(codonElements[i]);
    }
    rce.addReportElement(codonTable);

    // The last checkStop() comes after the codon section and before setProgress(1.0), so
    // completion is reported only after that check.
    checkStop();
    setProgress(1.0);

    // Return
    return Collections.singletonList((ReportElement)rce);
  }

  /**
   * Builds one double-stranded atom count map per sequence with SequenceTools, in seqArray order;
   * the list is presized to the array length, and an empty array yields an empty list.
   */
  final private List<MapOfCounts<String>> getDoubleStrandedAtomCompositions() {
    List<MapOfCounts<String>> compositionList = new ArrayList<MapOfCounts<String>>(seqArray.length);
    Sequence s;
    for (int i=0; i<seqArray.length; i++) {
      s = seqArray[i];
      compositionList.add(SequenceTools.getDoubleStrandedAtomComposition(s));
    }
    return compositionList;
  }
}
