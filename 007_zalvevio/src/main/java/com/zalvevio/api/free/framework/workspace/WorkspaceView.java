package com.zalvevio.api.free.framework.workspace;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxView;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

import javax.swing.JPanel;

/**
 * Base class for each workspace view. The purpose of each workspace view is to make the editor area
 * and navigator area look nice together. The <code>WorkspaceView</code> also controls the interaction between
 * these two parts.
 */
public abstract class WorkspaceView extends JPanel implements UserSettingsStateable, Cleanupable {

    /**
     * JPanel is Serializable, so this fixed serialVersionUID must stay unchanged for serialized
     * instances to remain readable.
     */
    private static final long serialVersionUID = -2272279882188364023L;

    /**
     * Part of the default implementation. Note that the contents of the calculationpanel must be persistent, so if you want to implement your own, create the
     * calculation panel and save it to an instance variable
     */
    public abstract void initCalculationActions();

    /**
     * Show the calculation panel.
     * @param shouldShowCalculationPanel
     */
    public abstract void showCalculationArea(boolean shouldShowCalculationPanel);

    /**
     * Should report the state left by the last showCalculationArea or
     * toggleCalculationPanelShowing call.
     */
    public abstract boolean isCalculationVisible();

    /**
     * changes showing state
     */
    public abstract void toggleCalculationPanelShowing();

    /**
     * Zoom the EditorAreArea
     */
    public abstract void zoom();

    /**
     * unzoom the EditorAreaArea
     */
    public abstract void unZoom();

    /**
     * Should report the state left by the last zoom or unZoom call.
     */
    public abstract boolean isZoomed();

    /**
     * Adds a navigator to the view.
     *
     * @param navigator
     */
    public abstract void addNavigator(Navigator navigator);

    /**
     * get a reference to the editor area
     * @return
     */
    public abstract EditorArea getEditorArea();

    /**
     * Add tabListener to the Navigatorarea and edit area
     */
    public abstract void addTabListener(WorkspaceViewTabListener workspaceViewTabListener);

    public abstract void removeTabListener(WorkspaceViewTabListener workspaceViewTabListener);

    public abstract int getCurrentNavigatorIndex();


    /**
     * Type Route for edit a clcObject. Normally, this calls the edit action on the right editor component (DO NOT USE THIS DIRECTLY, ONLY FOR IMPLEMENTATION)
     * @param objects
     */

    public abstract void edit(ClcObject[] objects, Editor editor);


    /**
     * initCalculationActions requires the panel contents to persist, so this should return the
     * same instance each time.
     */
    public abstract ToolboxView getCalculationPanel();

    /**
     * Pairs with getCurrentNavigatorIndex and has the same signature as
     * Workspace.setCurrentNavigatorIndex.
     */
    public abstract void setCurrentNavigatorIndex(int index);

    public abstract void showWorkbenchPanel(boolean shouldShow);

    public abstract boolean isWorkbenchPanelVisible();
}
