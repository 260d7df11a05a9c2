/*
 * Toggles the selection of one restriction site in a sequence editor, with a menu label that says
 * whether the click will select or deselect it. setContext stores the site through the superclass
 * and builds the label from the editor's current selection. getName returns that label, and
 * execute flips the selection.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;

public class SelectCutterSiteAction extends AbstractSequenceCutterAction
{
  private static final long serialVersionUID = 4898141559837545068L;

  /**
   * Holds Select Site until setContext runs; after that, a selected site of a cutter named A gives
   * Deselect This A Site.
   */
  private String label;

  public SelectCutterSiteAction()
  {
    this.label = "Select Site";
  }

  @Override
  public void setContext(SequenceTypeEditor editor, RestrictionSiteInfoProvider siteInfoProvider, RestrictionSite site)
  {
    super.setContext(editor, siteInfoProvider, site);
    if(editor.isSelected(site))
    {
      label = "Deselect This "+site.cutter.getName()+" Site";
    }
    else
    {
      label = "Select This "+site.cutter.getName()+" Site";
    }
  }

  protected void execute(ActionEvent event)
  {
    // Reads the selection again at click time instead of relying on the label, so the toggle
    // follows the live state.
    editor.setSelected(!editor.isSelected(site), site);
  }

  public int getPreferredMenuLocation()
  {
    return 10;
  }

  public String getName()
  {
    return label;
  }

  public double getVersion()
  {
    return 1;
  }

  public String getClassKey()
  {
    return "SelectCutterSiteAction";
  }

  public ClcIcon createIcon()
  {
    return EmptyIcon.getInstance();
  }
}
