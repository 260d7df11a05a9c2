/*
 * Gives each input-type workflow element a numeric rank. A rank stored explicitly in the element's
 * algorithm parameters takes precedence. Otherwise the rank is the element's position among input
 * elements of the workflow's element list, continued through the workflow inputs. Ranks are
 * written back as integer parameters, where -1 marks an undefined rank.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

import java.util.ArrayList;
import java.util.Collection;

public class WorkflowInputElementRanks {
  private static final String CLASS_KEY = "WorkflowInputElementRanks";
  private static final String LOCAL_KEY = "rank";
  /**
   * The key is built from the class and local keys by the parameters interpreter. setRank writes
   * under it and tryGetExplicitlySetRank reads it back.
   */
  public static final String PARAMETER_KEY = AlgoParametersInterpreter.getUniqueKey(CLASS_KEY, LOCAL_KEY);
  /**
   * Same value as the -1 literal used by setRankUndefined, isRankUndefined and the rank
   * parameter's lower bound.
   */
  private static final int RANK_UNDEFINED = -1;

  /**
   * Throws IllegalArgumentException for a non-input element before looking for any rank. An
   * explicit rank, even -1, is returned as-is rather than falling back to the editor-defined rank.
   */
  public static int getRank(WorkflowElement element, Workflow workflow, AlgoParametersAccessor parametersAccessor) {
    checkRankSupported(element);
    Integer explicitlySetRank = tryGetExplicitlySetRank(element, workflow, parametersAccessor);
    try {
      if (explicitlySetRank != null)
        return explicitlySetRank;
    } catch (IllegalArgumentException e) {
      throw passThroughException(e);
    }
    return getEditorDefinedRank(element, workflow);
  }

  private static Integer tryGetExplicitlySetRank(WorkflowElement element, Workflow workflow, AlgoParametersAccessor parametersAccessor) {
    // Returns null when no parameter is stored under the key. A stored value that is not an
    // Integer fails the cast.
    Parameter parameter = (Parameter) parametersAccessor.getAlgoParameters(element).asMap().get(PARAMETER_KEY);
    try {
      if (parameter != null)
        return (Integer) parameter.getValue();
    } catch (IllegalArgumentException e) {
        throw passThroughException(e);
    }
    return null;
  }

  /**
   * Example: elements [X input, Y non-input, Z input] and inputs [I1]. X gives 0 and Z gives 1,
   * because Y does not advance the count. I1 gives 2, because the first loop ends after counting X
   * and Z.
   */
  public static int getEditorDefinedRank(WorkflowElement element, Workflow workflow) {
    checkRankSupported(element);
    int rank = 0;
    Collection<? extends WorkflowElement> workflowElements = workflow.getWorkflowElements();
    for (WorkflowElement workflowElement : workflowElements) {
      try {
        if (element.equals(workflowElement))
          return rank;
      }
      catch (IllegalArgumentException e) {
          throw passThroughException(e);
      }
      try {
        if (isRankSupported(workflowElement))
          rank++;
      }
      catch (IllegalArgumentException e) {
          throw passThroughException(e);
      }
    }

    Collection<? extends WorkflowElement> workflowInputs = workflow.getWorkflowInputs();
    for (WorkflowElement workflowInput : workflowInputs) {
      try {
        if (element.equals(workflowInput))
          return rank;
      }
      catch (IllegalArgumentException e) {
        throw passThroughException(e);
      }
      // Every workflow input advances the count, without the rank-supported check used for
      // elements.
      rank++;
    } 

    Collection<String> inputNames = getNames(workflowInputs);
    Collection<String> elementNames = getNames(workflowElements);
    // Reached when the element is in neither collection. The message lists both name collections
    // to help locate it.
    throw new IllegalArgumentException("Attempted to get rank of element not in the workflow: " + element.getName() + "; had inputs " + inputNames + " and elements " + elementNames);
  }

  private static Collection<String> getNames(Collection<? extends WorkflowElement> workflowElements) {
    Collection<String> names = new ArrayList<String>(workflowElements.size());
    for (WorkflowElement workflowElement : workflowElements) {
      names.add(workflowElement.getName());
    }
    return names;
  }

  /**
   * Rank support is exactly the element's isInput flag.
   */
  public static boolean isRankSupported(WorkflowElement element) {
    return element.isInput();
  }

  public static void checkRankSupported(WorkflowElement element) throws IllegalArgumentException {
    try {
      if (!isRankSupported(element))
        throw new IllegalArgumentException("Attempted to get rank of element that is not input or import: " + element.getName());
    }
    catch (IllegalArgumentException e) {
      throw passThroughException(e);
    }
  }

  public static Collection<WorkflowElement> getWithRankSupported(Workflow workflow) {
    Collection<? extends WorkflowElement> workflowInputs = workflow.getWorkflowInputs();
    Collection<WorkflowElement> withRankSupported = new ArrayList<WorkflowElement>();
    assertRankSupportedForWorkflowInputs();
    // All workflow inputs come first, followed by input-type entries of the element list. That is
    // the reverse of the order getEditorDefinedRank counts in.
    withRankSupported.addAll(workflowInputs);
    for (WorkflowElement element : workflow.getWorkflowElements()) {
      try {
        if (isRankSupported(element))
          withRankSupported.add(element);
      }
      catch (IllegalArgumentException e) {
        throw passThroughException(e);
      }
    } 

    return withRankSupported;
  }

  public static void assertRankSupportedForWorkflowInputs() {}

  /**
   * Accepts values from -1 up to Integer.MAX_VALUE and carries the given rank as its value.
   */
  public static Parameter<Integer> createSetRankParameter(int rank) {
    ParameterFactory factory = ParameterFactoryManager.getParameterFactory();
    return factory.createIntegerParameter(
      "workflow-input-element-rank", 
      "Input element rank", 
      "The original input element rank as defined in the workflow editor", 
      factory.createIntegerParameterValueDefinition(Integer.valueOf(-1), Integer.valueOf(2147483647)), false, Integer.valueOf(rank));
  }

  /**
   * A rank set here is found by tryGetExplicitlySetRank, so it overrides the editor-defined rank
   * in getRank.
   */
  public static void setRank(AlgoParameters algoParameters, int rank) {
    Parameter<Integer> parameter = createSetRankParameter(rank);
    algoParameters.putIntegerParameter(PARAMETER_KEY, parameter);
  }

  public static void setRankUndefined(AlgoParameters algoParameters) {
    // Stores -1, which getRank later returns as an explicit rank.
    setRank(algoParameters, -1);
  }

  public static boolean isRankUndefined(int rank) {
    return (-1 == rank);
  }

  private static IllegalArgumentException passThroughException(IllegalArgumentException e)
  {
    return e;
  }
}
