/*
 * Serializable state shared by project-item values such as CavityValue and MoleculeValue, holding
 * one untyped group list field.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class AbstractProjectItemValue extends AbstractValue {
	private static final long serialVersionUID = 1;
	public Object projectItemGroupList;
}
