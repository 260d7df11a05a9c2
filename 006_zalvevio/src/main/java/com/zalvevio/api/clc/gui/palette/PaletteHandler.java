/*
 * Manages the palettes bound to one palette type. Palettes created through it are tracked in a
 * list and arranged in groups inside a base container plus any detached containers, and their
 * grouping is written to and read from a State. Package code registers detached containers through
 * addDetachedContainer and removeDetachedContainer, which notify listeners when the handler gains
 * its first or loses its last detached container. gatherPalettes and load both first evict
 * palettes owned by other handlers, then rebuild groups so every bound palette ends up in the base
 * container. load matches saved IDs only against palettes already created here, so palettes must
 * be created before load is called.
 */
package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.gui.KeyboardFocusMode;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * All the interaction with a {@linkplain Palette} is routed through an instance of this class.
 * All {@linkplain Palette}s belonging to a handler must have the same {@linkplain PaletteType}.
 * <p>
 * <strong>Save/restore of detachment and placement</strong>
 * <p>
 * If there is more than one of the same {@linkplain PaletteType} in an editor,
 * the individual {@linkplain Palette}s must be bound to these handlers (use the {@linkplain #createPalette} method).
 * <p>
 * The user can detach and move palettes around (or group them).
 * The placement is saved/restored with {@linkplain #save} and {@linkplain #load}.
 */
public final class PaletteHandler {
  /**
   * Keys under which save stores the list of group states, each group's palette IDs, and the ID of
   * its selected palette.
   */
  private static final String UKEY_BASE_CONTAINER_PALETTE_LAYOUT = "base_container_palette_layout";
  private static final String UKEY_PALETTES_IN_GROUP = "palettes_in_group";
  private static final String UKEY_SELECTED_PALETTE = "selected_palette";
  
  // final fields
  private final PaletteWindowManager windowManager;
  private final PaletteType type;
  private final String detachedContainersTitle;
  private final PaletteGroupContainer baseContainer;
  
  // final mutable fields
  private final List<PaletteGroupContainerDetached> detachedContainers = new CopyOnWriteArrayList<PaletteGroupContainerDetached>();
  private final List<Palette> palettes = new CopyOnWriteArrayList<Palette>();
  private final List<HasDetachedPalettesListener> hasDetachedPalettesListeners = new CopyOnWriteArrayList<HasDetachedPalettesListener>();

  /**
   * Width 100 by height 300; only stored and returned here.
   */
  private Dimension detachedMinimumSize = new Dimension(100, 300);
  /**
   * Records the last value passed to setShowingDetached; it starts false.
   */
  private boolean isShowingDetached = false;

  /**
   * Factory-method.
   * 
   * @param type <strong>must</strong> be immutable!
   */
  public static PaletteHandler createPaletteHandler(PaletteType type, String detachedContainersTitle, PaletteWindowManager windowManager) {
    return new PaletteHandler(type, detachedContainersTitle, windowManager);
  }
  
  /**
   * 
   * @param type <strong>must</strong> be immutable!
   */
  private PaletteHandler(PaletteType type, String detachedContainersTitle, PaletteWindowManager windowManager) {
    this.type = type;
    this.windowManager = windowManager;
    this.detachedContainersTitle = detachedContainersTitle;
    // The base container is built at construction and bound to this handler, so getComponent works
    // before any palette exists.
    this.baseContainer = PaletteGroupContainer.begin().handler(this).finish();
  }
  
  /**
   * @return the (immutable) {@linkplain PaletteType} for this handler.
   */
  public PaletteType getType() {
    return type;
  }
  
  /**
   * Linear scan of bound palettes that returns the first ID match, or null when none matches;
   * palettes not created through this handler are never found.
   */
  public Palette findPaletteById(String id) {
    for (Palette palette : palettes) {
      if (palette.getId().equals(id)) {
        return palette;
      }
    }
    return null;
  }

  //***************************************** gui creation **********************************************

  public void addPaletteGroup(PaletteGroup paletteGroup) {
    baseContainer.add(paletteGroup);
  }

  /**
   * Each group gets this handler's type and the window manager given at construction, so palettes
   * of the same handler can be added to it.
   */
  public PaletteGroup createPaletteGroup() {
    return new PaletteGroup(type, windowManager);
  }
  
  /**
   * Used to create and bind palettes to this {@linkplain PaletteHandler}.
   * Bound palettes are saved/restored by {@linkplain #save} and {@linkplain #load}.
   */
  public Palette createPalette(String id, String title, JComponent component) {
    return createPalette(id, title, component, KeyboardFocusMode.ASK_COMPONENTS);
  }
  
  /**
   * IDs are not checked for uniqueness here; with duplicates, findPaletteById returns the earliest
   * palette and load places every palette whose ID matches.
   */
  public Palette createPalette(String id, String title, JComponent component, KeyboardFocusMode kbFocusMode) {
    Palette palette = new Palette(this, id, title, component, kbFocusMode);
    palettes.add(palette);
    return palette;
  }

  public void revalidate() {
    Edt.assertOn();
    
    // Covers the base container first, then each detached container, asking every group to update
    // its content.
    for (PaletteGroupContainer container : getAllPaletteGroupContainers()) {
      for (PaletteGroup paletteGroup : container.getPaletteGroups()) {
        paletteGroup.updateContent();
      }
    }
  }

  public JComponent getComponent() {
    return baseContainer.getComponent();
  }

  /**
   * Shows/hides all the detached frames.
   */
  public void setShowingDetached(boolean isShowingDetached) {
    // Only containers that are detached at the time of the call are shown or hidden.
    for (PaletteGroupContainerDetached detachedContainer : detachedContainers) {
      detachedContainer.getWindow().setVisible(isShowingDetached);
    }
    this.isShowingDetached = isShowingDetached;
  }

  public boolean isShowingDetached() {
    return isShowingDetached;
  }

  /**
   * Moves all detached containers to a new parent window.
   */
  public void parentWindowChanged(PaletteWindowManager windowManager) {
    Edt.assertOn();

    // The parameter shadows the field: only the detached containers are moved, and the stored
    // field is left as it was.
    for (PaletteGroupContainerDetached detachedContainer : detachedContainers) {
      detachedContainer.moveToNewParentWindow(windowManager);
    }
    // Refreshes every group once the containers have moved.
    revalidate();
  }

  //********************************************* life-cycle management ***************************************************************************

  /**
   * Moves all {@linkplain Palette}s bound to this handler that are not in the base container
   * back into new {@linkplain PaletteGroup}s in the base container, after evicting foreign palettes.
   */
  public void gatherPalettes() {
    Edt.assertOn();
    // Runs first so that every palette left in this handler's groups is one of its own.
    evictForeignPalettes();

    // A working set of palettes not yet placed; each pass removes at least the palette it picked,
    // so the loop ends.
    Set<Palette> palettesSet = new HashSet<Palette>(palettes);
    while (palettesSet.size() > 0) {
      Palette palette = palettesSet.iterator().next();
      if (palette.getParent() == null) {
        // Every bound palette must sit in a group when this runs; one without a parent aborts the
        // whole gather.
        throw new IllegalStateException("Tried cleaning up palette without a parent, was cleanup called in the middle of a drag-and-drop operation?");
      }
      PaletteGroup oldPaletteGroup = palette.getParent();

      // group is already in the base container - then leave it alone
      if (oldPaletteGroup.getParent() == baseContainer) {
        palettesSet.remove(palette);
        continue;
      }

      // All siblings still in the working set move together, which keeps them grouped. For
      // example, a detached group holding A and B becomes one new base group with A and B, and
      // both leave the set.
      PaletteGroup newPaletteGroup = createPaletteGroup();
      for (Palette paletteSibling : oldPaletteGroup.getPalettes()) {
        if (palettesSet.contains(paletteSibling)) {
          oldPaletteGroup.remove(paletteSibling);
          newPaletteGroup.add(paletteSibling);
          palettesSet.remove(paletteSibling);
        }
      }
      
      addPaletteGroup(newPaletteGroup);
    }
  }

  //********************************************* save/load ***************************************************************************
  
  public State save() {
    State state = new State();

    // Groups from detached containers are written into the same list as the base groups, so after
    // load every group sits in the base container.
    List<State> baseContainerLayout = new ArrayList<State>();
    for (PaletteGroup paletteGroup : baseContainer.getPaletteGroups()) {
      baseContainerLayout.add(createPaletteGroupState(paletteGroup));
    }
    for (PaletteGroupContainerDetached detached : detachedContainers) {
      for (PaletteGroup paletteGroup : detached.getContainer().getPaletteGroups()) {
        baseContainerLayout.add(createPaletteGroupState(paletteGroup));
      }
    }
    state.putChildren(UKEY_BASE_CONTAINER_PALETTE_LAYOUT, baseContainerLayout);

    return state;
  }

  private static State createPaletteGroupState(PaletteGroup paletteGroup) {
    State paletteGroupState = new State();
    
    ArrayList<String> palettesInGroup = new ArrayList<String>();
    for (Palette palette : paletteGroup.getPalettes()) {
      palettesInGroup.add(palette.getId());
    }
    paletteGroupState.put(UKEY_PALETTES_IN_GROUP, palettesInGroup);
    // Stores the selected palette's ID next to the ID list, so load can restore the selection.
    paletteGroupState.put(UKEY_SELECTED_PALETTE, paletteGroup.getSelected().getId());
    return paletteGroupState;
  }

  public void load(State state) {
    // A null state leaves the current layout untouched, and nothing is unbound.
    if (state == null) {
      return;
    }
    
    // Empties every group before rebuilding, so each palette can be added to a new group.
    unbindAllPalettes(); 

    Set<Palette> palettesRepositionedFromState = new HashSet<Palette>();
    if (state.containsKey(UKEY_BASE_CONTAINER_PALETTE_LAYOUT)) {
      List<State> paletteLayout = state.getChildren(UKEY_BASE_CONTAINER_PALETTE_LAYOUT);
      // Saved IDs that match no bound palette are skipped. For example, saved groups [a,b] with b
      // selected and [gone], plus bound palettes a, b and c, give one group (a,b) with b selected.
      // The [gone] group is dropped because it is empty, and c gets a group of its own in the loop
      // below.
      for (State paletteGroupState : paletteLayout) {
        PaletteGroup paletteGroup = createPaletteGroup();
        
        @SuppressWarnings("unchecked")
        List<String> paletteIds = paletteGroupState.get(UKEY_PALETTES_IN_GROUP, List.class);
        
        String selectedPaletteId = paletteGroupState.get(UKEY_SELECTED_PALETTE, String.class);
        
        // find palette with the given ID and add to a palette-group
        if (paletteIds != null) {
          for (String paletteId : paletteIds) {
            for (Palette palette : palettes) {
              if (palette.getId().equals(paletteId)) {
                paletteGroup.add(palette);
                palettesRepositionedFromState.add(palette);
                if (paletteId.equals(selectedPaletteId)) {
                  paletteGroup.setSelected(palette);
                }
              }
            }
          }
        }
        
        // only add palette-group when it contains one or more palettes
        if (paletteGroup.getPalettes().size() > 0) { 
          baseContainer.add(paletteGroup);
        }
      }
    }
    
    // palettes not found in the saved state each get a group of their own
    for (Palette palette : palettes) {
      if (!palettesRepositionedFromState.contains(palette)) {
        PaletteGroup paletteGroup = createPaletteGroup();
        paletteGroup.add(palette);
        baseContainer.add(paletteGroup);
      }
    }
    
  }

  //************************************** content preparation - detaching etc. **************************************
  
  private void unbindAllPalettes() {
    // Foreign palettes are handed back to their own handlers before the groups are emptied, so
    // they are not left without a group.
    evictForeignPalettes();
    
    for (PaletteGroupContainerDetached detachedContainer : detachedContainers) {
      PaletteGroupContainer container = detachedContainer.getContainer();
      // Detached containers lose all their groups and palettes here.
      for (PaletteGroup paletteGroup : container.getPaletteGroups()) {
        for (Palette palette : paletteGroup.getPalettes()) {
          paletteGroup.remove(palette);
        }
        container.remove(paletteGroup);
      }
    }
    for (PaletteGroup paletteGroup : baseContainer.getPaletteGroups()) {
      for (Palette palette : paletteGroup.getPalettes()) {
        paletteGroup.remove(palette);
      }
      baseContainer.remove(paletteGroup);
    }
    
  }
  
  //************************************** detachable shared code **************************************
  
  public static interface HasDetachedPalettesListener {
    void hasDetachedPalettesChanged(boolean hasDetachedPalettes);
  }
  
  /**
   * True while at least one detached container is registered.
   */
  public boolean hasDetachedPalettes() {
    return detachedContainers.size() > 0; 
  }
  
  public void addHasDetachedPalettesListener(HasDetachedPalettesListener listener) {
    hasDetachedPalettesListeners.add(listener);
  }
  
  public void removeHasDetachedPalettesListener(HasDetachedPalettesListener listener) {
    hasDetachedPalettesListeners.remove(listener);
  }
  
  /**
   * Called only on the transitions to one container and to zero containers, not on every change.
   */
  private void fireHasDetachedPalettesChanged(boolean hasDetachedPalettes) {
    for (HasDetachedPalettesListener listener : hasDetachedPalettesListeners) {
      listener.hasDetachedPalettesChanged(hasDetachedPalettes);
    }
  }
  
  public void cleanup() {
    Edt.assertOn();

    gatherPalettes();
  }

  /**
   * A new list on each call, with the base container first, so callers may change containers while
   * iterating it.
   */
  private List<PaletteGroupContainer> getAllPaletteGroupContainers() {
    List<PaletteGroupContainer> containers = new ArrayList<PaletteGroupContainer>();
    containers.add(baseContainer);
    for (PaletteGroupContainerDetached detachedContainer : detachedContainers) {
      containers.add(detachedContainer.getContainer());
    }
    return containers;
  }

  /**
   * Moves palettes bound to other handlers out of this handler's groups and into new groups
   * added to their own handler.
   */
  private void evictForeignPalettes() {
    List<PaletteGroupContainer> containers = getAllPaletteGroupContainers();
    for (PaletteGroupContainer container : containers){
      for (PaletteGroup paletteGroup : container.getPaletteGroups()){
        
        // The map is built per group, so foreign palettes from different groups end up in separate
        // new groups. For example, a group holding A of this handler, X and Y of h2, and Z of h3
        // sends X and Y to one new group in h2 and Z to one in h3, and A stays.
        Map<PaletteHandler, List<Palette>> handlerToForeignPalettes = new HashMap<PaletteHandler, List<Palette>>();
        for (Palette palette : paletteGroup.getPalettes()){
          PaletteHandler handler = palette.getHandler();
          if (handler != this){
            List<Palette> foreignPalettes = handlerToForeignPalettes.get(handler);
            if (foreignPalettes == null){
              foreignPalettes = new ArrayList<Palette>();
              handlerToForeignPalettes.put(handler, foreignPalettes);
            }
            foreignPalettes.add(palette);
          }
        }
        
        for (Map.Entry<PaletteHandler, List<Palette>> handlerAndForeignPalettes : handlerToForeignPalettes.entrySet()){
          PaletteHandler handler = handlerAndForeignPalettes.getKey();
          List<Palette> foreignPalettes = handlerAndForeignPalettes.getValue();
          
          // The group is made by the owning handler so its type matches the palettes moved into
          // it.
          PaletteGroup newForeignPaletteGroup = handler.createPaletteGroup();
          for (Palette foreignPalette : foreignPalettes){
            foreignPalette.getParent().remove(foreignPalette);
            newForeignPaletteGroup.add(foreignPalette);
          }
          
          // The new group goes into the owning handler's base container.
          handler.addPaletteGroup(newForeignPaletteGroup);
        }
      }
    }
  }

  public void setDetachedMinimumSize(Dimension minimumSize) {
    this.detachedMinimumSize = minimumSize;
  }
  
  public Dimension getDetachedMinimumSize() {
    return detachedMinimumSize;
  }
  
  //************************************** inner helpers **************************************

  String getDetachedContainersTitle() {
    return detachedContainersTitle;
  }

  PaletteGroupContainer getBaseContainer() {
    return baseContainer;
  }

  void addDetachedContainer(PaletteGroupContainerDetached detachedContainer) {
    detachedContainers.add(detachedContainer);
    // Listeners hear true only when the count goes from zero to one.
    if (detachedContainers.size() == 1) {
      fireHasDetachedPalettesChanged(true);
    }
  }

  void removeDetachedContainer(PaletteGroupContainerDetached detachedContainer) {
    detachedContainers.remove(detachedContainer);
    // Listeners hear false when the list is empty after the removal.
    if (detachedContainers.size() == 0) {
      fireHasDetachedPalettesChanged(false);
    }
  }

  /**
   * A palette is in a detached container when its component's top-level ancestor is that
   * container's window. Returns null for palettes in the base container or not shown in any
   * window.
   */
  PaletteGroupContainerDetached getDetachedContainerContaining(Palette palette) {
    Container paletteTopLevelAncestor = palette.getComponent().getTopLevelAncestor();
    for (PaletteGroupContainerDetached detachedContainer : detachedContainers) {
      if (detachedContainer.getWindow() == paletteTopLevelAncestor) {
        return detachedContainer;
      }
    }
    return null;
  }
  
}
