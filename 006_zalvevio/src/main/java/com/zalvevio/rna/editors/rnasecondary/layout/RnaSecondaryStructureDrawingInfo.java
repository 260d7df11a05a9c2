/*
 * Contract for a laid-out structure: it names its layout strategy, saves and loads per-element
 * layout info, lists element drawing info all together and by kind, and builds a position
 * provider.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;

import java.util.List;

public interface RnaSecondaryStructureDrawingInfo {
    String getLayoutStrategy();

    void saveLayoutInfo(ApplicationContext applicationContext);

    void loadLayoutInfo();

    List<RnaSecondaryStructureElementDrawingInfo> getElementDrawingInfo();
    List<RnaSecondaryStructureElementDrawingInfo> getLinkElementDrawingInfo();
    List<RnaSecondaryStructureElementDrawingInfo> getStemElementDrawingInfo();
    List<RnaSecondaryStructureElementDrawingInfo> getLoopElementDrawingInfo();

    PlanePositionProvider createPlanePositionProvider();
}
