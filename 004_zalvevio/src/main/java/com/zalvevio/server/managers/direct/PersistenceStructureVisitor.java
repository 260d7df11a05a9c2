/*
 * Callback run for each structure reached during a container walk, given the controllable that
 * governs the walk.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

@FunctionalInterface
public interface PersistenceStructureVisitor {
    void visit(PersistenceStructure structure, DirectControllable controllable);
}
