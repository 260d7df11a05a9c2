/*
 * Defines the settings for building a combined miRNA report: one boolean option, on by default,
 * that chooses short sample aliases over full sample names, placed in a "Layout options" group
 * under a top-level group. A key container built in the constructor handles resetting to defaults
 * and listing the keys.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class CreateCombinedMicroRnaReportParameters extends AlgoParametersInterpreter{
   
   private final KeyContainer keys;
   private final ParameterGroup group = ParameterGroup.topLevel("top","Specify settings");
   /**
    * Field initializers run in textual order, so group must come before layoutOptions, and both
    * must come before useShortAlias, which reads layoutOptions.
    */
   private final ParameterGroup layoutOptions = ParameterGroup.childOf(group, "Layout options");
   public final BooleanKey useShortAlias = Keys.newBooleanKey(this, "use-short-alias")
      .labelled("Use short alias instead of full sample name")
      .describedAs("When ticked, an alias for each sample will be used instead of the full sample name")
      .inGroup(layoutOptions).defaultsTo(true)
      .done();

   public CreateCombinedMicroRnaReportParameters(AlgoParameters factory) 
   {
      super(factory);
      // Runs after the field initializers, so useShortAlias is already built when the container
      // wraps it.
      keys = new KeyContainer(useShortAlias);
   }
   @Override
   public void setToDefault()
   {
      keys.setToDefault();
   }

   @Override
   public Collection<Key<?>> getKeyObjects()
   {
      return keys.getKeys();
   }
   public Set<String> getKeys()
   {
      return keys.getKeySet();
   }

   public String getClassKey()
   {
      return "create_mirna_spike_in_analysis_report_parameters";
   }

}
