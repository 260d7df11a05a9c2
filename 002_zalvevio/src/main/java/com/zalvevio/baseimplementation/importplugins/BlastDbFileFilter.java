package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * File filter for import of BLAST databases.
 *
 */
public class BlastDbFileFilter extends ClcFileFilter {

  /**
   * Create file filters for BLAST Databases
   */
  public BlastDbFileFilter() {
    // One filter covers both protein and nucleotide database files.
    super(new String[]{"phr", "nhr", "nal", "pal"},
        "BLAST Db (.phr/.pal - Protein, .nhr/.nal - Nucleotide)");
  }
}
