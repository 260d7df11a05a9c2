/*
 * Maps class keys to renderer context types and creates a fresh context on each lookup.
 * Registration builds a throwaway instance only to read its key, so a type must be registered
 * before it can be found by that key.
 */
package com.zalvevio.base.graphics.framework;

import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContextManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class NonInteractiveCanvasRendererContextManagerImpl extends NonInteractiveCanvasRendererContextManager {
   private final Map<String, Class<? extends NonInteractiveCanvasRendererContext>> canvasRendererContexts = new HashMap<>();

   @Override
   public void register(final Class<? extends NonInteractiveCanvasRendererContext> canvasRendererContextType) throws Exception {
      // will throw if NonInteractiveCanvasRendererContext is not constructed using default constructor
      canvasRendererContexts.put(canvasRendererContextType.getDeclaredConstructor().newInstance().getClassKey(), canvasRendererContextType);
   }

   @Override
   public Optional<NonInteractiveCanvasRendererContext> getCanvasRendererContextByClassKey(final String classKey) {
      if (!canvasRendererContexts.containsKey(classKey)) {
         return Optional.empty();
      }
      try {
         // Each call builds a new instance instead of returning a shared one, so state set on one
         // returned context is not seen by the next lookup.
         return Optional.of(canvasRendererContexts.get(classKey).getDeclaredConstructor().newInstance());
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
         throw new IllegalStateException("Failed to create NonInteractiveCanvasRendererContext");
      }
   }

}
