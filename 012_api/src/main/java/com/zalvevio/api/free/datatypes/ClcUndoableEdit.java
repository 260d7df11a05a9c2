package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Classes that implement an undo/redo for use
 * with objects that implement {@link UndoableObject}.<p>
 * The clients of this class must consider the abstract 
 * methods performUndo and performRedo.<p>
 * The classes do not have
 * to keep track of if the object is dirty or not, this
 * done by this class automatically.
 * <br>
 * Classes extending ClcUndoableEdit should not add more
 * checks in the methods getReasonForDisallowing[Undo/Redo]
 * then that checks that involve the object on wich the
 * Edit is performed. Exemple: an added check if a 
 * string is empty is no good, but a check if a certain
 * boolean field on the observer, is true, or if some other
 * client variable is true is ok.
 */
public abstract class ClcUndoableEdit extends AbstractUndoableEdit implements OldDirtySettableEdit, PermissionCheckableUndoableEdit {
    
    private static final long serialVersionUID = 7725391933937425098L;

    /**
     * The object on which the Edit is performed.
     */
    private ClcObject object;
    
    /**
     * Keep track of the prior value of the objects dirty.
     */
    private boolean oldDirty;
    
    /**
     * The dirty flag is captured at creation so the first undo can restore it; a null object
     * throws NullPointerException here.
     */
    public ClcUndoableEdit(ClcObject anObject) {
        this.object = anObject;
        this.oldDirty = anObject.isDirty();
    }
    
    /**
     * For internal use only. Inits the value of the old
     * dirty flag.
     * @param flag the dirty state to restore on the next undo/redo
     * @exclude
     */
    public void setOldDirty(boolean flag) {
        this.oldDirty = flag;
    }
    
    /**
     * Template for the undo method. Undos the action on the 
     * {@link ClcObject} within a no undo/redo block.
     * Uses the dirty flag to revert the dirty state
     * of the object.
     */
    public final void undo() throws CannotUndoException {
        // Runs first so AbstractUndoableEdit marks the edit as undone; since canUndo is always
        // true here, it never throws.
        super.undo();
        boolean oldStateOfDirty = this.getObject().isDirty();
        // Changes made by performUndo must not be recorded as new edits.
        this.getObject().startNoUndoBlock();
        this.performUndo();
        this.getObject().endNoUndoBlock();
        // If the object was clean before the undo, the undo moves it away from its saved state, so
        // it becomes dirty; otherwise the state recorded before the edit is restored. Example: a
        // clean object is edited, so oldDirty is false; undo finds it dirty, sets it clean and
        // stores true.
        if (!oldStateOfDirty)
            this.getObject().setDirty(true);
        else 
            this.getObject().setDirty(this.oldDirty);
        // The pre-undo state is kept so the following redo can restore it; that redo then turns
        // clean into dirty and stores false.
        this.oldDirty = oldStateOfDirty;
    }

    /**
     * Template for the redo method. Redos the action on the 
     * {@link ClcObject} within a no undo/redo block.
     * Uses the dirty flag to revert the dirty state
     * of the object.
     */
    public void redo() throws CannotRedoException {
        super.redo();
        // The same dirty bookkeeping as undo, mirrored for redo.
        boolean oldStateOfDirty = this.getObject().isDirty(); 
        this.getObject().startNoUndoBlock();
        this.performRedo();
        this.getObject().endNoUndoBlock();
        if (!oldStateOfDirty)
            this.getObject().setDirty(true);
        else 
            this.getObject().setDirty(this.oldDirty);
        this.oldDirty = oldStateOfDirty;
    }

    /**
     * Performs the actual undo in the object, i.e change
     * values in the ClcObject. 
     * The init of a DocumentInfoChangeUndoableEdit might look
     * like this:
     * <code>public void performUndo {
     *     DocumentInfo info = this.getObject();
     *     info.setDescription(this.oldTheDescription);
     *     info.setName(this.oldName);
     * }</code>
     */
    protected abstract void performUndo() throws CannotUndoException;

    /**
     * Performs the actual redo in the object, i.e change
     * values in the ClcObject. 
     * The init of a DocumentInfoChangeUndoableEdit might look
     * like this:
     * <code>public void performRedo {
     * 		DocumentInfo info = this.getObject();
     * 		info.setDescription(this.newTheDescription);
     * 		info.setName(this.newName);
     * }</code>
     */
    protected abstract void performRedo() throws CannotRedoException;
    
    /**
     * Extending classes should return a reason if it is not
     * allowed to perform an undo with this Edit.
     * The default return value of this method is null.<br>
     * Note that this method is just for local checks, i.e. buttons,
     * which are in the same class as the object itself.
     * @return the reason for disallowing the undo, or null if it is allowed
     */
    protected String getReasonForDisallowingUndo() {
        return null;
    }
    
    /**
     * Default permission required for undo; subclasses may demand others.
     */
    protected Permissions getPermissionsForUndo() {
    	return Permissions.CLC_OBJECT_CHANGE_FIELDS;
    }
    
    protected Permissions getPermissionsForRedo() {
    	return Permissions.CLC_OBJECT_CHANGE_FIELDS;
    }
    
    /**
     * The seeker passed on to the permission check; null by default.
     */
    protected Object getPermissionSeeker() {
    	return null;
    }
    
    /**
     * Extending classes should return a reason if it is not
     * allowed to perform an redo with this Edit.
     * The default return value of this method is null.<br>
     * Note that this method is just for local checks, i.e. buttons,
     * which are in the same class as the object itself.
     * @return the reason for disallowing the redo, or null if it is allowed
     */
    protected String getReasonForDisallowingRedo() {
        return null;
    }
    
    /**
     * Always true, so the alive and hasBeenDone checks in AbstractUndoableEdit never reject an
     * undo or redo; refusals come only from checkUndoAllowed and checkRedoAllowed.
     */
    public boolean canUndo() {
        return true;
    }

    public boolean canRedo() {
        return true;
    }

    /**
     * Gets the object for which this edit is stores
     * edits.
     * @return the edited object
     */
    public final ClcObject getObject() {
        return this.object;
    }
    
    /**
     * Invoke just before doing the undo, use before performing an undo,
     * preferably in a try-catch.
     * 
     * @exclude
     */
    public final void checkUndoAllowed() throws PermissionViolationCannotUndoException {
    	// The local reason wins; the permission lookup runs only when the edit itself has no
    	// objection.
    	String reason = getReasonForDisallowingUndo();
    	if (reason==null) {
    		reason=  PermissionToolsBasic.getReasonForDenyingEvenIfNotify(getObject(), getPermissionsForUndo(), getPermissionSeeker());
    	}
    	// A non-null reason from either check becomes the exception message.
    	if (reason!=null) {
    		throw new PermissionViolationCannotUndoException(reason);
    	}
    }
    
    /**
     * Invoke just before doing the redo, use before performing an rendo,
     * preferably in a try-catch.
     * 
     * @exclude
     */
    public final void checkRedoAllowed() throws ClcCannotRedoException {
    	// Same order as checkUndoAllowed, but failing with ClcCannotRedoException.
    	String reason = getReasonForDisallowingRedo();
    	if (reason==null) {
    		reason=  PermissionToolsBasic.getReasonForDenyingEvenIfNotify(getObject(), getPermissionsForRedo(), getPermissionSeeker());
    	}
    	if (reason!=null) {
    		throw new ClcCannotRedoException(reason);
    	}
    }

}
