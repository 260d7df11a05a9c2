/*
 * Serves as the entry point for peak-shape operations: each factory method returns a new,
 * independent builder, so no state is shared between calls. Two filter checks report problems
 * instead of throwing: one posts missing or invalid parameters to a validation handler under the
 * filter key, and the other writes plain messages to an error target. A Plot filter is passed on
 * to InputUtils to compare against the inputs, and any other object is rejected.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSExtractProfilesBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSSaveGraphletBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSScoreRegionBuilder;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.genomics.base.algo.peakshape.ExtractProfilesBuilder;

import java.util.Arrays;
import java.util.Iterator;

@ClcObfuscationExclude
public final class PKSFacadeImpl extends PKSFacade {

   @Override
   public PKSBoundedInputBuilder prepareInput() {
      return new PeakShapeInputBuilder();
   }

   @Override
   public PKSExtractProfilesBuilder extractProfiles() {
      return new ExtractProfilesBuilder();
   }

   @Override
   public PKSScoreRegionBuilder scoreRegions() {
      return new ScoreRegionBuilderImpl();
   }

   @Override
   public PKSSaveGraphletBuilder saveGraphlet() {
      return new SaveGraphletBuilderImpl();
   }

   @Override
   public void checkFilterParameterConsistent(ClcObject filter, ClcObject[] inputs, ParameterValidationHandler handler, Key<?> filterKey) {
      // A missing filter is reported as a missing parameter, and checking stops there.
      if (filter == null) {
         handler.postMissingParameter(filterKey);
         return;
      }
      if (filter instanceof Plot) {
         // When inputs are null, a Plot filter gets no input comparison and no error is posted.
         if (inputs != null) {
            InputUtils.validateInputs((Plot) filter, Arrays.asList(inputs), handler, filterKey);
         }
      } else {
         // Any filter that is not a Plot, whatever its inputs, is reported as invalid under the
         // filter key.
         handler.postInvalidParameter("Invalid input", filterKey);
      }
   }

   @Override
   public void checkFilterParameterConsistent(ClcObject filter, Iterator<? extends ClcObject> inputs, final Target<String> errors) {
      if (filter == null) {
         errors.put("No input specified");
         return;
      }
      if (filter instanceof Plot) {
         // Unlike the array form there is no null guard here, and the iterator is read into a list
         // before checking.
         InputUtils.checkInputs((Plot) filter, CreateList.from(inputs), errors);
      } else {
         errors.put("Invalid input");
      }
   }

}
