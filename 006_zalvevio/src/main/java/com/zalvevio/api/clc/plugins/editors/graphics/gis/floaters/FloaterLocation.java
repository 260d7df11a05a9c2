/*
 * Places a floater dialog at one of twelve positions around its owner window and keeps it on
 * screen. Each constant picks one x and one y from a LocationCalculator, which derives them from
 * the owner's bounds and the dialog's current size. setLocation then clamps that point to the
 * screen and moves the dialog. In a two-word name, the first word gives the owner side the dialog
 * sits outside and the second the owner edge it lines up with; a single word means centred along
 * that side.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;

public enum FloaterLocation {

	TOP_LEFT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.leftAlignX, calculator.topY );
		}
	},
	TOP {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.centerX, calculator.topY );
		}
	},
	TOP_RIGHT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.rightAlignX, calculator.topY );
		}
	},
	RIGHT_TOP {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.rightX, calculator.topAlignY );
		}
	},
	RIGHT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.rightX, calculator.centerY );
		}
	},
	RIGHT_BOT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.rightX, calculator.botAlignY );
		}
	},
	BOT_RIGHT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.rightAlignX, calculator.botY );
		}
	},
	BOT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.centerX, calculator.botY );
		}
	},
	BOT_LEFT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.leftAlignX, calculator.botY );
		}
	},
	LEFT_BOT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.leftX, calculator.botAlignY );
		}
	},
	LEFT {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.leftX, calculator.centerY );
		}
	},
	LEFT_TOP {
		@Override
		Point getLocation( LocationCalculator calculator ) {
			return new Point( calculator.leftX, calculator.topAlignY );
		}
	};

	abstract Point getLocation( LocationCalculator calculator );

	
	/**
	 * A new calculator is built on each call and reads the dialog's width and height, so the
	 * dialog should have its final size before this runs.
	 */
	public final void setLocation( JDialog floaterDialog ) {
		new LocationCalculator( this, floaterDialog ).setLocation();
	}



	private static final class LocationCalculator {

		private final FloaterLocation location;
		private final JDialog dialog;
		private final int screenWidth;
		private final int screenHeight;
		private final int leftX;
		private final int rightX;
		private final int leftAlignX;
		private final int rightAlignX;
		private final int topY;
		private final int botY;
		private final int topAlignY;
		private final int botAlignY;
		private final int centerX;
		private final int centerY;


		/**
		 * Outer values (leftX, rightX, topY, botY) put the dialog just outside an owner edge;
		 * Align values line its edge up with the owner's. Example: owner x 100 and width 800 with
		 * a dialog width of 200 give leftX -100, rightX 900, leftAlignX 100, rightAlignX 700 and
		 * centerX 400.
		 */
		public LocationCalculator( FloaterLocation location, JDialog dialog ) {
			this.location = location;
			this.dialog = dialog;
			int width = dialog.getWidth();
			int height = dialog.getHeight();
			Rectangle ownerBounds = dialog.getOwner().getBounds();
			screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
			leftX = ownerBounds.x - width;
			rightX = ownerBounds.x + ownerBounds.width;
			topY = ownerBounds.y - height;
			botY = ownerBounds.y + ownerBounds.height;
			leftAlignX = ownerBounds.x;
			rightAlignX = ownerBounds.x + ownerBounds.width - width;
			topAlignY = ownerBounds.y;
			botAlignY = ownerBounds.y + ownerBounds.height - height;
			// Integer division truncates the centring offset, so an odd gap leaves the dialog a
			// pixel off centre.
			centerX = ownerBounds.x + (ownerBounds.width - width) / 2;
			centerY = ownerBounds.y + (ownerBounds.height - height) / 2;
		}

		
		void setLocation() {
			Point preferred = location.getLocation( this );
			int x = preferred.x;
			int y = preferred.y;
			// Negative coordinates are clamped first, then overflow past the screen edge. With the
			// example above, LEFT gives x -100, which becomes 0, and on a 1024-wide screen RIGHT
			// gives 900, which moves to 824 because 900 + 200 exceeds 1024.
			if ( x < 0 ) x = 0;
			if ( y < 0 ) y = 0;
			// Math.max keeps a dialog wider or taller than the screen at 0 rather than at a
			// negative coordinate.
			if ( screenWidth < x + dialog.getWidth() ) x = Math.max( 0, screenWidth - dialog.getWidth());
			if ( screenHeight < y + dialog.getHeight() ) y = Math.max( 0, screenHeight - dialog.getHeight());
			dialog.setLocation( x, y );
		}
	}
}
