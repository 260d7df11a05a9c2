package com.zalvevio.api.free.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A renderer taking care of the different interactive decoration of product
 * colored UI widgets
 */

public final class ClcComponentRenderer {

	/**
	 * This marker has no state and is compared by identity. Only HORIZONTAL gets special handling;
	 * any other instance, or null, draws side strips.
	 */
	public static final class Orientation {
	}

	/**
	 * The orientation of the product color marker on a component. Either
	 * vertical strips at the left and right sides with the selected percentage
	 * of the width, or horizontal strips at the top and bottom with the
	 * selected percentage of the height
	 */
	public static final Orientation VERTICAL = new Orientation();

	public static final Orientation HORIZONTAL = new Orientation();

	/**
	 * This marker has no state and is compared by identity. Any instance other than the named
	 * constants paints like ORIGINAL_STATE.
	 */
	public static final class AppearanceState {
	}

	/**
	 * The different states for the toolbar button
	 */
	public static final AppearanceState ORIGINAL_STATE = new AppearanceState();

	public static final AppearanceState HOT_STATE = new AppearanceState();

	public static final AppearanceState SELECTEDSTATE = new AppearanceState();

	public static final AppearanceState PRESSED_STATE = new AppearanceState();

	public AppearanceState getCurrentState() {
		return currentState;
	}

	/**
	 * The component repaints at once, so the component must not be null.
	 */
	public void setCurrentState( final AppearanceState currentState ) {
		this.currentState = currentState;
		component.repaint();
	}

	private AppearanceState currentState = ClcComponentRenderer.ORIGINAL_STATE;

	private final static Color TOP_TOP_COLOR_PRESSED = new Color( 147, 149, 152 );

	private final static Color PRODUCT_COLOR = ProductColors.TOOLBAR_BUTTON_HIGHLIGHT_COLOR;

	private final JComponent component;

	private final Orientation orientation;

	private final float prodPercent;

	public ClcComponentRenderer( JComponent comp, Orientation orintation, int productPercentage ) {
		this.component = comp;
		this.orientation = orintation;
		// For example, a percentage of 10 gives 0.1. On a 30 pixel high component, each strip is
		// then (int)(30 * 0.1) = 3 pixels.
		prodPercent = ( productPercentage / 100.0f );
	}

	public void render( Graphics g ) {
		Graphics2D graphics = ( Graphics2D ) g;
		// Painting starts at 0,0, so g must use the component's own coordinates.
		int x = ( int ) component.getBounds().getWidth();
		int y = ( int ) component.getBounds().getHeight();

		// Paint the back ground color
		if ( currentState == SELECTEDSTATE ) {
			graphics.setColor( ClcComponentRenderer.TOP_TOP_COLOR_PRESSED );
			graphics.fillRect( 0, 0, x, y );
		} else if ( currentState == PRESSED_STATE ) {
			graphics.setColor( ClcComponentRenderer.TOP_TOP_COLOR_PRESSED );
			graphics.fillRect( 0, 0, x, y );
		} else {
			graphics.setColor( component.getBackground() );
			graphics.fillRect( 0, 0, x, y );
		}
		// Paint the product color
		if ( currentState == HOT_STATE ) {
			// Set the product color
			graphics.setColor( ClcComponentRenderer.PRODUCT_COLOR );
			if ( orientation == HORIZONTAL ) {
				// Top strip
				graphics.fillRect( 0, 0, x, ( int ) ( y * prodPercent ) );
				// Bottom strip
				graphics.fillRect( 0, y - ( ( int ) ( y * prodPercent ) ), x, ( int ) ( y * prodPercent ) );
			} else {
				// Left strip
				graphics.fillRect( 0, 0, ( int ) ( ( x * prodPercent ) ), y );
				// Right strip
				graphics.fillRect( x - ( ( int ) ( x * prodPercent ) ), 0, ( int ) ( x * prodPercent ), y );
			}
		}
		// The background color is left set on the graphics for whatever paints after this.
		graphics.setColor( component.getBackground() );
	}

}
