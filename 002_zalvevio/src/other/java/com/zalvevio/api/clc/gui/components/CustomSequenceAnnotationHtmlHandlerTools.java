/*
 * Static registry mapping a value class to its HTML handler; registering also gives PreHtml a
 * provider that forwards getHtml to the same handler, so both lookups stay in step.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.clc.datatypes.tabular.feature.PreHtml;

import java.util.HashMap;
import java.util.Map;

public final class CustomSequenceAnnotationHtmlHandlerTools {
	
	
	/**
	 * Keyed by exact class; registering the same class again replaces the earlier handler.
	 */
	private static final Map<Class<?>, CustomSequenceAnnotationHtmlHandler<?>> CUSTOM_HTML_HANDLERS = new HashMap<Class<?>, CustomSequenceAnnotationHtmlHandler<?>>();

	public static final <T> void registerCustomHandler(Class<T> cls, final CustomSequenceAnnotationHtmlHandler<T> customHandler){
		CUSTOM_HTML_HANDLERS.put(cls, customHandler);
		PreHtml.registerCustomHandler(cls, new PreHtml.CustomHtmlProvider<T>() {
			@Override
			public String getHtml(T value) {
				return customHandler.getHtml(value);
			}

		});
	}
	
	/**
	 * Returns null for an unregistered class; the cast holds because registerCustomHandler pairs
	 * each Class<T> with a handler of T.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> CustomSequenceAnnotationHtmlHandler<T> getCustomHandler(Class<T> cls){
		return (CustomSequenceAnnotationHtmlHandler<T>) CUSTOM_HTML_HANDLERS.get(cls);
	}
	
}
