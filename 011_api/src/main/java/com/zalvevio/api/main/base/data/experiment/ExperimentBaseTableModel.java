package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * Basis of table models for experiments
 *
 * @see ExperimentFactory
 */
public interface ExperimentBaseTableModel extends ClcTableModel {

    /**
     * Set this model to use long column names.
     *
     * @param useLongColumnNames true - use long column names
     */
    public void setUseLongColumnNames(boolean useLongColumnNames);

    /**
     * Recreate the structure of the table, i.e. get header names, "enums", etc.
     */
    public void recreateStructure();

    /**
     * Long column names, with same capacity as getColumnCount()
     *
     * @return the list with long column names
     */
    public List<String> getLongColumnNames();

    /**
     * The "meta-column" that keeps track of this models positions in the
     * underlying table
     * @param row
     * @return the region of the row
     */
    public Region getRegion(int row);

    /**
     * The "meta-column" that keeps track of this models positions in the
     * underlying table
     * @param row
     * @return the chromosome of the row
     */
    public Chromosome getChromosome(int row);

    /**
     * A header structure
     *
     * @return the header structure
     */
    public SortableTableHeaderStructure getHeaderStructure();

}
