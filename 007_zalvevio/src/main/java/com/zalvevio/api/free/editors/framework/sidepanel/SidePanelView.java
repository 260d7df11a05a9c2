package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.KeyboardFocusMode;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A side panel view represents a view of the data kept in a
 * {@link SidePanelModel}.
 *
 */
public abstract class SidePanelView extends JPanel implements Cleanupable {

    /**
     * Format string taking one %s argument.
     */
    public static final String NAME_FORMAT = "Side panel view for %s";

    private static final long serialVersionUID = -5908452680926735228L;

    private SidePanelModel model;
    private SidePanelListener modelListener;

    private SidePanelGroup sidePanelGroup = null;

    /**
     * Creates a new side panel with corresponding model and view.
     *
     * @param model the SidePanelModel of this side panel.
     *
     */
    public SidePanelView(SidePanelModel model) {
        // init runs before the model field is set, so getModel() returns null inside init.
        // Subclasses should use the parameter instead.
        init(model);
        this.model = model;
        // Any model change rebuilds the view from the model and then revalidates the component.
        // The event itself is ignored.
        modelListener = new SidePanelListener() {
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent e) {
                updateUI(model);
                getComponent().revalidate();
            }
        };
        model.addSidePanelListener(modelListener, true);
    }

    /**
     * Certain views may need to interact with the underlying view. The
     * focus mode is ASK_COMPONENTS by default, but in some cases this
     * might not work/be very fast.
     *
     * Examples: JTables can interact with focus, but JLists can't.
     *
     * @return the preferred keyboard focus mode.
     */
    public KeyboardFocusMode getKeyboardFocusMode() {
        return KeyboardFocusMode.ASK_COMPONENTS;
    }

    /**
     * Sets the side panel group for this view.
     */
    public final void setSidePanelGroup(SidePanelGroup group) {
        this.sidePanelGroup = group;
    }

    /**
     * Returns the group the side panel is part of. If the side panel has not
     * been added to a group, <code>null</code> is returned instead.
     *
     * @return the group the side panel is part of. If the side panel has not
     * been added to a group, <code>null</code> is returned instead.
     */
    public final SidePanelGroup getSidePanelGroup() {
        return sidePanelGroup;
    }

    protected void init(SidePanelModel model) {
    }

    /**
     * Returns the component in this view.
     *
     * @return the component in this view.
     */
    public abstract JComponent getComponent();

    /**
     * Synchronizes this view with the model. The view rarely needs to know the
     * exact event that triggered the model change. By constraining the
     * interface to a modelChanged event, the constraint of only knowing the
     * modelChanged event is moved from the controlling side panel to the side
     * panel view itself where extensive communication among various list/table
     * views puts constraints on fine grained events.
     *
     * @param model the model to update the view from.
     */
    public abstract void updateUI(SidePanelModel model);

    /**
     * @return the model for this view.
     */
    public final SidePanelModel getModel() {
        return model;
    }

    @Override
    public void cleanup() {
        // The listener is removed first so that the model's own cleanup cannot call back into this
        // view. The view owns its model's cleanup.
        getModel().removeSidePanelListener(modelListener);
        getModel().cleanup();
    }

}
