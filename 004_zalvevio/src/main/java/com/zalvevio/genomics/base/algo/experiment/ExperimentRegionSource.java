/*
 * Adapts an experiment to ExperimentGenomeInfo by passing genome, region and chromosome lookups
 * for each row straight to the experiment and its table model. The row's name is read from a probe
 * id column, chosen once in the constructor and then fixed.
 */
package com.zalvevio.genomics.base.algo.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentBaseTableModel;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

public class ExperimentRegionSource implements ExperimentGenomeInfo {

    private final Experiment experiment;
    private final ExperimentBaseTableModel tableModel;
    private final int probeIdColumn;

    public ExperimentRegionSource(Experiment expecriment) {

        experiment=expecriment;
        this.tableModel = experiment.getTableModel();
        // Assumes the experiment has at least one sample. The position of PROBE_ID in the first
        // sample's column enum list is used directly as the table column index.
        if (experiment.getSamples().get(0).getSampleColumnEnums().indexOf(SampleColumnEnum.PROBE_ID) > -1) {
            probeIdColumn = experiment.getSamples().get(0).getSampleColumnEnums().indexOf(SampleColumnEnum.PROBE_ID);
        } else {
            // Without a PROBE_ID entry, names come from table column 0.
            probeIdColumn = 0;
        }
    }


    @Override
    public Genome getGenome() {
        return experiment.getGenome();
    }

    @Override
    public Region getRegion(int row) {

        return tableModel.getRegion(row);  
    }

    @Override
    public Chromosome getChromosome(int row) {

         return tableModel.getChromosome(row);
    }

    // Returns the text of the row's probe id column.
    @Override
    public String getChromosomeName(int row) {
        // A null cell in the probe id column makes toString throw a NullPointerException.
        return tableModel.getValueAt(row, probeIdColumn).toString();
    }
    
}
