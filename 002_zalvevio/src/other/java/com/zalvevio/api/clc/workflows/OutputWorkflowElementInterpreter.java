/*
 * Declares the parameters of a workflow output element, which is one mandatory guided string key
 * named "outputpattern". It holds the pattern for output names and defaults to "{1}". The
 * constructor first fills the list of search guides and only then builds the key with that list.
 * It then wraps the key in a KeyContainer, and setToDefault, getKeys and getKeyObjects all go
 * through that container. The key sits in a child group under a top-level output group.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class OutputWorkflowElementInterpreter extends AlgoParametersInterpreter
{
  /**
   * The key's description says {1} expands to the original name, so by default an output keeps the
   * same name that {name} would give it.
   */
  private static final String DEFAULT_OUTPUT_PARAMETER="{1}";
  private final ParameterGroup firstStep = ParameterGroup.topLevel("output-workflow-group",
      "Workflow output");

  private final ParameterGroup outputNameGroup = ParameterGroup.childOf(firstStep, " Workflow output name");

  public final GuidedStringKey outputKey;

  /**
   * These are the guides offered while the pattern is edited: the two workflow placeholders {name}
   * and {input} come first, followed by the shared output guides from ExportAlgoParameters.
   */
  private final List<SearchGuide> guides = CreateList.of();
  protected KeyContainer keys;

  public OutputWorkflowElementInterpreter(final AlgoParameters parameters)
  {
    super(parameters);

    guides.add(new SearchGuide("{name}", "Standard, default name",
        new SearchGuide.GuideSelection[]{new SearchGuide.GuideSelection(6, 6)}));
    guides.add(new SearchGuide("{input}", "Name of the input(s) of the workflow",
        new SearchGuide.GuideSelection[]{new SearchGuide.GuideSelection(7, 7)}));
    // The list must be complete before the key is built, because setGuides below is handed this
    // list.
    guides.addAll(ExportAlgoParameters.getCommonOutputSearchGuides());


    // outputKey is assigned here rather than at its declaration because it needs the guides filled
    // in just above.
    outputKey = ((GuidedStringKeyBuilder) ((GuidedStringKeyBuilder) ((GuidedStringKeyBuilder) ((GuidedStringKeyBuilder) ((GuidedStringKeyBuilder) ((GuidedStringKeyBuilder) Keys.newGuidedStringKey(this, "outputpattern")
        .labelled("Custom output name"))
        .withMultiplicity(1,1))
        .mandatory())
        .describedAs("Custom output name can be used to control the output file names.<br/>"+
            "{name} or {1} expands to the original name, and {input} or {2} expands to the name of the input(s).<br/>"+
            "{Host} expands to name of the computer. {User} to the user name.<br/>"
            + "{Year}, {month}, {day}, {hour}, {minute} and {second} expand to the mentioned parts of "
            + "the date and time."))
        .defaultsTo(DEFAULT_OUTPUT_PARAMETER))
        .setGuides(guides)
        .inGroup(outputNameGroup))
        .done();
    // The container holds only outputKey, so setToDefault puts the pattern back to "{1}".
    keys = new KeyContainer(new Key[]{(Key) outputKey});
  }

  @Override
  public void setToDefault()
  {
    keys.setToDefault();
  }

  public Set<String> getKeys()
  {
    // The set comes from the container, which here holds only the one key.
    return keys.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects()
  {
    return keys.getKeys();
  }

  public String getClassKey()
  {
    return "workflow_output_parameters";
  }
}
