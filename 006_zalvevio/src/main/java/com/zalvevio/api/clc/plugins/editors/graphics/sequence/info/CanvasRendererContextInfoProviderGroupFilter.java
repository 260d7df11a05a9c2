/*
 * Decides whether an info provider prototype is hidden for a canvas, based on the runtime class of
 * the renderer context. The filter can be limited to one prototype id, in which case it never
 * excludes any other provider. The disallowed classes are checked first, so a context matching
 * both lists is excluded. An empty allowed list allows everything that is not disallowed. The
 * factories build one-class variants, each with an empty array for the unused list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;

import java.util.Arrays;

public final class CanvasRendererContextInfoProviderGroupFilter implements InfoProviderGroupFilter {
    private final String prototypeId;
    private final Class<?>[] allowedClasses;
    private final Class<?>[] disallowedClasses;


    public CanvasRendererContextInfoProviderGroupFilter(String prototypeId, Class<?>[] allowedClasses, Class<?>[] disallowedClasses) {
        this.prototypeId = prototypeId;
        this.allowedClasses = allowedClasses;
        this.disallowedClasses = disallowedClasses;
    }


    public boolean excludeInfoProvider(InfoProvider prototype, SequenceTypeCanvasRendererContext canvasRendererContext) {
        if (prototypeId != null && !prototype.getId().equals(prototypeId)) {
            return false;
        }

        // Any disallowed class that is a supertype of the context's class, or equal to it,
        // excludes the provider.
        for (int i = 0; i < disallowedClasses.length; i++) {
            if (disallowedClasses[i].isAssignableFrom(canvasRendererContext.getClass())) {
                return true;
            }
        }

        // With no allowed classes, every context that passed the disallowed check is kept.
        if (allowedClasses.length == 0) {
            return false;
        }

        // The provider is kept if the context matches any allowed class. For example, with allowed
        // {X}, a subclass of X is kept and an unrelated context is excluded.
        for (int i = 0; i < allowedClasses.length; i++) {
            if (allowedClasses[i].isAssignableFrom(canvasRendererContext.getClass())) {
                return false;
            }
        }

        return true;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "["+prototypeId+", "+ Arrays.asList(allowedClasses)+", "+Arrays.asList(disallowedClasses)+"]";
    }


    public static CanvasRendererContextInfoProviderGroupFilter createRequiredTypeInstance(Class<?> requiredType) {
        return new CanvasRendererContextInfoProviderGroupFilter(null, new Class[]{requiredType}, new Class[0]);
    }


    public static CanvasRendererContextInfoProviderGroupFilter createRequiredTypeInstance(InfoProvider prototype, Class<?> requiredType) {
        return new CanvasRendererContextInfoProviderGroupFilter(prototype.getId(), new Class[]{requiredType}, new Class[0]);
    }


    public static CanvasRendererContextInfoProviderGroupFilter createAllowedTypeInstance(InfoProvider prototype, Class<?>[] allowedType) {
        return new CanvasRendererContextInfoProviderGroupFilter(prototype.getId(), allowedType, new Class[0]);
    }


    public static CanvasRendererContextInfoProviderGroupFilter createDisallowedTypeInstance(Class<?> disallowedType) {
        return new CanvasRendererContextInfoProviderGroupFilter(null, new Class[0], new Class[]{disallowedType});
    }


    public static CanvasRendererContextInfoProviderGroupFilter createDisallowedTypeInstance(InfoProvider prototype, Class<?> disallowedType) {
        return new CanvasRendererContextInfoProviderGroupFilter(prototype.getId(), new Class[0], new Class[]{disallowedType});
    }
}
