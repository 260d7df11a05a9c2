package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;

/**
 * This listener will not need to listen to caused by itself, but only to other
 * sources. If it is self implementors should not do anything to avoid recursion
 * between observers.
 */
public interface HighlightListener {
    /**
     * Ignore calls where source is this listener itself; otherwise observers re-highlight each
     * other in a loop.
     */
    void objectHighLighted(CanvasRendererContext ctx, Object object, Object source);
}
