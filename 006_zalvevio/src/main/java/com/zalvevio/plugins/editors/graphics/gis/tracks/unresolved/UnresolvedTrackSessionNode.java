/*
 * Session node for tracks that draw nothing: it reports no scales and turns the height given to
 * setHeight into a vertical range that starts at zero.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;

public class UnresolvedTrackSessionNode extends AbstractTrackSessionNode<UnresolvedTrackSessionRenderer>
        implements UnresolvedTrackSessionRenderer {

    public UnresolvedTrackSessionNode(UnresolvedTrackSessionRendererPresentationModel model,
            RendererConfiguration config) {
        super(model, config);
    }

    @Override
    public boolean hasScales() {
        return false;
    }

    @Override
    public void setHeight(double height) {
        // The range always starts at zero, so a height of 20 gives a range from 0 to 20.
        setMinY(0);
        setMaxY(height);
    }

}
