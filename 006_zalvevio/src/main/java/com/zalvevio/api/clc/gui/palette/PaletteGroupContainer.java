package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.util.ColorToolsInternal;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * A PaletteGroupContainer holds a list of PaletteGroup objects.
 * <p>
 * For normal tasks, new PaletteGroupContainer objects are created using
 * the method {@link PaletteGroupContainer#begin() } which allows you
 * to create a palette group container while specifying the properties of the new
 * container.
 * <p>
 * Example:
 * <code>
 *   PaletteGroupContainer myPaletteGroupContainer
 *             = PaletteGroupContainer.begin().handler(somePaletteHandler).finish();
 * </code>
 *
 */
abstract class PaletteGroupContainer implements PaletteGroup.PaletteGroupChangeListener {
    /**
     * Debug logger
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface,
            PaletteGroupContainer.class);

    private final PaletteHandler handler;

    private final List<PaletteGroup> paletteGroups = new ArrayList<>();
    protected final JPanel content;
    protected final DropTarget dropTarget;
    private final Map<JComponent, Integer> dropLocations = new HashMap<>();
    private JComponent defaultDropLocation = null;

    private final List<PaletteGroupContainerChangeListener> listeners = new CopyOnWriteArrayList<>();

    private PaletteGroupContainer parent = null;

    /**
     * Creates the content panel and the drop target that appends dropped
     * palettes as new PaletteGroups at the end of this container.
     *
     * @param handler
     */
    PaletteGroupContainer(PaletteHandler handler) {
        this.handler = handler;
        content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);

        dropTarget = new DropTarget();

        try {
            dropTarget.addDropTargetListener(new DropTargetAdapter() {

                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    if (PaletteTools.isDragAndDropSupported(dtde,
                            PaletteGroupContainer.this.getType())) {
                        // Highlights the trailing splitter to show that a drop on the background
                        // appends at the end. It is null until endOfConstructor has run.
                        if (defaultDropLocation != null) {
                            defaultDropLocation.setOpaque(true);
                            defaultDropLocation.repaint();
                        }
                    } else {
                        dtde.rejectDrag();
                    }
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    if (defaultDropLocation != null) {
                        defaultDropLocation.setOpaque(false);
                        defaultDropLocation.repaint();
                    }
                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    if (!PaletteTools.isDragAndDropSupported(dtde,
                            PaletteGroupContainer.this.getType())) {
                        dtde.rejectDrop();
                        return;
                    }

                    // The drop must be accepted before getTransferData is called; AWT drag and
                    // drop does not allow the data to be read earlier.
                    dtde.acceptDrop(DnDConstants.ACTION_MOVE);

                    try {
                        final Palette palette = (Palette) dtde.getTransferable().getTransferData(PaletteDataFlavor.INSTANCE);
                        // Remove palette from its old PaletteGroup
                        palette.getParent().remove(palette);

                        PaletteGroup paletteGroup = handler.createPaletteGroup();

                        paletteGroup.add(palette);
                        // A drop on the container background, rather than on a splitter, always
                        // appends after the last group.
                        PaletteGroupContainer.this.add(paletteGroups.size(), paletteGroup);

                        dtde.dropComplete(true);
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.error("new DropTargetAdapter(): Should not happen: ", ex);
                        dtde.dropComplete(false);
                    }
                }

            });
        } catch (TooManyListenersException ex) {
            // A freshly created DropTarget has no listener yet, so this branch means the
            // single-listener rule of DropTarget was broken.
            throw new IllegalStateException("Only allowed to add a single DropTargetListener to component");
        }

    }

    /**
     * To be called by constructors after any initialization is done
     */
    protected void endOfConstructor() {
        // Subclasses call this last, once their own fields and components exist. It builds the
        // splitters and sets defaultDropLocation, which getDropLocationHeight depends on.
        paletteGroupsChanged();
    }

    /**
     * Get the top-most component that contains the graphical representation of
     * this PaletteGroupContainer.
     * <p>
     * @return the component representing this PaletteGroupContainer
     */
    public abstract JComponent getComponent();

    /**
     * This method gets the height of the content including the height of the
     * default drop location
     * @return component height
     */
    abstract int getComponentHeight();

    /**
     * Get the PaletteType of this PaletteGroupContainer. This value will be
     * equal to the PaletteType of the PaletteHandler supplied during construction of this
     * PaletteGroupContainer.
     * <p>
     * @return the PaletteType of this PaletteGroupContainer
     */
    public PaletteType getType() {
        return handler.getType();
    }

    /**
     * Make sure the given PaletteGroup from this PaletteGroupContainer is
     * visible i.e. not clipped by scrollpanes etc.
     * <p>
     * @param group of a PaletteGroup to make visible
     */
    public void makeVisible(PaletteGroup group) {
        final JComponent cmp = getComponent();
        // Layout is forced so that component bounds are current before a subclass scrolls to them.
        if (!cmp.isValid()) {
            cmp.validate();
        }

    }

    /**
     * Get the PaletteHandler associated with this PaletteGroupContainer
     * <p>
     * @return PaletteHandler of this PaletteGroupContainer
     */
    PaletteHandler getHandler() {
        return handler;
    }

    /**
     * Determine if this PaletteGroupContainer contains any focusable components
     * or any containers containing focusable components, i.e. eligable for
     * focus cycle traversal.
     *
     * @return True if at least on component is eligable for focus, false
     * otherwise
     */
    public boolean containsFocusableComponents() {
        return paletteGroups.stream().anyMatch(PaletteGroupContainer.this == null ? null : PaletteGroup::containsFocusableComponents);
    }

    /**
     * Get the parent of this PaletteGroupContainer, if any.
     * <p>
     * @return the parent if present, null otherwise
     */
    public PaletteGroupContainer getParent() {
        return parent;
    }

    /**
     * Set the parent of this PaletteGroupContainer.
     * <p>
     * The change is validated by {@link PaletteTools#checkSetParent} before
     * the parent is stored.
     * <p>
     * @param parent a new parent for this PaletteGroupContainer or null
     */
    void setParent(PaletteGroupContainer parent) {
        // If the check throws, the stored parent is left unchanged.
        PaletteTools.checkSetParent(this.parent, parent, getType(),
                (parent == null) ? null : parent.getType());

        this.parent = parent;
    }

    /**
     * To be called by all modifiers of the paletteGroups list
     */
    private void paletteGroupsChanged() {
        // The drop locations are rebuilt from scratch on every change, so each splitter is
        // discarded and recreated rather than renumbered. Splitter i inserts before group i. Both
        // the content panel and the trailing splitter map to size(), which means append.
        dropLocations.clear();
        dropLocations.put(content, paletteGroups.size());
        content.removeAll();
        for (int i = 0; i < paletteGroups.size(); ++i) {
            final JComponent dropLocationSplitter = createDropLocationSplitter();
            dropLocations.put(dropLocationSplitter, i);
            content.add(dropLocationSplitter);
            content.add(paletteGroups.get(i).getComponent());
        }
        final JComponent dropLocationSplitter = createDropLocationSplitter();
        dropLocations.put(dropLocationSplitter, paletteGroups.size());
        content.add(dropLocationSplitter);
        // With n groups there are n + 1 splitters, and the last one doubles as the default drop
        // location.
        defaultDropLocation = dropLocationSplitter;
        content.revalidate();
        content.repaint();

        firePaletteGroupContainerChanged();
    }

    private JComponent createDropLocationSplitter() {
        final JPanel panel = new JPanel();
        // A maximal preferred width lets BoxLayout stretch the 3-pixel strip across the full
        // width. It stays transparent, and so invisible, until a compatible drag enters it.
        panel.setPreferredSize(new Dimension(Integer.MAX_VALUE, 3));
        panel.setBackground(PaletteTools.DROP_LOCATION_COLOR);
        panel.setOpaque(false);

        final DropTarget dropTarget = new DropTarget();
        try {
            dropTarget.addDropTargetListener(new DropTargetAdapter() {

                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    if (PaletteTools.isDragAndDropSupported(dtde,
                            PaletteGroupContainer.this.getType())) {
                        panel.setOpaque(true);
                        panel.repaint();
                    } else {
                        dtde.rejectDrag();
                    }
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    panel.setOpaque(false);
                    panel.repaint();
                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    if (!PaletteTools.isDragAndDropSupported(dtde,
                            PaletteGroupContainer.this.getType())) {
                        dtde.rejectDrop();
                        return;
                    }

                    dtde.acceptDrop(DnDConstants.ACTION_MOVE);

                    try {
                        final Palette palette = (Palette) dtde.getTransferable().getTransferData(PaletteDataFlavor.INSTANCE);
                        // A palette's parent is a PaletteGroup and that group's parent is a
                        // container, so this is true only when the palette is being moved between
                        // groups of this same container.
                        final boolean movingWithinThisContainer = palette.getParent().getParent() == PaletteGroupContainer.this;

                        if (movingWithinThisContainer) {
                            // Remove palette from its old PaletteGroup
                            int insertionIndexBeforeRemoval = dropLocations.get(panel);
                            // The group that should end up after the new one is captured now,
                            // because removing the palette below may shift every index.
                            PaletteGroup groupToInsertBefore = insertionIndexBeforeRemoval < paletteGroups.size()
                                    ? paletteGroups.get(insertionIndexBeforeRemoval)
                                    : null;

                            // If this removal leaves the old group empty and it reports the
                            // change, paletteGroupChanged removes that group from this container.
                            // That shrinks paletteGroups and invalidates
                            // insertionIndexBeforeRemoval.
                            palette.getParent().remove(palette);

                            PaletteGroup paletteGroup = handler.createPaletteGroup();
                            paletteGroup.add(palette);

                            // Example: groups A, B, C, and B's only palette is dropped on the
                            // splitter before C (index 2). B is removed, leaving A, C. indexOf(C)
                            // is 1, so the result is A, new, C.
                            int insertionIndexAfterRemoval = (groupToInsertBefore == null) ? paletteGroups.size()
                                    : paletteGroups.indexOf(groupToInsertBefore);

                            int finalInsertionIndex;
                            // -1 means the captured group was itself the emptied source group and
                            // has been removed. Example: B's only palette is dropped before B
                            // (index 1). That leaves A, C, and old index 1 places the new group
                            // between them. The old index is clamped so it never exceeds the
                            // current size.
                            if (insertionIndexAfterRemoval == -1) {
                                if (insertionIndexBeforeRemoval > paletteGroups.size()) {
                                    finalInsertionIndex = paletteGroups.size();
                                } else {
                                    finalInsertionIndex = insertionIndexBeforeRemoval;
                                }
                            } else {
                                finalInsertionIndex = insertionIndexAfterRemoval;
                            }

                            PaletteGroupContainer.this.add(finalInsertionIndex, paletteGroup);
                        } else {
                            // Remove palette from its old PaletteGroup
                            palette.getParent().remove(palette);

                            PaletteGroup paletteGroup = handler.createPaletteGroup();
                            paletteGroup.add(palette);
                            // The palette came from another container, so removing it cannot
                            // change this container's list, and the splitter's recorded index is
                            // still valid.
                            PaletteGroupContainer.this.add(dropLocations.get(panel), paletteGroup);
                        }

                        dtde.dropComplete(true);
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.error("createDropLocationSplitter(): Should not happen: ", ex);
                        dtde.dropComplete(true);
                    }
                }

            });
        } catch (TooManyListenersException ex) {
            throw new IllegalStateException("Only allowed to add a single DropTargetListener to component");
        }
        // Each splitter has its own DropTarget, so drops on it are handled here rather than by the
        // container's target.
        panel.setDropTarget(dropTarget);

        return panel;
    }

    /**
     * Get a copy of the list of the palette groups associated with this palette
     * group container
     * <p>
     * @return a list of palette groups
     */
    synchronized List<PaletteGroup> getPaletteGroups() {
        return new ArrayList<>(paletteGroups);
    }

    /**
     * Determine whether this PaletteGroupContainer holds any PaletteGroups
     * @return true if no PaletteGroups are present
     */
    public synchronized boolean isEmpty() {
        return paletteGroups.isEmpty();
    }

    /**
     * Add a PaletteGroup to the end of the list.
     * <p>
     * @param paletteGroup a non-null PaletteGroup to add to this Container
     * @throws IllegalArgumentException if paletteGroup is null
     * @throws InvalidPaletteTypeException if the given palette group is not compatible with
     * this palette group container i.e. the type of this and the parent is not equal or cannot
     * be trivially converted one to another.
     */
    public synchronized void add(PaletteGroup paletteGroup) {
        add(paletteGroups.size(), paletteGroup);
    }

    /**
     * Add a new PaletteGroup at a specific location in the list, i.e. all PaletteGroup following, are
     * moved one index up i.e. their index is incremented
     * <p>
     * If the PaletteGroup is already contained in this PaletteGroupContainer,
     * then this call behaves exactly like a call to
     * {@link #remove(int)} followed by a call to {@link #add(int, PaletteGroup) }
     * <p>
     * @param index the position where the new PaletteGroup is to be inserted at. Allowed values range from 0 to n,
     * where n is the number of PaletteGroup objects already stored in this container
     * @param paletteGroup a non-null PaletteGroup to add to this Container
     * @throws IllegalArgumentException if paletteGroup is null
     * @throws IndexOutOfBoundsException if index is outside the range 0 to n, where n is the number of PaletteGroup
     * objects already stored in this container
     * @throws InvalidPaletteTypeException if the given palette group is not compatible with
     * this palette group container i.e. the type of this and the parent is not equal or cannot
     * be trivially converted one to another.
     */
    public synchronized void add(int index, PaletteGroup paletteGroup) {
        if (paletteGroup == null) {
            throw new IllegalArgumentException("Null value not allowed for paletteGroup");
        }
        // The type check runs before the index check, so an incompatible group is rejected even
        // when the index is also out of range.
        if (!paletteGroup.getType().isCompatibleWith(this.getType())) {
            throw new InvalidPaletteTypeException("PaletteGroup of type " + paletteGroup.getType() +
                " cannot be added to a PaletteGroupContainer of type " + this.getType());
        }

        // The index is checked against the size before any removal below, so n stays valid even
        // when paletteGroup is already in the list.
        if (index < 0 || index > paletteGroups.size()) {
            throw new IndexOutOfBoundsException("Index (was " + index + ") must be in the range between zero and " +
                paletteGroups.size() + " (both values inclusive)");
        }

        final int currentIndex = indexOfPaletteGroup(paletteGroup);

        // An existing entry is removed first. The index is then shifted down when the target lies
        // after the old position. Example: with A, B, C, add(3, A) removes A to leave B, C, and
        // inserts at 2 to give B, C, A.
        if (currentIndex != -1) {
            remove(currentIndex);
            if (index > currentIndex) {
                --index;
            }
        }

        // The parent is set before the list insert, so a rejected setParent leaves the list
        // untouched.
        paletteGroup.setParent(this);
        paletteGroups.add(index, paletteGroup);
        paletteGroup.addPaletteGroupChangeListener(this);

        paletteGroupsChanged();
    }

    /**
     * Remove a PaletteGroup from this PaletteGroupContainer if present.
     * <p>
     * @param paletteGroup the PaletteGroup to remove
     * @throws IllegalArgumentException if paletteGroup is null
     */
    public synchronized void remove(PaletteGroup paletteGroup) {
        if (paletteGroup == null) {
            throw new IllegalArgumentException("Null value not allowed for paletteGroup");
        }

        final int currentIndex = indexOfPaletteGroup(paletteGroup);

        if (currentIndex != -1) {
            remove(currentIndex);
        }
    }

    /**
     * Remove the PaletteGroup at the given index.
     * <p>
     * If the given index is outside the supported range, nothing will happen
     * <p>
     * @param index the index where the element is to be removed from. Allowed
     * values range from 0 to n - 1, where n is the number of PaletteGroup
     * objects already stored in this container
     */
    public synchronized void remove(int index) {
        // Out-of-range indices, including the -1 that indexOfPaletteGroup returns, are ignored
        // silently.
        if (index < 0 || index >= paletteGroups.size()) {
            return;
        }

        // The parent is cleared while the group is still in the list, so a rejected setParent
        // leaves the list untouched.
        paletteGroups.get(index).setParent(null);
        final PaletteGroup group = paletteGroups.remove(index);
        group.removePaletteGroupChangeListener(this);

        paletteGroupsChanged();
    }

    /**
     * Get the index of the given PaletteGroup in this PaletteGroupContainer.
     * <p>
     * @param paletteGroup to find
     * @return The smallest whole number, greater or equal to zero, for which
     * paletteGroups.get(n) equals paletteGroup. If an n cannot be found, -1 is
     * returned
     */
    private int indexOfPaletteGroup(PaletteGroup paletteGroup) {
        return paletteGroups.indexOf(paletteGroup);
    }

    /**
     * Gets the height of the default drop location attached to this PaletteGroupContainer.
     * @return height of the default drop location
     */
    protected int getDropLocationHeight() {
        // This assumes endOfConstructor has already run, since defaultDropLocation is null before
        // that.
        return defaultDropLocation.getHeight();
    }

    /**
     * Add a change listener to this PaletteGroupContainer, that will be called whenever
     * a change occour to this PaletteGroupContainer.
     * <p>
     * @param listener a non-null PaletteGroupContainerChangeListener
     */
    public void addPaletteGroupsChangeListener(PaletteGroupContainerChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove an existing PaletteGroupContainerChangeListener from this PaletteGroupContainer.
     * <p>
     * @param listener a non-null PaletteGroupContainerChangeListener
     */
    public void removePaletteGroupsChangeListener(PaletteGroupContainerChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void paletteGroupChanged(PaletteGroup paletteGroup) {
        // A group that becomes empty is removed from this container automatically. Only non-empty
        // changes are forwarded to listeners directly, and a removal fires them through
        // paletteGroupsChanged.
        if (paletteGroup.isEmpty()) {
            remove(paletteGroup);
        } else {
            firePaletteGroupContainerChanged();
        }
    }

    private void firePaletteGroupContainerChanged() {
        // The list is copy-on-write, so a listener may add or remove listeners during this loop
        // without disturbing the iteration.
        for (PaletteGroupContainerChangeListener listener : listeners) {
            listener.paletteGroupContainerChanged(this);
        }
    }

    /**
     * Get a new Builder object, that can be used to
     * build a customized PaletteGroupContainer
     * <p>
     * @return a new Builder that can be used to build a
     * PaletteGroupContainer.
     */
    public static Builder begin() {
        return new Builder();
    }

    private static class PaletteGroupContainerWithScrollbars extends PaletteGroupContainer {

        private final JPanel view = new ScrollableView();

        private final JScrollPane scrollPane;

        PaletteGroupContainerWithScrollbars(PaletteHandler handler) {
            super(handler);

            view.setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);
            view.setLayout(new BoxLayout(view, BoxLayout.Y_AXIS));
            // The content panel is wrapped in the scrollable view, so a group's bounds are
            // relative to content, not to view.
            view.add(content);

            scrollPane = new JScrollPane(view);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            scrollPane.getViewport().setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);

            // Drops on empty viewport space below the view reach the container's append-at-end
            // target.
            scrollPane.getViewport().setDropTarget(dropTarget);

            // This is called only after view and scrollPane are assigned, because building the
            // splitters and firing listeners may use getComponent.
            endOfConstructor();
        }

        @Override
        public void makeVisible(PaletteGroup group) {
            super.makeVisible(group);

            final JComponent cmp = group.getComponent();

            // The bounds are converted from the group's parent into view coordinates, because
            // scrollRectToVisible expects coordinates of the component it is called on.
            final Rectangle rect = SwingUtilities.convertRectangle(cmp.getParent(), cmp.getBounds(), view);
            view.scrollRectToVisible(rect);
        }

        @Override
        public JComponent getComponent() {
            return scrollPane;
        }

        @Override
        int getComponentHeight() {
            // Both variants add the trailing splitter's height on top of the measured component
            // height.
            return view.getHeight() + getDropLocationHeight();
        }

        private class ScrollableView extends JPanel implements Scrollable {

            private static final long serialVersionUID = 1l;

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // The preferred viewport size follows the scroll pane's maximum size rather than
                // the content size.
                return scrollPane.getMaximumSize();
            }

            @Override
            public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
                // Scrolling moves 10 pixels per unit and 100 pixels per block, in either
                // orientation.
                return 10;
            }

            @Override
            public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
                return 100;
            }

            @Override
            public boolean getScrollableTracksViewportWidth() {
                // Tracking the viewport width, with the horizontal bar disabled, keeps groups as
                // wide as the viewport. Not tracking the height lets content taller than the
                // viewport scroll vertically.
                return true;
            }

            @Override
            public boolean getScrollableTracksViewportHeight() {
                return false;
            }

        }
    }

    private static class PaletteGroupContainerWithoutScrollbars extends PaletteGroupContainer {

        PaletteGroupContainerWithoutScrollbars(PaletteHandler handler) {
            super(handler);

            endOfConstructor();
        }

        @Override
        public JComponent getComponent() {
            return content;
        }

        @Override
        int getComponentHeight() {
            return content.getHeight() + getDropLocationHeight();
        }
    }

    /**
     * Interface implemented by classes that wish to be informed about internal
     * changes in a PaletteGroupContainer
     */
    public interface PaletteGroupContainerChangeListener {

        /**
         * Invoked when a change occours within a PaletteGroupContainer
         * <p>
         * @param paletteGroupContainer a changed PaletteGroupContainer
         */
        void paletteGroupContainerChanged(PaletteGroupContainer paletteGroupContainer);

    }

    /**
     * Builder of PaletteGroupContainers
     */
    public static class Builder {

        private PaletteHandler handler;
        /**
         * Scroll bars stay on unless disableScrollbars is called. Without scroll bars,
         * getComponent returns the bare content panel.
         */
        private boolean enableScrollbars = true;

        /**
         * Specifies a new PaletteHandler for this builder
         * <p>
         * @param handler a non-null PaletteHandler
         * @return this builder instance
         */
        public Builder handler(PaletteHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Scroll bars are enabled by default for the builder
         *
         * @return this builder instance
         */
        public Builder disableScrollbars() {
            enableScrollbars = false;
            return this;
        }

        /**
         * Use this builder instance to build a PaletteGroupContainer according to the
         * attributes that have been set.
         * <p>
         * @return a new PaletteGroupContainer instance
         */
        public PaletteGroupContainer finish() {
            if (enableScrollbars) {
                return new PaletteGroupContainerWithScrollbars(handler);
            } else {
                return new PaletteGroupContainerWithoutScrollbars(handler);
            }
        }

    }
}
