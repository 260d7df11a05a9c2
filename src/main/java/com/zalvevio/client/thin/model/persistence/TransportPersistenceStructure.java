/*
 * Base class for the container, element and file transport classes in this package, holding the
 * id, name and two access flags they share. Subclasses add their own fields and inherit GWT
 * serializability through it.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportPersistenceStructure implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private boolean readable;
    /**
     * Spelled writeable here but writable in TransportPermissionObject; the accessors follow each
     * class's own spelling.
     */
    private boolean writeable;

    public TransportPersistenceStructure() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }
}
