package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

/**
 * A base-class for <code>TrackMetadataRenderer</code> implementations.
 *
 */
public abstract class AbstractTrackMetadataNode extends ChildDrawingNode implements TrackMetadataRenderer {

    /**
     * Sole constructor.
     */
    public AbstractTrackMetadataNode() {
    }

    public abstract double getMinX();

    public abstract void doLayout(double y);

    /**
     * {@inheritDoc}
     */
    @Override
    public final void repaint() { // TODO: Is this necessary, or enough (or should setFont/setText not call repain)?
        // The method is final so subclasses cannot override it; it only delegates to
        // ChildDrawingNode.
        super.repaint();
    }

}
