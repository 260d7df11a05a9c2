/*
 * Builds the primer track as a vertical stack of child rows, one group per primer length from the
 * side panel's minimum to its maximum length. Each group is either a single ultra-compact row over
 * all data providers, or one graph or blob row per shown provider. A running y position puts each
 * child under the previous one, and its final value becomes this node's height. Every child shares
 * the one StrandDataProvider built here.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameSpaceNode;
import com.zalvevio.gene.editors.primer.PrimerCanvasRendererContext;
import com.zalvevio.gene.editors.primer.PrimerInfoProviderFactory;
import com.zalvevio.gene.editors.primer.info.BinaryLazyDataProvider;
import com.zalvevio.gene.editors.primer.info.LazyDataProvider;
import com.zalvevio.gene.editors.primer.info.LimitedDataProvider;
import com.zalvevio.gene.editors.primer.info.PrimerInfoProviderModel;
import com.zalvevio.gene.editors.primer.info.StrandDataProvider;

import java.util.List;

public class PrimerNode
    extends SequentialChildNode
    implements NameSpaceNode {
    public PrimerNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                      PrimerCanvasRendererContext canvasRendererContext, PrimerInfoProviderModel infoProviderModel,
                      PrimerInfoProviderFactory primerInfoProviderFactory) {
        super(letterPositionProvider, linePositionProvider);

        int minLength = canvasRendererContext.getEditorModel().getPrimerSidePanelModel().getMinLength();
        int maxLength = canvasRendererContext.getEditorModel().getPrimerSidePanelModel().getMaxLength();

        List<LazyDataProvider> dataProviders = infoProviderModel.getShownDataProviders();

        // offsets used for layout
        double position = 0;
        // Each length group ends with 17 extra units and each row adds 7. For example, with two
        // shown providers whose rows are 10 high, one length adds 2*(10+7)+17 = 51 to the
        // position.
        double spaceBetweenLengths = 17;
        double spaceBetweenTypes = 7;

        // Created once and handed to every child row, so all rows read strand data from the same
        // instance.
        StrandDataProvider strandProvider = new StrandDataProvider(canvasRendererContext.getEditorModel());

        // The range is inclusive: a minimum of 18 and a maximum of 20 build three length groups.
        // If the minimum exceeds the maximum, no children are added and the height stays 0.
        for (int i = minLength; i <= maxLength; i++) {
            SequentialChildNode node = null;
            // Degrade to a more compact view
            if (infoProviderModel.isUltraCompact()) {
                node = new PrimerUltraCompactNode(letterPositionProvider, linePositionProvider, strandProvider,
                                                  canvasRendererContext, infoProviderModel.getAllDataProviders(), i,
                                                  primerInfoProviderFactory);
                node.setOffset(0, position);
                addChild(node);
                // Advancing by the child's own vertical extent keeps the rows from overlapping,
                // whatever height each child reports.
                position += node.getMaxY() - node.getMinY();
                position += spaceBetweenTypes;
            } else {
                for (LazyDataProvider dataProvider : dataProviders) {
                    // Graph rows are used only outside blob mode and only for a
                    // LimitedDataProvider. Every other provider that reaches the else branch must
                    // be a BinaryLazyDataProvider, or the cast throws ClassCastException.
                    if (!infoProviderModel.isBlob() && dataProvider instanceof LimitedDataProvider) {
                        node = new PrimerGraphNode(letterPositionProvider, linePositionProvider, strandProvider,
                                                   canvasRendererContext, (LimitedDataProvider)dataProvider, i,
                                                   primerInfoProviderFactory);
                    } else {
                        node = new PrimerBlobNode(letterPositionProvider, linePositionProvider, strandProvider,
                                                  canvasRendererContext, (BinaryLazyDataProvider)dataProvider, i,
                                                  primerInfoProviderFactory);
                    }
                    node.setOffset(0, position);
                    addChild(node);
                    position += node.getMaxY() - node.getMinY();
                    position += spaceBetweenTypes;
                }
            }
            position += spaceBetweenLengths;
        }

        // Set the height of this node
        setMaxY(position);
    }

    /**
     * Returns a constant left extent for the name space, independent of the length range or the
     * providers.
     */
    public double getSpaceMinX() {
        return -80;
    }
}
