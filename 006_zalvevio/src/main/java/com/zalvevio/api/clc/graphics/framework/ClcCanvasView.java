/*
 * Displays a scrolled and zoomed window onto a shared ClcCanvas. The two ViewBounds supply the
 * scroll position in canvas units, and the canvas supplies the zoom factor and its origin (minX,
 * minY). Painting translates the Graphics so that the canvas's own paint draws only the visible
 * part. paint clips to the limits of the two bounds and keeps the DrawingResult the canvas
 * returns. paint2 instead keeps an offscreen buffer with the last zoom and pixel offset, so a pure
 * scroll shifts the old pixels and repaints only the newly exposed strip.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * Component that views a part of a canvas.
 * 
 */
public class ClcCanvasView extends JPanel {
	private static final long serialVersionUID = 5676075458147996974L;
	private final ClcCanvas canvas;
	private final ViewBounds boundsX;
	private final ViewBounds boundsY;
	/**
	 * Offscreen copy of the last frame paint2 drew, sized to the component; null makes the next
	 * paint2 allocate a new image and redraw everything.
	 */
	private Image bufferImage = null;

	public ClcCanvasView(final ClcCanvas canvas, final ViewBounds boundsX, final ViewBounds boundsY) {
		setBackground(Color.WHITE);
		this.canvas = canvas;
		this.boundsX = boundsX;
		this.boundsY = boundsY;
	}

	/**
	 * Because paint2 takes the scroll shortcut only for a non-null buffer, clearing it forces a
	 * full repaint on the next call.
	 */
	public void invalidateBuffer() {
		bufferImage = null;
	}

	/**
	 * Start values that no real state matches, so the first paint2 redraws fully; NaN compares
	 * unequal to every value, itself included.
	 */
	double oldZoom = Double.NaN;
	int oldX = Integer.MAX_VALUE;
	int oldY = Integer.MAX_VALUE;
	static int p = 0;

	DrawingResult result;

	public void paint2(final Graphics g) {
		final double zoom = canvas.getZoomFactor();
		// Scroll positions are in canvas units, so multiplying by zoom gives the pixel offset,
		// truncated to whole pixels; position 12.5 at zoom 2 gives 25.
		final int x = (int) (boundsX.getPosition() * zoom);
		final int y = (int) (boundsY.getPosition() * zoom);
		final int w = getWidth();
		final int h = getHeight();

		Graphics bg = null;
		if (bufferImage != null) {
			// After a resize the shifted old pixels would not cover the component, so the buffer
			// is dropped and rebuilt.
			if (bufferImage.getHeight(this) != h || bufferImage.getWidth(this) != w) {
				bufferImage = null;
			}
		}


		boolean redraw = true;
		if (bufferImage != null && zoom == oldZoom) {
			if (x == oldX && y == oldY) {
				redraw = false;
			} else if (x == oldX && y != oldY) {
				bg = bufferImage.getGraphics();
				// Old minus new offset: scrolling from y 100 to 110 gives dy = -10, so the image
				// moves up 10 rows and only the bottom 10 rows, from h-10, are cleared and clipped
				// for repainting.
				final int dy = oldY - y;
				bg.drawImage(bufferImage, 0, dy, this);
				bg.setColor(Color.WHITE);
				if (dy>0 ) {
					bg.fillRect(0, 0, w, dy);
					bg.setClip(0, 0, w, dy);
				} else {
					bg.fillRect(0, h+dy, w, -dy);
					bg.setClip(0, h + dy, w, -dy);
				}
			} else if (x != oldX && y == oldY) {
				bg = bufferImage.getGraphics();
				final int dx = oldX - x;
				bg.drawImage(bufferImage, dx, 0, this);
				bg.setColor(Color.WHITE);
				if (dx > 0) {
					bg.fillRect(0, 0, dx, h);
					bg.setClip(0, 0, dx, h);
				} else {
					bg.fillRect(w+dx, 0, -dx, h);
					bg.setClip(w + dx, 0, -dx, h);
				}
			} else if (x != oldX && y != oldY) {
				bg = bufferImage.getGraphics();
				final int dx = oldX - x;
				final int dy = oldY - y;
				bg.drawImage(bufferImage, dx, dy, this);

				bg.setColor(Color.WHITE);
				if (dx > 0) {
					bg.fillRect(0, 0, dx, h);
					bg.setClip(0, 0, dx, h);
				} else {
					bg.fillRect(w + dx, 0, -dx, h);
					bg.setClip(w + dx, 0, -dx, h);
				}

				bg.setColor(Color.BLACK);
				// In the diagonal case the exposed column is painted here under its clip, and the
				// translation is then undone so the exposed row, clipped next, is painted by the
				// shared step below from untranslated coordinates.
				bg.translate(-x, -y);
				bg.translate((int) (canvas.minX * zoom), (int) (canvas.minY * zoom));
				canvas.paint(bg);
				bg.translate(-(int) (canvas.minX * zoom), -(int) (canvas.minY * zoom));
				bg.translate((x), y);

				bg.setColor(Color.WHITE);
				if (dy > 0) {
					bg.setClip(0, 0, w, dy);
					bg.fillRect(0, 0, w, dy);
				} else {
					bg.setClip(0, h + dy, w, -dy);
					bg.fillRect(0, h + dy, w, -dy);
				}
			}

			// Shared final step: shifting by the scroll offset and the scaled canvas minimum makes
			// canvas.paint draw in canvas coordinates, while the clip limits its output to the
			// exposed strip.
			if (bg != null) {
				bg.setColor(Color.BLACK);
				bg.translate(-x, -y);
				bg.translate((int) (canvas.minX * zoom), (int) (canvas.minY * zoom));
				canvas.paint(bg);
				bg.dispose();
				redraw = false;
			}
		} 

		if (redraw) {
			if (bufferImage == null) {
				bufferImage = createImage(w, h);
			}
			bg = bufferImage.getGraphics();
			bg.setColor(Color.WHITE);
			bg.fillRect(0,0,w,h);
			bg.setClip(0, 0, w, h);
			bg.setColor(Color.BLACK);
			bg.translate(-x, -y);
			bg.translate((int) (canvas.minX * zoom), (int) (canvas.minY * zoom));
			canvas.paint(bg);
			bg.dispose();
		}
		// The old offsets and zoom are recorded only after the frame is shown, so the next call
		// compares against what is now on screen.
		g.drawImage(bufferImage, 0, 0, this);
		g.dispose();


		oldX = x;
		oldY = y;
		oldZoom = zoom;

		
	}

	@Override
	public void paint(final Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		final double zoom = canvas.getZoomFactor();
		// Unlike paint2 this translates in double precision, so fractional pixel offsets are kept.
		g2d.translate(-boundsX.getPosition() * zoom, -boundsY.getPosition() * zoom);
		final double minLimitX = boundsX.getMinLimit();
		final double minLimitY = boundsY.getMinLimit();
		final double maxLimitX = boundsX.getMaxLimit();
		final double maxLimitY = boundsY.getMaxLimit();
		// The clip is built after the scroll translation, so it is in zoomed canvas space: limits
		// 0 to 50 at zoom 2 give x from 0 to 100.
		final Rectangle2D.Double newClip = new Rectangle2D.Double(minLimitX * zoom, minLimitY * zoom, (maxLimitX - minLimitX) * zoom, (maxLimitY - minLimitY) * zoom);

		g2d.clip(newClip);
		g2d.translate(canvas.minX * zoom, canvas.minY * zoom);

		// The canvas reports its drawing outcome, which is kept in the result field.
		result = canvas.paint(g2d);
	}
}
