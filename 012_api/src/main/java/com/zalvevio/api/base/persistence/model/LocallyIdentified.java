package com.zalvevio.api.base.persistence.model;

/**
 * A persistence element that has an id that is unique and consistent locally, and optionally a global id
 */
public interface LocallyIdentified extends Identified {

    /**
     * The id of this elelemnt valid in the current running instance of the AB
     * @return
     */
    public String getLocalId();

}
