/*
 * Describes the "Sequence details" track of the linear sequence editor. For a sequence part it
 * builds one SequenceDetailNode and wraps it in a graph node spec labelled with the track name.
 * Its only state is the CloningInfoProviderFactory given at construction, which is passed
 * unchanged to every node and every clone.
 */
package com.zalvevio.gene.editors.vectoreditor.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.gene.editors.vectoreditor.drawing.SequenceDetailNode;
import com.zalvevio.plugins.editors.graphics.factories.CloningInfoProviderFactory;

public class SequenceDetailInfoProviderModel extends AbstractInfoProviderModel
    implements GraphInfoProviderModel, SequenceGraphNodeProviderModel
{
    /**
     * Identifier returned by getId, shared by all instances and clones.
     */
    public static final String ID = "SequenceDetailInfoProvider";
    private final CloningInfoProviderFactory infoProviderFactory;

    public SequenceDetailInfoProviderModel(final CloningInfoProviderFactory infoProviderFactory)
    {
        this.infoProviderFactory = infoProviderFactory;
    }

    public String getName()
    {
        return "Sequence details";
    }

    public String getId()
    {
        return ID;
    }

    /**
     * The editor model is not used, so the clone differs from this instance only in identity and
     * shares the same factory.
     */
    public SequenceDetailInfoProviderModel createClone(final SequenceTypeEditorModel editorModel)
    {
        return new SequenceDetailInfoProviderModel(infoProviderFactory);
    }

    /**
     * Showing or hiding the graph needs no work because this model holds no view state.
     */
    public void showGraphChanged(final boolean shown)
    {
    }

    public SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider,
            final LinearSequenceTypeCanvasRendererContext canvasRendererContext, final AbstractSequentialEditorRootNode rootNode, final MultiIndexer multiIndexer,
            final SequencePart sequencePart)
    {
        // Combines the multi-indexer with the given sequence part into the single BasicIndexer the
        // node works with.
        final BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
        // Exactly one node spec is returned, labelled "Sequence details" through getName.
        return SequenceGraphNodeSpec.createArray(
                new SequenceDetailNode(letterPositionProvider, linePositionProvider, canvasRendererContext, indexer, infoProviderFactory), getName());
    }

    /**
     * There are no settings, so resetting to factory defaults does nothing.
     */
    @Override
    protected void setToFactoryInternal()
    {
    }
}
