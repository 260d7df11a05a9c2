/*
 * Holds the optional name that subclasses inherit and expose through getName and setName.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

/**

Base class for model descriptions.

*/
public abstract class AbstractModelDescription implements ModelDescription
{
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
