package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.gui.dialog.BusyDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Loads the tracks column names into the value components
 */
class LoadButtonListener implements ActionListener
{
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new LoadButtonListener
     * @param editor the filter criteria editor
     */
    LoadButtonListener(final FilterCriteriaEditor editor)
    {
        this.editor = editor;
    }

    /**
     * Called whenever the button is clicked
     * @param arg0 the action event
     */
    public void actionPerformed(final ActionEvent arg0)
    {
        // The first 10% is marked done at once. The busy dialog shows the remaining 90% as a
        // child, while LoadTask reports on the parent.
        Activity activity = new ProgressMeasurer();
        activity.setProgress(0.1);
        Activity child = activity.getChildActivity(0.9);
        BusyDialog.showBusyMessageWithProgress("Loading Annotations", editor.workbenchManager.getCurrentMainFrame(), child, editor.new LoadTask(activity));
    }
}
