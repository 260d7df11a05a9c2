/*
 * Handles the mouse over restriction sites in a sequence editor. Entering a site highlights it,
 * shows a tooltip with the site's long description and moves the editor out of select mode;
 * exiting undoes all of that. The source field links the two calls, so only an exit from the
 * source that set the highlight clears it. A popup builds one outer action group from an optional
 * cloning group and a site group, gives each action the editor, model and site, and shows the menu
 * at the click point.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.AbstractSequenceCutterAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.AddCutAsAnnotationAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.AddEnzymesWithCompatibleEndsToSidePanelAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SelectCutterSiteAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SelectCutterSitesAction;

import java.awt.event.MouseEvent;

/**
 * @hide
 */
class DefaultRestrictionSiteListener implements RestrictionSiteListener
{
    private final SequenceTypeEditor editor;
    private final RestrictionSiteInfoProviderModel infoProviderModel;
    /**
     * Source of the site that is currently highlighted, compared by identity in siteExited; null
     * while nothing is highlighted.
     */
    private Object source;
    
    /**
     * @hide  
     */   
    protected DefaultRestrictionSiteListener(SequenceTypeEditor editor, RestrictionSiteInfoProviderModel infoProviderModel){
        this.editor = editor;
        this.infoProviderModel = infoProviderModel;
    }

    @Override
        public void siteEntered(Object source, RestrictionSite site,
                            MouseEvent event)
    {
        // When the editor refuses the highlight, nothing else happens and the source is not
        // recorded.
        if (editor.highlightObject(this, site)){
            // The tooltip sits 10 pixels left of the cursor and 15 below it, so a hover at (100,
            // 40) places it at (90.0, 55.0); the description receives the negated tick start of
            // the layout model.
            editor.setToolTip(this,event.getX() - 10.0, event.getY() + 15.0, site.getLongDescription(-((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().getTickStart()));
            // Only select mode is swapped for the platform default; any other mode is left as it
            // is while hovering.
            if (editor.getMouseMode() == MouseMode.SELECT_MODE){
                editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
            }
            this.source = source;
        }
    
    }
    
    
    @Override
        public void siteExited(Object source)
    {
        // Exits reported by any other source are ignored, so they cannot clear a highlight that
        // this source set.
        if (this.source == source){
            editor.highlightObject(this, null);
            editor.removeToolTip(this);
            editor.clearStatusInformation(this);
            editor.setMouseMode(this, null);
            this.source = null;
        }
    }
    @Override
        public void sitePopup(RestrictionSite site, MouseEvent event)
    {
        WorkbenchManager manager = editor.getManager();
        ActionGroup full = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
        // The cloning group holds the single-site and all-sites selection actions, is added only
        // in cloning mode, and comes before the site group in the popup.
        if (infoProviderModel.isCloning()){
                
            ActionGroup cloningGroup = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
            
            cloningGroup.addAction(new SelectCutterSiteAction());
            cloningGroup.addAction(new SelectCutterSitesAction());
            
            setSequenceCutterActionContext(cloningGroup,site);
            full.addActionGroup(cloningGroup);
        }
        
        ActionGroup siteGroup = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
        siteGroup.addAction(new AddCutAsAnnotationAction());
        // The compatible-ends action is offered only when the license manager grants the "dna"
        // feature.
        if(editor.getManager().getLicenseManager().checkFeature("dna")) {
            siteGroup.addAction(new AddEnzymesWithCompatibleEndsToSidePanelAction());
        }
        
       
        setSequenceCutterActionContext(siteGroup, site);
        full.addActionGroup(siteGroup);
        full.getPopup().show(editor.getScrollPane(), event.getX(), event.getY());
    }

    /**
     * Each action in the group must be an AbstractSequenceCutterAction or the cast throws; its
     * context is set before init is called, so the context is in place when init runs.
     */
    private void setSequenceCutterActionContext(ActionGroup group, RestrictionSite site){
        for (ClcAction action : group.getContainedActions()){
                
            ((AbstractSequenceCutterAction) action).setContext(editor, infoProviderModel, site);
            action.init(editor.getManager());
        }
    }
    
}
