/*
 * Drawing contract for a variant track session: each pass is first set up with render settings and
 * insertion positions, then paints linkage groups or highlights a single variant's group.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;

import java.util.List;

public interface VariantTrackSessionRenderer extends TrackSessionRenderer<VariantTrackSessionRenderer> {
    void setHeight(double height);
    /**
     * With highlight true, the node keeps hit-test records from the last full draw.
     */
    void initFeatureRendering(FeatureRenderSettings frs, InsertionPositionProvider insPoser, boolean simple, boolean highlight);
    DrawingResult drawLinkageGroups(List<LinkageGroupInfo> linkageGroups);
    void highlightLinkageGroup(VariantInfo group);
}
