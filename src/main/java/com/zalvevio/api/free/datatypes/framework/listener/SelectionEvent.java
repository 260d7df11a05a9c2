package com.zalvevio.api.free.datatypes.framework.listener;

/**
 * An object event telling that the selection on the object has changed.
 */
public interface SelectionEvent extends ObjectEvent {
}
