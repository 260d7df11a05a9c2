/*
 * Holds the settings for comparing expression data against a control group. The constructor puts a
 * mandatory control-group key ahead of the inherited keys, then adds a thread-count key and the
 * keys from getKeysToBeAddedLast. The key checker asks the superclass whether a key is enabled and
 * runs each enabled key's own validation. It also checks that the chosen controls match the first
 * input in track type and view level. The same checker decides which keys are written into a
 * history entry.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class StatisticalAnalysisForTwoGroupsParameters extends StatisticalAnalysisForRnaParameters {
  public static final int UNRELIABLE_GROUP_SIZE = 1;

  private final ParameterGroup top = ParameterGroup.topLevel("settings", "Settings");

  private final ParameterGroup controlSettingsGroup = ParameterGroup.childOf(top, "Control group setup");

  /**
   * Only ExpressionData objects are accepted here, and validateControlGroups relies on that when
   * it casts each control object to ExpressionData.
   */
  public ClcObjectKey controlGroup =
      Keys.newClcObjectKey(this, "Control group expression tag provider")
          .allowedTypes(ExpressionData.class)
          .withOptionKey("control-expression-tracks")
          .labelled("Control group expressions")
          .describedAs("Select control group expressions")
          .inGroup(controlSettingsGroup)
          .mandatory()
          .done();

  public final IntegerKey availableThreadsKey = AvailableThreadsParameters.newAvailableThreadsKey(this);

  /**
   * The order of keys matters for presentation and iteration. The control group comes first, then
   * the keys the superclass registered, then the thread key, and last the keys returned by
   * getKeysToBeAddedLast.
   */
  public StatisticalAnalysisForTwoGroupsParameters(AlgoParameters algoParameters) {
    super(algoParameters);
    keys.addKeysFirst(controlGroup);
    keys.addKeys(availableThreadsKey);
    keys.addKeys(getKeysToBeAddedLast());
  }

  @Override
  public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
    // The anonymous checker captures applicationContext, which it needs to resolve the
    // control-group key into actual objects during validation.
    return new CachingKeyChecker(getAlgoParameters()) {

      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
        // delegates to the enclosing parameters' superclass
        return StatisticalAnalysisForTwoGroupsParameters.super.isEnabled(key, input, activity);
      }

      @Override
      public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
        // The superclass's own validation runs first, so its messages reach the handler before any
        // per-key or control-group messages.
        StatisticalAnalysisForTwoGroupsParameters.super.validate(keys, handler); //forwarding
        for (Key<?> key : keys) {
          if (isEnabled(key, input, activity)) {
            key.validateCurrent(handler, applicationContext);

            // The cross-check runs only when the control-group key is among the keys being
            // validated and the input is known. It sits inside the loop, so it runs once for each
            // enabled key.
            if (keys.contains(controlGroup) && input.isInputKnown()) {
              validateControlGroups(input, handler);
            }
          }
        }
      }

      private void validateControlGroups(AlgoInputSelection input, ParameterValidationHandler handler) {
        List<ClcObject> controlGroupObjects = controlGroup.getClcObjects(applicationContext);
        // With no control objects resolved, there is nothing to compare, and the method posts no
        // message.
        if (controlGroupObjects == null || controlGroupObjects.isEmpty()) return;

        ClcObject[] allInput = input.getAllInput();
        if (allInput.length == 0) return;

        // Exactly one control and one input means neither side has replicates, so only a warning
        // is posted and validation continues.
        if (controlGroupObjects.size() == 1 && allInput.length == 1) {
          handler.postWarning("No replicates are provided. P-values will be unreliable.", controlGroup);
        }
        // The first input is the reference for track type and view. The other inputs are not
        // compared here.
        ExpressionData anyInput = (ExpressionData) allInput[0];
        String inputView = anyInput.getView();
        for (ClcObject controlGroupObject : controlGroupObjects) {
          ExpressionData controlGroupExpressionData = (ExpressionData) controlGroupObject;
          boolean inputIsTrack = anyInput instanceof Track;
          boolean controlIsTrack = controlGroupExpressionData instanceof Track;
          // For example, a Track input with a non-track control is reported as inconsistent. The
          // method stops at the first mismatch, so at most one inconsistency is posted per call.
          if (inputIsTrack != controlIsTrack) {
            String message = "Inputs and controls must be all tracks or not tracks";
            handler.postInconsistentParameters(message, controlGroup);
            return;
          }

          // all inputs must be at the same view level, per controlGroup ClcObject
          String controlView = controlGroupExpressionData.getView();
          // Views are compared as strings, so a control at a different view level from the first
          // input is rejected and the loop stops.
          if (!inputView.equals(controlView)) {
            String message = "Inputs and controls must be views on the same level";
            handler.postInconsistentParameters(message, controlGroup);
            return;
          }
        }
      }
    };
  }

  @Override
  public void setToDefault() {
    keys.setToDefault();
  }

  public Set<String> getKeys() {
    return keys.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  public String getClassKey() {
    // Returns a fixed identifier string that differs from this class's own qualified name.
    return "com.zalvevio.main.base.algo.experiment.RnaSeqAnalysisForTwoGroupsParameters";
  }

  public void enrichHistoryEntry(HistoryEntry historyEntry) {
    keys.enrichHistoryEntry(historyEntry);
  }

  public void enrichHistoryEntryWithRelevantParameters(HistoryEntry historyEntry,
                                                       ApplicationContext applicationContext,
                                                       ClcObject[] inputObjects)
  {
    // A new checker is built on every call, so enablement is evaluated against the given context
    // and inputs.
    KeyChecker keyChecker = createKeyChecker(applicationContext);

    AlgoInputSelection inputSelection = asAlgoInputSelection(inputObjects);
    // Only keys the checker reports as enabled are recorded. If the check is interrupted,
    // enrichment stops quietly and the keys recorded so far stay in the entry.
    try {
      for (Key<?> key : getKeyObjects()) {
        if (keyChecker.isEnabled(key, inputSelection, NullActivity.INSTANCE)) {
          key.enrichHistoryEntry(historyEntry);
        }
      }
    } catch (InterruptedException ignored) {}
  }

  private static AlgoInputSelection asAlgoInputSelection(ClcObject[] objects) {
    return AlgoInputSelection.ofEmptyListIsUnknownInput(objects);
  }

}
