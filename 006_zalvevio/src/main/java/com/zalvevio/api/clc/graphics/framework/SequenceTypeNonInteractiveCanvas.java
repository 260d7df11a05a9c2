/*
 * Maps a sequence position to an image coordinate at a given scale by asking the sequence type
 * editor root node. When that node yields no coordinate, the caller's default value is returned.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.SequenceTypeEditorRootNode;

import java.util.Optional;

public class SequenceTypeNonInteractiveCanvas extends NonInteractiveCanvas implements SequentialNonInteractiveCanvas {

    private final SequenceTypeEditorRootNode rootNode;
    
    public SequenceTypeNonInteractiveCanvas(NonInteractiveCanvasRendererContext canvasRenderingContext, SequenceTypeEditorRootNode rootNode) {
        super(canvasRenderingContext);
        this.rootNode = rootNode;
    }
    
    @Override
    public double getCoordinate(int position, double scale, double defaultValue) {
        // An empty result, for example for an invalid position, falls back to defaultValue.
        Optional<Double> coordinate = rootNode.getCoordinate(position, scale);
        if (!coordinate.isPresent()) {
            return defaultValue;
        }
        else {
            return coordinate.get();
        }
    }
}
