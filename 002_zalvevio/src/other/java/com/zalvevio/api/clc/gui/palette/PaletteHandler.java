package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.gui.KeyboardFocusMode;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Class that handles a set of Palette objects. Manages gathering the group of
 * Palette objects within this handler into groups of Palette, whether these
 * groups are docked and whether they are in a dedicated monitor.
 */
public final class PaletteHandler {
    /**
     * Key for the list of states for storing gathered Palette.
     */
    private static final String UKEY_BASE_CONTAINER_PALETTE_LAYOUT = "base_container_palette_layout";

    /**
     * Key for the list of Palette ids for saving gathered Palette.
     */
    private static final String UKEY_PALETTES_IN_GROUP = "palettes_in_group";

    /**
     * Key for the Palette id for saving gathered Palette.
     */
    private static final String UKEY_SELECTED_PALETTE = "selected_palette";

    /**
     * The manager that manages this window.
     */
    private final PaletteWindowManager windowManager;

    /**
     * Type of this Palette handler.
     */
    private final PaletteType type;

    /**
     * Title given to the detached containers, read through getDetachedContainersTitle.
     */
    private final String detachedContainersTitle;

    /**
     * Base container that holds the Palette not dragged into dedicated
     * monitors.
     */
    private final PaletteGroupContainer baseContainer;

    /**
     * List of containers detached from the base container.
     */
    private final List<PaletteGroupContainerDetached> detachedContainers
            = new CopyOnWriteArrayList<>();

    /**
     * List of available Palette.
     */
    private final List<Palette> palettes = new CopyOnWriteArrayList<>();

    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being fired.
     */
    private final List<HasDetachedPalettesListener> hasDetachedPalettesListeners = new CopyOnWriteArrayList<>();

    /**
     * Defaults to 100 x 300. The getter returns this same Dimension instance, so a caller changing
     * it changes the value seen here.
     */
    private Dimension detachedMinimumSize = new Dimension(100, 300);

    /**
     * Only records the last value set. Detached containers added later are not shown or hidden by
     * this method.
     */
    private boolean isShowingDetached = false;

    /**
     * Creates a Palette handler of the given type, bound to the provided
     * window.
     *
     * @param type Type of this Palette handler.
     * @param title Title of the detached containers.
     * @param windowManager Window showing this Palette handler.
     * @return A new palette container handler.
     */
    public static PaletteHandler createPaletteHandler(
            final PaletteType type, String title,
            final PaletteWindowManager windowManager) {
        return new PaletteHandler(type, title, windowManager);
    }

    /**
     * Creates a Palette handler of the given type, bound to the provided
     * window.
     *
     * @param type Type of this Palette handler.
     * @param title Title of the detached containers.
     * @param windowManager Window showing this Palette handler.
     */
    private PaletteHandler(
            final PaletteType type, String title,
            final PaletteWindowManager windowManager
    ) {
        this.type = type;
        this.windowManager = windowManager;
        this.detachedContainersTitle = title;
        // Assigned last because the container is given this handler while it is still being
        // constructed. By then type, windowManager and the title are already set.
        this.baseContainer = new PaletteGroupContainer(this);
    }

    /**
     * Returns the Palette type of this handler.
     *
     * @return The Palette type of this handler.
     */
    public PaletteType getType() {
        return this.type;
    }

    /**
     * Finds and returns the Palette with the provided id from the list of
     * available palettes; null if no Palette was found.
     *
     * @param id String id to find palette for.
     * @return The found Palette; null if none was found.
     */
    public Palette findPaletteById(final String id) {
        for (Palette p : this.palettes) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Adds the provided Palette Group to the base container for this Palette.
     *
     * @param paletteGroup Palette Group to add.
     */
    public void addPaletteGroup(final PaletteGroup paletteGroup) {
        this.baseContainer.add(paletteGroup);
    }

    /**
     * Creates a new Palette Group.
     *
     * @return A newly created Palette Group.
     */
    public PaletteGroup createPaletteGroup() {
        // Every group made here shares this handler's type and window manager.
        return new PaletteGroup(this.type, this.windowManager);
    }

    /**
     * Creates a Palette with the given id, name and component. The Palette is
     * added to this PaletteHandler.
     *
     * @param id Unique String representing Palette.
     * @param name Name of the Palette in human readable form.
     * @param comp Component of this Palette.
     * @return Newly created Palette
     */
    public Palette createPalette(final String id, final String name, final JComponent comp) {
        return createPalette(id, name, comp, KeyboardFocusMode.ASK_COMPONENTS);
    }

    /**
     * The palette is registered in the list but not put into a group here. load gives each
     * registered palette that is missing from the state a group of its own.
     */
    public Palette createPalette(final String id, final String name, final JComponent comp, final KeyboardFocusMode focusMode) {
        final Palette p = new Palette(this, id, name, comp, focusMode);
        this.palettes.add(p);
        return p;
    }

    /**
     * Updates the content of every PaletteGroup in the base container and in
     * the detached containers.
     */
    public void revalidate() {
        Edt.assertOn();

        for (PaletteGroupContainer container : getAllPaletteGroupContainers()) {
            for (PaletteGroup group : container.getPaletteGroups()) {
                group.updateContent();
            }
        }
    }

    /**
     * Returns the component for this handler. Note that the dedicated monitor
     * pieces are not included here.
     *
     * @return The component for this handler.
     */
    public JComponent getComponent() {
        return this.baseContainer.getComponent();
    }

    /**
     * Hides or shows every detached window that is currently registered.
     */
    public void setShowingDetached(boolean isShowingDetached) {
        for (PaletteGroupContainerDetached container : detachedContainers) {
            container.getWindow().setVisible(isShowingDetached);
        }
        this.isShowingDetached = isShowingDetached;
    }

    public boolean isShowingDetached() {
        return isShowingDetached;
    }

    /**
     * Call this when the parent window changes. Moves the detached windows to
     * the new parent window and revalidates.
     */
    public void parentWindowChanged(final PaletteWindowManager newManager) {
        // Detached windows are moved before revalidate, so the groups update under the new parent.
        Edt.assertOn();

        for (PaletteGroupContainerDetached container : detachedContainers) {
            container.moveToNewParentWindow(newManager);
        }
        revalidate();
    }

    /**
     * Gathers all Palettes into groups. The primary use of this function is to
     * reset Palettes to a visible state if a Palette was somehow lost in the
     * process.
     */
    public void gatherPalettes() {
        Edt.assertOn();
        // Foreign palettes go back to their own handler first, so the groups rebuilt below hold
        // only this handler's palettes.
        evictForeignPalettes();

        // Each pass removes p together with every remaining palette of the same group, so a whole
        // group is moved at once.
        final Set<Palette> remainingPalettes = new HashSet<>(this.palettes);
        while (remainingPalettes.size() > 0) {
            final Palette p = remainingPalettes.iterator().next();
            final PaletteGroup parent = p.getParent();
            if (parent == null) {
                throw new IllegalStateException("Tried cleaning up palette without a parent, was cleanup called in the middle of a drag-and-drop operation?");
            }
            // Only groups sitting directly in the base container are left alone. Groups in
            // detached containers are moved into the base container.
            if (parent.getParent() == this.baseContainer) {
                // This palette is just fine
                remainingPalettes.remove(p);
                continue;
            }

            // Move the palettes of this group into a new group in the base container
            final PaletteGroup newParent = createPaletteGroup();
            for (Palette p2 : parent.getPalettes()) {
                if (remainingPalettes.contains(p2)) {
                    parent.remove(p2);
                    newParent.add(p2);
                    remainingPalettes.remove(p2);
                }
            }
            addPaletteGroup(newParent);
        }
    }

    /**
     * Saves the current Palette configuration and returns the state that was
     * created. Note that only Palette are saved. The Palette in dedicated
     * monitor windows are also saved.
     *
     * @return The state that was created.
     */
    public State save() {
        // Groups are stored in order: base container first, then each detached container, all
        // under one key. load puts every one of them into the base container.
        final State s = new State();
        final List<State> paletteGroupStates = new ArrayList<>();
        for (PaletteGroup group : this.baseContainer.getPaletteGroups()) {
            paletteGroupStates.add(createPaletteGroupState(group));
        }
        for (PaletteGroupContainerDetached container : this.detachedContainers) {
            for (PaletteGroup group : container.getContainer().getPaletteGroups()) {
                paletteGroupStates.add(createPaletteGroupState(group));
            }
        }
        s.putChildren(UKEY_BASE_CONTAINER_PALETTE_LAYOUT, paletteGroupStates);
        return s;
    }

    private static State createPaletteGroupState(final PaletteGroup group) {
        final State state = new State();
        final List<String> paletteIds = new ArrayList<>();
        for (Palette p : group.getPalettes()) {
            paletteIds.add(p.getId());
        }
        state.put(UKEY_PALETTES_IN_GROUP, paletteIds);
        // A group with no selected palette makes this throw NullPointerException.
        state.put(UKEY_SELECTED_PALETTE, group.getSelected().getId());
        return state;
    }

    /**
     * Loads Palette configuration from the provided state. Note that Palette
     * not part of this PaletteHandler will be ignored. Palette included in the
     * construction of this state that is not part of this PaletteHandler will
     * not hurt anything.
     *
     * @param s State containing Palette configuration.
     */
    public void load(final State s) {
        // A null state leaves the current layout unchanged.
        if (s == null) {
            return;
        }
        // Every palette is taken out of its old group before any palette is added to a new one.
        unbindAllPalettes();
        final Set<Palette> placedPalettes = new HashSet<>();
        if (s.containsKey(UKEY_BASE_CONTAINER_PALETTE_LAYOUT)) {
            for (State state : (List<State>) (List) s.getChildren(UKEY_BASE_CONTAINER_PALETTE_LAYOUT)) {
                final PaletteGroup paletteGroup = createPaletteGroup();
                final List<String> paletteIds = (List<String>) state.get(UKEY_PALETTES_IN_GROUP, List.class);
                final String selectedPaletteId = (String) state.get(UKEY_SELECTED_PALETTE, String.class);

                // A missing id list gives an empty group, which is dropped below.
                if (paletteIds != null) {
                    for (String id : paletteIds) {
                        // Ids that match no palette of this handler are skipped. This is how
                        // palettes from other handlers are ignored.
                        for (Palette p : this.palettes) {
                            if (p.getId().equals(id)) {
                                paletteGroup.add(p);
                                placedPalettes.add(p);
                                // The selection is only set when the saved selected id is in this
                                // group.
                                if (id.equals(selectedPaletteId)) {
                                    paletteGroup.setSelected(p);
                                }
                            }
                        }
                    }
                }
                // Groups left empty are not added, so stale ids create no blank tabs.
                if (paletteGroup.getPalettes().size() > 0) {
                    this.baseContainer.add(paletteGroup);
                }
            }
        }

        // Palettes not named in the state each get a group of their own
        for (Palette p : this.palettes) {
            if (!placedPalettes.contains(p)) {
                final PaletteGroup paletteGroup = createPaletteGroup();
                paletteGroup.add(p);
                this.baseContainer.add(paletteGroup);
            }
        }
    }

    /**
     * Empties every group and removes every group from its container. The detached containers stay
     * registered. Foreign palettes are evicted first, so they are handed to their handler instead
     * of being left with no group.
     */
    private void unbindAllPalettes() {
        evictForeignPalettes();
        for (PaletteGroupContainerDetached container : this.detachedContainers) {
            final PaletteGroupContainer pgc = container.getContainer();
            for (PaletteGroup group : pgc.getPaletteGroups()) {
                for (Palette palette : group.getPalettes()) {
                    group.remove(palette);
                }
                pgc.remove(group);
            }
        }
        for (PaletteGroup group : this.baseContainer.getPaletteGroups()) {
            for (Palette palette : group.getPalettes()) {
                group.remove(palette);
            }
            this.baseContainer.remove(group);
        }

    }

    /**
     * True while any detached container is registered, even if it holds no groups.
     */
    public boolean hasDetachedPalettes() {
        return this.detachedContainers.size() > 0;
    }

    public interface HasDetachedPalettesListener {
        void hasDetachedPalettesChanged(boolean hasDetachedPalettes);
    }

    public void addHasDetachedPalettesListener(final HasDetachedPalettesListener listener) {
        this.hasDetachedPalettesListeners.add(listener);
    }

    public void removeHasDetachedPalettesListener(final HasDetachedPalettesListener listener) {
        this.hasDetachedPalettesListeners.remove(listener);
    }

    /**
     * Listeners run on the calling thread, in the order they were added.
     */
    private void fireHasDetachedPalettesChanged(final boolean hasDetachedPalettes) {
        for (HasDetachedPalettesListener listener : hasDetachedPalettesListeners) {
            listener.hasDetachedPalettesChanged(hasDetachedPalettes);
        }
    }

    /**
     * All this does is run gatherPalettes().
     */
    public void cleanup() {
        Edt.assertOn();
        gatherPalettes();
    }

    /**
     * The base container comes first, then the detached ones in list order. A new list is built on
     * each call.
     */
    private List<PaletteGroupContainer> getAllPaletteGroupContainers() {
        final List<PaletteGroupContainer> ret = new ArrayList<>();
        ret.add(this.baseContainer);
        for (PaletteGroupContainerDetached container : this.detachedContainers) {
            ret.add(container.getContainer());
        }
        return ret;
    }

    private void evictForeignPalettes() {
        for (PaletteGroupContainer container : getAllPaletteGroupContainers()) {
            for (PaletteGroup group : container.getPaletteGroups()) {
                // Foreign palettes are collected per owning handler, so each handler receives one
                // new group per source group.
                Map<PaletteHandler, List<Palette>> hand2pal = new HashMap<>();
                for (Palette p : group.getPalettes()) {
                    final PaletteHandler theirHandler = p.getHandler();
                    if (theirHandler != this) {
                        List<Palette> palettes = hand2pal.get(theirHandler);
                        if (palettes == null) {
                            palettes = new ArrayList<>();
                            hand2pal.put(theirHandler, palettes);
                        }
                        palettes.add(p);
                    }
                }
                for (Map.Entry<PaletteHandler, List<Palette>> entry : hand2pal.entrySet()) {
                    PaletteHandler handler = entry.getKey();
                    List<Palette> palettes = entry.getValue();
                    PaletteGroup newGroup = handler.createPaletteGroup();
                    for (Palette p : palettes) {
                        // Taken out of its current group before being added to the group of its
                        // own handler.
                        p.getParent().remove(p);
                        newGroup.add(p);
                    }
                    // The new group goes into the owning handler's base container.
                    handler.addPaletteGroup(newGroup);
                }
            }
        }
    }

    public void setDetachedMinimumSize(Dimension detachedMinimumSize) {
        this.detachedMinimumSize = detachedMinimumSize;
    }

    public Dimension getDetachedMinimumSize() {
        return detachedMinimumSize;
    }

    String getDetachedContainersTitle() {
        return this.detachedContainersTitle;
    }

    PaletteGroupContainer getBaseContainer() {
        return this.baseContainer;
    }

    void addDetachedContainer(final PaletteGroupContainerDetached container) {
        this.detachedContainers.add(container);
        // Fires only when the count goes from zero to one.
        if (this.detachedContainers.size() == 1) {
            fireHasDetachedPalettesChanged(true);
        }
    }

    void removeDetachedContainer(final PaletteGroupContainerDetached container) {
        this.detachedContainers.remove(container);
        // Fires when the list is empty afterwards. Removing an unknown container from an empty
        // list fires false again.
        if (this.detachedContainers.size() == 0) {
            fireHasDetachedPalettesChanged(false);
        }
    }

    /**
     * Matches the top-level ancestor of the palette's component against each detached window by
     * identity. Returns null when the palette is in the main window or has no top-level ancestor.
     */
    PaletteGroupContainerDetached getDetachedContainerContaining(Palette palette) {
        final JComponent comp = palette.getComponent();
        final Container top = comp.getTopLevelAncestor();
        for (PaletteGroupContainerDetached container : this.detachedContainers) {
            if (container.getWindow() == top) {
                return container;
            }
        }
        return null;
    }
}
