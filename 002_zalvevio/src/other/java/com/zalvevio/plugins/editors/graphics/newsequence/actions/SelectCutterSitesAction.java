/*
 * Selects, in one call, every restriction site that the clicked site's cutter has on the same
 * sequence; the editor, the site info provider and the site come from the superclass context.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.util.List;

public class SelectCutterSitesAction extends AbstractSequenceCutterAction
{
  private static final long serialVersionUID = 4898141559837545068L;

  public SelectCutterSitesAction()
  {
  }

  // selects every site of the current cutter on the sequence
  protected void execute(ActionEvent event)
  {
    // getCuts returns one list of hits per cutter, indexed by getCutterIndex, and the list for the
    // clicked site's cutter is picked from it.
    final List sites = this.siteInfoProvider.getCuts(this.site.sequence)[this.siteInfoProvider.getCutterIndex(this.site.cutter)];
    final Object[] os = new Object[sites.size()];
    for(int k=0; k<os.length; k++)
    {
      // Each hit is wrapped as a RestrictionSite with the same cutter and sequence before it is
      // passed to setSelected.
      os[k] = new RestrictionSite(this.site.cutter, (RestrictionHit)sites.get(k),
        this.site.sequence);
    }
    // An empty hit list passes an empty array.
    editor.setSelected(true, os);
  }

  public int getPreferredMenuLocation()
  {
    return 15;
  }

  public String getName()
  {
    // The label is built from site, so getName needs a context to have been set first.
    return "Select All "+this.site.cutter.getName()+" Sites on Sequence";
  }

  public double getVersion()
  {
    return 1;
  }

  public String getClassKey()
  {
    return "SelectCutterSitesAction";
  }

  public ClcIcon createIcon()
  {
    return EmptyIcon.getInstance();
  }

}
