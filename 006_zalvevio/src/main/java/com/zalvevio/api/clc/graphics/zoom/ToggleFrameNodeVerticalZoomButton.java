/*
 * Implements the vertical zoom button's scale bounds and current scale by reading and writing the
 * Y-scale values of the node from getFrameNode, so toggling zoom changes that node's allowed
 * Y-scale range directly. The editor bounds are still left to subclasses.
 */
package com.zalvevio.api.clc.graphics.zoom;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public abstract class ToggleFrameNodeVerticalZoomButton extends ToggleVerticalZoomButton {

    /**
     * Implements Serializable
     */
    private static final long serialVersionUID = 1L;

    protected abstract RootDrawingNode getFrameNode();

    @Override
    protected double getMinScaleY() {
        return getFrameNode().getMinScaleY();
    }

    @Override
    protected void setMinScaleY(double scale) {
        getFrameNode().setMinScaleY(scale);
    }

    @Override
    protected double getMaxScaleY() {
       return getFrameNode().getMaxScaleY();
    }

    @Override
    protected void setMaxScaleY(double scale) {
        getFrameNode().setMaxScaleY(scale);
    }

    @Override
    protected double getScaleY() {
        return getFrameNode().getScaleY();
    }
}
