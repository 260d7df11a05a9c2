/*
 * Declares how a list of molecule modifications is applied as one named action, returning an
 * undoable edit that also carries an object seeking permission.
 */
package com.zalvevio.api.structure.base;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;

import java.util.List;

public interface Facade {

	public PermissionSeekerUndoableEdit modifyMolecule(List<? extends MoleculeModification> modification, String actionName) throws ProjectFacade.PermissionException;


    public abstract class PermissionSeekerUndoableEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;
		/**
		 * Set only through setPermissionSeeker; the constructor passes its argument to the
		 * superclass, not to this field.
		 */
		private Object permissionSeeker;
		
		public PermissionSeekerUndoableEdit(ClcObject permissionSeeker) {
			super(permissionSeeker);
		}

		protected Object getPermissionSeeker() {
			return permissionSeeker;
		}

		public void setPermissionSeeker(Object permissionSeeker) {
			this.permissionSeeker = permissionSeeker;
		}

	}


}
