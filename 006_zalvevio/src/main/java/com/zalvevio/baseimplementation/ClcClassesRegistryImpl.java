/*
 * Gathers every class assignable to ClcObject that can be reached from the registered resolver's
 * resolvables and replacers. Each starting class is walked up through its superclasses and
 * interfaces. One result set both collects the classes and stops classes already seen from being
 * visited again.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.clc.baseimplementation.ClcClassesRegistry;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.ResolverIF;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ClcClassesRegistryImpl implements ClcClassesRegistry {

    @Override
    public Collection<Class<? extends ClcObject>> getClcObjectClasses() {
        ResolverIF resolverIF = ResolverFactory.getResolver();
        // Only a Resolver exposes resolvables and replacers, so any other kind of resolver yields
        // an empty set.
        if (!(resolverIF instanceof Resolver resolver)) {
            return Collections.emptySet();
        }
        Set<Class<? extends ClcObject>> result = new HashSet<>();
        for (Resolvable resolvable : resolver.getResolvables()) {
            Replaceable replaceable = resolvable.getReplaceable();
            traverseForClcObjectClasses(replaceable.getClass(), result);
        }
        for (Replacer<?> replacer : resolver.getReplacers()) {
            traverseForClcObjectClasses(replacer.getReplaceableClass(), result);
        }
        return result;
    }

    private static void traverseForClcObjectClasses(Class<?> clazz, Collection<Class<? extends ClcObject>> target) {
        if (clazz == null || !ClcObject.class.isAssignableFrom(clazz)) {
            return;
        }
        @SuppressWarnings("unchecked")
		Class<? extends ClcObject> clsObj = ((Class<? extends ClcObject>)clazz);
        // add returns false for a class already collected, which ends the walk there, so an
        // interface shared by many classes is walked once; a superclass outside ClcObject stops
        // that branch, but the interfaces are still walked.
        if (target.add(clsObj)) {
            traverseForClcObjectClasses(clazz.getSuperclass(),target);
            for (Class<?> interf : clazz.getInterfaces()) {
                traverseForClcObjectClasses(interf,target);
            }
        }
    }
    
}
