/*
 * Rendering context for clusters drawn without user interaction. Activation and popup requests are
 * ignored, and read rearranging and dragging of alignment endpoints are switched off. The cluster
 * is read from the inherited editor model.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.plugins.editors.graphics.sequence.LinearSequenceTypeNonInteractiveCanvasRendererContext;

import java.awt.event.MouseEvent;

public abstract class SequenceClusterNonInteractiveCanvasRendererContext
        extends LinearSequenceTypeNonInteractiveCanvasRendererContext<SequenceClusterEditorModel, SequenceCluster>
        implements SequenceClusterCanvasRendererContext {

    /**
     * Empty body: activating an object does nothing in this context.
     */
    @Override
    public void objectActivated(Object object) {
    }

    /**
     * Empty body: no popup menu is shown in this context.
     */
    @Override
    public void showPopupFor(Object object, MouseEvent e) {
    }

    @Override
    public boolean enableRearrangeReads() {
        return false;
    }

    @Override
    public boolean enableDragAlignmentEndpoints() {
        return false;
    }

    @Override
    public SequenceCluster getCluster() {
        // The cluster is fetched from the model on each call and is not cached, so it follows any
        // change to the model.
        return editorModel.getCluster();
    }

    @Override
    public SequenceClusterEditorModel getEditorModel() {
        return editorModel;
    }
}
