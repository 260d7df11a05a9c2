/*
 * Exposes a collection of ClcObject subclasses known to the implementation.
 */
package com.zalvevio.api.clc.baseimplementation;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

public interface ClcClassesRegistry {

    Collection<Class<? extends ClcObject>> getClcObjectClasses();
}
