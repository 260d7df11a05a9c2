/*
 * Maps each boolean to an enum constant so sets of booleans can be held as EnumSets, and converts
 * such sets back to arrays, Set<Boolean> and List<Boolean>. Each set-building overload only tests
 * whether true and whether false are present. FALSE is declared before TRUE and EnumSet iterates
 * in declaration order, so an EnumSet converts back with false first.
 */
package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Auxiliary class for constructing sets.
 * The class is just a convenience for constructing sets and is not useful on its own.
 * The ordering of the elements reflect the ordering of the boolean values for <code>compareTo()</code>
 */
enum Bool {

	FALSE(false) ,
	TRUE(true) ;

	final boolean b;

	Bool(boolean b) {
		this.b = b;
	}

	static Bool of(boolean b) {
		return (b ? TRUE : FALSE);
	}

	static Set<Bool> of(boolean... b) {
		// Only presence counts, so duplicates collapse: {true, true, false} gives both constants
		// and an empty array gives an empty set.
		boolean t = 0 <= ArrayTools.indexOf(b, true);
		boolean f = 0 <= ArrayTools.indexOf(b, false);

		return ( t ? (f ? EnumSet.allOf(Bool.class) : EnumSet.of(TRUE) )
				:	(f ? EnumSet.of(FALSE) : EnumSet.noneOf(Bool.class) ) );
	}

	static Set<Bool> of(BooleanCollection bc) {
		boolean t = bc.contains(true);
		boolean f = bc.contains(false);

		return ( t ? (f ? EnumSet.allOf(Bool.class) : EnumSet.of(TRUE) )
				:	(f ? EnumSet.of(FALSE) : EnumSet.noneOf(Bool.class) ) );
	}

	static Set<Bool> of(Collection<Boolean> c) {
		boolean t = c.contains(Boolean.TRUE);
		boolean f = c.contains(Boolean.FALSE);

		return ( t ? (f ? EnumSet.allOf(Bool.class) : EnumSet.of(TRUE) )
				:	(f ? EnumSet.of(FALSE) : EnumSet.noneOf(Bool.class) ) );
	}

	static boolean[] toArray( Set<Bool> s ) {
		boolean[] result = new boolean[ s.size() ];
		int offset=0;
		for(Bool b : s) {
			result[offset++] = b.b;
		}
		return result;
	}

	static Set<Boolean> toWrapperSet( Set<Bool> s ) {
		// A LinkedHashSet keeps the iteration order of s in the result.
		Set<Boolean> result = new LinkedHashSet<Boolean>();
		for(Bool b : s) {
			result.add( b.b );
		}
		return result;
	}

	static List<Boolean> toWrapperList( Set<Bool> s ) {
		List<Boolean> result = new ArrayList<Boolean>( s.size() );
		for(Bool b : s) {
			result.add( b.b );
		}
		return result;
	}

}
