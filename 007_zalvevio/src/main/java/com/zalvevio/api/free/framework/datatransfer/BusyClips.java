/*
 * Holds one process-wide BusyClcObject array in a static field, which callers read, replace or
 * clear through static methods.
 */
package com.zalvevio.api.free.framework.datatransfer;

import com.zalvevio.api.free.datatypes.BusyClcObject;

public final class BusyClips {

	private BusyClips(){};
	
	private static BusyClcObject[] objects;

	public static BusyClcObject[] getObjects(){
		return objects;
	}
	
	public static void setObjects(BusyClcObject[] objs){
		objects =objs;
	} 

	public static void clear(){
		objects = null;
	}
}
