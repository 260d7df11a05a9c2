package com.zalvevio.client.thin.gui.editors.comand.algo;

/**
 * Something that can be asked to run a validation.
 */
public interface Validator {

	public abstract void validate();

}
