/*
 * Sends track editor change events to registered listeners, either at once or, while an update
 * block is open, as flags that are merged and released together when the outermost block ends.
 * Blocks nest through a counter, and each startUpdateBlock must be paired with one endUpdateBlock.
 * At release, each listener receives at most one structural call, chosen by priority, plus text
 * and view-position calls if those are pending.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTrackEditorListenerSupport implements TrackEditorListenerSupport {
    /**
     * The copy-on-write list is iterated over a snapshot, so a listener that adds or removes
     * listeners during a notification does not disturb the loop in progress.
     */
    private final List<TrackEditorListener> listeners = new CopyOnWriteArrayList<TrackEditorListener>();
    /**
     * Nesting depth of open update blocks; any value above zero defers all fire calls.
     */
    private int updateBlockLevel;
    private boolean chromosomeChanged = false;
    private boolean insertionsChanged = false;
    private boolean viewBoundsChanged = false;
    private boolean layoutChanged = false;
    private boolean textChanged = false;
    private boolean viewPositionChanged = false;
    /**
     * Only the most recent deferred view position and its insertions flag are kept; each later
     * fire inside a block overwrites them.
     */
    private ViewPosition requiredViewPosition;
    private boolean requiredFromNewInsertions;
    private boolean renderingChanged = false;

    public void addListener(TrackEditorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TrackEditorListener listener) {
        listeners.remove(listener);
    }

    private boolean isInUpdateBlock() {
        return 0 < updateBlockLevel;
    }

    public void startUpdateBlock() {
        updateBlockLevel++;
    }

    public void endUpdateBlock() {
        // An end without a matching start is rejected rather than letting the depth go negative.
        if(updateBlockLevel == 0) {
            throw new IllegalStateException("No update block to finish");
        }
        updateBlockLevel--;
        // if this was not a nested update block, release pending notifications
        if(updateBlockLevel == 0 && (chromosomeChanged || insertionsChanged || viewBoundsChanged
                || layoutChanged || textChanged || renderingChanged || viewPositionChanged)) {
            // Only the highest-priority pending change is delivered, in the order chromosome,
            // insertions, view bounds, layout, rendering. For example, if layout and rendering are
            // both pending, each listener gets only layoutChanged.
            for(TrackEditorListener listener : listeners) {
                if(chromosomeChanged) {
                    listener.chromosomeChanged();
                } else if(insertionsChanged) {
                    listener.insertionsChanged();
                } else if(viewBoundsChanged) {
                    listener.viewBoundsChanged();
                } else if(layoutChanged) {
                    listener.layoutChanged();
                } else if(renderingChanged) {
                    listener.renderingChanged();
                }
                // Text and view-position changes are delivered independently of the structural
                // change chosen above.
                if(textChanged) {
                    listener.textChanged();
                }
                if(viewPositionChanged) {
                    listener.viewPositionChanged(requiredViewPosition, requiredFromNewInsertions);
                }
            }
            // Flags are cleared only after every listener has been notified. Fire calls made by
            // listeners during the release see depth zero, so they are delivered at once and not
            // lost. The stored view position is left as is, but it is read only when its flag is
            // set.
            viewPositionChanged = false;
            renderingChanged = false;
            textChanged = false;
            layoutChanged = false;
            viewBoundsChanged = false;
            insertionsChanged = false;
            chromosomeChanged = false;
        }
    }

    public void fireChromosomeChanged() {
        // Every fire method follows this pattern: inside a block it only records a flag, and
        // outside a block it notifies each listener immediately.
        if(isInUpdateBlock()) {
            chromosomeChanged = true;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.chromosomeChanged();
            }
        }
    }

    public void fireInsertionsChanged() {
        if(isInUpdateBlock()) {
            insertionsChanged = true;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.insertionsChanged();
            }
        }
    }

    public void fireViewBoundsChanged() {
        if(isInUpdateBlock()) {
            viewBoundsChanged = true;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.viewBoundsChanged();
            }
        }
    }

    public void fireLayoutChanged() {
        if(isInUpdateBlock()) {
            layoutChanged = true;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.layoutChanged();
            }
        }
    }

    public void fireRenderingChanged() {
        if(isInUpdateBlock()) {
            renderingChanged = true;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.renderingChanged();
            }
        }
    }

    public void fireViewPositionChanged(ViewPosition viewPosition, boolean fromNewInsertions) {
        if(isInUpdateBlock()) {
            viewPositionChanged = true;
            requiredViewPosition = viewPosition;
            requiredFromNewInsertions = fromNewInsertions;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.viewPositionChanged(viewPosition, fromNewInsertions);
            }
        }
    }

    public void fireTextChanged() {
        if(isInUpdateBlock()) {
            textChanged = true;
        } else {
            for(TrackEditorListener listener : listeners) {
                listener.textChanged();
            }
        }
    }
}
