package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

/**
 * Interface for tables of read mapping records.
 * 
 * @see SequenceClusterList
 * @see com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTable
 */
public interface MultiContigTableIF extends SequenceClusterList {

    /**
     * @return number of clusters in table
     */
    public int getRecordCount();

    /**
     * @param i
     *            position in cluster list
     * @return i'th cluster
     */
    public AssemblySequenceCluster getObservedCluster(final int i);

    /**
     * @param i
     *            position in cluster list
     * @return record in i'th position
     */
    public MultiContigTableRecord getRecord(final int i);

    /**
     * @return returns a table model that can be displayed in a TableEditor
     */
    public TypedClcTableModel getTableModel();
    
    /**
     * Reference tables carry reference-name columns. NOVO_ASSEMBLY tables do not.
     */
    enum TableType {REFERENCE_ASSEMBY, NOVO_ASSEMBLY};
    
    /**
     * @return The table type
     */
    
    public TableType getTableType();
    

}
