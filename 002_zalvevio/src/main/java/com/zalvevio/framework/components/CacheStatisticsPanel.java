/*
 * Draws a small live gauge of a CacheStatistics object. A vertical track fills from the bottom
 * with the dirty-object size and, directly above that, the non-dirty size, both as fractions of
 * the maximum cache size. Short arrows mark each current activity, and a label shows the tmp file
 * size once it is above zero. A listener repaints the panel on every cache change. Each paint
 * reads the sizes and activities first and calls resetCounters last, and hovering shows an HTML
 * table of every counter.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.tools.ColorTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for observing cache activity.
 * 
 * The main track is split into a top part for non-dirty objects, and a bottom part for dirty objects. Arrows indicate
 * activity, while a label presents the current size of created tmp files.
 * 
 */
public final class CacheStatisticsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The statistics source, read by paint and the tooltip and reset at the end of every paint.
	 */
	private final CacheStatistics cache;

	private static final Color dnaColor = ColorTools.DNA_WB_BLUE;
	private static final Color proteinColor = ColorTools.PROTEIN_WB_GREEN;

	private static final Stroke outlineStroke = new BasicStroke( 1f );

	private static final Font labelFont = UIManager.getFont( "Panel.font" ).deriveFont( 10f );

	/**
	 * Reused by every paint: trackRect is the outline, primaryRect the dirty fill and
	 * secondaryRect the non-dirty fill stacked on it.
	 */
	private final Rectangle trackRect = new Rectangle();
	private final Rectangle primaryRect = new Rectangle();
	private final Rectangle secondaryRect = new Rectangle();

	public CacheStatisticsPanel( final CacheStatistics cache ) {
		super( null );
		this.cache = cache;
		// A change only schedules a repaint, and the values are read when paintComponent runs.
		cache.addListener( new ChangeListener() {

			@Override
			public void stateChanged( final ChangeEvent e ) {
				repaint();
			}

		});

		// Swing asks getToolTipText only for registered components, and no fixed tooltip text is
		// ever set.
		ToolTipManager.sharedInstance().registerComponent( this );
	}

	@Override
	public String getToolTipText() {
		final StringBuilder sb = new StringBuilder();

		sb.append( "<html>" );
		sb.append( "<b>Cache statistics:</b>" );

		sb.append( "<table cellpadding=0 cellspacing=2>" );
		// One row per counter with the value right-aligned and grouped, e.g. 1234567 as
		// "1,234,567" in an English locale.
		for ( final CacheStatistics.Counter2 counter : cache.getCounters() ) {
			sb.append( "<tr><td>" );
			sb.append( counter.getLabel() );
			sb.append( "</td><td align=right>" );
			sb.append( String.format( "%,d", counter.getValue() ) );

			sb.append( "</td></tr>" );
		}
		sb.append( "</table>" );
		sb.append( "</html>" );


		return sb.toString();
	}

	@Override
	public Point getToolTipLocation( final MouseEvent event ) {
		final Point p = event.getPoint();
		// Places the tooltip 30 px right of and 250 px above the pointer.
		p.move( 30, -250 );
		return p;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension( 60, 16 );
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension( 60, 10 );
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	protected void paintComponent( final Graphics g1 ) {
		super.paintComponent( g1 );

		final Graphics2D g = ( Graphics2D ) g1;

		final Insets insets = getInsets();

		// The -1 keeps the outline's bottom edge inside the panel, e.g. height 16 with no insets
		// gives a 15 px track.
		final int trackHeight = getHeight() - insets.top - insets.bottom - 1;
		final double dirtyF = ( ( double ) cache.getDirtyObjectsSize().getValue() ) / ( ( double ) cache.getMaxCacheSize() );
		final double nonDirtyF = ( ( double ) cache.getNonDirtyObjectsSize().getValue() ) / ( ( double ) cache.getMaxCacheSize() );

		// MARK: Main track/outline
		trackRect.setBounds( insets.left + 9, insets.top, 9 + 2, trackHeight );

		// Worked: track 15 with fractions 0.2 dirty and 0.4 non-dirty gives h1 = 3 and h0 = 6, so
		// the dirty fill spans y 12 to 15 and the non-dirty fill y 6 to 12.
		final int h1 = ( int ) Math.round( trackHeight * dirtyF );
		final int h0 = ( int ) Math.round( trackHeight * nonDirtyF );
		primaryRect.setBounds( trackRect.x, insets.top + trackHeight - h1, 9 + 2, h1 );
		secondaryRect.setBounds( trackRect.x, insets.top + trackHeight - h1 - h0, 9 + 2, h0 );

		g.setStroke( outlineStroke );

		g.setColor( proteinColor );
		g.fill( secondaryRect );
		g.draw( secondaryRect );

		g.setColor( dnaColor );
		g.fill( primaryRect );
		g.draw( primaryRect );

		g.setColor( Color.BLACK );
		g.draw( trackRect );

		// MARK: Arrows
		final Set<CacheStatistics.Activity2> activities = cache.getActivities();
		// Arrows at insets.left span 9 px and end just before the track at insets.left + 9; those
		// at insets.left + 21 sit just right of the 11 px track.
		if ( activities.contains( CacheStatistics.Activity2.CACHING ) ) {
			drawRightArrow( g, dnaColor, insets.left, insets.top + 2 );
		}

		if ( activities.contains( CacheStatistics.Activity2.EVICTING_CLEAN ) ) {
			drawLeftArrow( g, proteinColor, insets.left, insets.top + 5 );
		}

		if ( activities.contains( CacheStatistics.Activity2.READING_FROM_PERSISTENCE ) ) {
			drawRightArrow( g, proteinColor, insets.left, insets.top + trackHeight - 5 );
		}

		if ( activities.contains( CacheStatistics.Activity2.WRITING_TO_PERSISTENCE ) ) {
			drawLeftArrow( g, dnaColor, insets.left, insets.top + trackHeight - 2 );
		}

		if ( activities.contains( CacheStatistics.Activity2.WRITING_TO_TMP ) ) {
			drawRightArrow( g, dnaColor, insets.left + 9 + 12, insets.top + 2 );
		}

		if ( activities.contains( CacheStatistics.Activity2.READING_FROM_TMP ) ) {
			drawLeftArrow( g, dnaColor, insets.left + 9 + 12, insets.top + 5 );
		}

		// MARK: Tmp file size
		final long s2 = cache.getTmpFileSize().getValue();
		// A zero or negative tmp size draws no label.
		if ( 0 < s2 ) {
			final int x1 = getWidth() - insets.left - insets.right - 1 - 30;
			g.setColor( dnaColor );

			g.setFont( labelFont );
			// The height of "X" is used so capitals start 1 px below the top inset.
			final float h = ( float ) labelFont.createGlyphVector( g.getFontRenderContext(), "X" ).getVisualBounds().getHeight();
			// x falls 2 px into the last 30 px of the inner width, e.g. width 60 with no insets
			// gives x 31.
			g.drawGlyphVector( labelFont.createGlyphVector( g.getFontRenderContext(), formatCount( s2 ) ), insets.left + x1 + 2, insets.top + h + 1 );
		}

		// Runs only after every value for this frame has been read.
		cache.resetCounters();
	}

	/**
	 * A 9 px line with a 2 px arrowhead at x, and drawRightArrow mirrors it with the head at x +
	 * 8.
	 */
	private void drawLeftArrow( final Graphics2D g, final Color color, final int x, final int y ) {
		final int d = 2;

		g.setColor( color );
		g.drawLine( x, y, x + 9 - 1, y );
		g.drawLine( x, y, x + d, y - d );
		g.drawLine( x, y, x + d, y + d );
	}

	private void drawRightArrow( final Graphics2D g, final Color color, final int x, final int y ) {
		final int d = 2;

		g.setColor( color );
		g.drawLine( x + 9 - 1, y, x, y );
		g.drawLine( x + 9 - 1, y, x + 9 - 1 - d, y - d );
		g.drawLine( x + 9 - 1, y, x + 9 - 1 - d, y + d );
	}

	/**
	 * Each bound is where rounding would reach the next range. E.g. 12345 gives "12K", and 1234567
	 * gives 12.35, which rounds to 12 and divides by 10.0 to give "1.2M".
	 */
	private static String formatCount( final long n ) {
		if ( n<10000 ) {
			// 0000-9999 bytes
			return String.valueOf( n );
		} else if ( n<999500 ) {
			// 10.0K-999.5K
			return ( ( int ) Math.round( n / 1e3 ) ) + "K";
		} else if ( n<9950000 ) {
			// 1.00M-9.95M
			return ( Math.round( n / 1e5 ) ) / 10.0 + "M";
		} else if ( n<999500000 ) {
			// 10.0M-999.5M
			return ( ( int ) Math.round( n / 1e6 ) ) + "M";
		} else if ( n<9950000000L ) {
			// 1.00G-9.95G
			return ( Math.round( n / 1e8 ) ) / 10.0 + "G";
		} else if ( n<999500000000L ) {
			// 10.0G-999.5G
			return ( ( int ) Math.round( n / 1e9 ) ) + "G";
		} else if ( n<9950000000000L ) {
			// 1.00T-9.95T
			return ( Math.round( n / 1e11 ) ) / 10.0 + "T";
		} else if ( n<999500000000000L ) {
			// 10.0T-999.5T
			return ( ( int ) Math.round( n / 1e12 ) ) + "T";
		} else if ( n<9950000000000000L ) {
			// 1.00P-9.95P
			return ( Math.round( n / 1e14 ) ) / 10.0 + "P";
		} else if ( n<999500000000000000L ) {
			// 10.0P-999.5P
			return ( ( int ) Math.round( n / 1e15 ) ) + "P";
		} else {
			// Only values from 999500000000000000 upward land here, rounded to whole multiples of
			// 1e18, e.g. "1H".
			return ( ( int ) Math.round( n / 1e18 ) ) + "H";
		}
	}


}
