package com.zalvevio.api.free.datatypes.framework.listener;

/**
 * An object event telling that a field of the object (its name, description, annotation and the
 * like) has changed.
 */
public interface FieldChangedEvent extends ObjectEvent {
}
