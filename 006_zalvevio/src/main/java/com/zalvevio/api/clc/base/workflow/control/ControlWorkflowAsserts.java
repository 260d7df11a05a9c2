/*
 * Named markers for assumptions the control workflow code relies on. Each void method has an empty
 * body and returns at once, so calling one only marks the assumption at the call site and checks
 * nothing. Each boolean method returns a fixed constant that callers can branch on, or use inside
 * an assert statement, where a true result never trips.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class ControlWorkflowAsserts
{
  public static void assertOnlyOneOutputPerChannel()
  {
  }

  public static void assertOnlyOneConnectionPerOutput()
  {
  }

  public static void assertConnectionOutputChannelIsForSource()
  {
  }

  public static void assertConnectionInputChannelIsForTarget()
  {
  }

  public static void assertInputDirectlyToOutputNotValid()
  {
  }

  public static void assertEndAsTargetInOwnSubWorkflow()
  {
  }

  public static void assertPreservedBeginControlInInitiatedControl()
  {
  }

  public static void assertPreservedEndControlInTerminatedControl()
  {
  }

  public static void assertDistributeUseColumnSelectedInIterateByDefault()
  {
  }

  public static void assertDistributeByClosestIterate()
  {
  }

  /**
   * The only method here returning false, so a branch on it always takes the path where not every
   * value has to appear in every iteration.
   */
  public static boolean isAllValuesMustBePresentInAllIterations()
  {
    return false;
  }

  public static void assertConnectionBasedNestedAreExploded()
  {
  }

  public static void assertConnectionBasedNestedMustBeSameChannel()
  {
  }

  /**
   * Constant true, so branches on it always treat nested connection-based controls as required to
   * share one channel.
   */
  public static boolean isConnectionBasedNestedMustBeSameChannel()
  {
    return true;
  }

  public static void assertConnectionBasedNestedSwitchOfPrimaryNotAllowed()
  {
  }

  public static void assertConnectionBasedNestedTandemAndNonTandemDisallowed()
  {
  }

  /**
   * Invokes the matching void marker first, so this assumption is recorded both where it is marked
   * and where it is queried, then returns constant true.
   */
  public static boolean isConnectionBasedNestedTandemAndNonTandemDisallowed()
  {
    assertConnectionBasedNestedTandemAndNonTandemDisallowed();
    return true;
  }

  public static void assertConnectionBasedProceedWhenUpstreamFailure()
  {
  }

  public static void assertPerInputElementIsByName()
  {
  }

  public static void assertImportMarkedAsInput()
  {
  }

  public static void assertImportWithParametersNotMarkedAsInput()
  {
  }

  public static void assertExportMarkedAsOutput()
  {
  }

  public static void assertImportTransformConnectionBasedOnOuter()
  {
  }

  public static void assertDisallowBackcheckToNestedIteration()
  {
  }

  /**
   * Named like a void marker but returns constant true, so it can sit in a condition or assert
   * without altering the outcome.
   */
  public static boolean assertDisallowNestedWhereOuterConnectsDirectlyToBodyOfInner()
  {
    return true;
  }

  public static void assertSkipAuxiliaryOnTandemIfDisagree()
  {
  }

  public static boolean assertDontIncludeGroupingColumnsAmongAuxiliary()
  {
    return true;
  }

  public static void assertSimpleIterateMimicsPerInputElement()
  {

  }

  public static void assertMultipleForwardToOutputDuplicates()
  {

  }

  public static void assertSkipHistoryOfObjectsGivenToCrossInput()
  {

  }

  public static void assertDistributeInDownstreamSerialNotAllowed()
  {

  }


  /**
   * Like the other boolean markers, this and the next always return true.
   */
  public static boolean assertSingleChannelDistributeNotPreserved()
  {
    return true;
  }

  public static boolean assertInlineMultiChannelDistributesAtExecution()
  {
    return true;
  }

  /**
   * The marker methods from here to the end are likewise empty and check nothing.
   */
  public static void assertServerCommandReferenceSubclassLostInCopy()
  {
  }

  public static void assertCannotConnectToOutput()
  {
  }

  public static void assertOnlyOneUpstreamDefined()
  {
  }

  public static void assertNoExternalBatchingForUpstreamDefined()
  {
  }

  public static void assertNoTandemForUpstreamDefined()
  {
  }

  public static void assertNoParallelIterationsWhenUpstreamDefined()
  {
  }
}
