/*
 * Extends the graphics export parameters with an optional coordinate region: a mandatory boolean
 * toggle, off by default, and start and end integer keys limited to 1 through Integer.MAX_VALUE
 * with defaults 1 and 100. All three are registered as extra keys in the settings group, the
 * coordinate keys are enabled only while the toggle is on, and validation raises an end below the
 * start up to the start.
 */
package com.zalvevio.baseimplementation.exportplugins.graphics;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

public class SequenceTypeGraphicsExportAlgoParameters extends GraphicsExportAlgoParameters {

  /**
   * Initialized in its declaration, which Java runs after the super constructor and before the
   * constructor body, so it already exists when the constructor registers it.
   */
  public final BooleanKey useRegionSelectionKey
    = Keys.newBooleanKey(this, "restrictToRegion")
            .withOptionKey("restrict-to-region")
            .labelled("Restrict to region")
            .describedAs("The coordinate range to export")
            .defaultsTo(false)
            .mandatory()
            .inGroup(settingsGroup)
            .done();

  public final IntegerKey regionSelectionStartKey;

  public final IntegerKey regionSelectionEndKey;

  public SequenceTypeGraphicsExportAlgoParameters(AlgoParameters parent, String viewSettingsClassKey) {
    super(parent, viewSettingsClassKey);
    addExtraKey(useRegionSelectionKey);
    // The coordinate keys are built after super returns and after the toggle is registered, so
    // extra keys are added in toggle, start, end order.
    regionSelectionStartKey = Keys.newIntegerKey(this, "regionSelectionStart")
            .withOptionKey("region-start")
            .labelled("Region start")
            .describedAs("Start coordinate of region to be exported")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(settingsGroup)
            .done();
    addExtraKey(regionSelectionStartKey);
    regionSelectionEndKey = Keys.newIntegerKey(this, "regionSelectionEnd")
            .withOptionKey("region-end")
            .labelled("Region end")
            .describedAs("End coordinate of region to be exported")
            .defaultsTo(100)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(settingsGroup)
            .done();
    addExtraKey(regionSelectionEndKey);
  }

  @Override
  protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
    if ( regionSelectionStartKey.equals(key) || regionSelectionEndKey.equals(key)) {
      // Any value other than Boolean.FALSE, including null, leaves the coordinate keys enabled.
      return !Boolean.FALSE.equals(useRegionSelectionKey.get());
    }
    return true;
  }

  @Override
  protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
    super.validateInner(validatorHandler, applicationContext, activity);

    // Runs after the parent checks; instead of reporting an inverted region it moves the end up,
    // e.g. start 50 and end 20 become start 50 and end 50, and with the toggle off the coordinates
    // stay untouched.
    if (useRegionSelectionKey.get() && regionSelectionEndKey.get() < regionSelectionStartKey.get()) {
      regionSelectionEndKey.put(regionSelectionStartKey.get());
    }
  }

}
