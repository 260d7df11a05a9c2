/*
 * Restricts a multi-select object chooser so that a cutter list with no cutters is refused before
 * the inherited class check runs.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;

class CutterClassRestrictor extends MultiSelectClassRestrictor {
	final RestrictionFilterStepModel owner;
	CutterClassRestrictor(RestrictionFilterStepModel owner, Class[] validClasses, String dialogTitle) {
		super(validClasses, dialogTitle);
		this.owner=owner;
	}
	 public boolean canAddObject(ClcObject[] oldObjects,
             ClcObject newObject) {
         // Empty lists are rejected first; only non-empty ones reach the superclass check against
         // the valid classes given at construction.
         if (((SequenceCutterList)newObject).getCutters().size() ==0) return false;
         return super.canAddObject(oldObjects, newObject);
     }
}
