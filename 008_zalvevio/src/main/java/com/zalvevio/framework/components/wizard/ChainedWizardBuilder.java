package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/// Wizard builder that builds a wizard back to front: every prepended
/// step gets the current first step as its next step.
///
/// @see #fork
/// @see #prependJoiningStep
final class ChainedWizardBuilder implements WizardBuilder {

   /// Creates a builder whose wizard starts with {@code firstStep}.
   ///
   /// @see #prependPreBuiltStep
   ChainedWizardBuilder(AlgoParameters params, ClcWizardStepModel firstStep, String... ignoredKeys) {
      algoParameters = params;
      this.firstStep = firstStep;

      // Capture ignored keys
      this.ignoredKeys = Collections.unmodifiableSet(
               new HashSet<String>(Arrays.asList(ignoredKeys)));
   }

   // Copy constructor used in #fork
   private ChainedWizardBuilder(AlgoParameters algoParameters, ClcWizardStepModel firstStep, Set<String> ignoredKeys) {
      this.algoParameters = algoParameters;
      this.firstStep = firstStep;
      this.ignoredKeys = ignoredKeys;
   }

   public AlgoParameters getParameters() {
      return algoParameters;
   }

   public Set<String> getIgnoredKeys() {
      return ignoredKeys;
   }

   public ClcWizardStepModel getFirstStep() {
      commitStep();
      return firstStep;
   }

   /// Make a new wizard builder with the same data as this one
   /// (algorithm parameters, ignored keys, first step).
   public WizardBuilder fork() {
      commitStep();
      return new ChainedWizardBuilder(algoParameters, firstStep, ignoredKeys);
   }

   /// @inheritDoc
   /// <p>
   /// The prepended step continues with the first step of the builder
   /// returned by {@code branchChooserStrategy}, which must be this builder
   /// or one of {@code branches}.
   ///
   /// @see #fork
   public WizardStepBuilder prependJoiningStep(final String height, final String macro, final Source<WizardBuilder> branchChooserStrategy, final WizardBuilder... branches) {
      if (branchChooserStrategy == null)
         throw new IllegalArgumentException(messages[1]);
      for (WizardBuilder branch : branches) {
         if (branch == this)
            throw new IllegalArgumentException(messages[0]);
      }

      final Map<WizardBuilder, ClcWizardStepModel> firstSteps = new HashMap<WizardBuilder, ClcWizardStepModel>();
      firstSteps.put(this, getFirstStep());
      for (WizardBuilder branch : branches)
         firstSteps.put(branch, branch.getFirstStep());

      stepBuilder = new WizardStepBuilderImpl(algoParameters, ignoredKeys, new ClcWizardStepModel.NextStepProvider() {
         public ClcWizardStepModel getNextStep() {
            final WizardBuilder key = branchChooserStrategy.get();
            if (!firstSteps.containsKey(key))
               throw new AssertionError(assertionMessage);
            return firstSteps.get(key);
         }

         private final String assertionMessage = decode("", ASSERTION_MASK);
      }, height, macro);

      return stepBuilder;
   }

   /// @inheritDoc
   /// <p>
   /// This method is allowed to be called multiple times, as all it does is
   /// to set the first step, however, it must take care of any open
   /// {@link com.zalvevio.api.clc.gui.wizard.WizardStepBuilder WizardStepBuilder}.
   ///
   /// @see #prependStep
   public void prependPreBuiltStep(ClcWizardStepModel firstStep) {
      commitStep();
      this.firstStep = firstStep;
   }

   /// @inheritDoc
   /// <p>
   /// The new step continues with the first step as it is when this
   /// method is called.
   ///
   /// @see #prependPreBuiltStep
   public WizardStepBuilder prependStep(String height, String macro) {
      commitStep();
      stepBuilder = new WizardStepBuilderImpl(algoParameters, ignoredKeys, new ClcWizardStepModel.NextStepProvider() {
         public ClcWizardStepModel getNextStep() {
            return step;
         }

         // The first step is captured now, so later prepends do not
         // change where this step leads.
         private final ClcWizardStepModel step = firstStep;
      }, height, macro);
      return stepBuilder;
   }

   /// @inheritDoc
   /// <p>
   /// Note the actual implementation is delegated to its parameter,
   /// {@code prepender}.
   public void prepend(WizardPrepender prepender, WizardContentsFactory factory) {
      prepender.prepend(this, factory);
   }

   // Reusable logic for ending a step
   // (by setting the first step and clearing the step builder).
   // Used in getFirstStep(), fork(), prependPreBuiltStep() and prependStep()
   private void commitStep() {
      if (stepBuilder == null)
         return;
      firstStep = stepBuilder.buildStepModel();
      stepBuilder = null;
   }

   // Messages are stored masked; each character is XORed with the mask
   // entry at its position modulo the mask length.
   private static String decode(String masked, int[] mask) {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++)
         chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
      return new String(chars).intern();
   }

   private WizardStepBuilderImpl stepBuilder;
   final private AlgoParameters algoParameters;
   private final Set<String> ignoredKeys;

   // First step of the wizard built so far
   ClcWizardStepModel firstStep;


   private static final int[] MESSAGE_MASK = {67, 41, 26, 106, 92};
   private static final int[] ASSERTION_MASK = {86, 5, 77, 43, 112};

   private static final String[] messages = {
      decode("", MESSAGE_MASK),
      decode("", MESSAGE_MASK),
   };
}
