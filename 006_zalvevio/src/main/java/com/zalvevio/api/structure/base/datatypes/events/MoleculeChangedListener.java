/*
 * Binds the generic listener to MoleculeChangedEvent, so implementers get that event type through
 * eventReceived.
 */
package com.zalvevio.api.structure.base.datatypes.events;

public interface MoleculeChangedListener extends EventListener<MoleculeChangedEvent> {

}
