/*
 * Presents a TrimAdapterList as a read-only, six-column table. Each cell is read from the list
 * through getTrimLinker, so later edits to the list show without rebuilding the model. The header
 * and action strings are public constants that TrimAdapterImpl.toString also uses, so the table
 * and the text form use the same wording.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.trim;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/** A ClcTableModel view of a TrimAdapterList
 *
 */
public final class TrimAdapterTableModel implements ClcTableModel {

  public static final String READS_HEADER = "Reads";
  public static final String ADAPTER_NONMATCH_HEADER = "For reads without adapters";
  public static final String ADAPTER_MATCH_HEADER = "When an adapter is found";
  /**
   * Column order here must match the case numbers in getValueAt, and COLUMN_COUNT is derived from
   * this array.
   */
  public static final String[] COLUMN_HEADERS = new String[]{"Name", "Sequence", READS_HEADER, ADAPTER_MATCH_HEADER, ADAPTER_NONMATCH_HEADER, "Alignment score"};
  
  public static final int COLUMN_COUNT = COLUMN_HEADERS.length;
  public static final String TRIM_5_END_ACTION = "Trim 5' end";
  public static final String TRIM_3_END_ACTION = "Trim 3' end";
  public static final String KEEP_READ = "Keep the read";
  public static final String DISCARD_READ = "Discard the read";
  public static final String DISCARD_READ_5_END = "Discard the read (end matches at 5')";
  public static final String DISCARD_READ_3_END = "Discard the read (end matches at 3')";
  final TrimAdapterList library;

  public TrimAdapterTableModel(TrimAdapterList library) {
    this.library = library;
  }

  @Override
  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  @Override
  public int getRowCount() {
    return library.size();
  }

  @Override
  public String getColumnName(int columnIndex) {
    return COLUMN_HEADERS[columnIndex];
  }

  /**
   * Derives text from strand and action: column 3 shows a trim for TRIM and
   * DISCARD_WHEN_NOT_FOUND, and a discard for DISCARD_WHEN_FOUND; column 4 shows "Discard the
   * read" only for DISCARD_WHEN_NOT_FOUND; column 1 reverse-complements minus-strand sequences.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    int column = columnIndex;
    TrimAdapter row = library.getTrimLinker(rowIndex);
    
    switch (column) {
    case 0:
      return row.getName();
    case 1:
      return row.getTrimStrand() == TrimAdapter.TrimStrand.MINUS_STRAND ? revertComplement(row.getString()) : row.getString();
    case 2:
      return row.getReadsToTrim();
    case 3:
      TrimAdapter.TrimStrand strand = row.getTrimStrand();
      switch (row.getTrimAction()) {
      case TRIM:
      case DISCARD_WHEN_NOT_FOUND:
        return strand == TrimAdapter.TrimStrand.MINUS_STRAND ? TRIM_3_END_ACTION : TRIM_5_END_ACTION;
      case DISCARD_WHEN_FOUND:
      default:
        return strand == TrimAdapter.TrimStrand.MINUS_STRAND ? DISCARD_READ_3_END : DISCARD_READ_5_END;
      }
      
    case 4:
      switch(row.getTrimAction()) {
      case DISCARD_WHEN_NOT_FOUND:
        return DISCARD_READ;
      case TRIM:
      case DISCARD_WHEN_FOUND:
      default:
        return KEEP_READ;
      }

    case 5:
      return row.getScoreAsLongString();
      
    default:
      // For example, column 6 gives the message "Column index out of bounds [0..5]: 6".
      throw new IndexOutOfBoundsException("Column index out of bounds [0.." + (getColumnCount() - 1) + "]: " + columnIndex);
    }
    
  }
  
  private String revertComplement(String sequence) {
    return AlphabetTools.getReverseComplement(sequence, AlphabetTools.getDnaAlphabet());
  }
  @Override
  public String getHeaderText() {
    return null;
  }

}
