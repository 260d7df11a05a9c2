/*
 * Picks a table model for a PCR fragment table. The named variant is used when the first fragment
 * carries a sequence name; otherwise the plain model is used.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.datatypes.PcrFragmentTableModel;
import com.zalvevio.api.clc.datatypes.PcrFragmentTableModelWithNames;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

class PcrTableModelProvider implements TabularTools.RepaintableTableModelProvider<PcrFragmentTable>
{
  final WorkbenchManagerImpl manager;
  PcrTableModelProvider(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  @Override
  public RepaintableTableModel getTableModel(PcrFragmentTable source)
  {
    // Any failure here is logged and falls through to the plain model. Examples are an empty
    // fragment list (index 0 out of bounds) or an element that is not a Fragment.
    try
    {
      Fragment sampleFragment = (Fragment) source.fragments().get(0);
      // Only the first fragment decides the model for the whole table. For example, a first
      // fragment with a null name gives the plain model even if later fragments have names.
      if (sampleFragment.sequenceName != null)
      {
        return new PcrFragmentTableModelWithNames(source);
      }
    }
    catch (Exception ex)
    {
      ClcLogger.LifeCycle.warn("", ex);
    }

    return new PcrFragmentTableModel(source);
  }

}
