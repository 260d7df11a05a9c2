package com.zalvevio.api.clc.base.workflow.control;

/**
 * The void methods have empty bodies and check nothing; each names a rule that workflow code
 * keeps. The boolean methods return fixed values that switch the named rule on or off.
 */
public class ControlWorkflowAsserts {
	
	/**
	 * Added as a safe guard. It is difficult to verify this explicitly in the 
	 * binding mechanisms used for variables.
	 */
	public static void assertOnlyOneOutputPerChannel() {
		
	}

	/**
	 * If we want to allow more some day, be sure to update all the traversal methods in ControlWorkflow 
	 * and WorkflowValidator
	 */
	public static void assertOnlyOneConnectionPerOutput() {
		
	}

	/**
	 * The channel of a connection sourcing elements is always an output channel and the channel of a connection targeting elements
	 * is always an input channel. This means that connections are always going in "forward" direction.
	 */
	public static void assertConnectionOutputChannelIsForSource() {
		
	}

	/**
	 * @see #assertConnectionOutputChannelIsForSource()
	 */
	public static void assertConnectionInputChannelIsForTarget() {
		
	}

	/**
	 * An Export element cannot have its input connected to "input" element.
	 */
	public static void assertInputDirectlyToOutputNotValid() {
		
	}

	/**
	 * An Iterate cannot own any Export elements as the iterate connection is always 
	 * from inside a subworkflow to outside. This is different from Collect which owns all
	 * the export element in its subworkflow.
	 */
	public static void assertEndAsTargetInOwnSubWorkflow() {
		
	}

	/**
	 * An element that is inside an Initiate subworkflow shall be preserved even though no other module needs it.
	 */
	public static void assertPreservedBeginControlInInitiatedControl() {
		
	}

	/**
	 * An element that is inside a Terminate subworkflow shall be preserved even though no other part of the main workflow needs it.
	 */
	public static void assertPreservedEndControlInTerminatedControl() {
		
	}

	/**
	 * When a Distribute channel is wired into an Iterate, then the iteration will only be on the selected column for that distribute,
	 * unlike the case where a distribute channel wires directly to an export.
	 */
	public static void assertDistributeUseColumnSelectedInIterateByDefault() {
		
	}

	/**
	 * As there can be multiple distribute channels wired into the iterate, the one distribute channel that have an element at the wire that
	 * is closest to the iterate from within the iterate subworkflow will be the one that iterates
	 * 
	 * This is to ensure symmetry with the selection of the column on the distribute element itself. The code will do this not when binding
	 * elements, but when binding their requirements before creating the jobs.
	 */
	public static void assertDistributeByClosestIterate() {
		
	}

	/**
	 * If you distribute multiple parameters and in this iterate you have multiple distribute-connections, then you need
	 * to pick the same from all to be able to know which ones belongs together. This needs to be judged "safe" when 
	 * setting up the iterate.
	 */
	public static boolean isAllValuesMustBePresentInAllIterations() {
		// False means an iteration may proceed even when a distributed value is absent from the
		// other distribute connections.
		return false;
	}
	
	public static void assertConnectionBasedNestedAreExploded() {
		
	}

	/**
	 * These fixed true results keep the named restrictions in force. Making one return false lifts
	 * that restriction wherever its value is read.
	 */
	public static boolean assertConnectionBasedNestedMustBeSameChannel() {
		return true;
	}

	public static boolean assertConnectionBasedNestedSwitchOfPrimaryNotAllowed() {
		return true;
	}
	public static boolean assertConnectionBasedNestedTandemAndNonTandemDisallowed() {
		return true;
	}
	
	public static void assertConnectionBasedProceedWhenUpstreamFailure() {
			
	}
	
	
	public static void assertPerInputElementIsByName() {
		
	}
	
	public static void assertImportMarkedAsInput() {
		
	}
	
	public static void assertExportMarkedAsOutput() {
		
	}
	
	public static void assertImportTransformConnectionBasedOnOuter() {
		
	}

	public static void assertDisallowBackcheckToNestedIteration() {
		
	}
	
	/**
	 * True keeps nesting disallowed where the outer element connects straight into the inner body.
	 */
	public static boolean assertDisallowNestedWhereOuterConnectsDirectlyToBodyOfInner() {
		return true;
	}
	
	public static void assertSkipAuxiliaryOnTandemIfDisagree() {
		
	}
	
	/**
	 * You could argue one way or the other, but this seems more logical at least right now
	 */
	public static boolean assertDontIncludeGroupingColumnsAmongAuxiliary() {
		// True keeps grouping columns out of the auxiliary columns.
		return true;
	}
	
	public static void assertSimpleIterateMimicsPerInputElement() {
		
	}
	
	public static void assertForwardToOutputAppliesNamingPatternInCrossOutput() {
		
	}
	public static void assertMultipleForwardToOutputDuplicates() {
		
	}
	
	public static void assertSkipHistoryOfObjectsGivenToCrossInput() {
		
	}
	
	/**
	 * True means inputs are not copied to the output.
	 */
	public static boolean assertDontCopyInputToOutput() {
		return true;
	}
	
	public static void assertDistributeInDownstreamSerialNotAllowed() {
		
	}
	
	/**
	 * True means a distribute with a single channel is not preserved.
	 */
	public static boolean assertSingleChannelDistributeNotPreserved() {
		return true;
	}
	
	/**
	 * True means multi-channel distributes are inlined at execution.
	 */
	public static boolean assertInlineMultiChannelDistributesAtExecution() {
		return true;
	}
	
	public static void assertServerCommandReferenceSubclassLostInCopy() {
		
	}
	
	/**
	 * Basically you cannot connect to an output channel. It doesn't make sense..that would be outputs as inputs
	 */
	public static void assertCannotConnectToOutput() {
		
	}
}
