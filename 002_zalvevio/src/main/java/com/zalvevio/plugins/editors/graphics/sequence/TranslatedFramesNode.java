/*
 * Builds one composite node that stacks a child node for each translation frame in the provider's
 * frame range. Subclasses create each frame node through createFrameNode, passing that frame's
 * value and strand. Each child gets a label and is placed below the previous child. The
 * constructor records the smallest label offset, which getMinLabelOffset exposes, and then sets
 * this node's Y bounds from the stacked children.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.plugins.editors.graphics.alignment.LabelNode;
import com.zalvevio.plugins.editors.graphics.alignment.OffsetAware;

public abstract class TranslatedFramesNode extends SequentialChildNode implements OffsetAware
{
    /**
     * Smallest label offset seen among the frame labels; it starts at 0.0, so it never holds a
     * positive value.
     */
    private double minLabelOffset;

    public TranslatedFramesNode(PositionProvider from, PositionProvider to, SequenceTypeEditor parent, MultiIndexer indexer,
            SequenceLocator sequenceLocator, final int row, AbstractTranslateInfoProvider translateInfoProvider)
    {
        super(from, to);
        // When set, the loop stops after the first frame node and its label, before any label
        // offset is compared.
        boolean bDoOnce = RenderFlags.stopAfterFirst;
        DoubleInt frames = translateInfoProvider.getFrames();
        // One node per frame from n1 up to but not including n2; for example, n1=3 and n2=6 give
        // three nodes for frames 3, 4 and 5.
        SequentialChildNode[] nodes = new SequentialChildNode[frames.n2 - frames.n1];
        minLabelOffset = 0.0;
        // Running total of child heights, so that child heights 10 and 12 give Y offsets 0, 10 and
        // 22.
        double offset = 0.0;
        for (int i = 0; i < nodes.length; i++)
        {
            // The provider arrays use absolute frame indices, so loop index i is shifted by n1.
            nodes[i] = createFrameNode(from,
                    to,
                    parent,
                    indexer,
                    sequenceLocator,
                    row,
                    translateInfoProvider,
                    translateInfoProvider.getFrameValues()[i + frames.n1],
                    translateInfoProvider.getStrandValues()[i + frames.n1]);

            // stack the frame nodes vertically
            nodes[i].setOffset(0.0, offset);
            offset += nodes[i].getMaxY() - nodes[i].getMinY();
            addChild(nodes[i]);
            LabelNode labelNode = new LabelNode(parent, null, frameNamePrefix + translateInfoProvider.getFrameNames()[i + frames.n1],
                    null);
            nodes[i].addChild(labelNode);
            if (bDoOnce)
            {
                break;
            }
            if (!bDoOnce && labelNode.getLabelOffset() < minLabelOffset)
            {
                minLabelOffset = labelNode.getLabelOffset();
            }
            if (bDoOnce)
            {
                break;
            }
        }
        if (!bDoOnce)
        {
            setMinY(nodes[0].getMinY());
        }
        SequentialChildNode lastNode = nodes[nodes.length - 1];
        // The bottom bound adds the last node's own Y offset to its maxY, which places the bound
        // after the whole stack.
        setMaxY(lastNode.getMaxY() + lastNode.getFullOffsetY());
    }

    public double getMinLabelOffset()
    {
        return minLabelOffset;
    }

    /**
     * Implemented by subclasses to build the node for one frame, with the frame value passed as
     * offset and the strand value passed as forward.
     */
    protected abstract SequentialChildNode createFrameNode(PositionProvider from, PositionProvider to, SequenceTypeEditor parent,
            MultiIndexer indexer, SequenceLocator sequenceLocator, final int row, AbstractTranslateInfoProvider translateInfoProvider,
            int offset, boolean forward);

    private static final String frameNamePrefix;

    static
    {
        frameNamePrefix = new String(new char[] {  })
                .intern();
    }
}
