package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

/**
 * Interface for classes that keep track of the listeners of changes in the TrackEditor
 */
public interface TrackEditorListenerSupport {
    /**
     * Adds the given track editor listener.
     */
    void addListener(TrackEditorListener listener);

    /**
     * Removes the given track editor listener
     */
    void removeListener(TrackEditorListener listener);

    /**
     * Informs the support object, that a number of changes that might trigger different listener actions are going to be invoked. The
     * listener invokation is deferred until endUpdateBlock is called the following number of times startUpdateBlock was called.
     */
    void startUpdateBlock();

    /**
     * Informs the support object, and causes all the listener notifications that were delayed since the first startUpdateBlock was called.
     */
    void endUpdateBlock();

    /**
     * Notifies listeners that the main chromosome has been set for the track editor.
     */
    void fireChromosomeChanged();

    /**
     * Notifies listeners that the insertions in the working copy state of the track editor have changed.
     */
    void fireInsertionsChanged();

    /**
     * Notifies listeners that the view bounds of the main sequence view area has changed.
     */
    void fireViewBoundsChanged();

    /**
     * Notifies listeners that the main layout of the editor has changed.
     */
    void fireLayoutChanged();

    /**
     * Notifies listeners that text information has changed.
     */
    void fireTextChanged();

    /**
     * Notifies listeners that the rendering of the editor has changed.
     */
    void fireRenderingChanged();

    /**
     * Notifies listeners that the view position of the editor has changed in some sense.
     * @param newViewPosition new view position
     * @param includeLocalToolTracks if true, local tool tracks (see {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.framework.RedrawNotifiableTrack}) should also be notified.
     */
    void fireViewPositionChanged(ViewPosition newViewPosition, boolean includeLocalToolTracks);
}
