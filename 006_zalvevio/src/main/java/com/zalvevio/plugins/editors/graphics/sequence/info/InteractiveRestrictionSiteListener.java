/*
 * Reacts to the mouse entering, leaving and popup-clicking restriction sites in a sequence editor.
 * Entering a site highlights it, shows a tool tip with its long description and may change the
 * mouse mode, and the listener records which source caused this. Only an exit from that same
 * source undoes these steps. A popup builds a nested action group, and each action in it is given
 * the editor, model and site before the menu is shown.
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

public class InteractiveRestrictionSiteListener implements RestrictionSiteListener {

    private final SequenceTypeEditor editor;
    private final RestrictionSiteInfoProviderModel infoProviderModel;
    /**
     * Source of the last accepted siteEntered, compared by identity in siteExited; null while
     * nothing is highlighted by this listener.
     */
    private Object source;

    public InteractiveRestrictionSiteListener(SequenceTypeEditor editor, RestrictionSiteInfoProviderModel infoProviderModel) {
        this.editor = editor;
        this.infoProviderModel = infoProviderModel;
    }

    @Override
    public void siteEntered(Object source, RestrictionSite s, MouseEvent evt) {
        // If the editor refuses the highlight, no tool tip is shown and this source is not
        // recorded, so its later exit does nothing.
        if(!editor.highlightObject(this, s)) {
            return;
        }
        // The tool tip is placed 10 pixels left of and 15 below the pointer. The cast means the
        // editor must also be a SequenceTypeCanvasRendererContext, or this throws
        // ClassCastException.
        editor.setToolTip(this, evt.getX() - 10.0, evt.getY() + 15.0, s.getLongDescription(-((SequenceTypeCanvasRendererContext)editor).getEditorModel().getLayoutModel().getTickStart()));
        // Only select mode is swapped for the platform default; siteExited later passes null to
        // setMouseMode.
        if(editor.getMouseMode() == (MouseMode.SELECT_MODE)) {
            editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
        }
        this.source = source;
    }

    @Override
    public void siteExited(Object source) {
        if(this.source == source) {
            editor.highlightObject(this, null);
            editor.removeToolTip(this);
            editor.clearStatusInformation(this);
            editor.setMouseMode(this, null);
            this.source = null;
        }
    }

    @Override
    public void sitePopup(RestrictionSite s, MouseEvent evt) {
        WorkbenchManager manager = editor.getManager();
        ActionGroup full = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);

        // Cloning actions go in their own group, added before the site actions, and only when the
        // model is in cloning mode.
        if(infoProviderModel.isCloning()) {
            ActionGroup cloningGroup = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
            cloningGroup.addAction(new SelectCutterSiteAction());
            cloningGroup.addAction(new SelectCutterSitesAction());
            setSequenceCutterActionContext(cloningGroup, s);
            full.addActionGroup(cloningGroup);
        }

        ActionGroup siteGroup = new ActionGroup(manager, "",
                "", ActionGroup.AREATYPE, null);


        siteGroup.addAction(new AddCutAsAnnotationAction());

        // The compatible-ends action is offered only when the license manager grants the "dna"
        // feature.
        if(editor.getManager().getLicenseManager().checkFeature("dna")) {
            siteGroup.addAction(new AddEnzymesWithCompatibleEndsToSidePanelAction());
        }
        setSequenceCutterActionContext(siteGroup, s);
        full.addActionGroup(siteGroup);

        full.getPopup().show(editor.getScrollPane(), evt.getX(), evt.getY());
    }

    /**
     * Every contained action must be an AbstractSequenceCutterAction or the cast throws
     * ClassCastException. setContext is called before init for each action.
     */
    private void setSequenceCutterActionContext(ActionGroup group, RestrictionSite s) {
        for(ClcAction action : group.getContainedActions()) {
            ((AbstractSequenceCutterAction)action).setContext(editor, infoProviderModel, s);
            action.init(editor.getManager());
        }
    }
}
