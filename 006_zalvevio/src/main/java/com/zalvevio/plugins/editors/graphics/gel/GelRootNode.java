/*
 * Root of the gel drawing tree. It owns one GelChildNode, sizes the drawing from the lane count,
 * lane width and vertical scale, and limits vertical zoom to between 0.2 and 20.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

class GelRootNode extends RootDrawingNode{

	private GelEditor editor;
	private GelChildNode childNode;

	GelRootNode(GelEditor editor, boolean resize){		
		this.editor = editor;
		childNode = new GelChildNode(editor);

		//Add child node (superclass method)
		addChild(childNode);
		if(resize) setSize();		
		this.setMinScaleY(0.2);
		this.setMaxScaleY(20);
	}

	/**
	 * RootDrawingNode setSize
	 */
	protected void setSize() {
		int laneCount = 0;
		int extraWidth = 0;
		// With no editor, for example after cleanup, the size is left unchanged.
		if (editor != null) {
		laneCount = editor.getGel().getLanes().size();
		if (editor.getModel().getIncludeMarker()) {
			extraWidth = (int) editor.getLaneWidth() * 3;
			}
		float y = ((float)getScaleY() * 100) + 10;
		// x runs from -5 to laneCount·laneWidth + 5, plus three lane widths with a marker. y runs
		// from the child's top to 100·scaleY + 15.
		setSize(-5,laneCount * editor.getLaneWidth() + 5 + extraWidth, childNode.getMinY(),y+5);
	}
	}

	public void cleanup(){
		super.cleanup();
		editor = null;
		if(childNode != null){
			childNode.cleanup();
			childNode = null;
		}
	}

}
