/*
 * Marker type for rendering contexts of primer alignment editors; it adds no members.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;

public interface PrimerAlignmentCanvasRendererContext extends AlignmentCanvasRendererContext {
}
