/*
 * Declares a hook that toggles a clipless setting on a Graphics2D.
 */
package com.zalvevio.api.clc.print.fo;

import java.awt.Graphics2D;

public interface GraphicsPrinterSvgDecorator {
    void setCliplessWhenClcSVGGraphics2D(Graphics2D g, boolean setting);
}
