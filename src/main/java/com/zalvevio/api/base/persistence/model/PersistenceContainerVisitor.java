package com.zalvevio.api.base.persistence.model;

/**
 * Visits the structures in a tree of containers.
 *
 * @see PersistenceUtil#visitRecursively(PersistenceContainer, PersistenceContainerVisitor)
 */
public interface PersistenceContainerVisitor {

	void visit(PersistenceStructure structure);

}
