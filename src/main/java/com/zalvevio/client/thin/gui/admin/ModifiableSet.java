package com.zalvevio.client.thin.gui.admin;

import java.util.HashSet;

/**
 * A set that the editors add to and remove from while the user edits a configuration.
 */
public class ModifiableSet<E> extends HashSet<E> {

    private static final long serialVersionUID = 1L;

    public ModifiableSet() {
        super();
    }
}
