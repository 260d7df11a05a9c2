/*
 * A palette pulled out of the main side panel is shown in its own frameless dialog, inside a new
 * palette group and container owned by the handler it came from. prepareDetachPalette captures the
 * source width and handler up front and returns a callback. When that callback runs, it builds the
 * container, registers it with the handler, opens the dialog and wraps the content in a bordered
 * panel with a title bar. Closing the window, clicking the reattach icon or emptying the container
 * sends every group back to the handler's base container. Because the dialog has no native frame,
 * a mouse listener handles dragging by the title and resizing from the edges, with events from
 * inner components converted to panel coordinates.
 */
package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Represents a PaletteGroupContainer which is detached from the main Palette Window.
 */
final class PaletteGroupContainerDetached {
    /**
     * Drawn left of the title; clicking it runs closeAndDisposeWindow, which docks the groups
     * back.
     */
    private static final ClcIcon REATTACH_ICON = new DefaultClcIcon("actions/sidepanelreturn");

    /**
     * Hides the window, removes the forwarded mouse listeners, moves the groups back and
     * unregisters from the handler. It is shared by the window-closing event, the empty-container
     * listener and closeAndDisposeWindow, and its internal flag makes every call after the first a
     * no-op.
     */
    private final Runnable closeWindow;
    /**
     * Same as closeWindow but also disposes the dialog; closeWindow alone leaves a hidden,
     * undisposed window that cleanup() can dispose later.
     */
    private final Runnable closeAndDisposeWindow;

    /**
     * Replaced together with decoratedWindowContentHandler by moveToNewParentWindow, while
     * container stays the same object for this instance's life.
     */
    private JDialog window = null;
    private PaletteGroupContainer container = null;
    private DecoratedWindowContentHandler decoratedWindowContentHandler = null;

    /**
     * Width and handler are read now, from the palette's current parents, so a later detach still
     * uses them even after the palette has moved. The returned detacher shifts the drop point
     * through newDetachedPaletteLocation before building the window.
     */
    static PaletteDetacher prepareDetachPalette(final Palette palette, final PaletteWindowManager windowManager) {
        final int initialWidth = palette.getParent().getComponent().getWidth();
        final PaletteHandler handler = palette.getParent().getParent().getHandler();

        return new PaletteDetacher() {
            @Override
            public void detach(Point newPaletteLocation) {
                detachPalette(palette, newDetachedPaletteLocation(newPaletteLocation), initialWidth, handler, windowManager);
            }
        };
    }

    /**
     * Registering with the handler pairs with removeDetachedContainer in closeWindow, so the
     * handler tracks exactly the windows that have not been closed.
     */
    static PaletteGroupContainerDetached detachPalette(Palette palette, Point windowLocation, int initialWidth, PaletteHandler handler, PaletteWindowManager windowManager) {
        PaletteGroupContainerDetached newWindow = new PaletteGroupContainerDetached(palette, windowLocation, initialWidth, handler, windowManager);
        handler.addDetachedContainer(newWindow);
        return newWindow;
    }

    /**
     * The two closers are built first because the container listener, the dialog's window listener
     * and the title icon all call them. The container field is assigned before createDialog
     * because the dialog's deferred sizing task reads it.
     */
    private PaletteGroupContainerDetached(final Palette palette, Point windowLocation, final int initialWidth, final PaletteHandler fromHandler, PaletteWindowManager windowManager) {
        closeWindow = new Runnable() {
            boolean closed = false;

            @Override
            public void run() {
                // A second run, for example windowClosing after the container already emptied,
                // would otherwise move groups and unregister twice.
                if (closed) {
                    return;
                }
                window.setVisible(false);
                decoratedWindowContentHandler.cleanupListeners();
                for (PaletteGroup paletteGroup : container.getPaletteGroups()) {
                    // Each group is taken off its current parent before it is added to the base
                    // container.
                    paletteGroup.getParent().remove(paletteGroup);
                    fromHandler.getBaseContainer().add(paletteGroup);
                }
                fromHandler.removeDetachedContainer(PaletteGroupContainerDetached.this);
                closed = true;
            }
        };
        closeAndDisposeWindow = new Runnable() {
            @Override
            public void run() {
                closeWindow.run();
                window.dispose();
            }
        };

        // A fresh group holds the single palette and is expanded so its content is visible as soon
        // as the window appears.
        PaletteGroup group = fromHandler.createPaletteGroup();
        group.add(palette);
        group.setExpanded(true);

        container = new PaletteGroupContainer(fromHandler);
        container.add(group);
        container.addPaletteGroupsChangeListener(new PaletteGroupContainer.PaletteGroupContainerChangeListener() {
            @Override
            public void paletteGroupContainerChanged(PaletteGroupContainer container) {
                // The parameter shadows the field, so the focusable check names the field
                // explicitly. An empty container closes the window. Otherwise the window's
                // focusable state follows the content, e.g. a palette with an input field arriving
                // in a non-focusable window; the state is only flipped while the window is visible
                // and differs, by hiding, changing and reshowing it.
                if (container.isEmpty()) {
                    closeWindow.run();
                } else {
                    boolean newFocusableState = PaletteGroupContainerDetached.this.container.containsFocusableComponents();
                    if (window != null && window.isVisible() && window.getFocusableWindowState() != newFocusableState) {
                        window.setVisible(false);
                        window.setFocusableWindowState(newFocusableState);
                        window.setVisible(true);
                    }
                }
            }
        });

        // The dialog is already visible when returned; its content pane and title panel are
        // attached right after.
        this.window = createDialog(windowManager, initialWidth, windowLocation, fromHandler.getDetachedMinimumSize(), container.containsFocusableComponents());
        this.remakeDecoratedWindowContentHandler(group);
        this.window.setContentPane(this.decoratedWindowContentHandler.getComponent());
        windowManager.registerTopLevelContainer(this.decoratedWindowContentHandler.getComponent());
    }

    /**
     * The owner is the manager's parent window and is fixed once the dialog exists, which is why
     * moveToNewParentWindow builds a new dialog. The dialog is first packed at initialWidth by
     * 100, within the handler's minimum size, and shown.
     */
    private JDialog createDialog(final PaletteWindowManager paletteWindowManager, final int initialWidth, Point windowLocation, Dimension minimumWindowSize, boolean containsFocusableComponents) {
        final JDialog dialog = new JDialog(paletteWindowManager.getParentWindow());
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The window's close event goes through closeWindow, so the groups are docked back
                // rather than lost with the dialog.
                closeWindow.run();
            }
        });
        dialog.setFocusableWindowState(containsFocusableComponents);
        dialog.setUndecorated(true);
        dialog.setPreferredSize(new Dimension(initialWidth, 100));
        dialog.setMinimumSize(minimumWindowSize);
        dialog.setLocation(windowLocation);
        dialog.pack();
        dialog.setVisible(true);

        // Deferred so it runs after the caller has set the content pane. The container gets
        // initialWidth by its content height, and clearing the dialog's preferred size lets pack
        // follow it; e.g. width 250 first gives 250×100, then 250 by the groups' height.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int componentHeight = container.getComponentHeight();
                container.getComponent().setPreferredSize(new Dimension(initialWidth, componentHeight));
                dialog.setPreferredSize(null);
                dialog.pack();
            }
        });

        return dialog;
    }

    public Window getWindow() {
        return window;
    }

    public PaletteGroupContainer getContainer() {
        return container;
    }

    /**
     * Re-create the window for this object. This is necessary when the {@link Window#getOwner() window owner} of a {@link JDialog}
     * changes since it is not possible to change this once the window is created.
     *
     * @param windowManager the new parent window to register and position this detached window on.
     */
    public void moveToNewParentWindow(PaletteWindowManager windowManager) {
        // Must run on the event thread and needs at least one group, since get(0) on an empty list
        // throws. The window is shown briefly because getLocationOnScreen works only on a showing
        // component; width and location then seed the replacement dialog.
        Edt.assertOn();
        PaletteGroup group = container.getPaletteGroups().get(0);
        int width = group.getComponent().getWidth();
        window.setVisible(true);
        Point location = window.getLocationOnScreen();
        window.setVisible(false);

        // The old handler's forwarders are removed before a new handler is built for the new
        // dialog, so old components do not keep driving the disposed window.
        decoratedWindowContentHandler.cleanupListeners();
        window.dispose();
        window = createDialog(windowManager, width, location, container.getHandler().getDetachedMinimumSize(), container.containsFocusableComponents());
        remakeDecoratedWindowContentHandler(container.getPaletteGroups().get(0));
        window.setContentPane(decoratedWindowContentHandler.getComponent());
    }

    /**
     * Call this method when the window is no longer intended to be used.
     */
    public void cleanup() {
        // Only a hidden window, i.e. one already closed, is disposed; a visible one is left as is.
        if (!window.isVisible()) {
            this.window.dispose();
        }
    }

    /**
     * The handler is bound to the current window. via's component gets the mouse forwarder too, so
     * pressing on the group area can move or resize the window.
     */
    private void remakeDecoratedWindowContentHandler(PaletteGroup via) {
        decoratedWindowContentHandler = new DecoratedWindowContentHandler(window, container.getHandler().getDetachedContainersTitle(), container.getComponent(), closeAndDisposeWindow, via.getComponent());
    }

    /**
     * Builds the bordered content panel, title on top and palette content in the centre, and
     * records every component given the forwarder so cleanupListeners can remove it from exactly
     * those.
     */
    private static class DecoratedWindowContentHandler {
        private final JPanel component;
        private final MouseAdapter mouseEventForwarder;
        private final List<JComponent> mouseEventForwardeds = new ArrayList<JComponent>();

        public DecoratedWindowContentHandler(final Window window, String title, final JComponent innerComponent, Runnable onClose, JComponent... additionalForwardedMouseEventComponents) {
            final JPanel panel = new JPanel(new BorderLayout());
            // The 3-pixel border sits inside the 5-pixel resize band, so the visible edge can be
            // grabbed.
            panel.setBorder(BorderFactory.createLineBorder(PaletteTools.BORDER_COLOR, 3));
            TitlePanel titlePanel = TitlePanel.build(title).setLeftOfTitleIcon(REATTACH_ICON).setLeftOfTitleClickedRunner(onClose).setLeftOfTitleTooltip("Dock Side Panel").finish();
            panel.add(titlePanel, BorderLayout.NORTH);
            panel.add(innerComponent, BorderLayout.CENTER);
            final WindowMoveAndResizeMouseListener panelMouseListener = new WindowMoveAndResizeMouseListener(window, panel, titlePanel);
            panel.addMouseMotionListener(panelMouseListener);
            panel.addMouseListener(panelMouseListener);
            // Events from child components are converted into panel coordinates because zone
            // detection compares points against the panel's bounds; e.g. a press at (2,10) in a
            // child placed at (3,30) becomes (5,40).
            this.mouseEventForwarder = new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    panelMouseListener.mouseMoved(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    panelMouseListener.mouseDragged(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    panelMouseListener.mouseExited(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    panelMouseListener.mousePressed(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    panelMouseListener.mouseReleased(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }
            };

            titlePanel.addTitleMouseListener(mouseEventForwarder);
            titlePanel.addTitleMouseMotionListener(mouseEventForwarder);

            // Forwarders go on the extra components, the inner content and the title panel itself,
            // in that order.
            List<JComponent> toAddEventForwarders = new ArrayList<JComponent>(Arrays.asList(additionalForwardedMouseEventComponents));
            toAddEventForwarders.add(innerComponent);
            toAddEventForwarders.add(titlePanel);
            for (JComponent forwarded : toAddEventForwarders) {
                mouseEventForwardeds.add(forwarded);
                forwarded.addMouseMotionListener(mouseEventForwarder);
                forwarded.addMouseListener(mouseEventForwarder);
            }

            component = panel;
        }

        public JComponent getComponent() {
            return component;
        }

        public void cleanupListeners() {
            for (JComponent component : mouseEventForwardeds) {
                component.removeMouseListener(mouseEventForwarder);
                component.removeMouseMotionListener(mouseEventForwarder);
            }
        }
    }

    /**
     * On press it records the zone, the screen point and the window's position and size. Each drag
     * recomputes bounds from those start values and the total offset, so rounding never
     * accumulates. Plain moves only update the cursor.
     */
    private static class WindowMoveAndResizeMouseListener extends MouseAdapter {
        /**
         * Width in pixels of the edge band that counts as a resize grip.
         */
        private static final int RESIZE_AREA = 5;

        private final Window window;
        private final JPanel panel;
        private final JPanel header;

        private CursorPosition dragState = null;
        private Point dragStartPoint = null;
        private Point dragStartWindowPosition = null;
        private Dimension dragStartWindowSize = null;

        public WindowMoveAndResizeMouseListener(Window window, JPanel panel, JPanel header) {
            this.window = window;
            this.panel = panel;
            this.header = header;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // A move happens only with no button held, so any stale drag zone is cleared.
            this.dragState = null;

            CursorPosition cursorPosition = this.getCursorPosition(e.getPoint());
            panel.setCursor(cursorPosition.getCursor());
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // While a drag is active the resize cursor is kept even if the pointer leaves the
            // panel.
            if (this.dragState == null) {
                panel.setCursor(CursorPosition.OTHER.getCursor());
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            this.dragState = this.getCursorPosition(e.getPoint());
            this.dragStartPoint = e.getLocationOnScreen();
            this.dragStartWindowPosition = window.getLocationOnScreen();
            this.dragStartWindowSize = window.getSize();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            this.dragState = null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Drags without a recorded press, or starting on a non-grip area, do nothing.
            if (this.dragState == null) {
                return;
            }
            if (dragState == CursorPosition.OTHER) {
                return;
            }

            Point point = e.getLocationOnScreen();
            int diffx = point.x - dragStartPoint.x;
            int diffy = point.y - dragStartPoint.y;

            // Zone factors decide which bounds follow the pointer: for WEST, start x 100 and width
            // 300 with a 20-pixel leftward drag gives x 80 and width 320, keeping the right edge
            // at 400. TITLE shifts x and y and keeps the size.
            int x_d = dragState.getDeltaX(diffx);
            int y_d = dragState.getDeltaY(diffy);
            int w_d = dragState.getDeltaWidth(diffx);
            int h_d = dragState.getDeltaHeight(diffy);
            window.setBounds(this.dragStartWindowPosition.x + x_d, this.dragStartWindowPosition.y + y_d, this.dragStartWindowSize.width + w_d, this.dragStartWindowSize.height + h_d);
        }

        /**
         * Points outside the panel give OTHER. Points more than RESIZE_AREA inside give TITLE over
         * the header, else OTHER. Only the 5-pixel band reaches the edge zones.
         */
        private CursorPosition getCursorPosition(Point point) {
            Rectangle bounds = panel.getBounds();
            if (!bounds.contains(point)) {
                return CursorPosition.OTHER;
            }

            if (new Rectangle(bounds.x + RESIZE_AREA, bounds.y + RESIZE_AREA, bounds.width - RESIZE_AREA * 2, bounds.height - RESIZE_AREA * 2).contains(point)) {
                if (this.header.contains(SwingUtilities.convertPoint(panel, point, header))) {
                    return CursorPosition.TITLE;
                } else {
                    return CursorPosition.OTHER;
                }
            }


            // Inset by twice the band, so corners span 10 pixels along each edge. For bounds
            // (0,0,200,100) this zone is (10,10,180,80), north is x 10–190 at y 0–10 and northwest
            // is the 10×10 square at the origin.
            Rectangle resizeMiddleZone = new Rectangle(bounds.x + RESIZE_AREA * 2, bounds.y + RESIZE_AREA * 2, bounds.width - RESIZE_AREA * 4, bounds.height - RESIZE_AREA * 4);

            Rectangle north = new Rectangle(resizeMiddleZone.x, bounds.y, resizeMiddleZone.width, diff(bounds.y, resizeMiddleZone.y));
            Rectangle west = new Rectangle(bounds.x, resizeMiddleZone.y, diff(bounds.x, resizeMiddleZone.x), resizeMiddleZone.height);
            Rectangle south = new Rectangle(resizeMiddleZone.x, maxy(resizeMiddleZone), resizeMiddleZone.width, diff(maxy(bounds), maxy(resizeMiddleZone)));
            Rectangle east = new Rectangle(maxx(resizeMiddleZone), resizeMiddleZone.y, diff(maxx(bounds), maxx(resizeMiddleZone)), resizeMiddleZone.height);

            Rectangle northwest = new Rectangle(west.x, north.y, west.width, north.height);
            Rectangle southwest = new Rectangle(west.x, maxy(west), west.width, south.height);
            // In that example southeast starts at (190,90) and is 10×10.
            Rectangle southeast = new Rectangle(maxx(south), maxy(east), east.width, south.height);
            Rectangle northeast = new Rectangle(maxx(north), north.y, east.width, north.height);


            // Doing it this way prioritizes north and south resize over west and east. Results in few false positives so OK.
            if (north.contains(point)) {
                return CursorPosition.NORTH;
            }
            if (northwest.contains(point)) {
                return CursorPosition.NORTHWEST;
            }
            if (west.contains(point)) {
                return CursorPosition.WEST;
            }
            if (southwest.contains(point)) {
                return CursorPosition.SOUTHWEST;
            }
            if (south.contains(point)) {
                return CursorPosition.SOUTH;
            }
            if (southeast.contains(point)) {
                return CursorPosition.SOUTHEAST;
            }
            if (east.contains(point)) {
                return CursorPosition.EAST;
            }
            if (northeast.contains(point)) {
                return CursorPosition.NORTHEAST;
            }


            return CursorPosition.OTHER;
        }

        /**
         * Exclusive right edge, matching Rectangle.contains.
         */
        private int maxx(Rectangle rect) {
            return rect.x + rect.width;
        }

        private int maxy(Rectangle rect) {
            return rect.y + rect.height;
        }

        /**
         * Absolute distance, so band sizes come out positive whichever argument is larger.
         */
        private int diff(int x, int y) {
            return Math.abs(x - y);
        }

        /**
         * Each constant pairs a cursor with factors multiplied by the drag offset. A -1 width or
         * height factor on a west or north side offsets the matching position move, so the
         * opposite edge stays put.
         */
        private enum CursorPosition {
            //      X, Y, DW, DH
            TITLE(Cursor.MOVE_CURSOR, 1, 1, 0, 0),
            NORTH(Cursor.N_RESIZE_CURSOR, 0, 1, 0, -1),
            NORTHWEST(Cursor.NW_RESIZE_CURSOR, 1, 1, -1, -1),
            WEST(Cursor.W_RESIZE_CURSOR, 1, 0, -1, 0),
            SOUTHWEST(Cursor.SW_RESIZE_CURSOR, 1, 0, -1, 1),
            SOUTH(Cursor.S_RESIZE_CURSOR, 0, 0, 0, 1),
            SOUTHEAST(Cursor.SE_RESIZE_CURSOR, 0, 0, 1, 1),
            EAST(Cursor.E_RESIZE_CURSOR, 0, 0, 1, 0),
            NORTHEAST(Cursor.NE_RESIZE_CURSOR, 0, 1, 1, -1),
            OTHER(Cursor.DEFAULT_CURSOR, 0, 0, 0, 0);

            private final Cursor cursor;
            private final int xFactor;
            private final int yFactor;
            private final int wFactor;
            private final int hFactor;

            CursorPosition(int cursorType, int xFactor, int yFactor, int wFactor, int hFactor) {
                // The predefined cursor is looked up once per constant and reused on every mouse
                // move.
                this.cursor = Cursor.getPredefinedCursor(cursorType);
                this.xFactor = xFactor;
                this.yFactor = yFactor;
                this.wFactor = wFactor;
                this.hFactor = hFactor;
            }

            public Cursor getCursor() {
                return cursor;
            }

            public int getDeltaX(int diff) {
                return xFactor * diff;
            }

            public int getDeltaY(int diff) {
                return yFactor * diff;
            }

            public int getDeltaWidth(int diff) {
                return wFactor * diff;
            }

            public int getDeltaHeight(int diff) {
                return hFactor * diff;
            }
        }
    }

    private static Point newDetachedPaletteLocation(Point mouseLocation) {
        // The window's corner lands 30 pixels left of and 40 pixels above the pointer; e.g. a drop
        // at (500,300) places it at (470,260).
        return new Point(mouseLocation.x - 30, mouseLocation.y - 40);
    }

    /**
     * Returned by prepareDetachPalette; each call to detach creates and registers another detached
     * window.
     */
    public interface PaletteDetacher {
        /**
         * Detach this palette at the given location.
         * @param newPaletteLocation the screen point the new palette is placed relative to.
         */
        void detach(Point newPaletteLocation);
    }
}
