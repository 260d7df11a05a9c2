package com.zalvevio.client.thin.gui.editors.comand.algo;

public interface Validated {

	/**
	 * Provide the new validation message.
	 */
	public void setValidationError(String message);

	/**
	 * Return this object's actor on this parameter.
	 */
	public ParameterRoleActor getParameterRoleActor();
}
