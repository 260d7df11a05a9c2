package com.zalvevio.api.clc.persistence.filemodel;

import java.util.List;

/**
 * Maps ids to internal ids. get returns null for an unknown id. removeContainer removes every
 * entry whose id starts with the given id.
 */
public interface IdMap
{
    /**
     * Move id to another parent and remove all of its entries recursively.
     *
     * @param oldParentId id of container that is removed from
     * @param newParentId id of container to add removed entries to
     */
    void containerMoved(String oldParentId, String newParentId);

    /**
     * Remove all entries with ids starting with id.
     * @param internalId id for given container or other object
     * @return a list of PersistenceStructure ids for containers that were removed
     */
    List<String> removeContainer(String internalId);

    boolean canWrite();

    /**
     * @param id the id to get the internal id for
     * @return null or the internal id for id
     */
    String get(String id);

    /**
     * Store connection between ids.
     */
    void put(String id, String internalId);

    /**
     *
     * @param id id for given container presumably
     * @return possibly internal id
     */
    String remove(String id);
}
