package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

/**
 * Callbacks delivered through TrackEditorListenerSupport. While an update block is open there,
 * delivery waits until the matching outermost endUpdateBlock call.
 */
public interface TrackEditorListener {
    /**
     * Notifies listeners that the main chromosome has been set for the track editor.
     */
    void chromosomeChanged();

    /**
     * Notifies listeners that the insertions in the working copy state of the track editor have changed.
     */
    void insertionsChanged();

    /**
     * Notifies listeners that the view bounds of the main sequence view area has changed.
     */
    void viewBoundsChanged();

    /**
     * Notifies listeners that the main layout of the editor has changed.
     */
    void layoutChanged();

    /**
     * Notifies listeners that the rendering of the editor has changed.
     */
    void renderingChanged();

    /**
     * Notifies listeners that text information has changed.
     */
    void textChanged();

    /**
     * Notifies listeners that the view position of the editor has changed in some sense.
     * @param newViewPosition new view position if this object is not null. If this object is null this mean that the new view position has been invalidated
     * @param includeLocalToolTracks if true, local tool tracks (see {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.framework.RedrawNotifiableTrack}) should also be notified.
     */
    void viewPositionChanged(ViewPosition newViewPosition, boolean includeLocalToolTracks);
}
