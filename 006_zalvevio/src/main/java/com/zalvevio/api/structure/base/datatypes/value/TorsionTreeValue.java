/*
 * Plain holder for a torsion tree: root atom and maximum depth as ints, plus untyped root and
 * angle-to-node values.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class TorsionTreeValue extends AbstractValue {

	private static final long serialVersionUID = 1L;
	public int rootAtom;
	public int maxDepth;
	public Object root;
	public Object angleToNode;

}
