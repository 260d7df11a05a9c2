/*
 * Exposes a temporary file as a CAS file description: getCasFile returns the managed file, and
 * cleanup hands removal of that file back to the temporary file manager.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;

import java.io.File;

/**
 * Wrapper for {@link FileUtil.TemporaryFileManager}
 */
class TemporaryCasFileDescription implements CasFileDescription
{
   final FileUtil.TemporaryFileManager manager;

   final CasFileGenerator outer;

   TemporaryCasFileDescription(CasFileGenerator outer, FileUtil.TemporaryFileManager manager)
   {
      this.outer = outer;
      this.manager = manager;
   }

   public void cleanup()
   {
      manager.cleanup();
   }

   public File getCasFile()
   {
      return manager.file;
   }
}
