/*
 * Moves a palette out of its docked place into its own borderless dialog, and docks it back when
 * that dialog closes. The constructor wraps the palette in a new expanded palette group inside a
 * new PaletteGroupContainer. It opens an undecorated JDialog whose content pane is a bordered
 * panel with a title bar, and the handler records the instance as a detached container. Three
 * paths run closeWindow: closing the window, clicking the dock icon in the title, and the
 * container becoming empty. closeWindow hides the dialog, moves each palette group back into the
 * handler's base container and unregisters the instance. The dialog has no native frame, so mouse
 * events over the title, content and palette are forwarded to one listener that moves or resizes
 * the window by edge zones.
 */
package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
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

final class PaletteGroupContainerDetached
{
    /**
     * Icon drawn left of the title; clicking it runs closeAndDisposeWindow, which docks the
     * palette and disposes the dialog.
     */
    private static final ClcIcon REATTACH_ICON = new DefaultClcIcon("actions/sidepanelreturn");
    /**
     * Hides the dialog and docks its groups back; used by the window-closing event and the
     * empty-container listener, which leave the dialog undisposed.
     */
    private final Runnable closeWindow;
    private final Runnable closeAndDisposeWindow;

    /**
     * Set by the constructor and replaced by moveToNewParentWindow; closeWindow and cleanup act on
     * whichever dialog is current.
     */
    private JDialog window = null;
    private PaletteGroupContainer container = null;

    /**
     * Rebuilt for each new dialog, so cleanupListeners always removes the forwarders that were
     * attached for the current one.
     */
    private DecoratedWindowContentHandler decoratedWindowContentHandler = null;

    public interface PaletteDetacher
    {
        /**
         * rawDropLocation is a screen point; the dialog's top-left is derived from it by
         * newDetachedPaletteLocation.
         */
        void detach(Point rawDropLocation);
    }
    
    /**
     * Reads the width of the palette's parent component and the handler once, when this is called;
     * the returned detacher uses those saved values whenever detach runs later.
     */
    static PaletteDetacher prepareDetachPalette(final Palette palette, final PaletteWindowManager windowManager)
    {
        final int initialWidth = palette.getParent().getComponent().getWidth();
        final PaletteHandler handler = palette.getParent().getParent().getHandler();
        
        return new PaletteDetacher()
        {
            @Override
            public void detach(Point rawDropLocation)
            {
                detachPalette(palette, newDetachedPaletteLocation(rawDropLocation), initialWidth, handler, windowManager);
            }
        };
    }
    
    /**
     * Builds the detached window and registers it with the handler; the handler's base container
     * is where closeWindow later returns the groups.
     */
    static PaletteGroupContainerDetached detachPalette(final Palette palette, final Point location, int initialWidth, final PaletteHandler handler, final PaletteWindowManager windowManager)
    {
        PaletteGroupContainerDetached paletteGroupContainerDetached = new PaletteGroupContainerDetached(palette, location, initialWidth, handler, windowManager);
        handler.addDetachedContainer(paletteGroupContainerDetached);
        return paletteGroupContainerDetached;
    }
    
    private PaletteGroupContainerDetached(final Palette palette, final Point dropLocation, final int initialWidth, final PaletteHandler handler, final PaletteWindowManager windowManager)
    {
        // The closed flag makes later runs do nothing once one run has finished, since several
        // events can reach this Runnable.
        this.closeWindow = new Runnable()
        {
            boolean closed = false;
            @Override
            public void run()
            {
                if(!closed)
                {
                    // Hides first and removes the forwarded mouse listeners before the groups
                    // leave, so the moved components no longer drive this dialog.
                    window.setVisible(false);                    
                    decoratedWindowContentHandler.cleanupListeners();
                    for(final PaletteGroup paletteGroup : container.getPaletteGroups())
                    {
                        // Each group is taken from its current parent and added to the handler's
                        // base container, which docks it again.
                        paletteGroup.getParent().remove(paletteGroup);
                        final PaletteGroupContainer baseContainer = handler.getBaseContainer();
                        baseContainer.add(paletteGroup);
                    }
                    handler.removeDetachedContainer(PaletteGroupContainerDetached.this);
                    closed = true;
                }
            }
        };
        
        // Docks as closeWindow does, then disposes the dialog to release its native resources.
        this.closeAndDisposeWindow = new Runnable()
        {
            @Override
            public void run()
            {
                closeWindow.run();
                window.dispose();           
            }
        };
        
        // A fresh group holding only this palette, expanded so its content shows in the new
        // window.
        final PaletteGroup paletteGroup = handler.createPaletteGroup();
        paletteGroup.add(palette);
        paletteGroup.setExpanded(true);
        
        final PaletteGroupContainer.Builder containerBuilder = PaletteGroupContainer.begin().handler(handler);
        final JComponent paletteComponent = palette.getComponent();
        // Palettes of type MaxHeightWhenDockedPanel size themselves: they get no scrollbars and
        // their preferred size becomes the dialog's minimum size.
        final boolean controlsOwnSize = isControlsOwnSize(paletteComponent);
        
        if(controlsOwnSize)
            containerBuilder.disableScrollbars();
        
        this.container = containerBuilder.finish();
        
        this.container.add(paletteGroup);
        
        // Computed once here and captured by the listener below, so windowShouldBeFocusable always
        // equals this value for the life of the container.
        final boolean focusable = container.containsFocusableComponents();
        
        this.container.addPaletteGroupsChangeListener(new PaletteGroupContainer.PaletteGroupContainerChangeListener()
        {
            @Override
            public void paletteGroupContainerChanged(PaletteGroupContainer paletteGroupContainer)
            {
                // An emptied container closes the window; otherwise a visible dialog whose
                // focusable state differs is hidden, switched and shown again.
                if(paletteGroupContainer.isEmpty())
                {
                    closeWindow.run();
                }
                else
                {
                    boolean windowShouldBeFocusable = focusable;
                    if(window != null && window.isVisible()
                    && window.getFocusableWindowState() != windowShouldBeFocusable)
                    {
                        window.setVisible(false);
                        window.setFocusableWindowState(windowShouldBeFocusable);
                        window.setVisible(true);
                    }
                }
            }
        });
        final Dimension minimumSize;
        if(controlsOwnSize)
            minimumSize = paletteComponent.getPreferredSize();
        else
            minimumSize = handler.getDetachedMinimumSize();
        
        // createDialog shows the dialog at once; its content pane is set further down, after the
        // header handler exists.
        this.window = createDialog(windowManager, initialWidth, dropLocation, minimumSize, focusable);
        
        // Must follow the assignment to window, because the handler's move and resize listener
        // keeps that dialog reference.
        remakeDecoratedWindowContentHandler(paletteGroup);
        
        final JComponent component = decoratedWindowContentHandler.getComponent();
        
        // Tells a self-sizing palette how much height the rest of the window takes. Example: if
        // only the title header, with preferred height 24, lies outside the palette's ancestor
        // chain, 24 + 10 = 34 is passed.
        if(paletteComponent instanceof MaxHeightWhenDockedPanel)
        {
            final int additionalHeight = 10;
            final int heightOfOthersInWindow = getHeightOfOthersThan(component, (MaxHeightWhenDockedPanel)paletteComponent) + additionalHeight;
            
            ((MaxHeightWhenDockedPanel)paletteComponent).setHeightOfOthersInDetachedWindow(heightOfOthersInWindow);
        }
        
        this.window.setContentPane(component);
        
        windowManager.registerTopLevelContainer(component);
    }

    /**
     * True only for MaxHeightWhenDockedPanel instances; every other component is sized by the
     * container and the handler's minimum size.
     */
    private boolean isControlsOwnSize(Component component)
    {
        if(component instanceof MaxHeightWhenDockedPanel)
            return true;
        else
            return false;
    }

    /**
     * Creates the dialog for the window manager's parent window, with width initialWidth and a
     * placeholder height of 100, and shows it. Then one queued task resizes it to its content. The
     * window-closing event only docks through closeWindow; it does not dispose.
     */
    private JDialog createDialog(final PaletteWindowManager windowManager, final int initialWidth, final Point location, final Dimension minimumSize, final boolean isFocusable)
    {
        final JDialog dialog = new PaletteDetachedDialog(windowManager.getParentWindow());
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeWindow.run();
            }
        });
        dialog.setFocusableWindowState(isFocusable);
        dialog.setUndecorated(true);
        dialog.setPreferredSize(new Dimension(initialWidth, 100));
        dialog.setMinimumSize(minimumSize);
        dialog.setLocation(location);
        dialog.pack();

        dialog.setVisible(true);
        
        // once shown, size the dialog to the height of its content
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the event thread after the current work, by which point the caller has
                // set the content pane.
                int contentHeight = container.getComponentHeight(); 

                container.getComponent().setPreferredSize(new Dimension(initialWidth, contentHeight));
                // Clearing the dialog's own preferred size lets pack follow the content's new
                // preferred size of initialWidth by the container's height.
                dialog.setPreferredSize(null);
                dialog.pack();
             }
         });
        
        return dialog;
    }
    
    public Window getWindow()
    {
        return window;
    }

    public PaletteGroupContainer getContainer()
    {
        return container;
    }

    /**
     * Rebuilds the dialog under the manager's parent window at the same screen position and with
     * the same content. It must run on the event dispatch thread.
     */
    public void moveToNewParentWindow(final PaletteWindowManager windowManager)
    {
        Edt.assertOn();
        
        // Width and group come from the first palette group, so the container must hold at least
        // one.
        final int initialWidth = container.getPaletteGroups().get(0).getComponent().getWidth();
        // Shown briefly because Component.getLocationOnScreen throws
        // IllegalComponentStateException when the component is not showing.
        window.setVisible(true);
        final Point location = window.getLocationOnScreen();
        window.setVisible(false);
        decoratedWindowContentHandler.cleanupListeners();
        window.dispose();
        final PaletteHandler handler = container.getHandler();
        // This path always takes the handler's detached minimum size, including for self-sizing
        // palettes.
        window = createDialog(windowManager, initialWidth, location, handler.getDetachedMinimumSize(), container.containsFocusableComponents());
        final PaletteGroup paletteGroup = container.getPaletteGroups().get(0);
        
        remakeDecoratedWindowContentHandler(paletteGroup);
        window.setContentPane(decoratedWindowContentHandler.getComponent());
    }

    /**
     * Disposes the dialog only if it is hidden; a visible dialog is left as it is.
     */
    public void cleanup()
    {
        if(!window.isVisible())
            window.dispose();
    }

    /**
     * The title comes from the handler; the group's component is passed on so that mouse events
     * over it also move and resize the window.
     */
    private void remakeDecoratedWindowContentHandler(final PaletteGroup paletteGroup)
    {
        decoratedWindowContentHandler = new DecoratedWindowContentHandler(window, container.getHandler().getDetachedContainersTitle(), container.getComponent(),
                closeAndDisposeWindow, paletteGroup.getComponent());
    }

    /**
     * Builds the window content: a bordered panel with the title header on top and the container
     * in the center. It also wires mouse forwarding so drags anywhere over these parts reach one
     * move and resize listener.
     */
    private static class DecoratedWindowContentHandler
    {
        private final TitlePanel header;
        private final JPanel component;
        private final MouseAdapter mouseEventForwarder;
        /**
         * Every component that received mouseEventForwarder, kept so that cleanupListeners can
         * remove it again.
         */
        private final List<JComponent> mouseEventForwardeds = new ArrayList<JComponent>();

        public DecoratedWindowContentHandler(final Window window, final String title, final JComponent content, final Runnable iconClickedRunner, final JComponent... mouseEventForwarders)
        {
            JPanel panel = new JPanel(new BorderLayout());

            // The 3 px border falls inside the 5 px edge ring that
            // WindowMoveAndResizeMouseListener treats as resize zones.
            panel.setBorder(BorderFactory.createLineBorder(PaletteTools.BORDER_COLOR, 3));

            header = TitlePanel.build(title)
                    .setLeftOfTitleIcon(REATTACH_ICON)
                    .setLeftOfTitleClickedRunner(iconClickedRunner)
                    .setLeftOfTitleTooltip("Dock Side Panel")
                    .finish();

            panel.add(header, BorderLayout.NORTH);
            panel.add(content, BorderLayout.CENTER);
            
            // Handles events on the panel itself, such as its border; events from child components
            // arrive through mouseEventForwarder instead.
            WindowMoveAndResizeMouseListener panelMouseListener = new WindowMoveAndResizeMouseListener(window, panel, header);
            panel.addMouseMotionListener(panelMouseListener);
            panel.addMouseListener(panelMouseListener);
            
            mouseEventForwarder = new MouseAdapter()
            {
                @Override
                public void mouseMoved(MouseEvent e)
                {
                    // Child coordinates are converted into panel coordinates, so the same
                    // edge-zone tests apply wherever the event started.
                    panelMouseListener.mouseMoved(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }
                
                @Override
                public void mouseDragged(MouseEvent e)
                {
                    panelMouseListener.mouseDragged(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }
                
                @Override
                public void mouseExited(MouseEvent e)
                {
                    panelMouseListener.mouseExited(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }
                
                @Override
                public void mousePressed(MouseEvent e)
                {
                    panelMouseListener.mousePressed(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }
                
                @Override
                public void mouseReleased(MouseEvent e)
                {
                    panelMouseListener.mouseReleased(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
                }
            };
            
            header.addTitleMouseListener(mouseEventForwarder);
            header.addTitleMouseMotionListener(mouseEventForwarder);
            
            // The varargs components plus the content and the header; all of them get the
            // forwarder as both mouse and motion listener.
            List<JComponent> mouseForwarders = new ArrayList<JComponent>(Arrays.asList(mouseEventForwarders));
            mouseForwarders.add(content);
            mouseForwarders.add(header);
            for(JComponent mouseForwarder : mouseForwarders)
            {
                mouseEventForwardeds.add(mouseForwarder);
                mouseForwarder.addMouseMotionListener(mouseEventForwarder);
                mouseForwarder.addMouseListener(mouseEventForwarder);
            }
            
            component = panel;
        }

        public JComponent getComponent()
        {
            return component;
        }

        /**
         * Removes only the forwarder; the panel's own listener stays with the panel.
         */
        public void cleanupListeners()
        {
            for(JComponent mouseForwarded : mouseEventForwardeds)
            {
                mouseForwarded.removeMouseListener(mouseEventForwarder);
                mouseForwarded.removeMouseMotionListener(mouseEventForwarder);
            }
        }
    }
    
    /**
     * Moves the window when the title is dragged and resizes it when an edge or corner is dragged,
     * working from the positions saved at mouse press.
     */
    private static class WindowMoveAndResizeMouseListener extends MouseAdapter
    {
        private static final int RESIZE_AREA = 5;
        
        private final Window window;
        private final JPanel panel;
        private final JPanel header;
        
        /**
         * Zone chosen at press, cleared on release and on plain moves; drags are ignored while it
         * is null or OTHER.
         */
        private CursorPosition dragState = null;
        private Point dragStartPoint = null;
        private Point dragStartWindowPosition = null;
        private Dimension dragStartWindowSize = null;
        
        public WindowMoveAndResizeMouseListener(Window window, JPanel panel, JPanel moveHeader)
        {
            this.window = window;
            this.panel = panel;
            this.header = moveHeader;
        }
        
        @Override
        public void mouseMoved(MouseEvent e)
        {
            this.dragState = null;
            final CursorPosition cursorPosition = getCursorPosition(e.getPoint());
            panel.setCursor(cursorPosition.getCursor());
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            // While a drag is active the resize cursor is kept even if the pointer leaves the
            // panel.
            if(this.dragState == null)
                panel.setCursor(CursorPosition.OTHER.getCursor());
        }
        
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Saves screen positions at press, so each drag sets bounds from the start position
            // instead of adding up small steps.
            this.dragState = getCursorPosition(e.getPoint());
            this.dragStartPoint = e.getLocationOnScreen();
            this.dragStartWindowPosition = window.getLocationOnScreen();
            this.dragStartWindowSize = window.getSize();
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            this.dragState = null;
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if(this.dragState == null)
                return;
            
            if(this.dragState == CursorPosition.OTHER)
                return;
            
            final Point locationOnScreen = e.getLocationOnScreen();
            
            // Example, WEST: window at (100,50) and 300x200, mouse dragged 20 px left, so draggedX
            // is -20. The factors 1,0,-1,0 give deltaX -20 and deltaWidth 20. The new bounds are x
            // 80, width 320, and the right edge stays at 400.
            int draggedX = locationOnScreen.x - dragStartPoint.x;
            int draggedY = locationOnScreen.y - dragStartPoint.y;
            int deltaX = dragState.getDeltaX(draggedX);
            int deltaY = dragState.getDeltaY(draggedY);
            int deltaWidth = dragState.getDeltaWidth(draggedX);
            int deltaHeight = dragState.getDeltaHeight(draggedY);
            
            window.setBounds(dragStartWindowPosition.x + deltaX, dragStartWindowPosition.y + deltaY, dragStartWindowSize.width + deltaWidth, dragStartWindowSize.height + deltaHeight);
        }
        
        /**
         * Outside the panel gives OTHER. Inside the rectangle inset by 5 px gives TITLE over the
         * header and OTHER elsewhere. Points in the 5 px ring are split by a rectangle inset by 10
         * px, so corners are 10x10 squares. Example on a 200x100 panel at (0,0): (3,50) is WEST
         * and (3,7) is NORTHWEST.
         */
        private CursorPosition getCursorPosition(Point p)
        {
            final Rectangle bounds = panel.getBounds();
            
            if(!bounds.contains(p))
                return CursorPosition.OTHER;
            
            Rectangle resizeBounds = new Rectangle(bounds.x + RESIZE_AREA, bounds.y + RESIZE_AREA, bounds.width - 2*RESIZE_AREA, bounds.height - 2*RESIZE_AREA);
            
            if(resizeBounds.contains(p))
            {
                if(header.contains(SwingUtilities.convertPoint(panel, p, header)))
                    return CursorPosition.TITLE;
                else
                    return CursorPosition.OTHER;
            }
                    
            resizeBounds = new Rectangle(bounds.x+2*RESIZE_AREA, bounds.y+2*RESIZE_AREA, bounds.width-4*RESIZE_AREA, bounds.height-4*RESIZE_AREA);
            // The edge strips span only the middle part between the corner squares; each is 10 px
            // thick, but only its outer 5 px can be reached here.
            final Rectangle northBounds = new Rectangle(resizeBounds.x, bounds.y, resizeBounds.width, diff(bounds.y, resizeBounds.y));
            final Rectangle westBounds = new Rectangle(bounds.x, resizeBounds.y, diff(bounds.x, resizeBounds.x), resizeBounds.height);
            final Rectangle southBounds = new Rectangle(resizeBounds.x, maxy(resizeBounds), resizeBounds.width, diff(maxy(bounds), maxy(resizeBounds)));
            final Rectangle eastBounds = new Rectangle(maxx(resizeBounds), resizeBounds.y, diff(maxx(bounds), maxx(resizeBounds)), resizeBounds.height);
            final Rectangle northWestBounds = new Rectangle(westBounds.x, northBounds.y, westBounds.width, northBounds.height);
            final Rectangle southWestBounds = new Rectangle(westBounds.x, maxy(westBounds), westBounds.width, southBounds.height);
            // The southeast corner starts where the south strip ends horizontally and the east
            // strip ends vertically.
            final Rectangle southEastBounds = new Rectangle(maxx(southBounds), maxy(eastBounds), eastBounds.width, southBounds.height);
            final Rectangle northEastBounds = new Rectangle(maxx(northBounds), northBounds.y, eastBounds.width, northBounds.height);
            
            // The tests run in a fixed order, so a point on a shared border goes to the first zone
            // that matches.
            if(northBounds.contains(p))
                return CursorPosition.NORTH;
            else if(northWestBounds.contains(p))
                return CursorPosition.NORTHWEST;
            else if(westBounds.contains(p))
                return CursorPosition.WEST;
            else if(southWestBounds.contains(p))
                return CursorPosition.SOUTHWEST;
            else if(southBounds.contains(p))
                return CursorPosition.SOUTH;
            else if(southEastBounds.contains(p))
                return CursorPosition.SOUTHEAST;
            else if(eastBounds.contains(p))
                return CursorPosition.EAST;
            else if(northEastBounds.contains(p))
                return CursorPosition.NORTHEAST;
            else
                return CursorPosition.OTHER;
        }

        /**
         * Exclusive right edge, x plus width.
         */
        private int maxx(Rectangle r)
        {
            return r.x + r.width;
        }
        
        private int maxy(Rectangle r)
        {
            return r.y + r.height;
        }
        
        /**
         * Absolute difference, so the strip sizes stay positive whichever argument is larger.
         */
        private int diff(int a, int b)
        {
            return Math.abs(a-b);
        }
        
        /**
         * Each zone holds a cursor and four factors that multiply the drag distance: x and y move
         * the origin, width and height change the size. For the north and west edges the origin
         * follows the drag while the size changes the opposite way, so the opposite edge stays
         * put; TITLE only moves.
         */
        private enum CursorPosition
        {
            TITLE(Cursor.MOVE_CURSOR, 1,1,0,0),
            
            NORTH(Cursor.N_RESIZE_CURSOR, 0,1,0,-1),
            NORTHWEST(Cursor.NW_RESIZE_CURSOR, 1,1,-1,-1),
            WEST(Cursor.W_RESIZE_CURSOR, 1,0,-1,0),
            SOUTHWEST(Cursor.SW_RESIZE_CURSOR, 1,0,-1,1),
            SOUTH(Cursor.S_RESIZE_CURSOR, 0,0,0,1),
            SOUTHEAST(Cursor.SE_RESIZE_CURSOR, 0,0,1,1),
            EAST(Cursor.E_RESIZE_CURSOR, 0,0,1,0),
            NORTHEAST(Cursor.NE_RESIZE_CURSOR, 0,1,1,-1),
            
            OTHER(Cursor.DEFAULT_CURSOR, 0,0,0,0);

            private final Cursor cursor;
            
            private final int xFactor;
            private final int yFactor;
            private final int wFactor;
            private final int hFactor;

            /**
             * The cursor argument is a java.awt.Cursor type constant, turned into a shared
             * predefined Cursor.
             */
            private CursorPosition(final int cursor, final int xFactor, final int yFactor, final int wFactor, final int hFactor)
            {
                this.cursor = Cursor.getPredefinedCursor(cursor);
                this.xFactor = xFactor;
                this.yFactor = yFactor;
                this.wFactor = wFactor;
                this.hFactor = hFactor;
            }
            
            public Cursor getCursor()
            {
                return cursor;
            }
            
            public int getDeltaX(final int draggedX)
            {
                return xFactor * draggedX;
            }
            
            public int getDeltaY(final int draggedY)
            {
                return yFactor * draggedY;
            }
            
            public int getDeltaWidth(final int draggedX)
            {
                return wFactor * draggedX;
            }
            
            public int getDeltaHeight(final int draggedY)
            {
                return hFactor * draggedY;
            }
        }
    }

    /**
     * Example: a drop at (500,300) puts the window's top-left at (470,260).
     */
    private static Point newDetachedPaletteLocation(Point rawDropLocation)
    {
        // shift the drop location up and to the left so the new window lies under the cursor
        return new Point(rawDropLocation.x - 30, rawDropLocation.y - 40);
    }
    
    /**
     * Walks the tree. The palette itself counts 0; a container that holds the palette counts the
     * sum of its children; any other component counts its full preferred height. Example: a panel
     * with a 24 px header and a container holding the palette gives 24 plus whatever siblings lie
     * inside that container.
     */
    private static int getHeightOfOthersThan(Component component, MaxHeightWhenDockedPanel paletteComponent)
    {
        if(component == paletteComponent)
            return 0;
        
        else if(contains(component, paletteComponent))
        {
            int result = 0;
            final Container container = (Container)component;
            final int componentCount = container.getComponentCount();
            
            for(int i=0; i<componentCount; i++)
            {
                Component child = container.getComponent(i);
                int addToHeight = getHeightOfOthersThan(child, paletteComponent);
                result += addToHeight;
            }
            
            return result;
        }
        else
            return component.getPreferredSize().height;
    }

    /**
     * Depth-first search that returns true as soon as the palette is found anywhere in the
     * subtree, including the component itself.
     */
    private static boolean contains(Component component, MaxHeightWhenDockedPanel paletteComponent)
    {
        if(component == paletteComponent)
            return true;
        
        if(component instanceof Container)
        {            
            final Container container = (Container)component;
            final int componentCount = container.getComponentCount();
            
            for(int i=0; i<componentCount; i++)
            {
                Component child = container.getComponent(i);                
                if(contains(child, paletteComponent))
                    return true;
            }
        }

        return false;
    }
}
