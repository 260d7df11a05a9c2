/*
 * Marks a data object that can supply clonotypes for export through a source.
 */
package com.zalvevio.api.genomics.base.immune.export;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface ExportableClonotypesObject extends ClcObject {
  
  ExportableClonotypesSource getExportableClonotypesSource();

}
