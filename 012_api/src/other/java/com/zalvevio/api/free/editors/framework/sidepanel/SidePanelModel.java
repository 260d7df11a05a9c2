package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelDataChangedEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelExpandedEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelListenerEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SupportsEventBlocks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Source for SidePanelContainer, defines content and state as well as behavior
 * specific to a particular instantiation depending on e.g. tool or input data.
 *
 * Most models should use State to represent state, both when saved and loaded,
 * so that the model can be persisted to preferences if included in a user
 * profile.
 *
 */
public abstract class SidePanelModel implements Cleanupable {

    /**
     * A copy-on-write list lets listeners add or remove listeners while an event is being
     * dispatched.
     */
    private List<SidePanelListener> modelListeners = new CopyOnWriteArrayList<SidePanelListener>();
    private boolean expanded = false;
    private String title;

    private static final String UKEY_EXPANDED = "expanded";
    private static final String UKEY_SUBMODEL = "submodel";
    /**
     * Nesting depth of event blocks; supported events are deferred while it is above zero.
     */
    private int eventBlocks = 0;
    /**
     * Keyed by event class, so only the latest event of each class survives a block, replayed in
     * first-seen order.
     */
    private Map<Class<?>, SidePanelEvent> delayedEvents = new LinkedHashMap<Class<?>, SidePanelEvent>();

    public SidePanelModel(String title) {
        this.title = title;
    }

    /**
     * Load the side panel's configuration. Subclasses are expected to save and
     * restore their data exactly if possible.
     *
     * @param state the state to load. If state has changed from before,
     * listeners must be notified. (That is, fireModelChanged() must be called.)
     */
    protected abstract void loadModel(State state);

    /**
     * Save this side panel's state and configuration.
     *
     * @return the state for this panel, may not be null.
     */
    protected abstract State saveModel();

    /**
     * Load the side panel's full state and configuration.
     *
     * @param state the state to load.
     */
    public final void load(State state) {
        // The block delivers the expanded and submodel changes once, after both are applied;
        // finally keeps the count balanced if loadModel throws.
        startEventBlock();
        try {
            // A missing key keeps the current expanded value.
            setExpanded(state.get(UKEY_EXPANDED, Boolean.class, expanded));
            loadModel(state.getChild(UKEY_SUBMODEL));
        } finally {
            endEventBlock();
        }
    }

    /**
     * Defers all model changed events until the call to endEventBlock. Blocks
     * can be nested, and the event is actually fired when the last end event
     * block bloc is closed.
     */
    public final void startEventBlock() {
        eventBlocks++;
    }

    /**
     * Terminates the latest event block. If calls to startEventBlock and
     * endEventBlock do not match, this will cause an illegal state exception.
     */
    public final void endEventBlock() {
        // An unbalanced end throws instead of driving the counter negative.
        if (eventBlocks == 0) {
            throw new IllegalStateException("No event blocks to terminate");
        }
        eventBlocks--;

        // Only the outermost end replays the deferred events.
        if (eventBlocks == 0) {
            for (SidePanelEvent e : delayedEvents.values()) {
                fireModelChanged(e);
            }
            // A data-changed event is always sent when a block closes, even if only, say, an
            // expanded event was deferred.
            if (!delayedEvents.containsKey(SidePanelDataChangedEvent.class)) {
                fireModelChanged();
            }
            // Cleared after dispatch, so the next outermost block starts empty.
            delayedEvents.clear();
        }
    }

    /**
     * Save the side panel's full state and configuration.
     *
     * @return the state for this panel.
     */
    public final State save() {
        State state = new State();
        // These keys must match the ones load reads; the submodel state is stored as a child.
        state.put(UKEY_EXPANDED, expanded);
        state.put(UKEY_SUBMODEL, saveModel());
        return state;
    }

    /**
     * Add a listener which gets called whenever the contents, title or state of
     * the panel is changed.
     *
     * @param listener The listener to be added.
     */
    public final void addSidePanelListener(final SidePanelListener listener, boolean notifyLater) {
        modelListeners.add(listener);
        // Sends the new listener an initial event on the Swing event thread, after the current
        // call returns.
        if (notifyLater) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.modelChanged(SidePanelModel.this, new SidePanelListenerEvent());
                }
            });
        }
    }

    public final void addSidePanelListener(SidePanelListener listener) {
        addSidePanelListener(listener, false);
    }

    /**
     * Remove an added listener from the panel.
     *
     * @param listener The listener to be removed.
     */
    public final void removeSidePanelListener(SidePanelListener listener) {
        modelListeners.remove(listener);
    }

    /**
     * Called to fire changed events to all registered listeners.
     *
     */
    protected void fireModelChanged() {
        fireModelChanged(new SidePanelDataChangedEvent());
    }

    /**
     * Used by listeners to notify listeners that the content or data model has
     * changed and that the panel might need to be refreshed. After calling this
     * method, the listeners associated with this component are each called.
     * <p/>
     * The event must be a subclass of SidePanelEvent. If event blocks are in
     * use and the event supports them, it is deferred until the last block ends.
     *
     * @param event The event to send to all listeners.
     */
    protected final void fireModelChanged(SidePanelEvent event) {
        // Events whose class lacks SupportsEventBlocks are delivered at once, even inside a block.
        if (0 < eventBlocks && supportsEventBlocks(event)) {
            // A later event of the same class replaces the earlier one but keeps its place in the
            // replay order.
            delayedEvents.put(event.getClass(), event);
            return;

        }
        for (SidePanelListener listener : modelListeners) {
            listener.modelChanged(this, event);
        }
    }

    private boolean supportsEventBlocks(SidePanelEvent event) {
        // Checks the event's runtime class, not the declared parameter type.
        return event.getClass().getAnnotation(SupportsEventBlocks.class) != null;
    }

    public final boolean getExpanded() {
        return expanded;
    }

    public final void setExpanded(boolean expanded) {
        // No event is fired when the value is unchanged.
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        fireModelChanged(new SidePanelExpandedEvent());
    }

    public final void toggleExpanded() {
        setExpanded(!expanded);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
        // Fires even when the title is unchanged.
        fireModelChanged();
    }

    /**
     * Gets the id of the current container. The id is used for persistence and
     * must be simple and clear (e.g. mergeReads). Note the id is not the title
     * of this particular instance, but the title of the structure.
     *
     * @return the side panels id
     */
    public abstract String getId();

    /**
     * Nothing to release by default; subclasses override as needed.
     */
    @Override
    public void cleanup() {
    }
}
