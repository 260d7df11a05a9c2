package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.util.State;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TreeLayoutModel {

    /**
     * Listeners may add or remove listeners while being notified, because iteration runs over a
     * snapshot.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    /**
     * Model settings states
     */
    private static final String KEY_SHOW_LEADING = "leading";
    private static final String KEY_SHOW_TRAILING = "trailing";
    private static final String KEY_SIZE = "size";

    /**
     * If true, this is a model for horizontal orientation of the tree, else vertical orientation.
     */
    private final boolean horizontal;

    private boolean showLeading;
    private boolean showTrailing;
    private TreeSize size;

    public TreeLayoutModel(boolean isHorizontal) {
        this.horizontal = isHorizontal;
        // This runs before any listener can be added, so its change event reaches no one.
        setToFactory();
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean showLeading() {
        return showLeading;
    }

    public boolean showTrailing() {
        return showTrailing;
    }

    public TreeSize getSize() {
        return size;
    }

    public void setShowLeading(boolean showLeading) {
        if (this.showLeading != showLeading) {
            this.showLeading = showLeading;
            fireChangeEvent();
        }
    }

    public void setShowTrailing(boolean showTrailing) {
        if (this.showTrailing != showTrailing) {
            this.showTrailing = showTrailing;
            fireChangeEvent();
        }
    }

    public void setTreeSize(TreeSize treeSize) {
        // TreeSize is compared by reference.
        if (size != treeSize) {
            size = treeSize;
            fireChangeEvent();
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void fireChangeEvent() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(changeEvent);
        }
    }

    /**
     * Answer with the model state.
     *
     * @return a state, never null
     */
    @SuppressWarnings("unused")
    public State getState() {
        State result = new State();
        result.put(KEY_SHOW_LEADING, showLeading);
        result.put(KEY_SHOW_TRAILING, showTrailing);
        // The size is stored by enum name, and setState maps it back with valueOf.
        result.put(KEY_SIZE, size.name());
        return result;
    }

    /**
     * Set the model state.
     *
     * @param state the new state
     */
    @SuppressWarnings("unused")
    public void setState(State state) {
        // The current values serve as defaults for keys absent from the state.
        showLeading = (Boolean) state.get(KEY_SHOW_LEADING, Boolean.class, showLeading);
        showTrailing = (Boolean) state.get(KEY_SHOW_TRAILING, Boolean.class, showTrailing);
        // valueOf throws IllegalArgumentException for a name that is not a TreeSize constant.
        size = TreeSize.valueOf((String) state.get(KEY_SIZE, String.class, size.name()));
        // This fires every time, even if nothing changed, unlike the single setters.
        fireChangeEvent();
    }

    /**
     * Set the model state to initial state.
     */
    public void setToFactory() {
        showLeading = true;
        // Trailing starts as the opposite of leading, so it is false.
        showTrailing = !showLeading;
        size = TreeSize.getDefault();
        fireChangeEvent();
    }

    /**
     * Set all model settings.
     *
     * @param showLeading should the leading tree be shown?
     * @param showTrailing should the trailing tree be shown?
     * @param treeSize the tree size
     */
    public void setAll(boolean showLeading, boolean showTrailing, TreeSize treeSize) {
        this.showLeading = showLeading;
        this.showTrailing = showTrailing;
        this.size = treeSize;
        // One event covers all three settings and is fired even when nothing changed.
        fireChangeEvent();
    }
}
