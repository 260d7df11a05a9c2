/*
 * Models locations as sets of basic locations held in a BitSet. Each public constructor call makes
 * a new named basic location with the next free bit and records it in a static list. union builds
 * unnamed combinations by OR-ing bits. includes is a subset test, and equals and hashCode compare
 * bits only, so a union of a single basic location equals that location. toString names an unnamed
 * combination by listing the basic locations it includes, in creation order.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/*
 * TODO consider moving to other package
 */
/**
 * An instance of this class represents a set of orthogonal basic locations.
 * The basic locations form an algebraic system whose type of elements allow comparison for inclusion.
 * 
 */
public final class InfoProviderGroupLocation {
	/**
	 * Next free bit index; each named constructor call takes one.
	 */
	private static int singletonCount = 0;
	private static List<InfoProviderGroupLocation> singletons = new ArrayList<InfoProviderGroupLocation>();
	private final String name;
	private final BitSet flags;
	
	public InfoProviderGroupLocation(String name) {
		this(name, new BitSet());
		// The post-increment gives the first named location bit 0, the second bit 1, and so on.
		flags.set(singletonCount++);
		singletons.add(this);
	}
	
	/**
	 * Makes an unnamed combination; its null name makes toString build the text from the
	 * singletons.
	 */
	private InfoProviderGroupLocation(BitSet flags) {
		this(null, flags);
	}
	
	private InfoProviderGroupLocation(String name, BitSet flags) {
		this.name = name;
		this.flags = flags;
	}
	
	public int hashCode() {
		return flags.hashCode();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof InfoProviderGroupLocation)) {
			return false;
		}
		return ((InfoProviderGroupLocation)o).flags.equals(flags);
	}
	
	public String toString() {
		if (name != null) {
			return name;
		}
		StringBuffer sb = new StringBuffer("(");
		for (int i = 0, n = singletons.size(); i < n; i++) {
			InfoProviderGroupLocation singleton = singletons.get(i);
			if (this.includes(singleton)) {
				// A length above 1 means a name already follows the opening parenthesis, so a
				// separator is needed. For example, bits of the locations named X and Z print as
				// (X | Z).
				if (sb.length() > 1) {
					sb.append(" | ");
				}
				sb.append(singleton.name);
			}
		}
		return sb.append(")").toString();
	}
	
	/**
	 * True when every bit of location is also set here. Example: if this is {0,2} and location is
	 * {2}, rest becomes {}, so the result is true. If location is {1,2}, rest is {1}, so the
	 * result is false. An empty location is included in every location.
	 */
	public boolean includes(InfoProviderGroupLocation location) {
		BitSet rest = (BitSet)location.flags.clone();
		rest.andNot(flags);
		return rest.isEmpty();
	}
	
	public static InfoProviderGroupLocation union(InfoProviderGroupLocation location1, InfoProviderGroupLocation location2) {
		// Cloning first leaves the operands' flags unchanged.
		BitSet flags = (BitSet)location1.flags.clone();
		flags.or(location2.flags);
		return new InfoProviderGroupLocation(flags);
	}
	
	public static InfoProviderGroupLocation union(InfoProviderGroupLocation location1, InfoProviderGroupLocation location2, InfoProviderGroupLocation location3) {
		BitSet flags = (BitSet)location1.flags.clone();
		flags.or(location2.flags);
		flags.or(location3.flags);
		return new InfoProviderGroupLocation(flags);
	}
	
	public static InfoProviderGroupLocation union(InfoProviderGroupLocation location1, InfoProviderGroupLocation location2, InfoProviderGroupLocation location3, InfoProviderGroupLocation location4) {
		BitSet flags = (BitSet)location1.flags.clone();
		flags.or(location2.flags);
		flags.or(location3.flags);
		flags.or(location4.flags);
		return new InfoProviderGroupLocation(flags);
	}
	
	public static InfoProviderGroupLocation union(List<InfoProviderGroupLocation> locations) {
		// An empty list gives a location with no bits, which prints as ().
		BitSet flags = new BitSet();
		for (InfoProviderGroupLocation location: locations) {
			flags.or(location.flags);
		}
		return new InfoProviderGroupLocation(flags);
	}
	
	public static InfoProviderGroupLocation union(InfoProviderGroupLocation... locations) {
		BitSet flags = new BitSet();
		for (int i = 0; i < locations.length; i++) {
			flags.or(locations[i].flags);
		}
		return new InfoProviderGroupLocation(flags);
	}
}
