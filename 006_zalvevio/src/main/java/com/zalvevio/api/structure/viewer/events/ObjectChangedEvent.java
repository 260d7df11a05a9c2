/*
 * Event carrying an Object3D, the kind of change, and a focus flag given at construction.
 */
package com.zalvevio.api.structure.viewer.events;

import com.zalvevio.api.structure.viewer.objects.Object3D;

/** Event reporting that a 3D object was removed, added, changed or newly selected. */
public class ObjectChangedEvent extends ViewChangedEvent {

    private static final long serialVersionUID = 1L;

    public static enum ChangeType {

        REMOVED, ADDED, CHANGED, NEW_SELECTION
    }

    private ChangeType changeType;

    /**
     * Being transient, this field is null after deserialization, and toString then prints
     * "CHANGED:null" for a CHANGED event.
     */
    private transient Object3D source;

    private boolean focus;

    public ObjectChangedEvent(Object3D o, ChangeType changeType, boolean focus) {
        super(o);
        source = o;
        this.changeType = changeType;
        this.focus = focus;
    }

    public Object3D getObject3D() {
        return source;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public String toString() {
        return changeType.toString() + ":" + source;
    }

    /**
     * Returns the focus flag passed to the constructor; nothing in this class changes it.
     */
    public boolean setFocus() {
        return focus;
    }
}
