/*
 * Holds the drawing info of one structure under one layout strategy. Link, stem and loop infos sit
 * in a single list in that order, and a sublist view covers each kind. Layout info is saved to and
 * loaded from the structure as an AffineTransform array stored under the strategy id. The array is
 * built and read by walking the structure with callBackIterateElements, so an element's slot is
 * its position in that walk. createPlanePositionProvider combines one provider per unit.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.CompositePlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElementCallBackIterator;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureUnit;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureUnitCallBackIterator;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public final class DefaultRnaSecondaryStructureDrawingInfo implements RnaSecondaryStructureDrawingInfo {

    private final RnaSecondaryStructure structure;
    private final String layoutStrategy;
    private final List<RnaSecondaryStructureElementDrawingInfo> allInfo;
    /**
     * Links fill allInfo from 0 up to firstStemIndex, stems up to firstLoopIndex, and loops the
     * rest. For example, 1 link, 3 stems and 3 loops give 1 and 4.
     */
    private final int firstStemIndex, firstLoopIndex;

    public DefaultRnaSecondaryStructureDrawingInfo(RnaSecondaryStructure structure,
                                                   String layoutStrategy,
                                                   List<RnaSecondaryStructureElementDrawingInfo> linkInfo,
                                                   List<RnaSecondaryStructureElementDrawingInfo> stemInfo,
                                                   List<RnaSecondaryStructureElementDrawingInfo> loopInfo) {
        this.structure = structure;
        this.layoutStrategy = layoutStrategy;

        this.allInfo = new ArrayList<RnaSecondaryStructureElementDrawingInfo>(linkInfo.size() + stemInfo.size() + loopInfo.size());
        this.allInfo.addAll(linkInfo);
        this.allInfo.addAll(stemInfo);
        this.allInfo.addAll(loopInfo);

        this.firstStemIndex = linkInfo.size();
        this.firstLoopIndex = firstStemIndex + stemInfo.size();
    }

    @Override
    public String getLayoutStrategy() {
        return layoutStrategy;
    }

    @Override
    public void saveLayoutInfo(ApplicationContext applicationContext) {
        structure.setLayoutInfo(layoutStrategy, getLayoutInfo(), applicationContext);
    }

    AffineTransform[] getLayoutInfo() {
        final AffineTransform[] layoutInfo = new AffineTransform[allInfo.size()];
        // A one-element array lets the anonymous iterator update the flag, because locals captured
        // by it must be effectively final.
        final boolean allNull[] = new boolean[]{true};
        structure.callBackIterateElements(new RnaSecondaryStructureElementCallBackIterator() {
            private int index = 0;

            @Override
            public void handleElement(RnaSecondaryStructureElement element) {
                // Reads each element's own drawing info, not the entries of allInfo, and takes the
                // slot by iteration order.
                final AffineTransform transform = element.getDrawingInfo().getLayoutInfo();
                layoutInfo[index++] = transform;
                allNull[0] &= transform == null;
            }
        });
        // Returns null instead of an array of nulls when every element reports no layout info.
        return allNull[0] ? null : layoutInfo;
    }

    @Override
    public void loadLayoutInfo() {
        setLayoutInfo(structure.getLayoutInfo(layoutStrategy));
    }

    void setLayoutInfo(final AffineTransform[] layoutInfo) {
        structure.callBackIterateElements(new RnaSecondaryStructureElementCallBackIterator() {
            private int index = 0;

            @Override
            public void handleElement(RnaSecondaryStructureElement element) {
                // A null array passes null to every element; otherwise the array must hold at
                // least one slot per element in the same walk order as getLayoutInfo.
                element.getDrawingInfo().setLayoutInfo(layoutInfo == null ? null : layoutInfo[index]);
                ++index;
            }
        });
        // A second pass runs after every element has its layout info set, so each update sees its
        // adjacent elements' final values.
        structure.callBackIterateElements(new RnaSecondaryStructureElementCallBackIterator() {
            @Override
            public void handleElement(RnaSecondaryStructureElement element) {
                element.getDrawingInfo().updateAfterLayoutInfoSetOnAdjacentElements();
            }
        });
    }

    @Override
    public PlanePositionProvider createPlanePositionProvider() {
        final List<PlanePositionProvider> providers = new ArrayList<PlanePositionProvider>(allInfo.size());
        // Adds one provider per unit in iteration order; index is the unit's index within its
        // element.
        structure.callBackIterateUnits(new RnaSecondaryStructureUnitCallBackIterator() {
            @Override
            public void handleUnit(RnaSecondaryStructureElement element, int index, RnaSecondaryStructureUnit unit) {
                providers.add(element.getDrawingInfo().getPlanePositionProvider(index));
            }
        });
        return new CompositePlanePositionProvider(providers);
    }

    @Override
    public final List<RnaSecondaryStructureElementDrawingInfo> getElementDrawingInfo() {
        return allInfo;
    }

    @Override
    public final List<RnaSecondaryStructureElementDrawingInfo> getLinkElementDrawingInfo() {
        // These sublists are views of allInfo, not copies.
        return allInfo.subList(0, firstStemIndex);
    }

    @Override
    public final List<RnaSecondaryStructureElementDrawingInfo> getStemElementDrawingInfo() {
        return allInfo.subList(firstStemIndex, firstLoopIndex);
    }

    @Override
    public final List<RnaSecondaryStructureElementDrawingInfo> getLoopElementDrawingInfo() {
        return allInfo.subList(firstLoopIndex, allInfo.size());
    }
}
