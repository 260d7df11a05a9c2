/*
 * Chooses between an iterate with one input and one output (SIMPLE) and one with several paired
 * inputs and outputs (TANDEM), each mode having a display name and description.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.Arrays;
import java.util.Collection;

public enum IterateChannelMode implements Named, Described {

	SIMPLE("Simple", "One input and one output"),
	TANDEM("Tandem", "Multiple inputs and corresponding outputs");
	
	private final String name;
	private final String description;
	
	private IterateChannelMode(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	/**
	 * Both getDefault and getForBackcheck return SIMPLE, but changing one does not change the
	 * other.
	 */
	public static IterateChannelMode getDefault() {
		return SIMPLE;
	}
	
	/**
	 * Shorthand
	 */
	public static Collection<IterateChannelMode> getAll() {
		// Arrays.asList wraps the fresh values() array, giving a fixed-size list in declaration
		// order.
		return Arrays.asList(values());
	}
	
	public static IterateChannelMode getForBackcheck() {
		return SIMPLE;
	}
}
