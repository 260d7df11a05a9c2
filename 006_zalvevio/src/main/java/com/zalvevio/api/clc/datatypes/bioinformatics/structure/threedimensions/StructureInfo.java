/*
 * Serializable holder of a structure identifier on top of AbstractClcObject. It is written out as
 * a StructureInfoValue and read back from either that value or an older StructureInfoValue type in
 * another package.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.StructureInfoValue;

import java.io.ObjectStreamException;

public class StructureInfo extends AbstractClcObject implements Replaceable {

	private static final long serialVersionUID = 1L;

	/**
	 * The class has no setter, so the id is set only in restoreState.
	 */
	private String structureId;

	public String getStructureId() {
		return structureId;
	}

	@Override
	public String getClassKey() {

		return "com.zalvevio.api.free.datatypes.bioinformatics.structure.structure_info";
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {

		StructureInfoValue siv = new StructureInfoValue();
		super.writeReplaceClcObject(siv);

		siv.structureId = this.structureId;

		return siv;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		if (value instanceof StructureInfoValue) {
			StructureInfoValue siv = (StructureInfoValue) value;

			super.restoreStateClcObject(siv);

			this.structureId = siv.structureId;
		} else {
			// For the older value type only the id is taken, from its entityId field, and the base
			// object state is not restored; a value of neither type fails this cast.
			com.zalvevio.data.bioinformatics.structure.StructureInfoValue legacyValue
					= (com.zalvevio.data.bioinformatics.structure.StructureInfoValue)value;
			this.structureId = legacyValue.entityId;
		}
	}
}
