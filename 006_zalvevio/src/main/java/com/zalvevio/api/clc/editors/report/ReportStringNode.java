/*
 * Wraps a report string element's text and font in a single StringNode child and sizes this node
 * from it. Width and height are read live from that child.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.graphics.graph.StringNode;

import java.awt.Font;

public class ReportStringNode extends ReportNode {
	protected StringNode sn;
	
	public ReportStringNode(ReportStringElement element){
		super();
		String s = element.getContent();
		sn = new StringNode(s, 0, 0, element.getFont());
		addChild(sn);
		setSize(0, sn.getWidth(), 0, sn.getHeight());
	}
	public double getWidth() {
		return sn.getWidth();
	}
	public double getHeight() {
		return sn.getHeight();
	}
	@Override
	public void setFont(Font font) {
		Font f = sn.getFont();
		// Only the face of the given font is used; the current style and size are kept.
		Font nFont = font.deriveFont( f.getStyle(), f.getSize() );
        sn.setFont(nFont);
	}
	/**
	 * No-op override, so the bounds set in the constructor stay as they are whenever this is
	 * called.
	 */
	@Override
	protected void setSize() {
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		if(sn!=null) sn.cleanup();
		sn=null;
	}
	
	
}
