/*
 * Supplies report rendering with per-element output graphics, the page setup and new canvases;
 * ReportGraphicsEngine.append calls getOutputGraphics and createCanvas once per appended graphic.
 */
package com.zalvevio.api.clc.base.report;

import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.graphics.framework.CanvasIF;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.print.PageSetupModel;

public interface ReportGraphicsContext {
	
	public ClcOutputGraphicsIF getOutputGraphics(ReportGraphicsElement element);
	
	public PageSetupModel getPageSetupModel();
	
	public CanvasIF createCanvas();
}
