/*
 * Defines how cut-site content is laid out for an alignment drawing node: an implementation turns
 * the two position providers, the editor, the indexer and the sequence part into an array of
 * entries. Each entry pairs a child node with an optional label and an optional name listener.
 * LayoutEntry's factories cover the common shapes: a shared empty array, and one-element arrays
 * without or with a label.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;

public interface CutSiteLayout
{
    public LayoutEntry[] layout(
        final PositionProvider horPosProvider,
        final PositionProvider verPosProvider,
        final AbstractLinearSequenceTypeEditor editor,
        final AlignmentDrawingNode drawNode,
        final MultiIndexer indexer,
        final SequencePart part);

    public static final class LayoutEntry
    {
        public final SequentialChildNode node;
        public final String label;
        public final EditorNameListener listener;
        /**
         * Shared by every emptyArray call; a zero-length array has no slots, so sharing it cannot
         * pass changes between callers.
         */
        private static final LayoutEntry[] EMPTY = new LayoutEntry[0];

        public LayoutEntry(SequentialChildNode node, String label,
                           EditorNameListener listener)
        {
            this.node = node;
            this.label = label;
            this.listener = listener;
        }

        public static LayoutEntry[] emptyArray() { return EMPTY; }

        public static LayoutEntry[] create(SequentialChildNode node)
        {
            return new LayoutEntry[] { new LayoutEntry(node, null, null) };
        }

        public static LayoutEntry[] createNamed(
            SequentialChildNode node, String label)
        {
            return new LayoutEntry[] { new LayoutEntry(node, label, null) };
        }
    }
}
