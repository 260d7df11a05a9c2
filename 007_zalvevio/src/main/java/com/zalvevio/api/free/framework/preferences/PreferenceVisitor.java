package com.zalvevio.api.free.framework.preferences;

/**
 * Interface used in connection with the Visitor
 * design pattern.
 *
 */
public interface PreferenceVisitor {
	
	/**
	 * Should call upon the visitor to visit a preferencePlugin.
	 */
	public void visit(PreferencePlugin visitee);

}
