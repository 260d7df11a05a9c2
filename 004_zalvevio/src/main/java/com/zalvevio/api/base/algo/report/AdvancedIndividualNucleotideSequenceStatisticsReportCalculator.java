package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

/**
 * Calculates a statistics report for a single nucleotide sequence.
 *
 */
public final class AdvancedIndividualNucleotideSequenceStatisticsReportCalculator extends AbstractIndividualNucleotideSequenceStatisticsReportCalculator
{
    /**
     * Creates a calculator instance for the given sequence.
     *
     * @param applicationContext The application context providing environment information.
     * @param seq                The sequence to produce the report for.
     * @throws PersistenceException If the sequence data cannot be accessed
     * @throws InterruptedException If the current thread was interrupted.
     */
    public AdvancedIndividualNucleotideSequenceStatisticsReportCalculator(final ApplicationContext applicationContext, final NucleotideSequence seq) throws PersistenceException, InterruptedException
    {
        super(applicationContext, seq);
    }

    /**
     * Create table report from the given sequence.
     * @return report elements
     * @throws InterruptedException if the current thread is interrupted.
     */
    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException
    {
        double progress = 0d;
        // There are nine sections at one ninth each. Eight increments reach about 0.889 and the
        // final section sets exactly 1.
        final double oneUnit = 1.0/9.0;

        ReportCompositeElement reportCompElem = new ReportCompositeElement();
        reportCompElem.setCaption("Nucleotide sequence statistics");
        // checkStop runs at each section boundary, before progress is reported.
        checkStop();
        setProgress(progress);

        ReportCompositeElement seqInfo = new ReportCompositeElement(); //creating composite element containing table with desired information
        seqInfo.setCaption("Sequence information"); //setting "Sequence information" as caption
        // Sequence information comes first, before any atom table changes the fraction digits of
        // the shared nf.
        seqInfo.addReportElement(getSeqInfo());
        reportCompElem.addReportElement(seqInfo);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getTemp = new ReportCompositeElement(); //creating composite element containing the melting temperature
        getTemp.setCaption("Melting temperature - degrees Celsius"); //setting "Melting temperature - degrees Celsius" caption
        getTemp.addReportElement(getMeltingTemp());
        reportCompElem.addReportElement(getTemp);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getFeature = new ReportCompositeElement(); //creating composite element containing table with desired information
        getFeature.setCaption("Annotation table"); //setting "Annotation table" as caption
        getFeature.addReportElement(getFeatureList());
        reportCompElem.addReportElement(getFeature);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getAtom = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtom.setCaption("Atomic composition");
        ReportCompositeElement getAtomICSS = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtomICSS.setCaption("As single-stranded");
        getAtomICSS.addReportElement(getAtomCompositionReportElement(getAtomComposition()));
        getAtom.addReportElement(getAtomICSS);
        ReportCompositeElement getAtomICDS = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtomICDS.setCaption("As double-stranded");
        // The double-stranded composition is computed directly from seq for this table only.
        getAtomICDS.addReportElement(getAtomCompositionReportElement(SequenceTools.getDoubleStrandedAtomComposition(seq)));
        getAtom.addReportElement(getAtomICDS);
        reportCompElem.addReportElement(getAtom);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement countFreq = new ReportCompositeElement();
        countFreq.setCaption("Nucleotide distribution table");
        countFreq.addReportElement(getDistributionTable());
        reportCompElem.addReportElement(countFreq);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement chart = new ReportCompositeElement(); //creating composite element containing chart with desired information
        chart.setCaption("Nucleotide distribution histogram"); //setting "Nucleotide distribution histogram" as caption
        // Unlike the comparative report, this histogram is always added, with no limit on sequence
        // count.
        chart.addReportElement(getDistPlot());
        reportCompElem.addReportElement(chart);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement countDiChar = new ReportCompositeElement();
        countDiChar.setCaption("Counts of di-nucleotides");
        countDiChar.addReportElement(getDiCharTable());
        reportCompElem.addReportElement(countDiChar);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement freqTable = new ReportCompositeElement();
        freqTable.setCaption("Frequency of di-nucleotides");
        freqTable.addReportElement(getDiCharFreqTable());
        reportCompElem.addReportElement(freqTable);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getCodonStat = new ReportCompositeElement(); //creating composite element containing table with desired information
        getCodonStat.setCaption("Codon statistics from coding regions");
        ReportCompositeElement[] codonCounts = getCodonCounts();
        for (ReportCompositeElement codonCount : codonCounts)
        {
            getCodonStat.addReportElement(codonCount);
        }
        reportCompElem.addReportElement(getCodonStat);
        checkStop();
        // Set to exactly 1 so rounding in the sum of ninths cannot leave progress short.
        setProgress(1d);

        // The whole report is returned as a single composite element.
        return Collections.singletonList((ReportElement)reportCompElem);
    }
}
