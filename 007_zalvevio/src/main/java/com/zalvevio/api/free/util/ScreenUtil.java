package com.zalvevio.api.free.util;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

/**
 * Static methods for screen(s)
 */
public final class ScreenUtil {

    private ScreenUtil() {}

    /**
     * Get the current screen size.
     * @return screen size
     */
    public static Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * Numbers of screens
     * @return integer value of screens
     */
    public static int numberOfScreens() {
        // Stays 1 when the environment is headless.
        int num = 1;
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            GraphicsDevice[] devices = env.getScreenDevices();
            num = devices.length;
        } catch (HeadlessException ignored) {
        }
        return num;
    }

    /**
     * Whether a frame is on the extended screen
     *
     * The default screen device is the primary screen
     *
     * @param aframe JFrame
     * @return true if a frame is extended screen
     */
    public static boolean isFrameOnSecondaryScreen(final JFrame aframe) {
        // Assumes the primary screen starts at 0,0 with getScreenSize; any part outside it counts,
        // e.g. on a 1920-wide primary a frame at x=1800 with width 200 returns true.
        int x = aframe.getX();
        int y = aframe.getY();
        int width = aframe.getWidth();
        int height = aframe.getHeight();
        // We are happy with single screen
        if (numberOfScreens() > 1) {
            // if left of the primary screen
            if (x < 0) {
                return true;
            }

            // if right of the primary screen
            if (x + width > ScreenUtil.getScreenSize().getWidth()) {
                return true;
            }

            // if above the primary screen
            if (y < 0) {
                return true;
            }

            // if below the primary screen
            if (y + height > ScreenUtil.getScreenSize().getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shrink and move the given bounds so that they fit within one of the screens.
     * Bounds that are already wholly within that screen are returned unchanged.
     * The screen used is the one that overlaps the proposed bounds the most, or
     * if none overlap, the one whose center is closest to the center of the proposed bounds.
     * @param proposed bounds
     * @return possibly new bounds within the chosen screen
     */
    public static Rectangle getBoundsWithinScreen(Rectangle proposed) {
        return getBoundsWithinScreen(proposed, getScreenBounds(proposed));
    }

    /**
     * Get the screen bounds that the given position is in.
     * @param point position
     * @return screen bounds the position is in, or the primary screen if none match.
     */
    public static Rectangle getScreenBounds(Point point) {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (GraphicsDevice device : devices) {
            Rectangle screen = device.getDefaultConfiguration().getBounds();
            // The first device containing the point wins, so overlapping screens resolve by device
            // order.
            if (screen.contains(point)) {
                return screen;
            }
        }
        // Default to primary screen
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    }

    /**
     * Find the screen that overlaps the proposed bounds the most.
     * <p/>
     * If the proposed bounds overlap none of the screens
     * then the screen whose center is closest is selected.
     * @param proposed bounds
     * @return screen for the proposed bounds. The default screen device if no screen is found.
     */
    public static Rectangle getScreenBounds(Rectangle proposed) {
        List<Rectangle> screens = new ArrayList<Rectangle>();
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = environment.getScreenDevices();
        for (GraphicsDevice d : devices) {
            screens.add(new Rectangle(d.getDefaultConfiguration().getBounds()));
        }
        Rectangle match = getScreenBounds(proposed, screens);
        if (match == null) {
            return environment.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        }
        return match;
    }


    static Rectangle getScreenBounds(Rectangle proposed, List<Rectangle> screens) {
        Rectangle mostOverlapScreen = null;
        Rectangle mostProximityScreen = null;


        // Strict comparisons keep the earlier screen on ties for both overlap and distance.
        double closestMatchInDegree = Double.POSITIVE_INFINITY;
        int maxOverlap = 0;
        // Integer halves, e.g. x=0 with width 5 gives center x 2.
        Point proposedCenter = new Point(proposed.x + proposed.width / 2, proposed.y + proposed.height / 2);
        for (Rectangle screen : screens) {
            Rectangle2D intersection = screen.createIntersection(proposed);
            // Disjoint rectangles give a negative intersection width or height; clamping to 0
            // makes them count as no overlap.
            int overlap = (int) (Math.max(0, intersection.getWidth()) * Math.max(0, intersection.getHeight()));
            if (overlap > maxOverlap) {
                maxOverlap = overlap;
                mostOverlapScreen = screen;
            }

            Point center = new Point(screen.x + screen.width / 2, screen.y + screen.height / 2);
            double distance = proposedCenter.distance(center);
            if (Double.compare(distance, closestMatchInDegree) < 0) {
                closestMatchInDegree = distance;
                mostProximityScreen = screen;
            }
        }
        // Null only when screens is empty, since any screen has a finite distance.
        return maxOverlap > 0 ? mostOverlapScreen : mostProximityScreen;
    }

    static Rectangle getBoundsWithinScreen(Rectangle proposed, Rectangle screen) {
        Rectangle r = new Rectangle(proposed);
        // first adjust sizes
        if (r.width > screen.width) {
            r.width = screen.width;
        }
        if (r.height > screen.height) {
            r.height = screen.height;
        }
        // now check location
        if (r.x < screen.x) {
            r.x = screen.x;
        }
        if (r.y < screen.y) {
            r.y = screen.y;
        }

        // symmetrical problem
        if (r.x + r.width > screen.x + screen.width) {
            r.x = screen.x + screen.width - r.width;
        }
        if (r.y + r.height > screen.y + screen.height) {
            r.y = screen.y + screen.height - r.height;
        }

        return r;
    }

    /**
     * Center the given {@link java.awt.Window} in the current screen.
     * <p/>
     * Uses primary screen for positions that doesn't match any screen.
     * @param w the window to center.
     */
    public static void centerWindow(Window w) {
        Point location = w.getLocationOnScreen();
        Rectangle screen = getScreenBounds(location);
        // Centers on the screen containing the window's top-left corner; w must be showing for
        // getLocationOnScreen. E.g. screen (1920,0,1920,1080) and an 800x600 window give
        // (2480,240).
        w.setLocation(screen.x + screen.width / 2 - w.getWidth() / 2, screen.y + screen.height / 2 - w.getHeight() / 2);
    }
}
