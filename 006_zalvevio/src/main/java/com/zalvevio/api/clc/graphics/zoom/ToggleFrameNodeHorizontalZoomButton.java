/*
 * Implements the horizontal zoom button's scale bounds and current scale by reading and writing
 * the X-scale values of the node from getFrameNode, so toggling zoom changes that node's allowed
 * X-scale range directly. The editor bounds are still left to subclasses.
 */
package com.zalvevio.api.clc.graphics.zoom;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public abstract class ToggleFrameNodeHorizontalZoomButton extends ToggleHorizontalZoomButton {

    /**
     * Implements Serializable
     */
    private static final long serialVersionUID = 1L;

    protected abstract RootDrawingNode getFrameNode();

    @Override
    protected double getMinScaleX() {
        return getFrameNode().getMinScaleX();
    }

    @Override
    protected void setMinScaleX(double scale) {
        getFrameNode().setMinScaleX(scale);
    }

    @Override
    protected double getMaxScaleX() {
       return getFrameNode().getMaxScaleX();
    }

    @Override
    protected void setMaxScaleX(double scale) {
        getFrameNode().setMaxScaleX(scale);
    }

    @Override
    protected double getScaleX() {
        return getFrameNode().getScaleX();
    }
}
