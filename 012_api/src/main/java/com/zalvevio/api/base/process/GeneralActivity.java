package com.zalvevio.api.base.process;

/**
 * Class for ProgressMeasurables constructed only for the purpose of 
 * interacting with third-party libraries that cannot work directly with the 
 * classes of these frameworks. A method that takes a ProgressMeasurable as an 
 * argument for measuring progress should then be given an instance of this class. 
 *
 */
public final class GeneralActivity extends AbstractActivity {
	
	/**
	 * Creates an instance with no parent.
	 */
	public GeneralActivity() {
	}

	/**
	 * Creates a child instance.
	 */
	public GeneralActivity(Activity parent) {
		super(parent);
	}

	@Override
	protected Activity createChildActivity() {
		// Children point to this instance, so stop requests and status text reach the root.
		return new GeneralActivity(this);
	}

}
