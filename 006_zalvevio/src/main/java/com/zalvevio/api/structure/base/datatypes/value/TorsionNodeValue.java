/*
 * Plain holder for a torsion node: an int array of atoms, three int indices and an untyped
 * children value.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class TorsionNodeValue extends AbstractValue {

	private static final long serialVersionUID = 1L;
	public int[] atomList;
	public int parentBondedAtom;
	public int bondedAtom;
	public int angleIndex;
	public Object children;

}
