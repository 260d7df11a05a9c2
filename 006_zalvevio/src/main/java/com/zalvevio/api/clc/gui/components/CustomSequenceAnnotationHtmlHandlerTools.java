package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.clc.datatypes.tabular.feature.PreHtml;

import java.util.HashMap;
import java.util.Map;

/**
 * The methods to register the custom HTML handlers.
 *
 */
public final class CustomSequenceAnnotationHtmlHandlerTools {

    /**
     * Keyed by exact class, so a handler registered for a superclass is not found for a subclass.
     * Registering a class again replaces the earlier handler.
     */
    private static final Map<Class<?>, CustomSequenceAnnotationHtmlHandler<?>> CUSTOM_HTML_HANDLERS = new HashMap<>();

    /**
     * Register the custom handler.
     *
     * @param <T> the type of the object.
     * @param c the class of the object.
     * @param customHandler the handler.
     */
    public static final <T> void registerCustomHandler(Class<T> c, CustomSequenceAnnotationHtmlHandler<T> customHandler) {
        CUSTOM_HTML_HANDLERS.put(c, customHandler);
        {
            // Also register the handler with the central PreHtml registry
            PreHtml.CustomHtmlProvider<T> customProvider = new PreHtml.CustomHtmlProvider<T>() {
                @Override
                public String getHtml(T source) {
                    return customHandler.getHtml(source);
                }
            };
            // The same handler is also wrapped as a PreHtml provider, so both registries answer
            // for class c.
            PreHtml.registerCustomHandler(c, customProvider);
        }
    }

    /**
     * Get the handler.
     *
     * @param <T> the type of the object.
     * @param type the type token.
     * @return the handler.
     */
    public static final <T> CustomSequenceAnnotationHtmlHandler<T> getCustomHandler(Class<T> type) {
        // The unchecked cast holds because registerCustomHandler pairs each Class<T> key with a
        // handler for the same T. Returns null for unregistered classes.
        return (CustomSequenceAnnotationHtmlHandler<T>) CUSTOM_HTML_HANDLERS.get(type);
    }
}
