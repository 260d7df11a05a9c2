/*
 * Reads regions from three columns of an experiment's table that the user picks by title, and
 * resolves chromosome names against a given genome. validate checks the titles, the integer type
 * of the start and end cells, the chromosome names and each row's bounds, and stops at the first
 * failure. create looks up the same titles without any checks, then fills the name-to-chromosome
 * map that getChromosome relies on. The getters then read one table row per call.
 */
package com.zalvevio.genomics.base.algo.experiment;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentBaseTableModel;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TableRegionSource implements ExperimentGenomeInfo {

    private final ClcTableModel tableModel;
    private final Genome genome;
    /**
     * Filled only by indexChromosomes and keyed by the exact Chromosome.getName() text, with no
     * trimming.
     */
    private final Map<String, Chromosome> chromosomesByName = new HashMap<String, Chromosome>();
    private final int chromosomeColumn;
    private final int startColumn;
    private final int endColumn;
    private final int probeIdColumn;

    /**
     * The four column indices in ascending order, duplicates kept; for chromosome 2, start 3, end
     * 4 and probe id 0 it holds [0, 2, 3, 4].
     */
    List<Integer> columnIndexes = new ArrayList<Integer>();

    /**
     * Private, so instances come only from create, which also indexes the chromosomes.
     */
    private TableRegionSource(Experiment experiment, Genome genome, int chrCol, int startCol, int endCol) {

        this.tableModel = experiment.getTableModel();
        this.genome = genome;
        chromosomeColumn = chrCol;
        startColumn = startCol;
        endColumn = endCol;

        columnIndexes.add(chrCol);
        columnIndexes.add(startCol);
        columnIndexes.add(endCol);

        // Same rule as in ExperimentRegionSource: the position of PROBE_ID in the first sample's
        // enums, or column 0 if it is absent.
        if (experiment.getSamples().get(0).getSampleColumnEnums().indexOf(SampleColumnEnum.PROBE_ID) > -1) {
            probeIdColumn = experiment.getSamples().get(0).getSampleColumnEnums().indexOf(SampleColumnEnum.PROBE_ID);
        } else {
            probeIdColumn = 0;
        }
        columnIndexes.add(probeIdColumn);

        Collections.sort(columnIndexes);
    }

    /**
     * Checks that the named columns exist and that every row holds a region within its chromosome.
     * Returns the first problem found, or an empty list.
     */
    public static List<String> validate(Experiment experiment, Genome genome, String chrTitle, String startTitle, String endTitle) {

        List<String> result = new ArrayList<String>();
        ClcTableModel tableModel = experiment.getTableModel();

        // Reads the table's row count before any title check.
        final int rowCount = tableModel.getRowCount();

        if (chrTitle == null) {
            result.add("Chromosome column title was not defined.");
            return result;
        }

        if (startTitle == null) {
            result.add("Region start column title was not defined.");
            return result;
        }

        if (endTitle == null) {
            result.add("Region end column title was not defined.");
            return result;
        }

        int chrColumn = findColumn(tableModel, chrTitle);
        if (chrColumn==-1) {

            result.add("Column with title " + chrTitle    + " could not be found");
            return result;
        }

        int startColumn = findColumn(tableModel, startTitle);
        if (startColumn==-1) {

            result.add("Column with title " + startTitle    + " could not be found");
            return result;
        }

        // Only row 0's cell is type-checked here. The bounds loop below casts every row's start
        // and end cell to Integer.
        if ( tableModel.getValueAt(0, startColumn) instanceof Integer ) {
            ;
        } else {

            result.add("Column with title " + startTitle + " does not contain integer values");
            return result;
        }


        int endColumn = findColumn(tableModel, endTitle);
        if (endColumn==-1) {

            result.add("Column with title " + endTitle    + " could not be found");
            return result;
        }

        if ( tableModel.getValueAt(0, endColumn) instanceof Integer ) {
            ;
        } else {

            result.add("Column with title " + endTitle + " does not contain integer values");
            return result;
        }

        // Collects each distinct chromosome name as the cell's untrimmed text, so every genome
        // lookup runs once per name rather than once per row.
        HashSet seenChrs = new HashSet();
        for( int i=0; i<rowCount; i++) {
           seenChrs.add(tableModel.getValueAt(i, chrColumn).toString());
        }
        HashMap<String, Integer> genomeChrs = new HashMap<String, Integer>();

        for (Object chrName : seenChrs) {

            // The match trims both sides. A cell " chr1 " therefore matches a genome chromosome
            // named "chr1".
            Integer chrIndex = findChromosomeIndex(genome, (String) chrName);
            if (chrIndex.equals(-1)) {
                result.add("Chromosome with name " + (String) chrName + " could not be found in genome " + genome.getName());;
                return result;
            }
            genomeChrs.put((String) chrName, chrIndex);
        }

        // Second pass. Each row's start and end must both lie in 1..length, inclusive at both
        // ends.
        for (int i=0; i<rowCount; i++) {

            String chr = ((String) tableModel.getValueAt(i, chrColumn)).trim();
            int length = genome.chromosome( genomeChrs.get(chr) ).getLength();
            Integer start = (Integer) tableModel.getValueAt(i, startColumn);
            Integer end = (Integer)tableModel.getValueAt(i, endColumn);

            // For a chromosome of length 1000, start 1 and end 1000 pass, while end 1001 or start
            // 0 fails. The reported row number is 0-based.
            if (start>length || end>length || start<1 || end<1) {
                result.add("In row " +i+", the specified region (" +start+"-"+end+") does not match chromosome " + chr + ", which has length " +length);
                return result;
            }
        }

        return result;
    }

    public static TableRegionSource create(Experiment experiment, Genome genome, String chrTitle, String startTitle, String endTitle) {

        ExperimentBaseTableModel tableModel = experiment.getTableModel();
        // A title that is not found yields column -1, which is passed on unchecked.
        final TableRegionSource result = new TableRegionSource(experiment, genome, findColumn(tableModel, chrTitle), findColumn(tableModel, startTitle), findColumn(tableModel, endTitle));
        // Must run after construction, because the constructor leaves chromosomesByName empty.
        result.indexChromosomes();
        return result;
    }

    private void indexChromosomes() {
        // A later chromosome with the same name replaces an earlier one in the map.
        for (Chromosome chromosome : genome.getChromosomes()) {

            chromosomesByName.put(chromosome.getName(), chromosome);
        }
    }

    @Override
    public Genome getGenome() {
        return genome;
    }

    @Override
    public Region getRegion(int row) {
        return new Region((Integer) tableModel.getValueAt(row, startColumn), (Integer) tableModel.getValueAt(row, endColumn));
    }

    @Override
    public Chromosome getChromosome(int row) {

        // Uses the raw cell object as the map key, so only a cell exactly equal to a chromosome
        // name finds it. Otherwise the result is null.
        return chromosomesByName.get(tableModel.getValueAt(row, chromosomeColumn));
    }

    private static int findColumn(ClcTableModel tableModel, String title) {

        final int ncolumns = tableModel.getColumnCount();

        for (int i=0; i<ncolumns; i++) {

            // Takes the first column whose name equals the title exactly and case-sensitively.
            if (tableModel.getColumnName(i).equals(title)) return i;
        }

        return -1;
    }


        /**
         * Linear scan over genome indices that returns the first index whose trimmed name equals
         * the trimmed argument, or -1 boxed as an Integer.
         */
        private static Integer findChromosomeIndex(Genome genome, String name) {
        final int size = genome.size();
        for (int i = 0; i < size; i++) {

            if (genome.chromosome(i).getName().trim().equals( name.trim() )) {

                return i;
            }
        }
        return -1;
    }


    // Returns the text of the row's probe id column.
    @Override
    public String getChromosomeName(int row) {
        return tableModel.getValueAt(row, probeIdColumn).toString();
    }
}
