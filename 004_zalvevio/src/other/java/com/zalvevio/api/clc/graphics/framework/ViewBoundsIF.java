/*
 * Position plus integer width and height of a view; RootDrawingNode reads and moves the position
 * while stretching.
 */
package com.zalvevio.api.clc.graphics.framework;

public interface ViewBoundsIF
{
	public double getPosition();
	public void setPosition( double position );
	public int getHeight();
	public int getWidth();

}
