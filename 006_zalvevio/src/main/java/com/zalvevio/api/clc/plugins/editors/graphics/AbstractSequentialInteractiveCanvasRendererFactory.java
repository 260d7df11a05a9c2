/*
 * Creates the mouse listeners for interactive alignment and mark nodes, plus the SVG printing
 * decorator, for a sequential canvas renderer factory. Every listener method follows one pattern.
 * It checks that the rendering context is an editor, throws IllegalStateException built from the
 * GraphicsRendererUtils template if it is not, and otherwise passes the node or index to a new
 * listener together with the context cast to that editor type.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AlignmentInteractiveGraphNodeMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AlignmentInteractiveGraphNodeMouseListener;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.MarkNodeInteractiveMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentInteractiveSequenceGraphNodeMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentInteractiveSequenceGraphNodeMouseListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;
import com.zalvevio.api.clc.print.fo.GraphicsPrinterSvgDecorator;
import com.zalvevio.api.clc.print.fo.InteractiveGraphicsPrinterSvgDecorator;

import java.awt.event.MouseListener;

import javax.swing.event.MouseInputListener;

/**
 * Implementation of the interactive canvas renderer methods that creates
 * interactive listeners, requiring an editor as rendering context
 * <p>
 *
 */
//------------------------------------------------------------------------
public abstract class AbstractSequentialInteractiveCanvasRendererFactory implements SequentialCanvasRendererFactory
//------------------------------------------------------------------------
{
    
    
    
    /**
     * Sequence graph nodes in an alignment get an input listener, receiving both button and motion
     * events, only inside a SequenceTypeEditor; a new listener is created on each call.
     */
    @Override
    //------------------------------------------------------------------------
    public MouseInputListener createAlignmentSequenceGraphNodeMouseInputListener(
            AlignmentSequenceGraphNode node,
            SequenceTypeCanvasRendererContext canvasRendererContext)
    //------------------------------------------------------------------------
    {
        // The type is checked before the cast below; a null context fails this test and then
        // throws NullPointerException from getClass rather than IllegalStateException.
        if(!(canvasRendererContext instanceof SequenceTypeEditor))
        {
            // The message names the offending context, e.g. "(context was [a.b.Renderer])"; for an
            // anonymous or local class getCanonicalName returns null and the message shows [null].
            throw new IllegalStateException(String.format(
                    GraphicsRendererUtils.NON_EDITOR_ENVIRONMENT_MESSAGE_TEMPLATE, 
                    canvasRendererContext.getClass().getCanonicalName()));
        }
        return new AlignmentInteractiveSequenceGraphNodeMouseInputListener(node, 
                (SequenceTypeEditor)canvasRendererContext);
    }

    /**
     * Same editor requirement as above, but returns a plain MouseListener for a sequence graph
     * node, without motion events.
     */
    @Override
    //------------------------------------------------------------------------
    public MouseListener createAlignmentSequenceGraphNodeMouseListener(
            AlignmentSequenceGraphNode node,
            SequenceTypeCanvasRendererContext canvasRendererContext)
    //------------------------------------------------------------------------
    {
        if(!(canvasRendererContext instanceof SequenceTypeEditor))
        {
            throw new IllegalStateException(String.format(
                    GraphicsRendererUtils.NON_EDITOR_ENVIRONMENT_MESSAGE_TEMPLATE, 
                    canvasRendererContext.getClass().getCanonicalName()));
        }
        return new AlignmentInteractiveSequenceGraphNodeMouseListener(node, 
                (SequenceTypeEditor)canvasRendererContext);
    }

    /**
     * Mark nodes are addressed by index and need a MultiSequenceEditor rather than a
     * SequenceTypeEditor; any other context takes the same exception path.
     */
    @Override
    //------------------------------------------------------------------------
    public MouseInputListener createMarkNodeMouseInputListener(int index,
            MultiSequenceCanvasRendererContext canvasRendererContext)
    //------------------------------------------------------------------------
    {
        if(!(canvasRendererContext instanceof MultiSequenceEditor))
        {
            throw new IllegalStateException(String.format(
                    GraphicsRendererUtils.NON_EDITOR_ENVIRONMENT_MESSAGE_TEMPLATE, 
                    canvasRendererContext.getClass().getCanonicalName()));
        }
        return new MarkNodeInteractiveMouseInputListener(index, 
                (MultiSequenceEditor)canvasRendererContext); 
    }

    /**
     * Alignment graph nodes, as opposed to alignment sequence graph nodes, get their own input
     * listener type under the same SequenceTypeEditor check.
     */
    @Override
    //------------------------------------------------------------------------
    public MouseInputListener createAlignmentGraphNodeMouseInputListener(
            AlignmentGraphNode node, 
            SequenceTypeCanvasRendererContext canvasRendererContext)
    //------------------------------------------------------------------------
    {
        if(!(canvasRendererContext instanceof SequenceTypeEditor))
        {
            throw new IllegalStateException(String.format(
                    GraphicsRendererUtils.NON_EDITOR_ENVIRONMENT_MESSAGE_TEMPLATE, 
                    canvasRendererContext.getClass().getCanonicalName()));
        }
        return new AlignmentInteractiveGraphNodeMouseInputListener(node, 
                (SequenceTypeEditor)canvasRendererContext);   
    }

    /**
     * Button-only listener for alignment graph nodes, guarded like the other listener methods.
     */
    @Override
    //------------------------------------------------------------------------
    public MouseListener createAlignmentGraphNodeMouseListener(
            AlignmentGraphNode node,
            SequenceTypeCanvasRendererContext canvasRendererContext)
    //------------------------------------------------------------------------
    {
        if(!(canvasRendererContext instanceof SequenceTypeEditor))
        {
            throw new IllegalStateException(String.format(
                    GraphicsRendererUtils.NON_EDITOR_ENVIRONMENT_MESSAGE_TEMPLATE, 
                    canvasRendererContext.getClass().getCanonicalName()));
        }
        return new AlignmentInteractiveGraphNodeMouseListener(node, 
                (SequenceTypeEditor)canvasRendererContext);
    }
    
    /**
     * Returns a new interactive SVG decorator on each call; it takes no context, so no editor
     * check applies here.
     */
    @Override
    public GraphicsPrinterSvgDecorator createGraphicsPrinterSvgDecorator() {
    	return new InteractiveGraphicsPrinterSvgDecorator();
    }
}
