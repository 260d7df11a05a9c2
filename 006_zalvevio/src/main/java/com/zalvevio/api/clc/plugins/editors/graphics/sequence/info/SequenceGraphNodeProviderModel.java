/*
 * Declares a model that returns node specs for a linear canvas, given two position providers, a
 * root node, a MultiIndexer and a sequence part. Each spec pairs a sequential child node with a
 * canvas name and an editor name listener; the factories can leave either of those null.
 * SequenceGraphNodeSpec holds that triple in final fields, and its factories build arrays of zero
 * or one spec.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

public interface SequenceGraphNodeProviderModel {
    public SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider rangeProvider1, PositionProvider rangeProvider2, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, MultiIndexer indexer, SequencePart part);

    final class SequenceGraphNodeSpec {
        public final SequentialChildNode node;
        public final String canvasName;
        public final EditorNameListener editorNameListener;

        public SequenceGraphNodeSpec(SequentialChildNode node, String canvasName, EditorNameListener editorNameListener) {
            this.node = node;
            this.canvasName = canvasName;
            this.editorNameListener = editorNameListener;
        }

        /**
         * A zero-length array has no slots to change, so one shared instance serves every call to
         * createArray().
         */
        private static final SequenceGraphNodeSpec[] EMPTY_ARRAY = new SequenceGraphNodeSpec[0];
        public static SequenceGraphNodeSpec[] createArray() {
            return EMPTY_ARRAY;
        }

        public static SequenceGraphNodeSpec[] createArray(SequentialChildNode node) {
            // Sets both canvasName and editorNameListener to null; the two-argument form sets only
            // the listener to null.
            return new SequenceGraphNodeSpec[]{new SequenceGraphNodeSpec(node, null, null)};
        }

        public static SequenceGraphNodeSpec[] createArray(SequentialChildNode node, String canvasName) {
            return new SequenceGraphNodeSpec[]{new SequenceGraphNodeSpec(node, canvasName, null)};
        }
    }
}
