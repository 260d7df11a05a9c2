/*
 * Gathers the file filter, column headers and text conventions for reading or writing
 * tab-delimited VDJ Tools clonotype tables.
 */
package com.zalvevio.api.genomics.base.immune.export;

import com.zalvevio.api.base.io.ClcFileFilter;

public class VDJToolsConstants {
  
  public final static ClcFileFilter FILE_FILTER =
      new ClcFileFilter(new String[] {"txt"},
                        "VDJ Tools Tab delimited text (.txt)");

  public final static String COUNT_COLUMN = "count";
  public final static String FREQUENCY_COLUMN = "freq";
  public final static String CDR3_COLUMN = "cdr3nt";
  public final static String AA_COLUMN  = "cdr3aa";
  public final static String V_COLUMN = "v";
  public final static String D_COLUMN = "d";
  public final static String J_COLUMN = "j";
  public final static String V_END_COLUMN = "VEnd";
  public final static String D_START_COLUMN = "DStart";
  public final static String D_END_COLUMN = "DEnd";
  public final static String J_START_COLUMN = "JStart";
  
  /**
   * Marks a header line in the table.
   */
  public final static String HEADER_PREFIX = "#";
  
  public final static String SEPARATOR = "\t";
  /**
   * Written in a segment column when a clonotype has no segment ids of that type; several ids in
   * one cell are joined with the comma separator below.
   */
  public final static String NO_SEGMENTS = ".";
  public final static String SEGMENTS_SEPARATOR = ",";
  public final static String AA_OUT_OF_FRAME_SEPARATOR = "~";
  
  /**
   * Stands for a position that is not known, matching the null returned by the default position
   * getters of ExportableClonotype.
   */
  public final static int POSITION_UNSET = -1;

}
