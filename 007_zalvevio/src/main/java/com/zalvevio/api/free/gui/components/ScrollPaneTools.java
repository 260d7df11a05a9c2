package com.zalvevio.api.free.gui.components;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * The following methods can be used to make 
 * the vertical scroll bar/wheel go faster by 
 * increasing the step size.
 */
public class ScrollPaneTools {
	/**
	 * With these values, one page-area click scrolls as far as three unit steps (48 = 3 × 16).
	 */
	public final static int PREFERRED_UNIT_INCREMENT	= 16;
	public final static int PREFERRED_BLOCK_INCREMENT	= 48;


	/**
	 * Applies both the unit and block increments to the vertical bar.
	 */
	public static void speedUpVerticalScrolling(JScrollPane scrollPane)
	/*
	 * The following method can be used to make 
	 * the vertical scroll bar/wheel go faster by 
	 * increasing the step size. 
	 */
	{
		speedUpVerticalScrollingUnits(scrollPane);
		speedUpVerticalScrollingBlocks(scrollPane);
	}


	public static void speedUpVerticalScrollingUnits(JScrollPane scrollPane)
	/*
	 * The following method can be used to make 
	 * the vertical scroll bar/wheel go faster by 
	 * increasing the step size. 
	 */
	{
		// Setting the increment explicitly makes the scroll pane's bar use it instead of asking a
		// Scrollable view for its own.
		JScrollBar verticalScrollBar	= scrollPane.getVerticalScrollBar();
		verticalScrollBar.setUnitIncrement(PREFERRED_UNIT_INCREMENT);
	}

	/**
	 * Private, so block speed-up is reached only through speedUpVerticalScrolling.
	 */
	private static void speedUpVerticalScrollingBlocks(JScrollPane scrollPane)
	/*
	 * The following method can be used to make 
	 * the vertical scroll bar/wheel go faster by 
	 * increasing the step size. 
	 */
	{
		JScrollBar verticalScrollBar	= scrollPane.getVerticalScrollBar();
		verticalScrollBar.setBlockIncrement(PREFERRED_BLOCK_INCREMENT);
	}



	/**
	 * Same as the vertical version, for the horizontal bar.
	 */
	public static void speedUpHorizontalScrolling(JScrollPane scrollPane)
	/*
	 * The following method can be used to make 
	 * the horizontal scroll bar/wheel go faster by 
	 * increasing the step size. 
	 */
	{
		speedUpHorizontalScrollingUnits(scrollPane);
		speedUpHorizontalScrollingBlocks(scrollPane);

	}

	public static void speedUpHorizontalScrollingUnits(JScrollPane scrollPane)
	/*
	 * The following method can be used to make 
	 * the horizontal scroll bar/wheel go faster by 
	 * increasing the step size. 
	 */
	{
		JScrollBar horizontalScrollBar	= scrollPane.getHorizontalScrollBar();
		horizontalScrollBar.setUnitIncrement(PREFERRED_UNIT_INCREMENT);
	}

	/**
	 * Private, so it is reached only through speedUpHorizontalScrolling.
	 */
	private static void speedUpHorizontalScrollingBlocks(JScrollPane scrollPane)
	/*
	 * The following method can be used to make 
	 * the horizontal scroll bar/wheel go faster by 
	 * increasing the step size. 
	 */
	{
		JScrollBar horizontalScrollBar	= scrollPane.getHorizontalScrollBar();
		horizontalScrollBar.setBlockIncrement(PREFERRED_BLOCK_INCREMENT);
	}

}
