package com.zalvevio.api.free.framework.navigation;

/**
 * Usage contexts that navigators are asked about through
 * Navigator.isUseInContext(NavigatorUsageContext).
 */
public class NavigatorUsageContexts {

	
	/**
	 * A very broad context, that virtually all navigators
	 * will be applicable for.
	 */
	public static final NavigatorUsageContext WORKSPACE = new NavigatorUsageContext("workspace");
	
	
	/**
	 * Usage context for algorithm input.
	 */
	public static final NavigatorUsageContext ALGO_INPUT = new NavigatorUsageContext("algoInput");
	
	/**
	 * Usage context for workflow input
	 */
	public static final NavigatorUsageContext WORKFLOW_INPUT = new NavigatorUsageContext("workflowInput");
	/**
	 * Usage context for workflow input which does not represent reference data
	 */
	public static final NavigatorUsageContext WORKFLOW_INPUT_NOT_REFERENCE_DATA = new NavigatorUsageContext("workflowInputNotReferenceData");

	/**
	 * Usage context for workflow input which may represent some kind of reference data
	 */
	public static final NavigatorUsageContext WORKFLOW_INPUT_POTENTIAL_REFERENCE_DATA = new NavigatorUsageContext("workflowInputPotentialReferenceData");
	
	/**
	 * Usage context for selecting a ClcObject in a wizard
	 */
	public static final NavigatorUsageContext WIZARD_CLC_OBJECT = new NavigatorUsageContext("wizardClcObject");
	
	/**
	 * Usage context for track lists
	 */
	public static final NavigatorUsageContext TRACK_LIST = new NavigatorUsageContext("trackList");
	
	/**
	 * The default context, represented by null.
	 */
	public static final NavigatorUsageContext DEFAULT = null;
    

	
}
