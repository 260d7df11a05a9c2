/*
 * Editor-area limits; passing each value through id keeps the fields from being compile-time
 * constants, so other classes read them at run time.
 */
package com.zalvevio.api.clc.editors;

/** Threshold values for EditorAreas. */
public final class EditorThresholds {

	private EditorThresholds(){
		
	}
	
	public static final int TOO_MANY_EDITORS = id(20);
	
	public static final int TOO_MANY_CHILDREN_HIGH = id(100000);
	public static final int TOO_MANY_CHILDREN = id(1000);

	public static final int TOO_LONG_STRING = id(5 * 1024 * 1024);
	
	private static final int id(int n) {
		return n;
	}
	

}
