/*
 * Holds the three Venn diagram layout switches for a side panel titled Layout: circle labels,
 * counts and area-proportional layout. Listeners are notified through fireModelChanged whenever a
 * setter or loadModel actually changes a value. saveModel and loadModel map the settings to and
 * from a State under three string keys, storing the area-proportional flag inverted as a
 * fixed-layout flag. Whether area-proportional layout is available is not stored; the Callback is
 * asked each time.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelDataChangedEvent;

final class VennDiagramLayoutModel extends SidePanelModel {

   /**
    * The Callback for the Venn Diagram Layout Model
    */
   public interface Callback {

      /** Checks if area proportional layout is supported */
      boolean isAreaProportionalLayoutSupported();
   }

   private static final String KEY_SHOW_LABELS = "showLabels";
   private static final String KEY_SHOW_COUNTS = "showCounts";
   private static final String KEY_USE_FIXED_LAYOUT = "useFixedLayout";
   /**
    * Answers canUseAreaProportionalLayout; it is asked on every call, so the answer can change
    * over the model's life.
    */
   private final Callback callback;
   private boolean showLabels;
   private boolean showCounts;
   private boolean areaProportionalLayout;

   VennDiagramLayoutModel(Callback callback) {
      super("Layout");
      this.callback = callback;
      setToFactory();
   }

   boolean showLabels() {
      return showLabels;
   }

   /**
    * Setters fire only when the value really changes, so setting the current value again sends no
    * event.
    */
   void setShowLabels(boolean showLabels) {
      if (this.showLabels != showLabels) {
         this.showLabels = showLabels;
         fireModelChanged();
      }
   }

   boolean showCounts() {
      return showCounts;
   }

   void setShowCounts(boolean showCounts) {
      if (this.showCounts != showCounts) {
         this.showCounts = showCounts;
         fireModelChanged();
      }
   }

   boolean useAreaProportionalLayout() {
      return areaProportionalLayout;
   }

   boolean canUseAreaProportionalLayout() {
      return callback.isAreaProportionalLayoutSupported();
   }

   void setAreaProportionalLayout(boolean areaProportionalLayout) {
      if (this.areaProportionalLayout != areaProportionalLayout) {
         this.areaProportionalLayout = areaProportionalLayout;
         fireModelChanged(new SidePanelDataChangedEvent());
      }
   }

   /** Check if area proportional layout is supported */
   public void checkAreaProportionalLayoutSupported() {
      fireModelChanged(new SidePanelDataChangedEvent());
   }

   @Override
   protected void loadModel(State model) {
      boolean valueChanged = false;
      Boolean showLabels = model.get(KEY_SHOW_LABELS, Boolean.class);
      // A missing key leaves the current value as it is; only a stored value that differs counts
      // as a change.
      if (showLabels != null && this.showLabels != showLabels) {
         this.showLabels = showLabels;
         valueChanged = true;
      }
      Boolean showCounts = model.get(KEY_SHOW_COUNTS, Boolean.class);
      if (showCounts != null && this.showCounts != showCounts) {
         this.showCounts = showCounts;
         valueChanged = true;
      }
      Boolean useFixedLayout = model.get(KEY_USE_FIXED_LAYOUT, Boolean.class);
      // The stored flag is the inverse, so equal values mean the two disagree: useFixedLayout true
      // while areaProportionalLayout is true sets it to false and marks a change.
      if (useFixedLayout != null && areaProportionalLayout == useFixedLayout) {
         areaProportionalLayout = !useFixedLayout;
         valueChanged = true;
      }
      if (valueChanged) {
         fireModelChanged();
      }
   }

   @Override
   protected State saveModel() {
      State model = new State();
      model.put(KEY_SHOW_LABELS, showLabels);
      model.put(KEY_SHOW_COUNTS, showCounts);
      // Saved inverted to match the useFixedLayout key that loadModel reads.
      model.put(KEY_USE_FIXED_LAYOUT, !areaProportionalLayout);
      return model;
   }

   @Override
   public String getId() {
      return "VennDiagramLayoutModel";
   }

   /**
    * Restores the defaults (all three on, panel expanded) and fires a data-changed event even if
    * nothing differed; the constructor calls it to set the starting values.
    */
   void setToFactory() {
      showLabels = true;
      showCounts = true;
      areaProportionalLayout = true;
      setExpanded(true);
      fireModelChanged(new SidePanelDataChangedEvent());
   }
}
