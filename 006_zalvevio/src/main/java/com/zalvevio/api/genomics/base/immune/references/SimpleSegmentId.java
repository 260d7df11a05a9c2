/*
 * Wraps a non-null string as a segment id whose presentation is the string itself. Equality and
 * hash follow the exact string, and ordering goes through SegmentIdComparator, so numeric parts
 * sort by value.
 */
package com.zalvevio.api.genomics.base.immune.references;

import java.util.ArrayList;
import java.util.List;

public class SimpleSegmentId implements SegmentId {
	
	private final String string;
	
	public SimpleSegmentId(String string) {
		if (string == null) {
			throw new IllegalArgumentException("The segment id cannot be null");
		}
		this.string = string;
	}
	
	@Override
	public int hashCode() {
		return string.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only another SimpleSegmentId can be equal, even when some other SegmentId has the same
		// presentation.
		if (obj instanceof SimpleSegmentId) {
			String thatString = ((SimpleSegmentId) obj).string;
			return string.equals(thatString);
		} else {
			return false;
		}
	}
	
	@Override
	public int compareTo(SegmentId o) {
		return SegmentIdComparator.INSTANCE.compare(this,  o);
	}
	
	@Override
	public String getPresentation() {
		return string;
	}
	
	@Override
	public String toString() {
		return "SimpleSegmentId [string=" + string + "]";
	}
	
	//Static factory methods
	
	public static SimpleSegmentId of(String string) {
		return new SimpleSegmentId(string);
	}
	
	public static List<SimpleSegmentId> ofAll(String... strings) {
		// List.of rejects null elements, so a null argument throws NullPointerException before it
		// reaches the constructor check.
		return ofAll(List.of(strings));
	}
	
	public static List<SimpleSegmentId> ofAll(List<? extends String> strings) {
		List<SimpleSegmentId> result = new ArrayList<>(strings.size());
		for (String s : strings) {
			result.add(of(s));
		}
		
		return result;
	}

}
