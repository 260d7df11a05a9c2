/*
 * Reacts to pointer activity on restriction sites in one sequence editor. Hovering highlights a
 * site, shows its description as a tooltip and remembers which handle owns the highlight; a later
 * clear undoes it only for that same handle. A menu request builds a popup of cutter actions bound
 * to the editor, the info provider and the chosen site. Every editor call passes this handler as
 * owner, so the highlight, tooltip and mouse mode set here are released by the same owner.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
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
import java.util.List;

/**
 * Class to handle mouse events for restriction sites
 */
class RestrictionSiteMouseHandler implements RestrictionSiteListener {

    private final SequenceTypeEditor editor;
    private final RestrictionSiteInfoProvider infoProvider;
    /**
     * Handle of the site currently highlighted by this handler, or null; clearHighlight compares
     * it by identity.
     */
    private Object hoveredObject;

    /**
     * Make a new RestrictionSiteMouseHandler bound to a specific editor.
     */
    protected RestrictionSiteMouseHandler(SequenceTypeEditor editor, RestrictionSiteInfoProvider infoProvider) {
        this.editor = editor;
        this.infoProvider = infoProvider;
    }

    /**
     * Highlight a specific site.
     */
    @Override
    public void highlightSite(Object handle, RestrictionSite site, MouseEvent evt) {
        // Nothing is recorded when the editor refuses the highlight, so a later clearHighlight for
        // this handle does nothing.
        if (editor.highlightObject(this, site)) {
            // The tooltip sits 10 pixels left of and 15 below the pointer; the negated tick start
            // is passed to the site's description.
            editor.setToolTip(this, evt.getX() - 10.0, evt.getY() + 15.0, site.getLongDescription(-editor.getLayoutModel().getTickStart()));
            // Select mode is swapped for the platform default while hovering; clearHighlight later
            // sets this handler's mode to null.
            if (editor.getMouseMode() == MouseMode.SELECT_MODE) {
                editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
            }
            hoveredObject = handle;
        }
    }

    /**
     * Clear the highlighting of a specific site.
     */
    @Override
    public void clearHighlight(Object handle) {
        // A clear for a different handle leaves the current highlight, tooltip and mode untouched.
        if (hoveredObject == handle) {
            editor.highlightObject(this, null);
            editor.removeToolTip(this);
            editor.clearStatusInformation(this);
            editor.setMouseMode(this, null);
            hoveredObject = null;
        }
    }

    /**
     * Shows the popup menu for a site.
     */
    @Override
    public void showSiteMenu(RestrictionSite cutter, MouseEvent evt) {
        WorkbenchManager manager = editor.getManager();
        ActionGroup ag = new ActionGroup(manager, "", "",
                                        ActionGroup.AREATYPE, null);
        // Select-site actions appear only in cloning mode, in their own group ahead of the common
        // one.
        if (infoProvider.isCloning()) {
            ActionGroup cloning = new ActionGroup(manager, "", "",
                                        ActionGroup.AREATYPE, null);
            cloning.addAction(new SelectCutterSiteAction());
            cloning.addAction(new SelectCutterSitesAction());
            addSiteActions(cloning, cutter);
            ag.addActionGroup(cloning);
        }

        ActionGroup cloning = new ActionGroup(manager, "", "",
                                        ActionGroup.AREATYPE, null);
        cloning.addAction(new AddCutAsAnnotationAction());
        // The compatible-ends action is added only when the license grants the dna feature.
        if (editor.getManager().getLicenseManager().
                        checkFeature("dna"))
            cloning.addAction(new AddEnzymesWithCompatibleEndsToSidePanelAction());
        // Must run after every action is added, since it only configures actions already in the
        // group.
        addSiteActions(cloning, cutter);
        ag.addActionGroup(cloning);

        // The popup opens at the event's coordinates on the editor's scroll pane.
        javax.swing.JPopupMenu popup = ag.getPopup();
        popup.show(editor.getScrollPane(), evt.getX(), evt.getY());
    }

    private void addSiteActions(ActionGroup ag, RestrictionSite cutter) {
        // Each contained action is cast to AbstractSequenceCutterAction, so only such actions may
        // be put in these groups; context is set before init.
        for (ClcAction a : (List<ClcAction>) (List) ag.getContainedActions()) {
            ((AbstractSequenceCutterAction) a).setContext(editor, infoProvider, cutter);
            a.init(editor.getManager());
		}
    }
}
