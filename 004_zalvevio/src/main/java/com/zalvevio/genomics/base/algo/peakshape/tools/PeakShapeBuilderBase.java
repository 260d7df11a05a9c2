/*
 * Collects the shared parameters of a peak-shape run through chainable setters, each of which
 * stores a value and returns build(), the concrete builder. A filter comes either from a Plot
 * annotated by Peak Shape, which also supplies mode, bin size and per-input size, or from raw
 * values with the mode set directly. validate() must run before the getters are used: it checks
 * required state, fills in defaults for the activity, name and size, and requires the filter
 * length to equal size times the number of inputs. Subclasses read the collected state through the
 * package-private getters and may override them.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;
import java.util.Set;

abstract class PeakShapeBuilderBase<T> {

   /**
    * Each subclass returns its own instance typed as its builder interface, so every setter below
    * chains.
    */
   abstract public T build();

   public PeakShapeBuilderBase(final String activityName) {
      this.activityName = activityName;
   }
   private List<PKSBoundedInput> inputs = null;
   private DSPChunk filter = null;
   private PKSTools.Mode mode = null;
   private int size = 0;
   private int binSize = 0;
   private String name = null;
   private Activity activity = null;
   /**
    * The constructor replaces this default, and validate pushes the name onto the activity
    * whenever it is non-null.
    */
   private String activityName = "";
   private Algo history = null;
   private Set<String> ignoredKeys = null;

   public T name(final String newName) {
      this.name = newName;
      return build();
   }

   /**
    * Rejects any list that Null.isEmpty reports as empty, so validate can later read
    * inputs.get(0).
    */
   public T input(final List<PKSBoundedInput> inputs) {
      if (Null.isEmpty(inputs)) {
         throw new IllegalArgumentException();
      }
      this.inputs = inputs;
      return build();
   }

   /**
    * size comes from the first series length and is the length per input, so a plot of length 50
    * used with 2 inputs needs a filter of 100 values.
    */
   public T filter(final ClcObject filterInput) {
      if (!(filterInput instanceof Plot)) {
         throw new IllegalArgumentException();
      }
      final Plot plot = (Plot) filterInput;
      if (!plot.hasAnnotation("Built withPeak Shape version")) {
         throw new IllegalArgumentException("The chosen peak shape filter was not generated with Peak Shape");
      }
      // The annotation is turned into a string and then an enum constant; valueOf throws
      // IllegalArgumentException when no constant matches.
      this.mode = PKSTools.Mode.valueOf(String.valueOf((Object) plot.getAnnotation("mode")));
      // Without this annotation binSize keeps its earlier value, and validate rejects a non-REGION
      // mode whose binSize is still 0.
      if (plot.hasAnnotation("bin-size")) {
         this.binSize = (Integer) plot.getAnnotation("bin-size");
      }
      this.size = plot.getSeries(0).getLength();
      this.filter = DSPChunk.fromPlot(plot);
      return build();
   }

   /**
    * size is left untouched, so unless it was set earlier validate derives it from the filter
    * length.
    */
   public T filterResize(double[] filterValues) {
      filter = new DSPChunk(filterValues);
      mode = PKSTools.Mode.REGION;
      return build();
   }

   /**
    * FIXED_AROUND_MAX needs a nonzero binSize, which validate enforces.
    */
   public T filterWindow(double[] filterValues, final int binSize) {
      filter = new DSPChunk(filterValues);
      this.binSize = binSize;
      mode = PKSTools.Mode.FIXED_AROUND_MAX;
      return build();
   }

   public T activity(final Activity act) {
      this.activity = act;
      return build();
   }

   public T setActivityName(final String name) {
      this.activityName = name;
      return build();
   }

   /**
    * Clears ignoredKeys so that keys from an earlier historyIgnoring call are not carried over.
    */
   public T history(final Algo history) {
      this.history = history;
      this.ignoredKeys = null;
      return build();
   }

   public T historyIgnoring(final Algo history, final Set<String> ignoredKeys) {
      this.history = history;
      this.ignoredKeys = ignoredKeys;
      return build();
   }

   /**
    * Steps run in order: null checks, the bin-size rule, the defaults, then the size match, so the
    * derived size is checked against the same filter.
    */
   void validate() {
      Null.check(inputs, filter, mode);
      if (!PKSTools.Mode.REGION.equals(mode) && binSize == 0) {
         throw new IllegalStateException();
      }
      if (this.activity == null) {
         this.activity = NullActivity.INSTANCE;
      }
      // Runs after the activity is defaulted, so the name is applied even to NullActivity.
      if (this.activityName != null) {
         this.activity.setCurrentActivity(this.activityName);
      }
      if (name == null) {
         this.name = inputs.get(0).getName();
      }
      if (size == 0) {
         // Integer division: 120 values with 3 inputs gives 40, while 121 values gives 40 and then
         // fails the check below, because 120 is not 121.
         this.size = filter.size() / inputs.size();
      }
      // Also catches a plot-derived size that disagrees, for example 50 per input with 2 inputs
      // against a 120-value filter.
      if (size * inputs.size() != filter.size()) {
         throw new IllegalArgumentException("Filter has incorrect size: Input " + size * inputs.size() + ", filter = " + filter.size());
      }
   }

   String getName2() {
      return name;
   }

   Activity getActivity() {
      return activity;
   }

   String getActivityName() {
      return activityName;
   }

   Algo getHistory() {
      return history;
   }

   Set<String> getIgnoredKeys() {
      return ignoredKeys;
   }

   List<PKSBoundedInput> getInputs() {
      return inputs;
   }

   DSPChunk getFilter() {
      return filter;
   }

   int getBinSize() {
      return binSize;
   }

   int getSize() {
      return size;
   }

   PKSTools.Mode getMode() {
      return mode;
   }
}
