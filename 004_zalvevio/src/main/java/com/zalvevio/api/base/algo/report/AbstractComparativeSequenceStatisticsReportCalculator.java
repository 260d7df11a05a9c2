package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.Atom;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.PeriodicTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Intermediate class for calculating a comparative statistics report.
 *
 */
public abstract class AbstractComparativeSequenceStatisticsReportCalculator extends AbstractReportCalculator
{
    /**
     * The application context for the calculator.
     */
    protected final ApplicationContext applicationContext;

    /**
     * Array of Sequence objects to produce the report for.
     */
    protected final Sequence[] seqArray;

    /**
     * NumberFormat instance used internally for formatting numbers.
     */
    protected final NumberFormat nf;

    /**
     * Is true if on or more sequences in this data set has ambiguity symbols
     */
    protected final boolean hasAmbiguitySymbols;

    /**
     * Constructs a calculator instance for the given list of sequences.
     * @param adaptedSequences the sequences.
     * @param applicationContext The application context providing environment information.
     * @throws InterruptedException if the current thread is interrupted.
     */
    public AbstractComparativeSequenceStatisticsReportCalculator(final ApplicationContext applicationContext, final List<Sequence> adaptedSequences) throws InterruptedException
    {
        this.applicationContext = applicationContext;
        // The list is copied into an array once, so the set of sequences and their column order
        // stay fixed for the lifetime of the calculator.
        seqArray = adaptedSequences.toArray(new Sequence[adaptedSequences.size()]);
        // nf follows the default locale and is shared by every table builder below. The atom
        // methods change its fraction digits, so its state depends on which of them ran last.
        nf = NumberFormat.getInstance();

        // check if data set has ambiguity symbols
        boolean b = false;
        // The loop stops at the first sequence with ambiguities. The flag covers the whole set, so
        // one ambiguous sequence puts the omission note on the atom tables of all sequences.
        for (int i = 0; i < seqArray.length; i++)
        {
            if (SequenceTools.hasAmbiguities(seqArray[i]))
            {
                b = true;
                break;
            }
        }
        hasAmbiguitySymbols = b;
    }

    @Override
    protected final Report createReport(final List<ReportElement> reportElements) throws InterruptedException
    {
        return new SimpleReport(reportElements, "statistics_editor");
    }


    /**
     * Outputs a list of all the feature types contained in the sequences, showing the number of occurrences of them
     * within each sequence.
     * @return A list of all the feature types contained in the sequences and the number of occurrences of them within
     * each sequence.  If the sequences do not contain any features, a {@link ReportStringElement} with the content
     * "There are no annotations." is returned
     */
    protected final ReportElement getFeatureList()
    {
        // use set to avoid duplicates
        Set<String> featureTypes = new HashSet<String>();
        for (Sequence seq : seqArray)
        {
            featureTypes.addAll(seq.getFeatureTypes());
        }
        // When no sequence has any feature, a single sentence takes the place of the table.
        if (featureTypes.isEmpty())
        {
            return new ReportStringElement("There are no annotations.");
        } else
        {
            // Rows are feature types in alphabetical order. Column 0 holds the type and column i +
            // 1 the counts for seqArray[i]. For example, two sequences with the types CDS and gene
            // give a table of 2 rows by 3 columns.
            List<String> featureList = new ArrayList<String>(featureTypes); //put list of feature types in array for handling
            Collections.sort(featureList);
            String[] tableHeaders = new String[seqArray.length + 1]; //table headers containing sequence names
            String[][] info = new String[featureList.size()][tableHeaders.length];
            tableHeaders[0] = "Feature type"; //status used as table header
            for (int i = 0, n = featureList.size(); i < n; i++)
            {
                info[i][0] = featureList.get(i); //creating array of feature types as status in table
            }
            for (int i = 0; i < seqArray.length; i++)
            {
                tableHeaders[i + 1] = seqArray[i].getName(); //names as header in table
                // Every feature type gets a cell in every column, even for a sequence that lacks
                // that type.
                for (int j = 0, m = featureList.size(); j < m; j++)
                {
                    //feature counts used as info in table
                    info[j][i + 1] = Integer.toString(seqArray[i].getFeatureCount(featureList.get(j)));
                }
            }
            ClcReportTableModel tableModel = new ClcReportTableModel(tableHeaders, info);
            return new ReportTableElement(tableModel, true); //integrating table model in a report table element
        }
    }

    /**
     * Returns general information about the sequences.
     * @return A {@link ReportTableElement} with information about the sequences.
     */
    protected ReportTableElement getSeqInfo()
    {
        //creating array containing the desired status of the sequences
        String[] trows = new String[]{"Sequence type", "Length", "Organism",
                "Name", "Description", "Modification Date",
                "Weight (single-stranded)",
                "Weight (double-stranded)"};
        // Column 0 holds the row labels and column i + 1 holds seqArray[i], as in the other
        // tables.
        String[] theaders = new String[seqArray.length + 1]; //table headers containing sequence names
        theaders[0] = "Information"; //"Information" as header in table
        String[][] info = new String[trows.length][theaders.length];
        for (int i = 0; i < info.length; i++)
        {
            info[i][0] = trows[i]; //desired status as information in table
        }
        for (int i = 0; i < seqArray.length; i++)
        {
            Sequence seq = seqArray[i];
            // The header uses the raw name, which may be null, while row 3 shows "Not available"
            // in that case.
            theaders[i + 1] = seq.getName(); //sequence names as headers in table
            // The indices of informations must match the order of trows. A new row needs both a
            // label and a matching slot.
            String[] informations = new String[trows.length];
            informations[0] = seq.getAlphabet().getType(); //sequence types dependant on the alphabet type
            informations[1] = seq.getSizeDescription(); //length descripton of sequence
            if (seq.getLatinName() != null) //latin name of the sequence using "Not available" if not available
            {
                informations[2] = seq.getLatinName();
            } else
            {
                informations[2] = "Not available";
            }
            if (seq.getName() != null) //name of the sequence using "Not available" if not available
            {
                informations[3] = seq.getName();
            } else
            {
                informations[3] = "Not available";
            }
            if (seq.getDescription() != null) //description of the sequence using "Not available" if not available
            {
                informations[4] = seq.getDescription();
            } else
            {
                informations[4] = "Not available";
            }
            if (seq.getModificationDate() != null) //modification date of the sequence using "Not available" if not available
            {
                informations[5] = seq.getModificationDate();
            } else
            {
                informations[5] = "Not available";
            }
            //weight of the sequence
            informations[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, seq);
            //double stranded weight of the sequence
            informations[7] = SequenceStatisticsReportCalculatorTools.getDoubleStrandedWeightString(seq, nf);
            //copying the information of this sequence into its column of the table
            for (int j = 0; j < info.length; j++)
            {
                info[j][i + 1] = informations[j];
            }
        }
        final ClcReportTableModel tableModel = new ClcReportTableModel(theaders, info);
        return new ReportTableElement(tableModel, true); //integrating table model in a report table element
    }

    /**
     * Calculate atom composition for each sequence
     * @return The atom compositions in an list
     */
    protected final List<MapOfCounts<String>> getAtomCompositions()
    {
        // The result is index-aligned with seqArray, and the report element methods rely on that
        // alignment.
        List<MapOfCounts<String>> atomCompositions = new ArrayList<MapOfCounts<String>>(seqArray.length);
        for (int i = 0; i < seqArray.length; i++)
        {
            atomCompositions.add(SequenceTools.getSingleStrandedAtomComposition(seqArray[i]));
        }
        return atomCompositions;
    }

    /**
     * Returns the atom composition of the given sequences.
     * @return The atom composition of the sequences as a {@link ReportElement}
     */
    protected final ReportElement getAtomCompositionReportElement(List<MapOfCounts<String>> atomCompositions)
    {
        String[] theaders = new String[seqArray.length + 1]; //creating table headers containing sequence names
        theaders[0] = "Atoms";
        // Atoms are gathered as the union over all sequences, so an atom found in any sequence
        // gets a row in every column.
        List<Atom> allAtoms = new ArrayList<Atom>(); //creating list containing each atom found
        for (int i = 0; i < seqArray.length; i++) //loop for creating the list containing each atom found
        {
            theaders[i + 1] = seqArray[i].getName();
            for (String curAtomSymbol : atomCompositions.get(i).asMap().keySet())
            {
                // Duplicates are filtered with List.contains, which relies on Atom equality.
                if (!allAtoms.contains(PeriodicTable.getElement(curAtomSymbol)))
                {
                    allAtoms.add(PeriodicTable.getElement(curAtomSymbol));
                }
            }
        }
        // Rows follow the natural ordering of Atom.
        Collections.sort(allAtoms);
        //creating array containing atom name/symbol by getting them from the list in which they're saved as Atoms
        final String[][] info = new String[allAtoms.size()][theaders.length];
        // Counts are shown without decimals. This setting stays on the shared nf after the method
        // returns.
        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        for (int i = 0; i < allAtoms.size(); i++)
        {
            String atomName = allAtoms.get(i).getName();
            atomName += " (" + allAtoms.get(i).getSymbol() + ")";
            info[i][0] = atomName;
        }
        for (int i = 0; i < seqArray.length; i++)
        {
            for (int k = 0; k < allAtoms.size(); k++)
            {
                // atomCompositions.get(i) must belong to seqArray[i], so the list needs at least
                // seqArray.length entries.
                int l = atomCompositions.get(i).get(allAtoms.get(k).getSymbol());
                info[k][i + 1] = nf.format(l);
            }
        }
        ClcReportTableModel tableModel = new ClcReportTableModel(theaders, info);
        // The note is added only when some sequence in the set has ambiguity symbols.
        if (!hasAmbiguitySymbols)
        {
            return new ReportTableElement(tableModel, true);
        }
        else
        {
            ReportCompositeElement ambResidues = new ReportCompositeElement();
            ambResidues.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
            ambResidues.addReportElement(new ReportTableElement(tableModel, true));
            return ambResidues;
        }
    }
    /**
     * Returns the atom frequencies for each sequence.
     * @param atomCompositions atom counts for each sequence
     * @return A list of atom frequency maps, one per sequence.
     */
    protected final List<Map<String, Double>> getAtomFreq(List<MapOfCounts<String>> atomCompositions)
    {
        // There is one frequency map per composition, kept in input order so the maps stay aligned
        // with seqArray.
        List<Map<String, Double>> ret = new ArrayList<Map<String, Double>>(seqArray.length);
        for (MapOfCounts<String> atomComposition : atomCompositions)
        {
            ret.add(atomComposition.asFrequencies());
        }
        return ret;
    }

    /**
     * Returns the atom frequencies as a report element.
     * @param atomFreq a list containing atom frequencies for each sequence
     * @return An atom frequencies  as a {@link com.zalvevio.api.free.datatypes.report.ReportElement}
     */
    protected final ReportElement getAtomFreqReportElement(List<Map<String, Double>> atomFreq)
    {
        String[] theaders = new String[seqArray.length + 1]; //creating table headers containing sequence names
        theaders[0] = "Atoms";
        List<Atom> allAtoms = new ArrayList<Atom>(); //creating list containing each atom found
        for (int i = 0; i < seqArray.length; i++) //loop for creating the list containing each atom found
        {
            theaders[i + 1] = seqArray[i].getName();
            for (String atomSymbol : atomFreq.get(i).keySet()) //creating list containing each atom found
            {
                if (!allAtoms.contains(PeriodicTable.getElement(atomSymbol)))
                {
                    allAtoms.add(PeriodicTable.getElement(atomSymbol)); //adding atoms to the list
                }
            }
        }
        Collections.sort(allAtoms);
        //creating array containing atom name/symbol by getting them from the list in which they're saved as Atoms
        final String[][] infoArray = new String[allAtoms.size()][theaders.length];
        // Frequencies are shown with exactly three decimals, e.g. 0.25 becomes 0.250, using the
        // separator of the default locale.
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        for (int i = 0; i < allAtoms.size(); i++)
        {
            String atomName = allAtoms.get(i).getName();
            atomName += " (" + allAtoms.get(i).getSymbol() + ")";
            infoArray[i][0] = atomName;
        }
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        for (int i = 0; i < seqArray.length; i++)
        {
            for (int k = 0; k < allAtoms.size(); k++)
            {
                Double freq = atomFreq.get(i).get(allAtoms.get(k).getSymbol());
                // An atom that occurs only in other sequences has no entry in this map and gets a
                // fixed text instead.
                if (freq != null)
                {
                    infoArray[k][i + 1] = nf.format(freq.doubleValue());
                } else
                {
                    infoArray[k][i + 1] = "0.00";
                }
            }

        }
        ClcReportTableModel tableModel = new ClcReportTableModel(theaders, infoArray);
        if (!hasAmbiguitySymbols)
        {
            return new ReportTableElement(tableModel, true);
        }
        else
        {
            ReportCompositeElement ambResidues = new ReportCompositeElement();
            ambResidues.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
            ambResidues.addReportElement(new ReportTableElement(tableModel, true));
            return ambResidues;
        }
    }

}
