package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Abstract class for implementing undo and
 * redo functionality for ClcObjects.
 */
public abstract class ClcUndoableEdit extends AbstractUndoableEdit 
	implements OldDirtySettableEdit,PermissionCheckableUndoableEdit{
    private static final long serialVersionUID = 7725391933937425098L;
    private ClcObject object;
    private boolean oldDirty;

    /**
     * Instantiates a new clc undoable edit
     *
     * @param object on which the undoable operation is performed
     */
    public ClcUndoableEdit(ClcObject object) {
        this.object = object;
        oldDirty = object.isDirty();
    }

    public void setOldDirty(boolean oldDirty){
    	this.oldDirty = oldDirty;
    }
       
    /**
     * {@inheritDoc}
     */
    @Override
    public final void undo() throws CannotUndoException {
        super.undo();
        boolean oldDirty2 = object.isDirty();
        object.startNoUndoBlock();
        performUndo();
        object.endNoUndoBlock();
        if (!oldDirty2) {
            object.setDirty(true);
        } else {
            object.setDirty(oldDirty);
        }
        oldDirty = oldDirty2;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        boolean oldDirty2 = object.isDirty();
        object.startNoUndoBlock();
        performRedo();
        object.endNoUndoBlock();
        if (!oldDirty2) {
            object.setDirty(true);
        } else {
            object.setDirty(oldDirty);
        }
        oldDirty = oldDirty2;        
    }

    /**
     * This method should do the undo, and nothing more. Everything else is handled
     * in undo().
     *
     * @throws javax.swing.undo.CannotUndoException trouble while undoing
     */
    protected abstract void performUndo() throws CannotUndoException;

    /**
     * This method should do the redo, and nothing more. Everything else is handled
     * in redo().
     *
     * @throws javax.swing.undo.CannotRedoException trouble while redoing
     */
    protected abstract void performRedo() throws CannotRedoException;

    /**
     * Override this if redo requires more than the default Permissions.CLC_OBJECT_CHANGE_FIELDS.
     *
	 * @return the permissions that must be granted in order to allow the redo operation to be performed.
	 * 
	 */
	protected Permissions getPermissionsForRedo(){
		return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	}
	
	/**
     * Override this if undo requires more than the default Permissions.CLC_OBJECT_CHANGE_FIELDS.
     *
     * @return the permissions that must be granted in order to allow the undo operation to be performed.
     *
     */
	protected Permissions getPermissionsForUndo(){
		return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	}
	
	/**
	 * If not null, the permission seeker will be notified if the redo or 
	 * undo requires user interaction before the permission is granted.
	 * 
	 * @return the seeker if any, null otherwise. The default implementation returns null.
	 */
	protected Object getPermissionSeeker(){
		return null;
	}

    /**
     * Subclasses can override this to disallow undo.
     *
     * @return true or false
     */
    @Override
    public boolean canUndo() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRedo() {
    	return true;
    }

    /**
     * Gets the object.
     *
     * @return the object
     */
    public final ClcObject getObject() {
        return object;
    }

    /**
     * 
	 * {@inheritDoc} .
	 */
	public final void checkUndoAllowed() throws PermissionViolationCannotUndoException {
		String reason = PermissionToolsBasic.getReasonForDenyingEvenIfNotify(object, getPermissionsForUndo(), getPermissionSeeker());
        if(reason!=null){
        	throw new PermissionViolationCannotUndoException(reason);
        }
	}

	/**
	 * 
	 * {@inheritDoc} .
	 */
	public final void checkRedoAllowed() throws ClcCannotRedoException {
		String reason = PermissionToolsBasic.getReasonForDenyingEvenIfNotify(object, getPermissionsForRedo(), getPermissionSeeker());
        if(reason!=null){
        	throw new ClcCannotRedoException(reason);
        }
	}
	
	


}
