/*
 * Keeps a static map from track classes to lists of editor suppliers and answers which editors
 * apply to a class. Registration tests each non-null supplier by creating an editor and asking
 * canEdit for the type, then replaces any list stored for that exact type. Lookup picks the most
 * specific registered supertype, drops registered supertypes that are unrelated to each other, and
 * builds editors from that type's suppliers.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.actions;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.editors.framework.Editor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class TrackListBottomSplitEditorRegistry {

    // //////////////////////////////////////////////
    //
    // State
    //
    // //////////////////////////////////////////////

    private final static Map<Class<?>, List<Supplier<Editor>>> TRACKTYPE_TO_EDITOR_SUPPLIER = new HashMap<>();


    // //////////////////////////////////////////////
    //
    // Registration
    //
    // //////////////////////////////////////////////

    public final static synchronized void registerEditorSupplier(Class<? extends Track<?>> type, Supplier<Editor> supplier) {
        if (type == null) {
            throw new NullPointerException("Can not register editor for null type");
        }
        else if (supplier != null && !supplier.get().canEdit(new Class<?>[] { type })) {
            throw new IllegalArgumentException("Can not register editor " + supplier.get().getName() + " for " + type.getTypeName());
        }
        // List.of gives an unmodifiable one-element list, and put replaces whatever was stored for
        // this exact type.
        TRACKTYPE_TO_EDITOR_SUPPLIER.put(type, List.of(supplier));
    }

    public final static synchronized void registerEditorSuppliers(Class<? extends Track<?>> type, List<Supplier<Editor>> suppliers) {
        if (type == null) {
            throw new NullPointerException("Can not register editor for null type");
        }
        // Every supplier is checked before the map changes, so a rejected one leaves the earlier
        // registration in place.
        for (Supplier<Editor> supplier : suppliers) {
            if (supplier != null && !supplier.get().canEdit(new Class<?>[] { type })) {
                throw new IllegalArgumentException("Can not register editor " + supplier.get().getName() + " for " + type.getTypeName());
            }
        }
        TRACKTYPE_TO_EDITOR_SUPPLIER.put(type, suppliers);
    }

    private final static List<Supplier<Editor>> getMostSpecificMatch(Class<?> c) {
        List<Supplier<Editor>> supplier = null;
        Class<?> mostSpecificType = getMostSpecificSuperType(c, TRACKTYPE_TO_EDITOR_SUPPLIER.keySet());
        if (mostSpecificType != null) {
            supplier = TRACKTYPE_TO_EDITOR_SUPPLIER.get(mostSpecificType);
        }
        return supplier;
    }

    private static Class<?> getMostSpecificSuperType(Class<?> type, Set<Class<?>> candidateTypes) {
        Set<Class<?>> superTypes = CreateSet.of();
        Set<Class<?>> incompatibleTypes = CreateSet.of();
        // Keeps only registered supertypes, and marks as incompatible each pair in which neither
        // type is a subtype of the other.
        for (Class<?> candidateType : candidateTypes) {
            if (candidateType.isAssignableFrom(type)) {
                superTypes.add(candidateType);
                for (Class<?> incompatibleType : incompatibleTypes) {
                    // A new supertype that is a strict subtype of an already incompatible type is
                    // marked incompatible too.
                    if (!candidateType.isAssignableFrom(incompatibleType) && incompatibleType.isAssignableFrom(candidateType)) {
                        incompatibleTypes.add(candidateType);
                        break;
                    }
                }
                for (Class<?> superType : superTypes) {
                    if (!superType.isAssignableFrom(candidateType) && !candidateType.isAssignableFrom(superType)) {
                        incompatibleTypes.add(superType);
                        incompatibleTypes.add(candidateType);
                    }
                }
            }
        }
        superTypes.removeAll(incompatibleTypes);
        Class<?> mostSpecificType = null;
        if (!superTypes.isEmpty()) {
            mostSpecificType = Collections.min(superTypes, new Comparator<Class<?>>() {
                @Override
                public int compare(Class<?> o1, Class<?> o2) {
                    // A type ranks above its subtypes, so min returns the most derived one, e.g.
                    // with registered A and B, where B extends A, B is chosen.
                    return o1.isAssignableFrom(o2) ? 1 : -1;
                }
            });
        }
        return mostSpecificType;
    }

    // //////////////////////////////////////////////
    //
    // API
    //
    // //////////////////////////////////////////////

    public final static List<Editor> getEditors(Class<?> type) {
        List<Supplier<Editor>> suppliers = getMostSpecificMatch(type);
        if (suppliers != null && suppliers.size() > 0) {
            // Returns null rather than an empty list when nothing matches or the stored list is
            // empty.
            return suppliers.stream().map(Supplier::get).collect(Collectors.toList());
        } else {
            return null;
        }
    }

    public static boolean isRegistered(Class<?> clazz) {
        for (Class<?> c : TRACKTYPE_TO_EDITOR_SUPPLIER.keySet()) {
            // Any assignable key counts here, so this can be true for a class whose matches are
            // all dropped as incompatible, while getEditors returns null.
            if (c.isAssignableFrom(clazz))
                return true;
        }
        return false;
    }

    public static List<Supplier<Editor>> deregisterEditorSupplier(Class<?> clazz) {
        // Removes only the exact key and returns its list, or null.
        return TRACKTYPE_TO_EDITOR_SUPPLIER.remove(clazz);
    }

}
