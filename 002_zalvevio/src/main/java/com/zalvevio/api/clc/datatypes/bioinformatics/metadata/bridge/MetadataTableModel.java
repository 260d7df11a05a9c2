package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

/**
 * Table model view of a metadata table.
 */
public interface MetadataTableModel extends TypedClcTableModel
{
  //*** Query methods

  /**
   * Returns the identifier for the row with the given index.
   *
   * @param rowIX     The row index for which to get the identifier.
   *
   * @return          The row identifier.
   */
  public long toRowId(int rowIX);

  /**
   * Gets the key column index.
   *
   * @return The column-index of the key column.
   */
  public int getKeyColumn();

}
