package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.util.ColorToolsInternal;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;

/**
 * Class representing a collection of palettes. The palettes are layed out with
 * each palette in a tab in a horisontal tabbed component. Only one palette per
 * group can be active at the time, the group content will be replaced with the
 * palette content of the selected tab. The tabs can contain as many palettes as
 * is possible for the tab to occupy. Adding more palette(s) than can be
 * accompready with a single row of tabs will make multiple rows appear.
 * <p>
 * A palette group can be placed in a PaletteGroupContainer, which is then its
 * parent.
 */

@SuppressWarnings("checkstyle:membername")
public final class PaletteGroup
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, PaletteGroup.class);
    private static final Cursor DRAG_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
   /*
    * Constants for configuring the layout of the tabs making up the menu for a
    * palette group. The tabs will always span the whole widget, but the width
    * of a tab should never be allowed to fall below MIN_PALETTE_TAB_WIDTH_PX.
    * When the width of the palette group is too small to hold all tabs in a
    * single row, several rows of tabs will be created.
    * MIN_RESERVED_BACKGROUND_WIDTH_PX is the width reserved at the end of the
    * first row of tabs.
    */
    private static final int MIN_PALETTE_TAB_WIDTH_PX = 90;
    private static final int TAB_DROP_INDICATOR_WIDTH_PX = 5;
    private static final int MIN_RESERVED_BACKGROUND_WIDTH_PX = 15;

    /**
     * The cursor is reset on every drag motion event, so targets cannot change it.
     */
    private static final DragSourceMotionListener ALWAYS_GOOD_DND_CURSOR_LISTENER =
            dsde -> dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
    private final ClcIconLabel collapseTabButton = new ClcIconLabel(new DefaultClcIcon("actions/sidepanel_collapse"));
    private final ClcIconLabel expandTabButton = new ClcIconLabel(new DefaultClcIcon("actions/sidepanel_expand"));
    private final PaletteType type;
    private final List<Palette> palettes = new ArrayList<>();
    private final JComponent component;
    private final JPanel northPanel;
    /**
     * Copy-on-write lists let a listener add or remove listeners while an event is being fired,
     * without a ConcurrentModificationException.
     */
    private final java.util.List<PaletteGroupChangeListener> listeners =
            new CopyOnWriteArrayList<PaletteGroupChangeListener>();
    private final java.util.List<ExpansionListener> expansionListeners = new CopyOnWriteArrayList<ExpansionListener>();
    private final Palette.ExpansionListener childExpansionListener;
    private final MouseAdapter expansionToggler;
    private final JPanel tabsPanel;
    private final JPanel expandPanel;
    private final JPanel contentPanel;
    private final PaletteWindowManager windowManager;
    private Palette selected;
    private boolean isExpanded;
    private List<List<Palette>> laidOutPalettes;
    private PaletteGroupContainer parent = null;

    /**
     * Create palette group.
     *
     * @param type
     *            The type of palette group
     * @param windowManager
     *            The window manager to use for palette windows
     */

    PaletteGroup(final PaletteType type, final PaletteWindowManager windowManager)
    {
        this.expansionToggler = new MouseAdapter()
        {
            @Override
            public void mouseReleased(final MouseEvent e)
            {
                // Only a left-button release toggles expansion.
                if (e.getButton() == MouseEvent.BUTTON1)
                {
                    toggleExpansion();
                }
            }
        };
        // When any palette is expanded or collapsed, the whole group follows it. setExpanded then
        // passes that state on to every other palette.
        this.childExpansionListener = palette -> PaletteGroup.this.setExpanded(palette.isExpanded());
        this.type = type;
        this.windowManager = windowManager;

        this.component = new JPanel();
        this.component.setLayout(new BorderLayout());
        this.component.setBorder(BorderFactory.createLineBorder(PaletteTools.BORDER_COLOR, 1));

        this.northPanel = new JPanel();
        this.northPanel.setLayout(new BorderLayout());
        this.northPanel.setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);

        this.tabsPanel = new JPanel();
        this.tabsPanel.setLayout(new BoxLayout(this.tabsPanel, BoxLayout.Y_AXIS));
        // The minimum width is 90 - 15 = 75 px, which is the row width that holds one tab.
        this.tabsPanel.setMinimumSize(new Dimension(MIN_PALETTE_TAB_WIDTH_PX - MIN_RESERVED_BACKGROUND_WIDTH_PX, 0));
        this.tabsPanel.setOpaque(false);
        this.tabsPanel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(final ComponentEvent e)
            {
                updateTabsLayout();
            }
        });
        this.tabsPanel.addMouseListener(this.expansionToggler);
        this.northPanel.add(this.tabsPanel, BorderLayout.CENTER);

        final JPanel toggleButtonPanel = new JPanel();
        toggleButtonPanel.setLayout(new BorderLayout());
        toggleButtonPanel.setOpaque(false);

        this.expandPanel = new JPanel(new BorderLayout());
        this.expandPanel.setOpaque(false);

        this.expandPanel.add(this.expandTabButton, BorderLayout.NORTH);
        this.expandTabButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON1)
                {
                    PaletteGroup.this.setExpanded(true);
                }
            }
        });
        this.collapseTabButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON1)
                {
                    PaletteGroup.this.setExpanded(false);
                }
            }
        });
        toggleButtonPanel.addMouseListener(this.expansionToggler);
        toggleButtonPanel.add(this.expandPanel, BorderLayout.NORTH);
        this.northPanel.add(toggleButtonPanel, BorderLayout.EAST);

        this.component.add(this.northPanel, BorderLayout.NORTH);

        // Drops on the group outside its tabs are rejected. For a palette drag, the drag source
        // then sees an unsuccessful drop.
        DropTarget dropTarget = new DropTarget();
        try
        {
            dropTarget.addDropTargetListener(new RejectDropTargetListener());
        }
        catch (final TooManyListenersException e1)
        {
            // A new DropTarget has no listener yet, so this exception is only thrown if a second
            // listener is added.
            throw new IllegalStateException("Only allowed to add a single DropTargetListener to component");
        }
        this.component.setDropTarget(dropTarget);

        this.contentPanel = new JPanel();
        this.contentPanel.setLayout(new BorderLayout());
        this.component.add(this.contentPanel, BorderLayout.CENTER);

        updateTabsLayout();
    }

    /**
     * Sets whether this palette group should be expanded or collapsed.
     *
     * @param isExpanded
     *            if the group should be expanded or collapsed
     */
    public void setExpanded(final boolean isExpanded)
    {
        if (this.isExpanded == isExpanded)
        {
            return;
        }

        // The new state is stored before the palettes are told about it. When a palette reports
        // its change back through childExpansionListener, the call then ends at the equality check
        // above instead of looping.
        this.isExpanded = isExpanded;

        for (final Palette p : this.palettes)
        {
            p.setExpanded(isExpanded);
        }

        this.expandPanel.removeAll();
        this.expandPanel.add(isExpanded ? this.collapseTabButton : this.expandTabButton, BorderLayout.NORTH);
        this.expandPanel.revalidate();
        this.expandPanel.repaint();

        updateContent();
        fireExpansionChanged();
    }

    /**
     * Sets the given palette as the palette which is visible in this group, and
     * also makes sure that the palette is visible in the palette group
     * container.
     *
     * @param palette
     *            palette to become visible
     */

    public void makeVisible(final Palette palette)
    {
        setSelected(palette);
        // A group that is not in a container only changes its selection.
        if (this.parent != null)
        {
            this.parent.makeVisible(this);
        }
    }

    /**
     * Toggle the state whether this group is expanded or collapsed.
     */

    public void toggleExpansion()
    {
        setExpanded(!this.isExpanded);
    }

    /**
     * Figures out is the group contains any focusable components.
     *
     * @return true if at least one palette in the group contains focusable
     *         components.
     * @see Palette#containsFocusableComponents
     */
    public boolean containsFocusableComponents()
    {
        return this.palettes.stream().anyMatch(Palette::containsFocusableComponents);
    }

    /**
     * Gets the is expanded status of the palette group.
     *
     * @return true if the palette group is expanded, false if not.
     */

    public boolean isExpanded()
    {
        return this.isExpanded;
    }

    /**
     * If this palette group is a member of a palette group container, this
     * method returns the container. Otherwise <b>null</b>.
     *
     * @return If this palette group is a member of a palette group container,
     *         this method returns the container. Otherwise null.
     */

    PaletteGroupContainer getParent()
    {
        return this.parent;
    }

    /**
     * Set the container which contains this group
     *
     * @param parent
     *            The container which contains this palette group.
     */
    void setParent(final PaletteGroupContainer parent)
    {
        PaletteTools.checkSetParent(this.parent, parent, this.type,
                parent == null ? null : parent.getType());

        this.parent = parent;
    }

    /**
     * Updates the tabs layout when a change in layout has occured, i.e. either
     * something with this PaletteGroup's tabs have changed or the width of the
     * parent has changed.
     */
    private void updateTabsLayout()
    {
        // Component names are built from the palette titles in order. Example: titles A and B give
        // "A.B.collapse.label", "A.B.expand" and "A.B.expand.label".
        final StringBuilder sb = new StringBuilder();
        for (Palette palette : this.palettes)
        {
            sb.append(palette.getTitle() + ".");
        }
        this.collapseTabButton.setName(sb.toString() + "collapse.label");
        final String expandName = sb.append("expand").toString();
        this.expandPanel.setName(expandName);
        this.expandTabButton.setName(expandName + ".label");

        // Before the panel has been laid out its width is 0. The row width then becomes 90 - 15 =
        // 75, which gives one tab per row.
        final List<List<Palette>> newLaidOutPalettes =
                layoutPalettes(this.palettes, Math.max(this.tabsPanel.getWidth(), MIN_PALETTE_TAB_WIDTH_PX)
                        - MIN_RESERVED_BACKGROUND_WIDTH_PX);

        // Tabs are rebuilt only when the grouping of palettes into rows changes, not on every
        // resize. The first call always rebuilds, because compareLayouts treats a null previous
        // layout as different.
        if (!compareLayouts(newLaidOutPalettes, this.laidOutPalettes))
        {
            this.laidOutPalettes = newLaidOutPalettes;
            rebuildTabs();
        }
    }

    /**
     * Given a list of Palettes, layout the palettes in rows of palettes, where
     * each row will contain as many palettes as will fit. The width is
     * specified. palletesRowWidthPx specifies directly how many pixels should
     * be occupied by the tabs.
     */
    private static List<List<Palette>> layoutPalettes(final List<Palette> palettes, final int palletesRowWidthPx)
    {
        // This is the number of tabs per row, and it is at least 1 so the division below never
        // divides by zero. Example: a row width of 385 px fits 385 / 90 = 4 tabs. The caller never
        // passes less than 75, because it takes the larger of the panel width and 90 and then
        // subtracts 15.
        final int maxPalletesPerRow = Math.max(1, palletesRowWidthPx / MIN_PALETTE_TAB_WIDTH_PX);
        if (palletesRowWidthPx < 1)
        {
            throw new IllegalArgumentException(
                    "The available width per row (" + palletesRowWidthPx + ") is not allow to "
                            + "be less than the minimun width for a single palette (" + MIN_PALETTE_TAB_WIDTH_PX + ")");
        }

        final List<List<Palette>> laidOutPalettes = new ArrayList<>();

        // This is a ceiling division. For example, 7 palettes at 3 per row gives rows of 3, 3 and
        // 1. An empty palette list gives no rows.
        final int tabRowCount = palettes.size() % maxPalletesPerRow == 0
                ? palettes.size() / maxPalletesPerRow : palettes.size() / maxPalletesPerRow + 1;

        for (int i = 0; i < tabRowCount; i++)
        {
            final ArrayList<Palette> paletteRow = new ArrayList<>();
            laidOutPalettes.add(paletteRow);
            for (int j = 0; j < maxPalletesPerRow; j++)
            {
                final int index = i * maxPalletesPerRow + j;
                if (index >= palettes.size())
                {
                    break;
                }
                paletteRow.add(palettes.get(index));
            }
        }
        return laidOutPalettes;
    }

    /**
     * Updates the tab buttons for the PaletteGroup container. This method
     * should be called explicitly whenever the tabs for this container have had
     * any visible changes. It rebuild all of the tab buttons and replaces any
     * and all of the previous tab buttons. It also makes all of the tab buttons
     * and the expand/collapse handler react properly to being pressed.
     */
    private void rebuildTabs()
    {
        // laidOutPalettes stays null until updateTabsLayout first runs, and the constructor runs
        // it as its last step.
        if (this.laidOutPalettes == null)
        {
            return;
        }
        this.tabsPanel.removeAll();

        int firstRowIndex = 0;

        // Rotate the rows so that the row containing the selected palette
        // becomes the last row, next to the content
        for (int i = 0; i < this.laidOutPalettes.size(); i++)
        {
            // The selected palette's row i is shown last, so the display starts at row i + 1.
            // Example: with 3 rows and the selection in row 0, the rows are shown as 1, 2, 0. If
            // nothing is selected, or the selection is in the last row, the order stays as it is.
            if (this.laidOutPalettes.get(i).contains(this.selected))
            {
                firstRowIndex = i + 1 < this.laidOutPalettes.size() ? i + 1 : 0;
            }
        }

        for (int i = 0; i < this.laidOutPalettes.size(); i++)
        {
            final int row = (i + firstRowIndex) % this.laidOutPalettes.size();
            final JPanel tabPanel = new JPanel();
            tabPanel.setLayout(new MigLayout("insets 0 0 0 0, gapx 0"));
            tabPanel.setOpaque(false);
            for (Palette palette : this.laidOutPalettes.get(row))
            {
                // Each tab is at least 90 px wide and may grow to fill the row.
                tabPanel.add(createTab(palette, this.selected), "width " + MIN_PALETTE_TAB_WIDTH_PX + "::");
            }
            final JPanel actionPanel = new JPanel();
            actionPanel.setOpaque(false);
            actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));

            // Only the top row shown keeps the 15 px strip at its end. This is the same width that
            // updateTabsLayout subtracts before laying out the rows.
            if (i == 0)
            {
                actionPanel.add(Box.createRigidArea(new Dimension(MIN_RESERVED_BACKGROUND_WIDTH_PX, 0)));
            }
            final JPanel tabsRow = new JPanel(new BorderLayout());
            tabsRow.setOpaque(false);
            tabsRow.add(tabPanel, BorderLayout.CENTER);
            tabsRow.add(actionPanel, BorderLayout.EAST);
            this.tabsPanel.add(tabsRow);
        }
        this.tabsPanel.revalidate();
        this.tabsPanel.repaint();
    }

    /**
     * Delete all the components in the contentPanel and re-add the currently
     * selected palette component.
     */
    synchronized void updateContent()
    {
        this.contentPanel.removeAll();

        // A collapsed group shows only its tabs. When expanded, the group shows the selected
        // palette's component, which must then be non-null.
        if (this.isExpanded)
        {
            final JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
            panel.add(this.selected.getComponent(), BorderLayout.CENTER);
            this.contentPanel.add(panel, BorderLayout.NORTH);
        }
        this.contentPanel.revalidate();
        this.contentPanel.repaint();
    }

    public synchronized void setSelected(final Palette palette)
    {
        // A null palette, or the palette that is already selected, is ignored and causes no
        // rebuild.
        if (palette != null && palette != this.selected)
        {
            this.selected = palette;
            rebuildTabs();
            updateContent();
        }
    }

    /**
     * Compare if the LaidOutPallete structures are equal
     *
     */
    private static boolean compareLayouts(final List<List<Palette>> newLaidOutPalettes, final List<List<Palette>> laidOutPalettes)
    {
        if (laidOutPalettes != null
                && newLaidOutPalettes.size() == laidOutPalettes.size())
        {
            Iterator<List<Palette>> newLaidOutPalettesIterator = newLaidOutPalettes.iterator();
            for (List<Palette> paletteRow : laidOutPalettes)
            {
                if (!paletteRow.equals(newLaidOutPalettesIterator.next()))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Creates the tab used for the selecting the content for the PaletteGroup.
     * This includes setting the style of the tab, setting up its MigLayout, and
     * adding the proper mouse event and drag and drop handling.
     */
    private JComponent createTab(final Palette palette, final Palette selected)
    {
        final JPanel tab = new JPanel();
        tab.setName(palette.getTitle());
        tab.setLayout(new MigLayout("insets 0 0 0 0"));

        final JComponent leftDropMarker = createTabDropMarker();
        // The drop markers are fixed at 5 px wide and stretch to the tab height.
        tab.add(leftDropMarker, "width " + TAB_DROP_INDICATOR_WIDTH_PX + ":"
                + TAB_DROP_INDICATOR_WIDTH_PX + ":" + TAB_DROP_INDICATOR_WIDTH_PX + ",growy");

        tab.setToolTipText(palette.getTooltip());
        final JLabel label = new JLabel(palette.getTitle());
        // The label is at least 80 px wide, which leaves room for the two 5 px markers inside a 90
        // px tab.
        tab.add(label, "width " + (MIN_PALETTE_TAB_WIDTH_PX - 10) + "::,push");

        tab.add(Box.createHorizontalGlue());

        final JComponent rightDropMarker = createTabDropMarker();
        tab.add(rightDropMarker, "width " + TAB_DROP_INDICATOR_WIDTH_PX + ":"
                + TAB_DROP_INDICATOR_WIDTH_PX + ":" + TAB_DROP_INDICATOR_WIDTH_PX + ",growy");

        if (palette.equals(selected))
        {
            tab.setBackground(ColorToolsInternal.GENERIC_BACKGROUND_COLOR);
            tab.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, PaletteTools.BORDER_COLOR),
                    BorderFactory.createEmptyBorder(0, 0, 1, 0)));
            // Clicking the selected tab toggles expansion. Clicking another tab selects it and
            // expands the group.
            tab.addMouseListener(this.expansionToggler);
        }
        else
        {
            label.setForeground(ColorToolsInternal.GENERIC_INACTIVE_FOREGROUND_COLOR);
            tab.setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);
            tab.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 1, PaletteTools.BORDER_COLOR),
                    BorderFactory.createEmptyBorder(0, 0, 0, 0)));
            tab.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseReleased(final MouseEvent e)
                {
                    if (e.getButton() == MouseEvent.BUTTON1)
                    {
                        // The selection is changed first, so the content shown on expansion is the
                        // palette that was just clicked.
                        setSelected(palette);
                        setExpanded(true);
                    }
                }
            });
        }

        final DragSource dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(tab, DnDConstants.ACTION_MOVE,
                new PaletteDragGestureListener(palette));
        final DropTarget dropTarget = new DropTarget();
        try
        {
            dropTarget.addDropTargetListener(
                    new PaletteDropTargetListener(palette, tab, leftDropMarker, rightDropMarker));
        }
        catch (TooManyListenersException e)
        {
            throw new IllegalStateException("Only allowed to add a single DropTargetListener to component");
        }
        tab.setDropTarget(dropTarget);

        return tab;
    }

    private static JComponent createTabDropMarker()
    {
        final JPanel dropMarker = new JPanel();
        dropMarker.setBackground(PaletteTools.DROP_LOCATION_COLOR);
        // Markers start transparent. A marker paints its drop color only after it is made opaque.
        dropMarker.setOpaque(false);
        dropMarker.setBackground(PaletteTools.DROP_LOCATION_COLOR);
        return dropMarker;
    }

    private class PaletteDragGestureListener implements DragGestureListener
    {
        private final Palette palette;

        public PaletteDragGestureListener(final Palette palette)
        {
            this.palette = palette;
        }

        @Override
        public void dragGestureRecognized(final DragGestureEvent dge)
        {
            // A drag is started only when the palette's handler reports isShowingDetached.
            if (this.palette.getHandler().isShowingDetached())
            {
                dge.startDrag(DRAG_CURSOR, new PaletteTransferable(this.palette),
                        new PaletteDragSourceListener(this.palette));
                // This keeps the move-drop cursor during the whole drag, even over targets that
                // reject it. The same shared listener is removed in dragDropEnd.
                DragSource.getDefaultDragSource().addDragSourceMotionListener(ALWAYS_GOOD_DND_CURSOR_LISTENER);
            }
        }
    }

    private class PaletteDragSourceListener extends DragSourceAdapter
    {
        private final PaletteGroupContainerDetached.PaletteDetacher paletteDetacher;
        private final PaletteGroupContainerDetached paletteDetachedContainer;
        private final Palette palette;

        public PaletteDragSourceListener(final Palette palette)
        {
            this.palette = palette;
            // The detacher and the detached container are captured when the drag starts, before a
            // drop can move the palette to another group.
            this.paletteDetacher = PaletteGroupContainerDetached.prepareDetachPalette(this.palette,
                    PaletteGroup.this.windowManager);
            this.paletteDetachedContainer = this.palette.getHandler().getDetachedContainerContaining(this.palette);
        }

        @Override
        public void dragDropEnd(final DragSourceDropEvent dsde)
        {
            DragSource.getDefaultDragSource().removeDragSourceMotionListener(ALWAYS_GOOD_DND_CURSOR_LISTENER);
            // An unsuccessful drop, including one rejected by a target, takes the palette out of
            // its group and detaches it at the drop location, which is in screen coordinates.
            if (!dsde.getDropSuccess())
            {
                final PaletteGroup paletteParent = this.palette.getParent();
                paletteParent.remove(this.palette);
                this.paletteDetacher.detach(dsde.getLocation());
            }

            // Cleanup runs whether or not the drop succeeded.
            if (this.paletteDetachedContainer != null)
            {
                this.paletteDetachedContainer.cleanup();
            }
        }
    }

    private class PaletteDropTargetListener extends DropTargetAdapter
    {
        private final Palette targetPalette;
        private final JComponent tab;
        private final JComponent leftDropMarker;
        private final JComponent rightDropMarker;

        public PaletteDropTargetListener(final Palette targetPalette, final JComponent tab, final JComponent leftDropMarker, final JComponent rightDropMarker)
        {
            this.targetPalette = targetPalette;
            this.tab = tab;
            this.leftDropMarker = leftDropMarker;
            this.rightDropMarker = rightDropMarker;
        }

        @Override
        public void dragEnter(final DropTargetDragEvent dtde)
        {
            if (PaletteTools.isDragAndDropSupported(dtde, PaletteGroup.this.getType()))
            {
                updateDropMarkers(dtde.getLocation());
            }
            else
            {
                // Unsupported drags are rejected on entry. dragOver only skips updating the
                // markers for them.
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragOver(final DropTargetDragEvent dtde)
        {
            if (PaletteTools.isDragAndDropSupported(dtde, PaletteGroup.this.getType()))
            {
                updateDropMarkers(dtde.getLocation());
            }
        }

        @Override
        public void dragExit(final DropTargetEvent dte)
        {
            // Both markers are hidden when the drag leaves the tab.
            updateDropMarkers(false, false);
        }

        private void updateDropMarkers(final Point location)
        {
            if (isLeftSideDrop(location))
            {
                updateDropMarkers(true, false);
            }
            else
            {
                updateDropMarkers(false, true);
            }
        }

        /**
         * Exactly which markers show is set by the two flags. Both are repainted so that the
         * marker that was turned off is cleared as well.
         */
        private void updateDropMarkers(final boolean left, final boolean right)
        {
            this.leftDropMarker.setOpaque(left);
            this.rightDropMarker.setOpaque(right);
            this.leftDropMarker.repaint();
            this.rightDropMarker.repaint();
        }

        @Override
        public void drop(final DropTargetDropEvent dtde)
        {
            if (!PaletteTools.isDragAndDropSupported(dtde, PaletteGroup.this.getType()))
            {
                dtde.rejectDrop();
                return;
            }

            try
            {
                final Palette dropPalette = (Palette) dtde.getTransferable().getTransferData(PaletteDataFlavor.INSTANCE);
                // A palette of an incompatible type is rejected before the drop is accepted. The
                // source therefore treats it as an unsuccessful drop.
                if (!PaletteGroup.this.type.isCompatibleWith(dropPalette.getType()))
                {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(DnDConstants.ACTION_MOVE);

                final PaletteGroup paletteParent = dropPalette.getParent();
                final int targetPaletteIndex = PaletteGroup.this.indexOf(this.targetPalette);
                // Dropping on the left side inserts before the target palette, and on the right
                // side inserts after it.
                int dropIndex = isLeftSideDrop(dtde.getLocation()) ? targetPaletteIndex : targetPaletteIndex + 1;

                // The target index was taken while the dragged palette was still in the list. If
                // the palette comes from this group and sat before the target, removing it shifts
                // the target left by one. Example: with [A, B, C, D], dropping A on the right of C
                // gives index 3. That becomes 2, and after A is removed from [B, C, D] the result
                // is [B, C, A, D].
                if (paletteParent == PaletteGroup.this)
                {
                    final int originalIndex = PaletteGroup.this.indexOf(dropPalette);
                    if (dropIndex > originalIndex)
                    {
                        dropIndex--;
                    }
                }
                // The palette is removed from its old group before it is inserted. Because of
                // this, add() never sees it as already present, and the index adjustment above is
                // the only one applied.
                paletteParent.remove(dropPalette);
                PaletteGroup.this.add(dropIndex, dropPalette);
                PaletteGroup.this.setSelected(dropPalette);
                dtde.dropComplete(true);
            }
            catch (UnsupportedFlavorException | IOException e)
            {
                LOGGER.error("drop(): Should not happen: ", e);
                dtde.dropComplete(true);
            }
        }

        private boolean isLeftSideDrop(final Point dropLocation)
        {
            // The drop location is in this tab's own coordinates, so it is compared with half the
            // tab width. For a tab 120 px wide the center is 60, and a drag at x 40 marks and
            // drops on the left side.
            final int center = this.tab.getBounds().x + this.tab.getWidth() != 0 ? this.tab.getWidth() / 2 : 0;
            return dropLocation.x < center;
        }

    }

    private static class RejectDropTargetListener extends DropTargetAdapter
    {
        @Override
        public void drop(final DropTargetDropEvent dtde)
        {
            dtde.rejectDrop();
        }
    }

    /**
     * Interface for listening to changes in palette group, i.e. when palettes
     * are added / removed.
     */
    public interface PaletteGroupChangeListener
    {
        void paletteGroupChanged(PaletteGroup paletteGroup);
    }

    /**
     * Interface for listening to changes in expansion, i.e. when the group is
     * expanded or collapsed.
     */
    public interface ExpansionListener
    {
        void paletteExpansionChanged(PaletteGroup paletteGroup);
    }

    public void addPaletteGroupChangeListener(final PaletteGroupChangeListener paletteGroupChangeListener)
    {
        this.listeners.add(paletteGroupChangeListener);
    }

    public void removePaletteGroupChangeListener(final PaletteGroupChangeListener paletteGroupChangeListener)
    {
        this.listeners.remove(paletteGroupChangeListener);
    }

    /**
     * This is called after every successful add or remove, once the tabs have been laid out again.
     */
    private void firePaletteGroupChanged()
    {
        for (PaletteGroupChangeListener listener : this.listeners)
        {
            listener.paletteGroupChanged(this);
        }
    }

    public void addExpansionListener(final ExpansionListener paletteGroupExpansionListener)
    {
        this.expansionListeners.add(paletteGroupExpansionListener);
    }

    public void removeExpansionListener(final ExpansionListener paletteGroupExpansionListener)
    {
        this.expansionListeners.remove(paletteGroupExpansionListener);
    }

    private void fireExpansionChanged()
    {
        for (ExpansionListener listener : this.expansionListeners)
        {
            listener.paletteExpansionChanged(this);
        }
    }

    private int indexOf(final Palette palette)
    {
        return this.palettes.indexOf(palette);
    }

    /**
     * Add a palette as the last palette in the group. If the palette was
     * already in the group, it will be removed from the group first.
     *
     * @param palette
     *            The palette to add
     * @exception IllegalArgumentException
     *                if the given palette is null
     * @exception InvalidPaletteTypeException
     *                if the palette type is not compatible with the group type
     *
     */
    public synchronized void add(final Palette palette)
    {
        add(this.palettes.size(), palette);
    }

    /**
     * Insert a palette at a given index in the palette group. If index is equal
     * to the number of palettes in the group, the palette will be added as the
     * last palette in the group. If the palette was already in the group, it
     * will be removed from the group first.
     *
     * @param index
     *            The index where to insert the palette
     * @param palette
     *            The palette to add at the given index
     * @exception IndexOutOfBoundsException
     *                if the given index is not valid.
     * @exception IllegalArgumentException
     *                if the given palette is null
     * @exception InvalidPaletteTypeException
     *                if the palette type is not compatible with the group type
     *
     */
    public synchronized void add(int index, final Palette palette)
    {
        if (palette == null)
        {
            throw new IllegalArgumentException("Null value not allowed for palette");
        }
        if (!palette.getType().isCompatibleWith(this.type))
        {
            throw new InvalidPaletteTypeException(
                    "Palette of type " + palette.getType() + " cannot be added "
                            + "to a PaletteGroup of type " + this.type);
        }
        if (index < 0 || index > this.palettes.size())
        {
            throw new IndexOutOfBoundsException(
                    "Index must be in the range between zero and " + this.palettes.size() + " (both vaues inclusive)");
        }

        // The index was checked against the size before the palette was removed, so index == size
        // is still allowed for a palette that is already in the group. Example: add(3, A) on [A,
        // B, C] removes A, lowers the index to 2 and gives [B, C, A].
        final int currentIndex = indexOf(palette);
        if (currentIndex != -1)
        {
            remove(currentIndex);
            if (index > currentIndex)
            {
                index--;
            }
        }

        palette.setParent(this);
        this.palettes.add(index, palette);
        palette.addExpansionListener(this.childExpansionListener);

        // The first palette added to an empty group becomes the selected one.
        if (this.selected == null)
        {
            setSelected(palette);
        }

        // The group becomes expanded if the added palette is expanded, and a group that is already
        // expanded stays expanded. This runs after the selection is set, because updateContent
        // needs a selected palette whenever the group is expanded.
        setExpanded(this.isExpanded || palette.isExpanded());

        updateTabsLayout();

        firePaletteGroupChanged();
    }

    /**
     * Remove a palette from the group.
     *
     * @param palette
     *            The palette to remove from the group.
     * @exception IllegalArgumentException
     *                if the given palette is null
     *
     */
    public synchronized void remove(final Palette palette)
    {
        if (palette == null)
        {
            throw new IllegalArgumentException("Null value not allowed for palette");
        }

        // The parent is cleared and the listener is removed even when the palette is not in this
        // group. In that case the method logs and returns without relayout or notification.
        palette.setParent(null);

        palette.removeExpansionListener(this.childExpansionListener);

        final boolean removed = this.palettes.remove(palette);
        if (!removed)
        {
            LOGGER.error("remove(): palette \"" + palette.getTitle() + "\" was not in palettes");
            return;
        }

        // If no palettes are left, nothing is selected. If the removed palette
        // was the selected one, the first remaining palette becomes selected.
        if (this.palettes.size() == 0)
        {
            this.selected = null;
        }
        else if (palette.equals(this.selected))
        {
            setSelected(this.palettes.get(0));
        }
        updateTabsLayout();

        firePaletteGroupChanged();
    }

    /**
     * Remove the palette at the given index from the group. Invalid indices
     * are ignored.
     *
     * @param index
     *            Index of the palette to remove
     */
    public synchronized void remove(final int index)
    {
        // Indices out of range are ignored without error.
        if (index >= 0 && index < this.palettes.size())
        {
            remove(this.palettes.get(index));
        }
    }

    public synchronized boolean isEmpty()
    {
        return this.palettes.isEmpty();
    }

    synchronized List<Palette> getPalettes()
    {
        // This returns a copy, so changing the returned list does not change the group.
        return new ArrayList<>(this.palettes);
    }

    /**
     * Get the currently selected palette.
     *
     * @return The currently selected palette
     */
    Palette getSelected()
    {
        return this.selected;
    }

    public JComponent getComponent()
    {
        return this.component;
    }

    public PaletteType getType()
    {
        return this.type;
    }
}
