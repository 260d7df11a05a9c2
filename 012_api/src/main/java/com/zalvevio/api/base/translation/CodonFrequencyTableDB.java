/*
 * Declares lookup of codon frequency tables, one by scientific name or all as a list, plus a Swing
 * tree view and error text.
 */
package com.zalvevio.api.base.translation;

import java.util.List;

import javax.swing.JTree;

public interface CodonFrequencyTableDB {

  public abstract JTree getTree();

  public abstract List<CodonFrequencyTable> getAllTables();

  public abstract CodonFrequencyTable getTable(String sciname);

  public abstract String getErrorMessages();

  /**
   * Has no members, so it serves only as a type marker for tree nodes.
   */
  public interface CodonFrequencyTableNode 
  {
  }
}
