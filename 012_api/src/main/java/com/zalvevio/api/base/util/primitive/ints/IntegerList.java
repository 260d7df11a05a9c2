/*
 * Index-based operations on a list of primitive int values, without boxing at each access, layered
 * on the int collection contract and on the generic primitive list parameterized with Integer and
 * int[].
 */
package com.zalvevio.api.base.util.primitive.ints;

import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.primitive.PrimitiveList;

public interface IntegerList extends IntegerCollection, PrimitiveList<Integer, int[]> {

	MovableIntegerIterator iterator();

	int get(int index);

	int set(int index, int value);

	int indexOf(int value);

	int lastIndexOf(int value);

	int removeAt(int index);

	void add(int index, int value);

	void addAll(int index, IntegerCollection collection);

	IntegerList subList(int fromIndex, int toIndex);

}
