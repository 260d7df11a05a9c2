/*
 * Holds a structure id and converts it to and from serialized value objects. writeReplace fills a
 * new StructureInfoValue with the base-class state and then the id. restoreState reads back either
 * that value type, restoring the base-class state and id, or an older value type from another
 * package.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.StructureInfoValue;

import java.io.ObjectStreamException;

public class StructureInfo extends AbstractClcObject implements Replaceable
{
	private static final long serialVersionUID = 1;
	private String structureId;
	
	
	public String getStructureId()
	{
		return structureId;
	}

	public String getClassKey()
	{
		return "com.zalvevio.api.free.datatypes.bioinformatics.structure.structure_info";
	}

	
	public Object writeReplace() throws ObjectStreamException
	{
		StructureInfoValue sv = new StructureInfoValue();
		super.writeReplaceClcObject(sv);
		sv.structureId = structureId;
		return sv;
	}
	
	public void restoreState(Object obj) throws ObjectStreamException
	{
		// Any object that is not the current value type goes to the else branch and is cast to the
		// older type, so other types throw ClassCastException there.
		if (obj instanceof StructureInfoValue)
		{
			StructureInfoValue sv = (StructureInfoValue) obj;
			super.restoreStateClcObject(sv);
			structureId = sv.structureId;
		}
		else
		{
			// older value type: only the entity id is carried over
			com.zalvevio.data.bioinformatics.structure.StructureInfoValue sv =
				(com.zalvevio.data.bioinformatics.structure.StructureInfoValue) obj;
			structureId = sv.entityId;
		}
	}

}
