/*
 * Local BLAST runner for tblastx that passes false as the subject-file flag when a temporary
 * database is built.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;

public class LocalTblastx extends LocalBlast2 {

  public LocalTblastx() {
    super(BlastProgram.tblastx);
  }

  @Override
  protected boolean usesSubjectFile() {
    return false;
  }

}
