/*
 * Keeps one collection of add-ons per thread in a ThreadLocal. set succeeds only while the thread
 * holds no value, get returns null when nothing is set, and clear removes the value so set may be
 * called again.
 */
package com.zalvevio.server.command.localaddon;

import java.util.Collection;
import java.util.Collections;

public class LocalCommandAddOnRegistry {
	private static final ThreadLocal<Collection<? extends LocalCommandAddOn>> addOnsHolder = new ThreadLocal<Collection<? extends LocalCommandAddOn>>();

	public static void set(Collection<? extends LocalCommandAddOn> addOns){
		// A second set on the same thread throws until clear has run on that thread.
		if(addOnsHolder.get() != null){
			throw new IllegalStateException("Already had add-ons set");
		}
		addOnsHolder.set(addOns);
	}
	
	public static void set(LocalCommandAddOn addOn){
		set(Collections.singleton(addOn));
	}
	
	public static Collection<? extends LocalCommandAddOn> get(){
		return addOnsHolder.get();
	}
	
	public static void clear(){
		addOnsHolder.remove();
	}
}
