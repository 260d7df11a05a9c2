/*
 * Supplies the collection of clonotypes to be exported.
 */
package com.zalvevio.api.genomics.base.immune.export;

import java.util.Collection;

public interface ExportableClonotypesSource {
  
  public Collection<? extends ExportableClonotype> getExportableClonotypes();

}
