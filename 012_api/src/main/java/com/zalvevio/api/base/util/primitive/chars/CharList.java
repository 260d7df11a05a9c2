/*
 * Index-based operations on a list of primitive char values, without boxing at each access,
 * layered on the char collection contract and on the generic primitive list parameterized with
 * Character and char[].
 */
package com.zalvevio.api.base.util.primitive.chars;

import com.zalvevio.api.base.util.iterator.MovableCharIterator;
import com.zalvevio.api.base.util.primitive.PrimitiveList;

public interface CharList extends CharCollection, PrimitiveList<Character, char[]> {

	MovableCharIterator iterator();

	char get(int index);

	char set(int index, char value);

	int indexOf(char value);

	int lastIndexOf(char value);

	char removeAt(int index);

	void add(int index, char value);

	void addAll(int index, CharCollection collection);

	CharList subList(int fromIndex, int toIndex);

}
