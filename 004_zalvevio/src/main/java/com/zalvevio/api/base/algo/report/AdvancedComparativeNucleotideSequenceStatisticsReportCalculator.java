package com.zalvevio.api.base.algo.report;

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
import java.util.Map;

/**
 * Calculates a comparative statistics report for a list of nucleotide sequences.
 *
 */
public final class AdvancedComparativeNucleotideSequenceStatisticsReportCalculator extends AbstractComparativeNucleotideSequenceStatisticsReportCalculator
{
    /**
     * Creates a calculator instance for the given list of sequences.
     *
     * @param applicationContext The application context providing environment information.
     * @param sequences          The sequences to produce the report for.
     * @throws PersistenceException if the sequence data could not be accessed.
     * @throws InterruptedException if the current thread is interrupted.
     */
    public AdvancedComparativeNucleotideSequenceStatisticsReportCalculator(ApplicationContext applicationContext, final List<Sequence> sequences) throws PersistenceException, InterruptedException
    {
        super(applicationContext, sequences);
    }

    /**
     * Create report from the given selection.
     * @return report elements
     * @throws InterruptedException if the current thread is interrupted.
     */
    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException
    {
        double progress = 0d;
        // The report has nine sections and each adds one ninth. After eight sections progress is
        // 8/9, about 0.889, and the last section sets exactly 1 so rounding in the sum cannot
        // leave the bar short.
        final double oneUnit = 1.0/9.0;

        ReportCompositeElement reportCompElem = new ReportCompositeElement();
        reportCompElem.setCaption("Nucleotide sequence statistics");
        // checkStop runs at each section boundary, before progress is reported, so a stop request
        // takes effect between sections.
        checkStop();
        setProgress(progress);

        ReportCompositeElement seqInfo = new ReportCompositeElement(); //creating composite element containing table with desired information
        seqInfo.setCaption("Sequence information"); //setting "Sequence information" as caption
        // Sequence information is built before any atom table changes the fraction digits of nf,
        // so the weights use nf as it was constructed.
        seqInfo.addReportElement(getSeqInfo());
        reportCompElem.addReportElement(seqInfo);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getTemp = new ReportCompositeElement(); //creating composite element containing table with desired information
        getTemp.setCaption("Melting temperatures - degrees Celsius"); //setting "Melting temperatures - degrees Celsius" as caption
        getTemp.addReportElement(getMeltingTemp());
        reportCompElem.addReportElement(getTemp);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getFeature = new ReportCompositeElement(); //creating composite element containing table with desired information
        getFeature.setCaption("Counts of annotations"); //setting "Counts of annotations" as caption
        getFeature.addReportElement(getFeatureList());
        reportCompElem.addReportElement(getFeature);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        // Both compositions are computed once here and reused for the count tables and the
        // frequency tables below.
        final List<MapOfCounts<String>> atomCompositions = getAtomCompositions(); // atomic composition of each single stranded sequence
        final List<MapOfCounts<String>> atomCompositionsDsDNA = getDoubleStrandedAtomCompositions(); // atomic composition of each double stranded sequence
        ReportCompositeElement getAtom = new ReportCompositeElement(); //creating composite element containing counts of atoms
        getAtom.setCaption("Counts of atoms");
        ReportCompositeElement getAtomICSS = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtomICSS.setCaption("As single-stranded");
        getAtomICSS.addReportElement(getAtomCompositionReportElement(atomCompositions));
        getAtom.addReportElement(getAtomICSS);
        ReportCompositeElement getAtomICDS = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtomICDS.setCaption("As double-stranded");
        getAtomICDS.addReportElement(getAtomCompositionReportElement(atomCompositionsDsDNA));
        getAtom.addReportElement(getAtomICDS);
        reportCompElem.addReportElement(getAtom);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getAtomFreq = new ReportCompositeElement(); //creating composite element containing frequencies of atoms
        getAtomFreq.setCaption("Frequencies of atoms");
        ReportCompositeElement getAtomFreqICSS = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtomFreqICSS.setCaption("As single-stranded");
        // The frequencies are derived from the same single-stranded counts used above, with no
        // second pass over the sequences.
        List<Map<String, Double>> atomFreq = getAtomFreq(atomCompositions);
        getAtomFreqICSS.addReportElement(getAtomFreqReportElement(atomFreq));
        getAtomFreq.addReportElement(getAtomFreqICSS);
        ReportCompositeElement getAtomFreqICDS = new ReportCompositeElement(); //creating composite element containing table with desired information
        getAtomFreqICDS.setCaption("As double-stranded");
        List<Map<String, Double>> atomFreqDs = getAtomFreq(atomCompositionsDsDNA);
        getAtomFreqICDS.addReportElement(getAtomFreqReportElement(atomFreqDs));
        getAtomFreq.addReportElement(getAtomFreqICDS);
        reportCompElem.addReportElement(getAtomFreq);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement countFreq = new ReportCompositeElement();
        countFreq.setCaption("Counts of nucleotides");
        countFreq.addReportElement(getDistributionTable());
        reportCompElem.addReportElement(countFreq);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement freq = new ReportCompositeElement();
        freq.setCaption("Frequencies of nucleotides");
        freq.addReportElement(getDistributionTableFreq());
        reportCompElem.addReportElement(freq);
        checkStop();
        progress += oneUnit;
        setProgress(progress);

        //primitive attempt to limit the amount of graphics presented
        if (seqArray.length <= SequenceStatisticsReportCalculatorConstants.SHOW_GRAPHICS_SEQ_LIMIT)
        {
            // This is reached only when the set has no more sequences than
            // SHOW_GRAPHICS_SEQ_LIMIT.
            ReportCompositeElement histogram = new ReportCompositeElement(); //creating composite element containing chart with desired information
            histogram.setCaption("Histogram of nucleotide frequencies"); //setting "Histogram of nucleotide frequencies" as caption
            histogram.addReportElement(getDistPlot());
            reportCompElem.addReportElement(histogram);
        }
        checkStop();
        // Progress advances even when the histogram is skipped, so the total stays at nine units.
        progress += oneUnit;
        setProgress(progress);

        ReportCompositeElement getCodonStat = new ReportCompositeElement(); //creating composite element containing table with desired information
        getCodonStat.setCaption("Codon statistics from coding regions"); //setting "Codon statistics from coding regions" as caption
        // Each element returned is added in order under the one codon caption.
        ReportCompositeElement[] codonCounts = getCodonCounts();
        for (ReportCompositeElement codonCount : codonCounts)
        {
            getCodonStat.addReportElement(codonCount);
        }
        reportCompElem.addReportElement(getCodonStat);
        checkStop();
        // Set to exactly 1 rather than adding a ninth unit.
        setProgress(1d);

        // The whole report is returned as a single composite element.
        return Collections.singletonList((ReportElement)reportCompElem);
    }

    /**
     * Calculate atom composition for each sequence as double stranded
     * @return The atom compositions in an list
     */
    private final List<MapOfCounts<String>> getDoubleStrandedAtomCompositions()
    {
        // Index-aligned with seqArray, like the single-stranded list built by getAtomCompositions.
        List<MapOfCounts<String>> atomCompositionsDsDNA = new ArrayList<MapOfCounts<String>>(seqArray.length);
        for (int i = 0; i < seqArray.length; i++)
        {
            atomCompositionsDsDNA.add(SequenceTools.getDoubleStrandedAtomComposition(seqArray[i]));
        }
        return atomCompositionsDsDNA;
    }
}
