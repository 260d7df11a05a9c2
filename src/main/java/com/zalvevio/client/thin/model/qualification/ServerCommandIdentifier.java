/*
 * Identifies a server command by id, name and version, with description, category and type as
 * further fields. The fields are public and mutable, so code reads and writes them without
 * accessors.
 */
package com.zalvevio.client.thin.model.qualification;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class ServerCommandIdentifier implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    public String id;
    public String name;
    public double version;
    public String description;
    public String category;
    public String type;

    public ServerCommandIdentifier() {
    }

    /**
     * Copies only id, name and version from the reference and leaves the other three fields null.
     * A null reference throws NullPointerException at the first getter call.
     */
    public ServerCommandIdentifier(ServerCommandReference reference) {
        this(reference.getId(), reference.getName(), reference.getVersion(), null, null, null);
    }

    public ServerCommandIdentifier(String id, String name, double version, String description, String category, String type) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = description;
        this.category = category;
        this.type = type;
    }
}
